/*
 * Hosts the transcript list in R.id.list_container and opens the chat, details and visitor-edit
 * screens through updateContentFragment, implementing the listener interfaces those fragments call
 * back on. On a fresh start it adds the list and, if the launching intent carries a chatId extra,
 * opens that transcript at once; when savedInstanceState exists it adds nothing, leaving the
 * restored fragments in place. It listens for back-stack changes from onCreate to onDestroy. In
 * two-pane mode it finishes when the content fragment is being removed, except for the
 * canned-response editor, which is pushed on the back stack and popped by
 * onCloseEditCannedResponse.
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
import com.dalveria.PureChat.api.models.Visitor;

public class TranscriptsActivity extends MasterActivity implements FragmentManager.OnBackStackChangedListener,
        TranscriptListFragment.OnTranscriptSelectedListener, BanIPFragment.OnTranscriptSelectedListener,
        TranscriptFragmentListener, TranscriptChatFragment.OnDetailsSelectedListener, VisitorDetailsFragment.OnTranscriptListener,
        VisitorDetailsFragment.OnEditVisitorListener,
        EditCannedResponseFragment.OnCloseEditCannedResponseListener
{

    private static final String TAG = "TranscriptActivity";

    /**
     * Intent extra key holding the id of a transcript to open right away; an empty or missing
     * value opens nothing.
     */
    public static final String EXTRA_TRANSCRIPT_ID = "chatId";

    @Override
    int getLayoutId() {
        return R.layout.activity_layout_twopane;
    }

    @Override
    int navDrawerPosition() {
        return NavigationDrawerFragment.POS_TRANSCRIPTS;
    }

    @Override
    boolean twoPanePossible() {
        return true;
    }

    @Override
    String getDisplayTitle() {
        return getString(R.string.transcripts);
    }

    @Override
    void initFromIntent(Intent intent, Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            TranscriptListFragment f = TranscriptListFragment.newInstance();
            getSupportFragmentManager().beginTransaction().replace(R.id.list_container, f).commit();

            final String transcriptId = intent.getStringExtra(EXTRA_TRANSCRIPT_ID);
            if (!TextUtils.isEmpty(transcriptId)) {
                onTranscriptSelected(transcriptId);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportFragmentManager().addOnBackStackChangedListener(this);

    }
    @Override
    protected void onDestroy() {
        super.onDestroy();

        getSupportFragmentManager().removeOnBackStackChangedListener(this);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items
        int id = item.getItemId();
        switch(id){
            // The home button closes the whole activity instead of navigating up.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    public void onBackStackChanged() {
        // In two-pane mode, close the activity once the content fragment is being removed
        final Fragment contentFragment = getContentFragment();
        // Excluding EditCannedResponseFragment lets onCloseEditCannedResponse pop the editor
        // without the activity finishing.
        if(mTwoPane && contentFragment != null && contentFragment.isRemoving() && !(contentFragment instanceof EditCannedResponseFragment)) {
            finish();
        }
    }

    @Override
    public void onTranscriptSelected(String transcriptId) {
        // Whether a content fragment already exists is passed on to updateContentFragment along
        // with the new chat fragment.
        final boolean noContent = getContentFragment() == null;
        updateContentFragment(TranscriptChatFragment.newInstance(transcriptId), noContent);
    }

    @Override
    public void onDetailsSelected(Visitor visitor, String visitorId) {

        getContentFragment();
        updateContentFragment(TranscriptDetailsFragment.newInstance(visitor, visitorId));

    }

    @Override
    public void onCannedResponseCreated() {

    }

    @Override
    public void onCreateCannedResponse(String response) {
        EditCannedResponseFragment f = EditCannedResponseFragment.newInstance(response);
        // Added to the back stack, so popBackStack in onCloseEditCannedResponse returns to the
        // screen it replaced.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, f).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).addToBackStack(null).commit();

    }
    @Override
    public void onCloseEditCannedResponse(){
        getSupportFragmentManager().popBackStack();
    }

    @Override
    public void onEditVisitor(Visitor visitor) {

        VisitorEditFragment visitorEdit = VisitorEditFragment.newInstance(visitor);
        updateContentFragment(visitorEdit);
    }

    @Override
    public void onTranscript(String transcriptId) {

        // Opens a transcript from the visitor details the same way as onTranscriptSelected, but
        // without passing the no-content flag.
        TranscriptChatFragment transcriptChat = TranscriptChatFragment.newInstance(transcriptId);
        updateContentFragment(transcriptChat);

    }
}
