/*
 * Shows one operator's details: info from a user info request, an availability label, expandable
 * groups of active rooms and assigned widgets, and a stats footer on servers at version 1.0 or
 * newer. The user info answer may arrive before or after the view exists, so mViewCreated and
 * mUserInfo decide who calls refreshInfo. refreshList rebuilds the groups and the label on resume
 * and on room or status broadcasts. Clicks open dialogs that target this fragment, and
 * onActivityResult acts on the confirmed dialog by request code.
 */
package com.dalveria.PureChat.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dalveria.PureChat.AppTracker;
import com.dalveria.PureChat.PureChat;
import com.dalveria.PureChat.R;
import com.dalveria.PureChat.api.ApiResult;
import com.dalveria.PureChat.api.BaseChatServerResult;
import com.dalveria.PureChat.api.IChatServerResult;
import com.dalveria.PureChat.api.NotConnectedException;
import com.dalveria.PureChat.api.PcClient;
import com.dalveria.PureChat.api.RestClient;
import com.dalveria.PureChat.api.models.EventType;
import com.dalveria.PureChat.api.models.Operator;
import com.dalveria.PureChat.api.models.OperatorStats;
import com.dalveria.PureChat.api.models.Room;
import com.dalveria.PureChat.api.models.StartOperatorChat;
import com.dalveria.PureChat.api.models.UserInfo;
import com.dalveria.PureChat.api.models.Widget;
import com.dalveria.PureChat.util.OperatorStore;
import com.dalveria.PureChat.util.RoomStore;
import com.dalveria.PureChat.view.Group;
import com.dalveria.PureChat.view.StatRow;

import java.util.ArrayList;

import org.json.JSONException;

/**
 * Shows the details of a single operator: info, active rooms, assigned widgets and stats.
 */
public class OperatorFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = "OperatorFragment";

    /**
     * onCreate reads this argument with no null check, so the fragment needs it set, as
     * newInstance does.
     */
    public static final String ARG_ID = "id";

    /**
     * These are used as target request codes for dialogs. onActivityResult switches on them to
     * choose what a confirmed dialog does.
     */
    private static final int DIALOG_START_CHAT = 1;
    private static final int DIALOG_JOIN_CHAT = 2;
    private static final int DIALOG_TOGGLE_AVAILABLE = 3;
    private static final int DIALOG_GOTO_CHAT = 4;

    /**
     * Used for the store lookups, both REST requests and the list of the operator's rooms.
     */
    private String mId;
    /**
     * Read once from the store in onCreate. refreshList, onClick and the start-chat result read
     * its fields without a null check.
     */
    private Operator mUser;
    /**
     * Adds the " (Me)" suffix to the name and is passed on to the adapter.
     */
    private boolean mIsMe;

    private ExpandableListView mExListView;
    private OperatorInfoAdapter mAdapter;
    private TextView mNameView;
    private TextView mEmailView;
    private TextView mRolesView;
    private TextView mAvailView;

    /**
     * Always inflated, but it is added to the list, and its four rows looked up, only when stats
     * are shown. The stats callback may later remove it or add it back.
     */
    private View mStatFooterView;
    private StatRow mRowToday;
    private StatRow mRowYesterday;
    private StatRow mRowWeek;
    private StatRow mRowSummary;

    /**
     * Both groups are shared with the adapter, so refreshList changes their data in place and then
     * notifies the adapter.
     */
    private Group<Room> mGroupRooms;
    private Group<Widget> mGroupWidgets;

    /**
     * Stays null until the user info request succeeds. The email click checks for null before
     * using it, and refreshInfo is called only once it is set.
     */
    private UserInfo mUserInfo = null;
    /**
     * True between onViewCreated and onDestroyView. It stops a user info answer from writing to
     * views that do not exist.
     */
    private boolean mViewCreated = false;
    private boolean mShowStats = false;

    public static OperatorFragment newInstance(String id) {
        OperatorFragment fragment = new OperatorFragment();
        Bundle args = new Bundle();
        args.putString(ARG_ID, id);
        fragment.setArguments(args);
        return fragment;
    }

    public OperatorFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The groups are created before the adapter below, because its constructor receives them.
        mGroupRooms = new Group<Room>(PureChat.getApplication().getString(R.string.active_rooms));
        mGroupWidgets = new Group<Widget>(PureChat.getApplication().getString(R.string.assigned_widgets));
        mId = getArguments().getString(ARG_ID);
        mUser = OperatorStore.get(mId);

        mIsMe = OperatorStore.isUserMe(mId);

        // The request is asynchronous. On success it draws the info only if the view is up;
        // otherwise onViewCreated draws it later.
        RestClient.getUserInfo(mId, new ApiResult<UserInfo>() {
            @Override
            public void success(UserInfo userInfo) {
                mUserInfo = userInfo;
                if (mViewCreated)
                    refreshInfo();
            }

            @Override
            public void error(Throwable error) {
                // On failure the stack trace is printed and the header fields are never filled.
                error.printStackTrace();
            }
        });

        // The groups sit at the adapter's room and widget positions, and onCreateView and
        // selectItem use the same positions.
        SparseArray<Group> groups = new SparseArray<Group>();
        groups.append(OperatorInfoAdapter.POS_ROOM, mGroupRooms);
        groups.append(OperatorInfoAdapter.POS_WIDGETS, mGroupWidgets);
        mAdapter = new OperatorInfoAdapter(getActivity(), groups, this, mIsMe);


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // A server version of 0.9, for example, leaves the footer out and skips the stats request
        // in onActivityCreated.
        mShowStats = (PcClient.Version.getServerVer() >= 1.0);

        View rootView = inflater.inflate(R.layout.fragment_operator, container, false);

        mNameView = rootView.findViewById(R.id.name);
        mRolesView = rootView.findViewById(R.id.roles);

        mExListView = rootView.findViewById(R.id.list);

        // Every group click expands the group and consumes the click, so a group is never
        // collapsed by tapping it.
        mExListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView expandableListView, View view, int groupPosition, long l) {
                mExListView.expandGroup(groupPosition);
                return true;
            }
        });
        mExListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPosition, int childPosition, long id) {
                selectItem(groupPosition, childPosition);
                return true;
            }
        });

        // The header is added before setAdapter is called, which older list views require for
        // header views.
        View headerView = inflater.inflate(R.layout.op_info_header, null);
        mExListView.addHeaderView(headerView);

        mEmailView = headerView.findViewById(R.id.email);
        mAvailView = headerView.findViewById(R.id.btn_availability);

        mAvailView.setOnClickListener(this);
        mEmailView.setOnClickListener(this);

        // Inflated even when stats are hidden, so the stats callbacks always have a non-null view
        // to remove.
        mStatFooterView = inflater.inflate(R.layout.layout_op_stats_embed, null);
        if (mShowStats) {
            mExListView.addFooterView(mStatFooterView);
            mRowToday = mStatFooterView.findViewById(R.id.row_today);
            mRowYesterday = mStatFooterView.findViewById(R.id.row_yesterday);
            mRowWeek = mStatFooterView.findViewById(R.id.row_week);
            mRowSummary = mStatFooterView.findViewById(R.id.row_summary);
        }

        mExListView.setAdapter(mAdapter);
        // Both groups start expanded, and the group click handler keeps them that way.
        mExListView.expandGroup(OperatorInfoAdapter.POS_ROOM);
        mExListView.expandGroup(OperatorInfoAdapter.POS_WIDGETS);


        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The request is made after the view exists, because both callbacks change the list's
        // footer.
        if (mShowStats) {
            ApiResult<OperatorStats> result = new ApiResult<OperatorStats>() {
                @Override
                public void success(OperatorStats operatorStats) {
                    // A non-empty error field in an otherwise successful answer hides the footer.
                    if (!TextUtils.isEmpty(operatorStats.error)) {
                        mExListView.removeFooterView(mStatFooterView);
                    } else {
                        // A footer count of zero means the footer was removed, so it is added back
                        // before the rows are filled.
                        if (mExListView.getFooterViewsCount() == 0) {
                            mExListView.addFooterView(mStatFooterView);
                        }
                        showStats(operatorStats);
                    }
                }

                @Override
                public void error(Throwable error) {
                    error.printStackTrace();
                    // A failed request also hides the footer, so no empty stats rows are left
                    // showing.
                    mExListView.removeFooterView(mStatFooterView);
                }
            };
            RestClient.getStats(mId, result);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Marking the view ready first lets a user info answer that arrives later draw straight
        // away. An answer that came earlier is drawn just below.
        mViewCreated = true;

        if (mUserInfo != null) {
            refreshInfo();
        }

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A user info answer that arrives after this point is stored but not drawn.
        mViewCreated = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes first, then listens for room and operator-status broadcasts until onStop.
        refreshList();
        registerReceivers();
    }

    @Override
    public void onStop() {
        super.onStop();
        unregisterReceivers();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case DIALOG_START_CHAT:
                if (resultCode == Activity.RESULT_OK) {
                    AppTracker.trackEvent(EventType.UIInteraction, "Operator Chat started");

                    // The chat name joins the viewed operator's name with the current user's name,
                    // e.g. "Ann and Bob". The name comes from the store, as the user info request
                    // may not have answered.
                    String startChatName = mUser.name + " and " + PcClient.getInstance().mUserInfo.name;

                    StartOperatorChat data = new StartOperatorChat(startChatName, new String[]{mId});
                    try {
                        createOperatorRoom(data);
                    } catch (NotConnectedException e) {
                        e.printStackTrace();
                    }
                }
                break;
            case DIALOG_JOIN_CHAT:
                if (resultCode == Activity.RESULT_OK) {
                    // If the extra is missing, the join is treated as eavesdropping.
                    final boolean eavesdrop = intent.getBooleanExtra("eavesdrop", true);
                    String roomId = intent.getStringExtra("roomId");
                    try {
                        // On success it opens the room using the id the server returned.
                        PcClient.getInstance().joinRoom(roomId, eavesdrop, new IChatServerResult<Room>() {
                            @Override
                            public void success(Room room) {
                                PureChat.log(TAG, "joined room " + room.id);
                                goToRoom(room.id, eavesdrop);
                            }

                            @Override
                            public void error(int error) {
                                Log.d(TAG, "join room error code=" + error);
                            }

                            @Override
                            public void exception(Throwable t) {
                                Log.d(TAG, "join room exception", t);
                            }
                        });
                    } catch (JSONException e) {
                        PureChat.log(TAG, "join room exception", e);
                    } catch (NotConnectedException e) {
                        e.printStackTrace();
                    }
                }
                break;
            case DIALOG_TOGGLE_AVAILABLE:
                if (resultCode == Activity.RESULT_OK) {
                    // These extras use the same keys that onClick puts into the toggle dialog's
                    // arguments.
                    String userId = intent.getStringExtra("userId");
                    String conId = intent.getStringExtra("conId");
                    boolean available = intent.getBooleanExtra("available", false);
                    PcClient.getInstance().setOtherUserAvailable(userId, conId, available, new IChatServerResult<Boolean>() {
                        @Override
                        public void success(Boolean available) {
                            Log.i(TAG, "toggle availability success");
                        }

                        @Override
                        public void error(int error) {
                            Log.w(TAG, "unable to toggle availability. error=" + error);
                        }

                        @Override
                        public void exception(Throwable t) {
                            t.printStackTrace();
                        }
                    });
                }
                break;
            case DIALOG_GOTO_CHAT:
                if (resultCode == Activity.RESULT_OK) {
                    String roomId = intent.getStringExtra("roomId");
                    boolean eavesdrop = intent.getBooleanExtra("eavesdrop", true);
                    goToRoom(roomId, eavesdrop);
                }
                break;
        }
    }

    @Override
    public void onClick(View view) {
        // Serves the chat button, both email views and the availability label.
        switch (view.getId()) {
            case R.id.btn_chat:
                ConfirmDialogFragment dialog = ConfirmDialogFragment.newInstance(DIALOG_START_CHAT,
                        R.string.dialog_start_operator_chat_title, R.string.dialog_start_operator_chat_message);
                dialog.setTargetFragment(this, DIALOG_START_CHAT);
                dialog.show(getFragmentManager(), "ConfirmChat");
                break;
            case R.id.email:
            case R.id.sendemail:
                // Does nothing until user info has loaded with a non-empty email. The chooser
                // title uses the operator's name.
                if (mUserInfo != null && !TextUtils.isEmpty(mUserInfo.Email)) {
                    Intent mailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", mUserInfo.Email, null));
                    mailIntent.putExtra(Intent.EXTRA_SUBJECT, "Pure Chat");
                    startActivity(Intent.createChooser(mailIntent, "Email " + mUserInfo.Name));
                }
                break;
            case R.id.btn_availability:
                // An operator who cannot receive notifications gets no dialog, so their
                // availability cannot be toggled from here.
                if (mUser.canReceiveNotifications) {
                    // Names the opposite of the current state in upper case. For example, an
                    // available operator is offered the upper-cased unavailable string.
                    String targetState = getString(mUser.available ? R.string.unavailable : R.string.available).toUpperCase();
                    String message = getString(R.string.dialog_toggle_available_message, mUser.name, targetState);
                    dialog = ConfirmDialogFragment.newInstance(DIALOG_START_CHAT,
                            getString(R.string.dialog_toggle_available_title), message);
                    dialog.setTargetFragment(this, DIALOG_TOGGLE_AVAILABLE);
                    dialog.getArguments().putString("userId", mUser.id);
                    dialog.getArguments().putString("conId", null);
                    // Stores the negated flag, so confirming asks for the opposite of the current
                    // state.
                    dialog.getArguments().putBoolean("available", !mUser.available);
                    dialog.show(getFragmentManager(), "ToggleAvailable");
                }
                break;
        }
    }

    /**
     * Each row shows its period label with the chat, up and down counts. It is reached only when
     * stats are shown, so all four rows exist.
     */
    private void showStats(OperatorStats stats) {
        mRowToday.setData(R.string.today, stats.ChatsToday, stats.UpToday, stats.DownToday);
        mRowYesterday.setData(R.string.yesterday, stats.ChatsYesterday, stats.UpYesterday, stats.DownYesterday);
        mRowWeek.setData(R.string.past_week, stats.ChatsPastWeek, stats.UpPastWeek, stats.DownPastWeek);
        mRowSummary.setData(R.string.all_time, stats.ChatsAllTime, stats.UpAllTime, stats.DownAllTime);
    }

    /**
     * The callback ignores the created room. NotConnectedException passes to onActivityResult,
     * which only prints it.
     */
    private void createOperatorRoom(StartOperatorChat data) throws NotConnectedException {
        IChatServerResult<Room> result = new BaseChatServerResult<Room>() {
            @Override
            public void success(Room room) {
                //Do Nothing.
            }
        };
        PcClient.getInstance().createOperatorRoom(data, result);
    }

    /**
     * Only the room group does anything; a tap on a widget child is only logged.
     */
    private void selectItem(int groupPosition, int childPosition) {
        PureChat.log("OperatorFragment", "selectItem groupPos=" + groupPosition + ", childPos=" + childPosition);

        if (groupPosition == OperatorInfoAdapter.POS_ROOM) {
            Room room = (Room) mAdapter.getChild(groupPosition, childPosition);

            FragmentActivity activity = getActivity();
            // Inside ChatActivity the room goes straight to that activity; elsewhere a dialog is
            // shown first.
            if (activity instanceof ChatActivity) {
                ((ChatActivity) activity).onRoomSelected(room);
            } else {
                // If the user is already in the room, a go-to confirmation appears, and the user's
                // invisibility is passed as the eavesdrop flag. Otherwise the join choice dialog
                // appears.
                if (room.getMeInRoom() != null) {
                    ConfirmDialogFragment dialog = ConfirmDialogFragment.newInstance(DIALOG_GOTO_CHAT, R.string.already_in_room, R.string.go_to_room);
                    dialog.setArgument("roomId", room.id);
                    dialog.getArguments().putBoolean("eavesdrop", room.getMeInRoom().isInvisibleInRoom);
                    dialog.setTargetFragment(this, DIALOG_GOTO_CHAT);
                    dialog.show(getFragmentManager(), "ConfirmChat");
                } else {
                    DialogFragment dialog = JoinChatChoiceDialogFragment.newInstance(room.id, false);
                    dialog.setTargetFragment(this, DIALOG_JOIN_CHAT);
                    dialog.show(getFragmentManager(), "JoinChatChoiceDialogFragment");
                }
            }
        }
    }

    /**
     * Does nothing when the fragment is detached. Otherwise the update runs on the UI thread, so
     * callers on any thread can use it.
     */
    public void refreshList() {
        if (getActivity() != null) {
            final Fragment fragment = this;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The offline label wins over the available flag; for example, an operator
                    // flagged available who cannot receive notifications still shows as offline.
                    if (!mUser.canReceiveNotifications) {
                        mAvailView.setText(R.string.offline);
                        mAvailView.setTextColor(fragment.getResources().getColor(R.color.offline_gray));
                    } else if (mUser.available) {
                        mAvailView.setText(R.string.available);
                        mAvailView.setTextColor(fragment.getResources().getColor(R.color.available_green));
                    } else {
                        mAvailView.setText(R.string.unavailable);
                        mAvailView.setTextColor(fragment.getResources().getColor(R.color.unavailable_orange));
                    }
                    mGroupRooms.setDataEnsureNotEmpty(RoomStore.getRoomsForUser(mId));
                    ArrayList<Widget> widgets = mUser.getBasicWidgets();
                    mGroupWidgets.setDataEnsureNotEmpty(widgets);
                    mAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    private void refreshInfo() {
        StringBuilder s = new StringBuilder();
        // Joins the roles with a comma and a space, so ["Admin", "Operator"] becomes "Admin,
        // Operator". An empty role list gives empty text.
        for (String role : mUserInfo.Roles) {
            if (s.length() > 0) s.append(',').append(' ');
            s.append(role);
        }

        mNameView.setText(mIsMe ? mUserInfo.Name + " (Me)" : mUserInfo.Name);
        mEmailView.setText(mUserInfo.Email);
        mRolesView.setText(s.toString());
    }

    /**
     * Both registered actions lead to the same full refresh.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshList();
        }
    };

    private void registerReceivers() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("ROOMS_CHANGED");
        filter.addAction("OPERATOR_STATUS_CHANGED");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mReceiver, filter);
    }

    private void unregisterReceivers() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mReceiver);
    }

    /**
     * CLEAR_TOP reuses a ChatActivity already in the task and clears the activities above it. The
     * action and extras tell it which room to join and whether to eavesdrop.
     */
    private void goToRoom(String roomId, boolean eavesdrop) {
        Intent intent = new Intent(getActivity(), ChatActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setAction("com.dalveria.PureChat.intent.action.joinchat")
                .putExtra("extra_roomid", roomId)
                .putExtra("extra_eavesdrop", eavesdrop);
        getActivity().startActivity(intent);
    }

}
