/*
 * Hosts the visitor screens in a two-pane layout. On first creation the visitor list goes into the
 * list container. Callbacks from the list, details and transcript fragments each swap a new
 * fragment into the content pane through updateContentFragment. The canned-response editor is
 * placed over the main container with a back-stack entry and popped when closed. A back-stack
 * listener, added in onCreate and removed in onDestroy, finishes the activity in two-pane mode
 * when the content fragment is removed, and re-runs the list's onResume once the stack is empty.
 */
package com.dalveria.PureChat.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.dalveria.PureChat.R;
import com.dalveria.PureChat.api.models.Visitor;

public class VisitorsActivity extends MasterActivity
    implements FragmentManager.OnBackStackChangedListener, VisitorListFragment.OnVisitorSelectedListener, VisitorListFragment.OnOptionsSelectedListener, VisitorDetailsFragment.OnEditVisitorListener, VisitorDetailsFragment.OnTranscriptListener, TranscriptFragmentListener, EditCannedResponseFragment.OnCloseEditCannedResponseListener {
    private static final String TAG = "VisitorsActivity";

    private LinearLayout linearLayout;
    private ListView listView;
    private VisitorListFragment listFrag;
    private VisitorDetailsFragment detailsFrag;

    public Visitor visitor;

    /**
     * Intent extra key; its string value is copied into the static VisitorListFragment.visitorId
     * before the list fragment is committed.
     */
    public static final String EXTRA_VISITORID = "extra_visitorid";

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
        // The Up button finishes this activity instead of navigating to a parent.
        if(item.getItemId() == android.R.id.home) {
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
    void initFromIntent(Intent intent, Bundle instance) {
        // catch the initial instance only
        if(instance == null) {
            listFrag = VisitorListFragment.newInstance();
            VisitorListFragment.visitorId = intent.getStringExtra(EXTRA_VISITORID);
            getSupportFragmentManager().beginTransaction().replace(R.id.list_container, listFrag).commit();
        }
    }

    @Override
    String getDisplayTitle() {
        return getString(R.string.visitors);
    }

    @Override
    int navDrawerPosition() {
        return NavigationDrawerFragment.POS_VISITORS;
    }

    @Override
    public void onBackStackChanged() {
        Fragment frag = getContentFragment();

        // In two-pane mode, finish once the content fragment is being removed,
        // unless it is an EditCannedResponseFragment
        if (mTwoPane && (frag != null) && frag.isRemoving() && !(frag instanceof EditCannedResponseFragment)) {
            finish();
        }

        // back stack went back to 0, refresh lists
        if (getSupportFragmentManager().getBackStackEntryCount() == 0 && this.listFrag != null) {
            this.listFrag.onResume();
        }
    }

    @Override
    public void onVisitorSelected(Visitor visitor) {
        getContentFragment();
        updateContentFragment(VisitorDetailsFragment.newInstance(visitor));
    }

    @Override
    public void onOptionsSelected() {
        getContentFragment();
        updateContentFragment(VisitorOptionsFragment.newInstance());
    }

    @Override
    public void onEditVisitor(Visitor visitor) {
        getContentFragment();
        updateContentFragment(VisitorEditFragment.newInstance(visitor));
    }

    @Override
    public void onTranscript(String visitorToken) {
        getContentFragment();
        updateContentFragment(HistoryTranscriptFragment.newInstance(visitorToken));
    }

    @Override
    public void onCreateCannedResponse(String content) {
        // The open transition and an unnamed back-stack entry let the single popBackStack in
        // onCloseEditCannedResponse undo exactly this replace.
        int animStyle = FragmentTransaction.TRANSIT_FRAGMENT_OPEN;
        EditCannedResponseFragment frag = EditCannedResponseFragment.newInstance(content);
        getSupportFragmentManager().beginTransaction().replace(R.id.container, frag).setTransition(animStyle).addToBackStack(null).commit();
    }

    @Override
    public void onCloseEditCannedResponse() {
        getSupportFragmentManager().popBackStack();
    }

    @Override
    public void onCannedResponseCreated() {

    }
}
