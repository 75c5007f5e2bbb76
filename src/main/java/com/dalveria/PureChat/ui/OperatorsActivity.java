/*
 * Hosts the operator list in a two-pane layout and opens an OperatorFragment for the operator
 * picked in the list. The list fragment is added only on a fresh start. The activity listens to
 * back stack changes between onCreate and onDestroy, and finishes when, in two-pane mode, the
 * content fragment is being removed. Layout, title and drawer position come from hooks overridden
 * from MasterActivity.
 */
package com.dalveria.PureChat.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.dalveria.PureChat.R;
import com.dalveria.PureChat.api.models.Operator;

public class OperatorsActivity extends MasterActivity implements FragmentManager.OnBackStackChangedListener, OperatorsListFragment.OperatorsFragmentCallbacks {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FragmentManager fmgr = getSupportFragmentManager();
		fmgr.addOnBackStackChangedListener(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		getSupportFragmentManager().removeOnBackStackChangedListener(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
	        case android.R.id.home:
	            // The home button closes the activity rather than popping fragments.
	            finish();
	            return true;
        }
        
        return super.onOptionsItemSelected(item);
    }
	
	@Override
	boolean twoPanePossible() {
		return true;
	}
	
	@Override
	int getLayoutId() {
		return R.layout.activity_layout_twopane;
	}
	
	@Override
	void initFromIntent(Intent intent, Bundle savedInstanceState) {
		// On recreation the fragment manager restores the list fragment itself, so it is only
		// added when there is no saved state.
		if (savedInstanceState == null) {
			Fragment listFragment = OperatorsListFragment.newInstance();
			getSupportFragmentManager().beginTransaction().replace(R.id.list_container, listFragment).commit();
		}
	}

	@Override
	String getDisplayTitle() {
		return getString(R.string.operators);
	}
	
	@Override
	int navDrawerPosition() {
		return NavigationDrawerFragment.POS_OPERATORS;
	}

	@Override
	public void onOperatorSelected(Operator operator) {
		// Whether a content fragment existed before the replace is captured first and passed on to
		// updateContentFragment.
		boolean wasEmpty = (getContentFragment() == null);
		Fragment f = OperatorFragment.newInstance(operator.id);
		updateContentFragment(f, wasEmpty);		
	}

	@Override
	public void onBackStackChanged() {
		Fragment cf = getContentFragment();
		if(mTwoPane && cf != null && cf.isRemoving()) {
			finish();
		}
	}
	
	/**
	 * Returns null rather than throwing when the container holds a fragment of another type.
	 */
	private ChatFragment getChatFragment() {
		try {
			return (ChatFragment)getSupportFragmentManager().findFragmentById(R.id.container);
		} catch (ClassCastException e) {
			return null;
		}
	}

}
