/*
 * Abstract base activity that hosts a navigation drawer beside a toolbar action bar. onCreate
 * inflates the subclass layout, which must contain the toolbar, drawer_layout and
 * navigation_drawer ids, and then wires the drawer fragment to them. Subclasses supply the layout,
 * the selected position, navigation, fragment menu visibility and the action-bar restore. The
 * options menu is suppressed while the drawer is open. Shared menu entries handle logout,
 * settings, help and about.
 */
package com.dalveria.PureChat.ui;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.dalveria.PureChat.R;
import com.dalveria.PureChat.view.Utilities;

public abstract class DrawerActvity extends ConnectionBindingActivity
		implements NavigationDrawerFragment.NavigationDrawerCallbacks {

	/**
	 * Fragment managing the behaviors, interactions and presentation of the
	 * navigation drawer.
	 */
	protected NavigationDrawerFragment mNavigationDrawerFragment;

	protected DrawerLayout mDrawerLayout;

	abstract void setFragmentsMenuVisibility(boolean menuVisible);

	abstract void navigateToPosition(int position);

	abstract int getLayoutId();

	abstract int getCurrentSelection();

	/**
	 * Keeps the drawer closed and replaces the drawer indicator with an Up arrow. unlockDrawer
	 * does not turn the home-as-up flags back off.
	 */
	public void lockDrawer() {
		mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		mNavigationDrawerFragment.setDrawerIndicatorEnabled(false);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	public void unlockDrawer() {
		mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
		mNavigationDrawerFragment.setDrawerIndicatorEnabled(true);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(getLayoutId());

		Toolbar tb = findViewById(R.id.toolbar);
		setSupportActionBar(tb);

		mNavigationDrawerFragment = (NavigationDrawerFragment) getSupportFragmentManager()
				.findFragmentById(R.id.navigation_drawer);

		// Set up the drawer.
		mDrawerLayout = findViewById(R.id.drawer_layout);
		// Must run after setSupportActionBar and after the drawer layout is found, because both
		// are passed to the drawer fragment.
		mNavigationDrawerFragment.setUp(R.id.navigation_drawer, mDrawerLayout, tb);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Moves the drawer highlight to the subclass's current screen on every resume.
		mNavigationDrawerFragment.setCurrentSelectedPosition(getCurrentSelection());

	}

	@Override
	public void onBackPressed() {
		// Check if the drawer is open
		if (mNavigationDrawerFragment.isDrawerOpen()) {
			// Close drawer
			mDrawerLayout.closeDrawers();
		} else {
			super.onBackPressed(); // call the default action instead
		}
	}

	@Override
	public final void onNavigationDrawerItemSelected(int position) {
		navigateToPosition(position);
	}

	@Override
	public void onGlobalContextActionBarShown() {
		setFragmentsMenuVisibility(false);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// While the drawer is open, the action bar is not restored and fragment menus stay as they
		// are.
		if (mNavigationDrawerFragment.isDrawerOpen()) {
			return true;
		} else {
			restoreActionBar();
			setFragmentsMenuVisibility(true);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == R.id.menu_logout) {
			ConfirmDialogFragment dialog = ConfirmDialogFragment.newInstance(ConfirmDialogFragment.DIALOG_LOGOUT, R.string.dialog_logout_title, R.string.dialog_logout_message);
			// The drawer fragment is the target, so the dialog's logout answer, tagged
			// DIALOG_LOGOUT, is delivered there.
			dialog.setTargetFragment(mNavigationDrawerFragment, ConfirmDialogFragment.DIALOG_LOGOUT);
			dialog.show(getSupportFragmentManager(), "ConfirmLogout");

		} else if (id == R.id.action_settings) {
			startActivity(new Intent(this, SettingsActivity.class));
		} else if(id == R.id.menu_help) {
			// Help opens in whatever app handles ACTION_VIEW for the page.
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("http://help.purechat.com/"));
			startActivity(intent);
		}
		else if (R.id.menu_about == id) {
			Utilities.showAboutDialog(this);
		}
		else {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

	}

	public abstract void restoreActionBar();

}
