/*
 * Hosts the canned-responses screens in a single pane. When EXTRA_NEW_RESPONSE is set it opens
 * only an editor, prefilled from EXTRA_CONTENT, and finishes once the editor closes. Otherwise it
 * opens the response list, and selecting an item swaps in an editor for that response. Closing
 * that editor shows the action bar again and pops the back stack.
 */
package com.dalveria.PureChat.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.dalveria.PureChat.R;

public class CannedResponseActivity extends MasterActivity
        implements EditCannedResponseFragment.OnCloseEditCannedResponseListener,
                        CannedResponsesListFragment.OnCannedResponseSelectedListener
{
    public static final String EXTRA_CONTENT = "extra_content";
    public static final String EXTRA_NEW_RESPONSE = "extra_new_response";

    /**
     * True only when the activity was started just to create a response, and it decides whether
     * closing the editor finishes the activity.
     */
    private boolean mEditorOnly = false;

    @Override
    int getLayoutId() {
        return R.layout.activity_layout;
    }

    @Override
    boolean twoPanePossible() {
        return false;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The home button ends the whole activity instead of going back within the
                // fragments.
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    int navDrawerPosition() {
        return NavigationDrawerFragment.POS_RESPONSES;
    }

    @Override
    void initFromIntent(final Intent intent,
                                final Bundle savedInstanceState) {
        // Set on every creation, as a recreated activity must still finish when its editor closes.
        mEditorOnly = intent.getBooleanExtra(EXTRA_NEW_RESPONSE, false);
        // Fragments are added only on first creation; after a recreation the fragment manager
        // restores them, and replacing them again would reset their state.
        if (savedInstanceState == null)
        {
            Fragment currentFragment;
            FragmentManager fm = getSupportFragmentManager();
            if (mEditorOnly)
            {
                currentFragment = EditCannedResponseFragment.newInstance(intent.getStringExtra(EXTRA_CONTENT));
                fm.beginTransaction()
                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                        .replace(R.id.container, currentFragment)
                        .commit();
            } else
            {
                currentFragment = CannedResponsesListFragment.newInstance();
                fm.beginTransaction()
                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                        .replace(R.id.container, currentFragment)
                        .commit();
            }
        }
    }

    @Override
    String getDisplayTitle() {
        return getString(R.string.canned_responses);
    }

    /**
     * Creating a response needs no action from this activity.
     */
    @Override
    public void onCannedResponseCreated()
    {

    }

    @Override
    public void onCloseEditCannedResponse()
    {
        if (mEditorOnly)
        {
            finish();
        } else
        {
            getSupportActionBar().show();
            getSupportFragmentManager().popBackStack();
        }
    }

    @Override
    public void onCannedResponseSelected(int cannedResponseId, String cannedResponseContent)
    {
        // Empty content, whether null or "", picks the id-only editor factory; otherwise the
        // editor also gets the content.
        updateContentFragment(TextUtils.isEmpty(cannedResponseContent) ?
                EditCannedResponseFragment.newInstance(cannedResponseId) :
                EditCannedResponseFragment.newInstance(cannedResponseId, cannedResponseContent));
    }
}
