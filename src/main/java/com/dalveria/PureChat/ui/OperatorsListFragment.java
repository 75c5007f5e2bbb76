/*
 * Shows the operators in an expandable list with three groups (available, unavailable and
 * offline), filled from OperatorStore and filtered by a search keyword. The list is refreshed on
 * resume and whenever a local "OPERATOR_STATUS_CHANGED" broadcast arrives. Tapping a row passes
 * the operator to the host activity through OperatorsFragmentCallbacks. The fragment is also
 * handed to the adapter as a click listener: a clicked view's tag holds an operator id, and a
 * popup menu on that view opens a ConfirmDialogFragment targeted back at this fragment. The dialog
 * result comes back through onActivityResult, where the request code decides whether to create an
 * operator room or change another user's availability through PcClient.
 */
package com.dalveria.PureChat.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dalveria.PureChat.AppTracker;
import com.dalveria.PureChat.R;
import com.dalveria.PureChat.api.BaseChatServerResult;
import com.dalveria.PureChat.api.IChatServerResult;
import com.dalveria.PureChat.api.NotConnectedException;
import com.dalveria.PureChat.api.PcClient;
import com.dalveria.PureChat.api.models.EventType;
import com.dalveria.PureChat.api.models.Operator;
import com.dalveria.PureChat.api.models.Room;
import com.dalveria.PureChat.api.models.StartOperatorChat;
import com.dalveria.PureChat.util.OperatorStore;
import com.dalveria.PureChat.view.Group;

public class OperatorsListFragment extends Fragment implements View.OnClickListener, SearchView.OnQueryTextListener {
    private static final String TAG = "OperatorsFragment";

    /**
     * Keys of mGroups and the group positions expanded in onCreateView, so the same numbers must
     * name the same group in both places.
     */
    private static final int OPERATOR_GROUP_AVAILABLE = 0;
    private static final int OPERATOR_GROUP_UNAVAILABLE = 1;
    private static final int OPERATOR_GROUP_OFFLINE = 2;

    /**
     * Request codes given to setTargetFragment; onActivityResult switches on them to decide what a
     * confirmed dialog does.
     */
    private static final int DIALOG_START_CHAT = 1;
    private static final int DIALOG_TOGGLE_AVAILABLE = 3;

    private Group<Operator> mAvailableGroup;
    private Group<Operator> mUnavailableGroup;
    private Group<Operator> mOfflineGroup;
    /**
     * Handed to the adapter in onCreateView. refreshList refills the children of these same Group
     * objects and then notifies the adapter, so the groups are created once in onCreate and must
     * not be replaced.
     */
    private SparseArray<Group> mGroups = new SparseArray<Group>();
    private OperatorsListAdapter mAdapter;
    private ExpandableListView mListView;
    private OperatorsFragmentCallbacks mCallbacks;
    private SearchView mSearchView;
    /**
     * Search filter passed to OperatorStore.getOperators; reset to "" each time the view is
     * created, so a new view starts unfiltered.
     */
    private String mKeyword;

    /**
     * Status broadcasts only trigger drawerRefresh, which skips the refresh when the fragment has
     * no activity and otherwise runs it on the UI thread.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            drawerRefresh();
        }
    };

    public static OperatorsListFragment newInstance() {
        OperatorsListFragment fragment = new OperatorsListFragment();

        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Listens only for the "OPERATOR_STATUS_CHANGED" action through LocalBroadcastManager, so only
     * broadcasts sent inside this app's process reach mReceiver.
     */
    private void registerReceivers() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("OPERATOR_STATUS_CHANGED");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mReceiver, filter);
    }

    private void unregisterReceivers() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mReceiver);
    }

    public OperatorsListFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The groups are built in onCreate rather than onCreateView, so they and their children
        // outlive a recreated view.
        mAvailableGroup = new Group<Operator>(getString(R.string.available));
        mUnavailableGroup = new Group<Operator>(getString(R.string.unavailable));
        mOfflineGroup = new Group<Operator>(getString(R.string.offline));

        mGroups.append(OPERATOR_GROUP_AVAILABLE, mAvailableGroup);
        mGroups.append(OPERATOR_GROUP_UNAVAILABLE, mUnavailableGroup);
        mGroups.append(OPERATOR_GROUP_OFFLINE, mOfflineGroup);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_operators, container, false);

        mAdapter = new OperatorsListAdapter(getActivity(), mGroups, this);

        mListView = rootView.findViewById(android.R.id.list);

        // Returning true consumes the group click and re-expands the group, so tapping a header
        // never collapses it; all three groups are expanded below.
        mListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            public boolean onGroupClick(ExpandableListView listView, View view, int group, long id) {
                mListView.expandGroup(group);
                return true;
            }
        });

        mListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // Returning true below marks the tap handled, so the list does not apply its own
                // default handling.
                selectItem(groupPosition, childPosition);

                return true;
            }
        });

        mListView.setChoiceMode(ExpandableListView.CHOICE_MODE_SINGLE);
        mListView.setAdapter(mAdapter);
        mListView.expandGroup(OPERATOR_GROUP_AVAILABLE);
        mListView.expandGroup(OPERATOR_GROUP_UNAVAILABLE);
        mListView.expandGroup(OPERATOR_GROUP_OFFLINE);

        mSearchView = rootView.findViewById(R.id.searchBar);
        mSearchView.setOnQueryTextListener(this);
        // Clicking anywhere on the search view opens its text field instead of leaving it as a
        // bare icon.
        mSearchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSearchView.setIconified(false);
            }
        });
        mKeyword = "";

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Without this flag the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
        // called.
        setHasOptionsMenu(true);
    }

    public void selectItem(int groupPosition, int childPosition) {
        AppTracker.trackEvent(EventType.UIInteraction, "Operator clicked", null);
        // A null child is ignored. mCallbacks is set in onAttach and cleared in onDetach, so this
        // must only run while the fragment is attached.
        Operator operator = (Operator) mAdapter.getChild(groupPosition, childPosition);

        if (operator != null) {
            mCallbacks.onOperatorSelected(operator);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setTitle(R.string.operators);
        }

        inflater.inflate(R.menu.operators_options, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        if (itemId == R.id.search) {
            // The search item toggles the bar. Hiding it keeps the typed text as the keyword
            // without refreshing the list; showing it opens the field ready for typing.
            mSearchView.setVisibility(mSearchView.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
            if (mSearchView.getVisibility() == View.GONE) {
                mKeyword = mSearchView.getQuery().toString();
            }
            else {
                mSearchView.setIconified(false);
            }


            return true;
        }
        else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Each keystroke re-filters the list; returning false leaves SearchView's own handling in
        // place.
        mKeyword = newText;
        refreshList();
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Submitting keeps the query as the filter, hides the bar and refreshes once more.
        mKeyword = query;
        mSearchView.clearFocus();
        mSearchView.setVisibility(View.GONE);
        refreshList();
        return false;

    }
    private ActionBar getActionBar() {
        // The cast throws ClassCastException unless the host is an AppCompatActivity.
        return ((AppCompatActivity) getActivity()).getSupportActionBar();
    }

    public void drawerRefresh() {
        // getActivity() is null once detached, so a late broadcast does nothing. Otherwise the
        // refresh is posted to the UI thread because it changes the adapter's data.
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshList();
                }
            });

        }
    }

    private void refreshList() {
        // OperatorStore fills the three children lists in place from the keyword. Each group is
        // then passed through ensureNotEmpty, and only after all lists have changed is the adapter
        // told to redraw.
        OperatorStore.getOperators(mAvailableGroup.children, mUnavailableGroup.children,mOfflineGroup.children,true, mKeyword);
        mAvailableGroup.ensureNotEmpty();
        mUnavailableGroup.ensureNotEmpty();
        mOfflineGroup.ensureNotEmpty();
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement OperatorsFragmentCallbacks; otherwise attaching fails
        // at once with a clearer message.
        try {
            mCallbacks = (OperatorsFragmentCallbacks) activity;
        }
        catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement OperatorsFragmentCallbacks.");
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The list is refreshed first so it is current before status broadcasts start arriving.
        drawerRefresh();

        registerReceivers();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The receiver is removed in onStop, so no refresh runs while the fragment is stopped.
        unregisterReceivers();
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Dropping the reference keeps the fragment from holding the activity after detach.
        mCallbacks = null;
    }

    public interface OperatorsFragmentCallbacks {
        public void onOperatorSelected(Operator operator);
    }

    @Override
    public void onClick(final View view) {
        // The clicked view's tag must be a String operator id. The menu listener looks the
        // operator up again at click time, so if the store no longer has it, every action is
        // skipped.
        final String opId = (String) view.getTag();

        PopupMenu menu = new PopupMenu(getActivity(), view);
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int itemId = item.getItemId();

                Operator op = OperatorStore.get(opId);
                if (itemId == R.id.menu_op_chat && op != null) {
                    ConfirmDialogFragment frag = ConfirmDialogFragment.newInstance(
                            DIALOG_START_CHAT,
                            R.string.dialog_start_operator_chat_title,
                            R.string.dialog_start_operator_chat_message);

                    frag.setTargetFragment(OperatorsListFragment.this, DIALOG_START_CHAT);
                    // onActivityResult reads "userId" back from the result Intent to find the
                    // operator to chat with.
                    frag.getArguments().putString("userId", op.id);
                    frag.show(getFragmentManager(), "ConfirmChat");
                }
                else if (itemId == R.id.menu_op_availability && op != null) {

                    // Example: if op.available is true, the message names the upper-cased
                    // "unavailable" label, and the "available" argument below is stored as false.
                    String targetState = getString(op.available
                            ? R.string.unavailable
                            : R.string.available).toUpperCase();

                    String message = getString(
                            R.string.dialog_toggle_available_message,
                            op.name, targetState);

                    ConfirmDialogFragment frag = ConfirmDialogFragment.newInstance(
                            DIALOG_START_CHAT,
                            getString(R.string.dialog_toggle_available_title),
                            message);

                    // This request code, not the one passed to newInstance, is what routes the
                    // result to the DIALOG_TOGGLE_AVAILABLE case.
                    frag.setTargetFragment(OperatorsListFragment.this, DIALOG_TOGGLE_AVAILABLE);
                    frag.getArguments().putString("userId", op.id);
                    frag.getArguments().putString("conId", null);
                    frag.getArguments().putBoolean("available", !op.available);
                    frag.show(getFragmentManager(), "ToggleAvailable");
                }
                else if (itemId == R.id.menu_op_info && op != null) {
                    mCallbacks.onOperatorSelected(op);
                }

                return false;
            }
        });

        menu.inflate(R.menu.op_item_menu);
        // For the user's own entry only chat is hidden; for an operator who is not online, chat
        // and availability are both hidden; info is always offered.
        if (OperatorStore.isUserMe(opId)) {
            menu.getMenu().findItem(R.id.menu_op_chat).setVisible(false);
        } else if (!OperatorStore.isOperatorOnline(opId)) {
            menu.getMenu().findItem(R.id.menu_op_chat).setVisible(false);
            menu.getMenu().findItem(R.id.menu_op_availability).setVisible(false);
        }

        menu.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The request code set through setTargetFragment picks the action; nothing runs unless the
        // dialog returns RESULT_OK.
        switch (requestCode) {
            case DIALOG_START_CHAT:
                if (resultCode == Activity.RESULT_OK) {
                    AppTracker.trackEvent(EventType.UIInteraction, "Operator Chat started");
                    final String userId = data.getStringExtra("userId");
                    Operator operator = OperatorStore.get(userId);
                    if (operator != null) {
                        // The room is named from both users, for example "Ann and Bob", with the
                        // chosen operator's id as the only invited member. The success callback is
                        // empty and NotConnectedException is only printed, so a failure is not
                        // shown to the user.
                        StartOperatorChat chat = new StartOperatorChat(operator.name + " and " + PcClient.getInstance().mUserInfo.name, new String[] {userId});
                        try {
                            PcClient.getInstance().createOperatorRoom(chat, new BaseChatServerResult<Room>() {
                                @Override
                                public void success(Room data) {
                                }
                            });
                        } catch (NotConnectedException e) {
                            e.printStackTrace();
                        }
                    }
                }

                break;

            case DIALOG_TOGGLE_AVAILABLE:
                if (resultCode == Activity.RESULT_OK) {
                    String userId = data.getStringExtra("userId");
                    String conId = data.getStringExtra("conId");
                    // A missing "available" extra counts as false. conId is passed on as given,
                    // and the menu stores null for it.
                    boolean available = data.getBooleanExtra("available", false);

                    PcClient.getInstance().setOtherUserAvailable(userId, conId, available, new IChatServerResult<Boolean>() {
                        @Override
                        public void success(Boolean data) {
                            Log.i(TAG, "toggle availability success");
                        }

                        @Override
                        public void error(int errorCode) {
                            Log.w(TAG, "unable to toggle availability. error=" + errorCode);
                        }

                        @Override
                        public void exception(Throwable e) {
                            e.printStackTrace();
                        }
                    });
                }
                break;
            default:
                break;
        }
    }
}
