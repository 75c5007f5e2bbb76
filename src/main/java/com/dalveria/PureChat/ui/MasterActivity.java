/*
 * Base for the app's drawer screens that pair a list fragment in list_container with a content
 * fragment in container, either side by side or one at a time. onCreate fixes the two-pane flag
 * before handing the launch Intent to the subclass. The home, back and drawer handlers then read
 * that flag and the two fragments to decide whether to consume an event. Content swaps go through
 * updateContentFragment and drawer picks go through navigationItemSelectedHelper. Logout tears
 * down the client and the bound service before returning to EntryActivity.
 */
package com.dalveria.PureChat.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.dalveria.PureChat.PureChat;
import com.dalveria.PureChat.R;
import com.dalveria.PureChat.api.PcClient;
import com.dalveria.PureChat.util.ConnectionJobService;

import microsoft.aspnet.signalr.client.Platform;
import microsoft.aspnet.signalr.client.http.android.AndroidPlatformComponent;

public abstract class MasterActivity extends DrawerActvity {

    private static final String TAG = "MasterActivity";

    /**
     * Set once in onCreate. It is true only when the subclass allows two panes and the
     * master_two_pane resource is also true for the current configuration; if twoPanePossible() is
     * false, the resource is never read.
     */
    boolean mTwoPane;

    boolean twoPane() {
        return mTwoPane;
    }

    @Override
    int getCurrentSelection() {
        return navDrawerPosition();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean canTwoPane = twoPanePossible();
        if (canTwoPane) {
            canTwoPane = getResources().getBoolean(R.bool.master_two_pane);
        }
        mTwoPane = canTwoPane;

        // Runs after mTwoPane is set, so the subclass can arrange its fragments with twoPane()
        // already correct. savedInstanceState is null on a first launch.
        initFromIntent(getIntent(), savedInstanceState);

        // Registers the Android HTTP platform component with the SignalR client library when each
        // of these activities is created.
        Platform.loadPlatformComponent(new AndroidPlatformComponent());
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
         // The connection job is enqueued from here only on API 23 and above; older devices skip
         // it.
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
           onStartJobIntentService(null);
        }
    }

    public void onStartJobIntentService(View v) {
        ConnectionJobService.enqueueWork(this, new Intent(MasterActivity.this, ConnectionJobService.class));
    }

    abstract boolean twoPanePossible();

    abstract void initFromIntent(Intent intent, Bundle savedInstanceState);

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // In single-pane mode, while the list is hidden behind the content,
        // the home button acts as back
        if (android.R.id.home == item.getItemId() &&
                !mTwoPane) {
            Fragment cFrag = getContentFragment();
            Fragment listFrag = getListFragment();
            if (cFrag != null && listFrag != null) {
                // A hidden list means the content fragment is covering it, so home performs back
                // and returns to the list instead of going up.
                if (listFrag.isHidden()) {
                    onBackPressed();
                    return true;
                }
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    final Fragment getContentFragment() {
        return getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Override
    public void onBackPressed() {
        // let an editing content fragment intercept the back press
        if (!mNavigationDrawerFragment.isDrawerOpen()) {
            // A CancelEditFragment returns false from onBackPressed to swallow the press and true
            // to let normal back handling run. The check is skipped while the drawer is open, so
            // back then goes straight to the superclass.
            Fragment frag = getContentFragment();
            if (frag != null && frag instanceof CancelEditFragment) {
                if (!((CancelEditFragment) frag).onBackPressed()) {
                    return;
                }
            }
        }
        super.onBackPressed();
    }

    @Override
    public void navigateToPosition(int position) {
        // Chats opens ChatActivity with CLEAR_TOP, so an existing instance is brought forward
        // instead of stacking a new one. The shared helper does nothing for this position.
        if (position == NavigationDrawerFragment.POS_CHATS) {
            startActivity(new Intent(this, ChatActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        }
        else {
            navigationItemSelectedHelper(this,position);
        }
    }

    @Override
    public void onConfirmLogout() {
        // Order matters here: the client logs out first, then the bound service is told only if it
        // is connected, and finally this activity finishes and EntryActivity starts with CLEAR_TOP
        // and NEW_TASK.
        PcClient.getInstance().logout();
        if (mBound && mService != null)
        {
            mService.onLogout();
        }
        final Intent intent = new Intent(MasterActivity.this, EntryActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        finish();
        PureChat.log(TAG, "EntryActivity from MasterActivity activity result");
        startActivity(intent);
    }

    @Override
    public void restoreActionBar() {
        ActionBar actionBar = getSupportActionBar();
        getContentFragment();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(getDisplayTitle());
    }

    abstract int navDrawerPosition();

    abstract String getDisplayTitle();

    @Override
    void setFragmentsMenuVisibility(boolean visible) {
        Fragment listFrag = getListFragment();
        if (listFrag != null) {
            listFrag.setMenuVisibility(visible);
        }
        Fragment contentFrag = getContentFragment();
        if (contentFrag != null) {
            contentFrag.setMenuVisibility(visible);
        }
    }

    /**
     * Maps a drawer position to its screen and starts it. Because it is static, any Activity can
     * use it. Chats and unknown positions leave intent null, so nothing starts for them.
     */
    public static void navigationItemSelectedHelper(Activity activity, int position) {
        Intent intent;
        switch (position) {
            case NavigationDrawerFragment.POS_CHATS:
                intent = null;
                break;
            case NavigationDrawerFragment.POS_VISITORS:
                intent = new Intent(activity, VisitorsActivity.class);
                break;
            case NavigationDrawerFragment.POS_CONTACTS:
                intent = new Intent(activity, ContactsActivity.class);
                break;
            case NavigationDrawerFragment.POS_OPERATORS:
                intent = new Intent(activity, OperatorsActivity.class);
                break;
            case NavigationDrawerFragment.POS_TRANSCRIPTS:
                intent = new Intent(activity, TranscriptsActivity.class);
                break;
            case NavigationDrawerFragment.POS_RESPONSES:
                intent = new Intent(activity, CannedResponseActivity.class);
                break;
            case NavigationDrawerFragment.POS_AFFILIATES:
                intent = new Intent(activity, AffiliateActivity.class);
                break;
            case NavigationDrawerFragment.POS_ACCOUNT_SETTINGS:
                intent = new Intent(activity, PcSettingsActivity.class);
                break;
            default:
                intent = null;
                break;
        }
        if (intent != null)
        {
            activity.startActivity(intent);
        }
    }

    /**
     * Defaults to adding the replacement to the back stack, so back restores the previous content
     * fragment.
     */
    protected void updateContentFragment(Fragment newContentFrag) {
        updateContentFragment(newContentFrag, true);

    }

    protected void updateContentFragment(Fragment newContentFrag, boolean addToBackStack) {
        FragmentTransaction ft = getSupportFragmentManager()
                .beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .replace(R.id.container, newContentFrag);
        // Without a back stack entry, the replaced fragment is removed for good and back does not
        // bring it back.
        if (addToBackStack)
            ft.addToBackStack(null);
        ft.commit();
    }

    private Fragment getListFragment() {
        return getSupportFragmentManager().findFragmentById(R.id.list_container);
    }
}
