/*
 * Hosts the contacts screen in a two-pane layout. The list fragment sits in list_container, and
 * each selection (sort, contact, edit, transcript, transcript details) replaces the content
 * fragment through updateContentFragment. The canned response editor is instead laid over
 * R.id.container on the back stack and popped when it closes. A back stack listener closes the
 * activity in two-pane mode when the detail fragment is removed, and refreshes the list when the
 * stack empties.
 */
package com.dalveria.PureChat.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.dalveria.PureChat.R;
import com.dalveria.PureChat.api.models.Contact;
import com.dalveria.PureChat.api.models.Visitor;

public class ContactsActivity extends MasterActivity implements
        FragmentManager.OnBackStackChangedListener, ContactsFragment.OnSortSelectedListener,
        ContactsFragment.OnContactSelectedListener, VisitorDetailsFragment.OnEditVisitorListener,
        VisitorDetailsFragment.OnTranscriptListener,
        TranscriptFragmentListener, TranscriptChatFragment.OnDetailsSelectedListener,
        EditCannedResponseFragment.OnCloseEditCannedResponseListener {

    private static final String TAG = "ContactsActivity";
	private ContactsFragment listFrag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered here and removed again in onDestroy.
        getSupportFragmentManager().addOnBackStackChangedListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getSupportFragmentManager().removeOnBackStackChangedListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The home button closes the activity instead of navigating up.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    void initFromIntent(Intent intent, Bundle savedInstanceState) {
        // Runs on a fresh start only. After recreation the fragment manager restores the list
        // itself and listFrag stays null, so the list refresh in onBackStackChanged is skipped.
        if (savedInstanceState == null) {
            listFrag = ContactsFragment.newInstance();
            getSupportFragmentManager().beginTransaction().replace(R.id.list_container, listFrag).commit();
        }
    }

    @Override
    int getLayoutId() {
        return R.layout.activity_layout_twopane;
    }

    @Override
    int navDrawerPosition() {
        return NavigationDrawerFragment.POS_CONTACTS;
    }

    @Override
    boolean twoPanePossible() {
        return true;
    }

    @Override
    String getDisplayTitle() {
        return getString(R.string.contacts);
    }

    @Override
    public void onBackStackChanged() {
        Fragment frag = getContentFragment();
        // In two-pane mode, removing the detail fragment closes the activity, unless the fragment
        // being removed is the canned response editor.
        if (mTwoPane && frag != null && frag.isRemoving() && !(frag instanceof EditCannedResponseFragment)) {
            finish();
        }
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            if(listFrag != null){
            	// When the back stack empties, the list's onResume is run again so it can refresh.
            	listFrag.onResume();
            }
        }
    }

    @Override
    public void onSortSelected() {
        Fragment frag = ContactsSortFragment.newInstance();
        getContentFragment(); updateContentFragment(frag);
    }

    @Override
    public void onContactSelected(Contact contact) {
        // A Contact is passed where a Visitor is expected, so Contact must be a Visitor subtype.
        Fragment frag = ContactDetailsFragment.newInstance(contact);
        getContentFragment(); updateContentFragment(frag);
    }
    
    @Override
    public void onEditVisitor(Visitor visitor){
    	Fragment frag = VisitorEditFragment.newInstance(visitor);
    	getContentFragment(); updateContentFragment(frag);
    }

    @Override
    public void onTranscript(String transcriptId) {
        Fragment frag = TranscriptChatFragment.newInstance(transcriptId);
        getContentFragment(); updateContentFragment(frag);
    }

    @Override
	public void onCreateCannedResponse(String chatId) {    	
    	Fragment frag = EditCannedResponseFragment.newInstance(chatId);
    	// Laid over R.id.container and added to the back stack, so onCloseEditCannedResponse can
    	// pop it and return to what was shown before.
    	getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, frag)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .addToBackStack(null)
                .commit();
	}

    @Override
    public void onCloseEditCannedResponse() {
        getSupportFragmentManager().popBackStack();
    }

    @Override
    public void onCannedResponseCreated() {

    }

    @Override
    public void onDetailsSelected(Visitor visitor, String transcriptId) {
        Fragment frag = TranscriptDetailsFragment.newInstance(visitor, transcriptId);
        getContentFragment(); updateContentFragment(frag);
    }
}
