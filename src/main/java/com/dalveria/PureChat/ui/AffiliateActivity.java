/*
 * Hosts the affiliate screen in a two-pane layout. On a fresh start it places an AffiliateFragment
 * in the list container. When that fragment reports an About selection through its listener
 * interface, this activity swaps an about fragment into the content pane with
 * updateContentFragment. It listens to the fragment back stack for its whole lifetime and finishes
 * itself once the content fragment is being removed in two-pane mode.
 */
package com.dalveria.PureChat.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.dalveria.PureChat.R;

public class AffiliateActivity extends MasterActivity implements FragmentManager.OnBackStackChangedListener,
        AffiliateFragment.OnAboutSelectedListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and removed again in onDestroy, so the fragment manager never keeps
        // calling back into a destroyed activity.
        FragmentManager fragMan = getSupportFragmentManager();
        fragMan.addOnBackStackChangedListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        FragmentManager fragMan = getSupportFragmentManager();
        fragMan.removeOnBackStackChangedListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            // app icon in action bar clicked; close this activity.
            this.finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    int navDrawerPosition() {
        return NavigationDrawerFragment.POS_AFFILIATES;
    }

    @Override
    int getLayoutId() {
        return R.layout.activity_layout_twopane;
    }

    @Override
    void initFromIntent(Intent intent, Bundle savedInstanceState) {
        // Only on a fresh start, because after recreation the fragment manager restores the list
        // fragment itself and replacing it again would throw away its state.
        if (savedInstanceState == null) {
            Fragment affiliateFragment = AffiliateFragment.newInstance();

            FragmentManager fragmentManager = getSupportFragmentManager();
            fragmentManager.beginTransaction()
                    .replace(R.id.list_container, affiliateFragment)
                    .commit();
        }
    }

    @Override
    boolean twoPanePossible() { return true; }


    @Override
    String getDisplayTitle() {
        return getString(R.string.affiliates);
    }

    //interface for managing fragment switching logic
    @Override
    public void onBackStackChanged() {
        Fragment childFragment = getContentFragment();
        // In two-pane mode, removing the content fragment closes the whole activity. The
        // canned-response editor is the one exception and leaves the activity open.
        if (mTwoPane && childFragment != null
                && childFragment.isRemoving()
                && !(childFragment instanceof EditCannedResponseFragment)) {
            finish();
        }
    }

    public void onAboutSelected() {
        getContentFragment();

        // Called from AffiliateFragment's About menu item; it puts the about screen in the content
        // pane next to the affiliate list.
        updateContentFragment(
                AffiliatesAboutFragment.newInstance()
        );
    }
}
