/*
 * Feeds an ExpandableListView from a SparseArray of Groups keyed by position: one header per group
 * and one row per child. A null child marks an empty group and is drawn as a gray TextView with
 * that group's no-rooms message. Room children are drawn as RoomItemView, using a separate layout
 * for the other-active group, and are marked activated when their id equals selectedRoomId. Each
 * RoomItemView the adapter inflates is tracked by a weak reference, so startTimers, stopTimers and
 * changeNameTextColor can reach the rows still alive. References to rows that are gone are pruned
 * as they are found.
 */
package com.dalveria.PureChat.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Checkable;
import android.widget.TextView;

import com.dalveria.PureChat.R;
import com.dalveria.PureChat.api.models.Room;
import com.dalveria.PureChat.view.Group;
import com.dalveria.PureChat.view.RoomItemView;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedList;

public class RoomsAdapter extends BaseExpandableListAdapter {
	private static final String TAG = "RoomsAdapter";

	public static final int TYPE_ROOM = 0;
	private static final int GROUP_TYPE_COUNT = 1;
	public static final int CHILD_TYPE_ROOM = 0;
	public static final int CHILD_TYPE_ROOM_OTHER_ACTIVE = 1;
	public static final int CHILD_TYPE_EMPTY_ROOM = 2;
	private static final int CHILD_TYPE_COUNT = 3;

	/**
	 * Indexed by group position, so the order must match the queue, active, other and team
	 * positions in RoomsListFragment; a null child in a group at position 4 or higher would throw
	 * ArrayIndexOutOfBoundsException.
	 */
	private static final int[] NO_ROOMS_TEXT_RES = {R.string.no_queue, R.string.no_active, R.string.no_other_active, R.string.no_team};

	private final SparseArray<Group> mGroups;
	private final LayoutInflater mInflater;
	/**
	 * Weak references keep the adapter from holding rows alive after the list discards them;
	 * cleared entries are removed during each of the three loops below.
	 */
	private final LinkedList<WeakReference<RoomItemView>> mChronometers = new LinkedList<>();

	private OnDataSetChangedListener mOnDataSetChangedListener;
	public String selectedRoomId = null;
	private Context mContext;

	public RoomsAdapter(Activity context, SparseArray<Group> groups) {
		mGroups = groups;
		mContext = context;
		mInflater = context.getLayoutInflater();
	}

	public void startTimers() {
		// Removal goes through the iterator, because changing the LinkedList directly while
		// iterating would throw ConcurrentModificationException.
		for (Iterator<WeakReference<RoomItemView>> iterator = mChronometers.iterator(); iterator.hasNext(); ) {
			RoomItemView item = iterator.next().get();
			if (item != null) {
				item.startTimer();
			} else {
				iterator.remove();
			}
		}
	}

	public void stopTimers() {
		for (Iterator<WeakReference<RoomItemView>> iterator = mChronometers.iterator(); iterator.hasNext(); ) {
			RoomItemView item = iterator.next().get();
			if (item != null) {
				item.stopTimer();
			} else {
				iterator.remove();
			}
		}
	}

	/**
	 * Changes only the row whose room id equals selectedRoomId, or every live row when no room is
	 * selected. For example, with selectedRoomId "a" and rows for "a" and "b", only row "a"
	 * changes.
	 */
	public void changeNameTextColor( boolean selected) {
		for (Iterator<WeakReference<RoomItemView>> iterator = mChronometers.iterator(); iterator.hasNext(); ) {
			RoomItemView item = iterator.next().get();
			if (item != null) {
				if(item.getRoomId().equals(selectedRoomId) || selectedRoomId == null)
					item.changeNameTextColor(selected);
			} else {
				iterator.remove();
			}
		}
	}

	@Override
	public int getGroupTypeCount() {
		return GROUP_TYPE_COUNT;
	}

	@Override
	public int getChildTypeCount() {
		return CHILD_TYPE_COUNT;
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public int getChildType(int groupPosition, int childPosition) {
		// This must agree with the layout choice in getChildView, so that a recycled view of a
		// given type fits the next row of that type; the three results match CHILD_TYPE_COUNT.
		Object child = getChild(groupPosition, childPosition);
		if (child == null) {
			return CHILD_TYPE_EMPTY_ROOM;
		} else {
			if (groupPosition == RoomsListFragment.POSITION_OTHER) {
				return CHILD_TYPE_ROOM_OTHER_ACTIVE;
			}
			return CHILD_TYPE_ROOM;
		}
	}

	@Override
	public int getGroupType(int groupPosition) {
		return TYPE_ROOM;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Child ids are all 0 and ids are not stable, so rows cannot be matched by id across
		// changes; getChildView marks the selected row from selectedRoomId instead.
		return 0;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
			View convertView, ViewGroup parent) {
		Object child = getChild(groupPosition, childPosition);
		if (child == null) {
			TextView noRooms = null;
			// A recycled view is reused only if it is a TextView; a null convertView also fails
			// the instanceof test.
			if (convertView == null || !(convertView instanceof TextView)) {
				noRooms = (TextView) mInflater.inflate(R.layout.no_rooms_item, null);
			} else {
				noRooms = (TextView) convertView;
			}
			// Color and text are set on every bind, because a recycled TextView may carry another
			// group's message.
			noRooms.setTextColor(mContext.getResources().getColor(R.color.ruby_gray));
			noRooms.setText(NO_ROOMS_TEXT_RES[groupPosition]);
			return noRooms;
		}

		Room room = (Room) child;
		View view = null;
		int view_res;

		// Items in the "other active" group need a slightly different display.
		if (groupPosition == RoomsListFragment.POSITION_OTHER) {
			view_res = R.layout.room_other_item;
		} else {
			view_res = R.layout.room_item;
		}

		// Only newly inflated rows are added to mChronometers, so a recycled row is never
		// registered twice.
		if (convertView == null || !(convertView instanceof RoomItemView)) {
			view = (RoomItemView) mInflater.inflate(view_res, null);
			mChronometers.add(new WeakReference<RoomItemView>((RoomItemView) view));
		} else {
			view = (RoomItemView) convertView;
		}

		RoomItemView roomItem = (RoomItemView)view;
		roomItem.init(room);
		// room.id must be non-null, since equals is called on it.
		boolean activated = room.id.equals(selectedRoomId);
		// setActivated exists from API 11 (HONEYCOMB) on; older versions need the row to implement
		// Checkable, or the cast throws ClassCastException.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			view.setActivated(activated);
		} else {
			((Checkable)view).setChecked(activated);
		}
		return view;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Every position from 0 to getGroupCount() - 1 must have a group, because SparseArray.get
		// returns null for a missing key and the call would then throw.
		return this.mGroups.get(groupPosition).children.size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return this.mGroups.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return mGroups.size();
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return this.mGroups.get(groupPosition).children.get(childPosition);
	}

	@Override
	public void onGroupCollapsed(int groupPosition) {
		super.onGroupCollapsed(groupPosition);
	}

	@Override
	public void onGroupExpanded(int groupPosition) {
		super.onGroupExpanded(groupPosition);
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.rooms_list_group_item, null);
		}
		Group group = (Group) getGroup(groupPosition);
		TextView tv = convertView.findViewById(R.id.group_label);
		tv.setText(group.label);
		return convertView;
	}

	@Override
	public void notifyDataSetChanged() {
		// The listener runs after the base class has notified the list's observers.
		super.notifyDataSetChanged();
		if (mOnDataSetChangedListener != null) {
			mOnDataSetChangedListener.onDataSetChanged(this);
		}
	}

	public void setSelectedRoomId(String roomId){
        this.selectedRoomId = roomId;
	}

	public interface OnDataSetChangedListener {
		public void onDataSetChanged(RoomsAdapter adapter);
	}

	public void setOnDataSetChangedListener(OnDataSetChangedListener listener) {
		mOnDataSetChangedListener = listener;
	}

}
