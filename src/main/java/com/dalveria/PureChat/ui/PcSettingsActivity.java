/*
 * Settings screen on top of MasterActivity. On first creation it places PcSettingsFragment into
 * the container, and it handles the fragment's logout request by ending the PcClient session and
 * the bound service's session, then restarting at EntryActivity in a new task.
 */
package com.dalveria.PureChat.ui;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;

import com.dalveria.PureChat.PureChat;
import com.dalveria.PureChat.R;
import com.dalveria.PureChat.api.PcClient;

public class PcSettingsActivity extends MasterActivity implements PcSettingsFragment.PcSettingsFragmentListener {
    private static final String TAG = "PcSettingsActivity";

    @Override
    int navDrawerPosition() {
        // Returns 7 when NavigationDrawerFragment.affiliatesShown() is true, otherwise 6.
        return NavigationDrawerFragment.affiliatesShown() ? 7 : 6;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        if (itemId == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    void initFromIntent(Intent intent, Bundle savedInstanceState) {
        // On recreation the fragment manager restores the fragment itself, so adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            PcSettingsFragment fragment = PcSettingsFragment.newInstance();
            getFragmentManager().beginTransaction()
                    .replace(R.id.container, fragment)
                    .commit();
        }


    }

    @Override
    String getDisplayTitle() {
        return getString(R.string.account_settings);
    }

    @Override
    public void onLogout() {
        // The client is logged out first, then the bound service if it is connected; the flags
        // clear the back stack (CLEAR_TASK only from Honeycomb on) before EntryActivity starts.
        PcClient.getInstance().logout();
        if (mBound && mService != null) {
            mService.onLogout();
        }
        Intent intent = new Intent(this, EntryActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        finish();
        PureChat.log(TAG, "EntryActivity from PcSettingsActivity logout");
        startActivity(intent);
    }

    @Override
    int getLayoutId() {
        return R.layout.activity_layout;
    }

    @Override
    boolean twoPanePossible() {
        return false;
    }
}
