/*
 * Activity that hosts ReportsFragment in the list pane of a two-pane layout and is the reports
 * entry of the navigation drawer. It listens to its fragment back stack from onCreate until
 * onDestroy and, in two-pane mode, finishes once the content fragment starts being removed.
 */
package com.dalveria.PureChat.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.dalveria.PureChat.R;

public class ReportsActivity extends MasterActivity implements
		FragmentManager.OnBackStackChangedListener {

	@Override
	int getLayoutId() {
		return R.layout.activity_layout_twopane;
	}

	@Override
	int navDrawerPosition() {
		return NavigationDrawerFragment.POS_REPORTS;
	}

	@Override
	boolean twoPanePossible() {
		return true;
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportFragmentManager().addOnBackStackChangedListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		getSupportFragmentManager().removeOnBackStackChangedListener(this);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// The Up button closes this activity
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	void initFromIntent(final Intent intent, final Bundle savedInstanceState) {
		// After recreation the fragment manager restores the existing fragment, so one is added
		// only on a fresh start.
		if (savedInstanceState == null) {
			ReportsFragment details = ReportsFragment.newInstance();
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.list_container, details).commit();
		}
	}

	@Override
	String getDisplayTitle() {
		return getString(R.string.reports);
	}

	@Override
	public void onBackStackChanged() {
		Fragment details = getContentFragment();
		// In two-pane mode, closing the detail pane closes the whole activity.
		if ((mTwoPane) && ((details != null) && (details.isRemoving()))) {
            finish();
        }
	}
}
