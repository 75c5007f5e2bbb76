/*
 * Builds the room drawer. Four Room groups (queue, active, other active, team) sit in a
 * SparseArray at fixed positions and are shown through a RoomsAdapter in an ExpandableListView,
 * with every group expanded. drawerRefresh refills the groups from RoomStore on the UI thread; it
 * runs on resume and whenever a local ROOMS_CHANGED or NEW_MESSAGE broadcast arrives, then
 * notifies the adapter. Tapping a room passes it to the host through SlidingPaneCallbacks, and
 * onRoomOpened highlights the chosen row. A flag set on resume and on each adapter change lets
 * checkPendingNotification mark all rooms seen and update the new-chat notification once per
 * setting.
 */
package com.dalveria.PureChat.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dalveria.PureChat.R;
import com.dalveria.PureChat.api.models.Room;
import com.dalveria.PureChat.util.NotifHelper;
import com.dalveria.PureChat.util.RoomStore;
import com.dalveria.PureChat.view.Group;

public class RoomsListFragment extends Fragment {
    private static final String TAG = "RoomsListFragment";

    /**
     * These values serve as SparseArray keys, ExpandableListView group positions and indexes into
     * the adapter's no-rooms messages, so they must stay 0 to 3 in this order.
     */
    public static final int POSITION_INCOMING = 0;
    public static final int POSITION_ACTIVE = 1;
    public static final int POSITION_OTHER = 2;
    public static final int POSITION_TEAM = 3;
    private BroadcastReceiver receiver;

    private ExpandableListView mDrawerListView;
    private SlidingPaneCallbacks mCallbacks;

    SparseArray<Group> groups = new SparseArray<Group>();
    Group<Room> activeGroup;
    Group<Room> inQueueGroup;
    Group<Room> otherRoomsGroup;
    Group<Room> teamGroup;

    private RoomsAdapter mRoomsAdapter;

    /**
     * Set on resume and on each adapter data change; checkPendingNotification clears it.
     */
    private boolean mPossiblePendingNotification;

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment RoomsListFragment.
     */
    public static RoomsListFragment newInstance() {
        RoomsListFragment fragment = new RoomsListFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }
    public interface SlidingPaneCallbacks {
        public void onRoomSelected(Room room);
    }

    private void registerReceivers() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("ROOMS_CHANGED");
        filter.addAction("NEW_MESSAGE");
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                drawerRefresh();
            }
        };
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver,
                filter);
    }

    private void unregisterReceivers() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The receiver is registered here and unregistered in onDestroy, so refreshes triggered by
        // broadcasts can arrive for the whole life of the fragment.
        registerReceivers();
        activeGroup = new Group<Room>(getString(R.string.nav_title_active));
        inQueueGroup = new Group<Room>(getString(R.string.nav_title_queue));
        otherRoomsGroup = new Group<Room>(getString(R.string.nav_title_other_active));
        teamGroup = new Group<Room>(getString(R.string.nav_title_team));


        // Keys are appended in ascending order, which SparseArray.append handles cheaply; the
        // queue group comes first at key 0 even though the active group is created first.
        groups.append(POSITION_INCOMING, inQueueGroup);
        groups.append(POSITION_ACTIVE, activeGroup);
        groups.append(POSITION_OTHER, otherRoomsGroup);
        groups.append(POSITION_TEAM, teamGroup);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_roomslist, container, false);
        this.mDrawerListView = view.findViewById(R.id.listView);

        mDrawerListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

            @Override
            public boolean onGroupClick(ExpandableListView parent, View itemView, int itemPosition, long itemId) {
                // Returning true consumes the click, so tapping a header only expands the group
                // and never collapses it.
                mDrawerListView.expandGroup(itemPosition);
                return true;
            }

        });

        mDrawerListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                selectItem(groupPosition, childPosition);
                return true;
            }
        });

        mRoomsAdapter = new RoomsAdapter(getActivity(), groups);
        // The listener is attached before the adapter reaches the list, so every later
        // notifyDataSetChanged sets the pending-notification flag.
        mRoomsAdapter.setOnDataSetChangedListener(mDataSetChangedListener);

        mDrawerListView.setChoiceMode(ExpandableListView.CHOICE_MODE_SINGLE);
        mDrawerListView.setAdapter(mRoomsAdapter);
        // Groups are expanded after setAdapter, because expandGroup works on the adapter's groups.
        mDrawerListView.expandGroup(POSITION_INCOMING);
        mDrawerListView.expandGroup(POSITION_ACTIVE);
        mDrawerListView.expandGroup(POSITION_OTHER);
        mDrawerListView.expandGroup(POSITION_TEAM);

        return view;
    }

    public void drawerRefresh() {
        // With no activity (the fragment is detached), the refresh is skipped.
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Fill the group arrays with data based on position.
                    RoomStore.getRooms(activeGroup.children, otherRoomsGroup.children, inQueueGroup.children, teamGroup.children);

                    activeGroup.ensureNotEmpty();
                    inQueueGroup.ensureNotEmpty();
                    otherRoomsGroup.ensureNotEmpty();
                    teamGroup.ensureNotEmpty();

                    // Notifying the adapter also calls mDataSetChangedListener, which marks a
                    // possible pending notification.
                    mRoomsAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    public void changeTextColor( boolean selected){
        mRoomsAdapter.changeNameTextColor(selected);
    }

    public void onRoomOpened(final String roomId) {
        if (getActivity() != null) {
            // The selection changes on the UI thread, so this method can be called from any
            // thread.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mRoomsAdapter.setSelectedRoomId(roomId);
                    mRoomsAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    private void selectItem(int groupIndex, int childIndex) {
        // getGroupType returns TYPE_ROOM for every group, so this branch is always taken; a null
        // child, the empty-group placeholder, is ignored.
        int type = mRoomsAdapter.getGroupType(groupIndex);
        if (type == RoomsAdapter.TYPE_ROOM) {
            Room room = (Room) mRoomsAdapter.getChild(groupIndex, childIndex);
            if (room != null) {
                // mCallbacks is set in onAttach and cleared in onDetach, so room clicks reach the
                // host only while the fragment is attached.
                mCallbacks.onRoomSelected(room);
            }
            return;
        }

        return;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mCallbacks = (SlidingPaneCallbacks) activity;
        } catch (ClassCastException e) {
            // The cast failure is rethrown with a message that names the required interface.
            throw new ClassCastException("Activity must implement SlidingPaneCallbacks.");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        drawerRefresh();
        mPossiblePendingNotification = true;
        // Timers start in onResume and stop in onStop.
        mRoomsAdapter.startTimers();
    }

    @Override
    public void onStop() {
        super.onStop();
        mRoomsAdapter.stopTimers();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceivers();
    }

    protected final RoomsAdapter.OnDataSetChangedListener mDataSetChangedListener =
            new RoomsAdapter.OnDataSetChangedListener() {
                @Override
                public void onDataSetChanged(RoomsAdapter adapter) {
                    mPossiblePendingNotification = true;
                }
            };

    /**
     * Does its work once per time the flag is set; repeated calls with no change or resume in
     * between do nothing.
     */
    public void checkPendingNotification() {
        if (mPossiblePendingNotification) {
            RoomStore.setAllSeen();
            NotifHelper.updateNewChatNotification(getActivity(), false, NotifHelper.ROOM_ALL);
            mPossiblePendingNotification = false;
        }
    }
}
