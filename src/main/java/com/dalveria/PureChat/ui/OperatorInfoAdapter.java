/*
 * Feeds an expandable list of operator details from a SparseArray of groups, where position 0
 * holds rooms and position 1 holds widgets. A null entry in a group's children stands for an
 * empty-state row, so getChildType tests for null and getChildView picks the layout and text from
 * that type. Group and child views are reused through convertView, and rows get a rounded,
 * shadowed card background from setItemBackground. The room header shows a chat button tied to the
 * given click listener, or hides it when there is no listener or the adapter was built for the
 * current user.
 */
package com.dalveria.PureChat.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.dalveria.PureChat.R;
import com.dalveria.PureChat.api.models.Room;
import com.dalveria.PureChat.api.models.Widget;
import com.dalveria.PureChat.view.CustomShadowRoundRectDrawable;
import com.dalveria.PureChat.view.Group;
import com.dalveria.PureChat.view.RoomItemView;

public class OperatorInfoAdapter extends BaseExpandableListAdapter {
	private static final int GROUP_TYPE_ROOM = 0;
	private static final int GROUP_TYPE_WIDGETS = 1;
	private static final int GROUP_TYPE_COUNT = 2;
	public static final int CHILD_TYPE_ROOM = 0;
	public static final int CHILD_TYPE_NO_ROOMS = 1;
	public static final int CHILD_TYPE_WIDGETS = 2;
	public static final int CHILD_TYPE_NO_WIDGETS = 3;
	private static final int CHILD_TYPE_COUNT = 4;
	@SuppressWarnings("unused")
	private static final String TAG = "OperatorInfoAdapter";
	/**
	 * Kept as passed in, not copied, so the caller's later edits to the groups show up once the
	 * list refreshes.
	 */
	private final SparseArray<Group> mGroups;
	private final LayoutInflater mInflater;
	private Context mContext;
	private View.OnClickListener mClickListener;
	/**
	 * When true, the room header hides its chat button.
	 */
	private boolean mIsMe;

	public static interface OnGroupActionClickListener {
		void onGroupActionClick(View view, int groupPosition);
	}

	public OperatorInfoAdapter(Activity context, SparseArray<Group> groups, View.OnClickListener clickListener, boolean isMe) {
		mGroups = groups;
		mInflater = context.getLayoutInflater();
		mContext = context;
		mClickListener = clickListener;
		mIsMe = isMe;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return mGroups.get(groupPosition).children.get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Every child reports id 0; hasStableIds returns false, so the list does not rely on these
		// ids.
		return 0;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		int childType = getChildType(groupPosition, childPosition);
		// Because getChildTypeCount returns 4, the list only hands back a convertView inflated for
		// this same child type, so the casts and findViewById lookups below match the layout.
		if(childType == CHILD_TYPE_WIDGETS) {
			if (convertView == null)
				convertView = mInflater.inflate(R.layout.op_widget_item, null);
			Widget w = (Widget)getChild(groupPosition, childPosition);
			TextView name = convertView.findViewById(R.id.name);
			name.setText(w.name);
			// The background is rebuilt on every bind because isLastChild depends on where a
			// reused view lands.
			setItemBackground(convertView, false, isLastChild);

		} else if (childType == CHILD_TYPE_ROOM) {
			RoomItemView riv = (RoomItemView)convertView;
			if (riv == null)
				riv = (RoomItemView)mInflater.inflate(R.layout.op_room_item, null);
			Room r = (Room)getChild(groupPosition, childPosition);
			riv.init(r);
			setItemBackground(riv, false, isLastChild);

			convertView = riv;
		} else {
			// Empty-state rows get their background only when inflated, always drawn as a last
			// card whatever their position.
			TextView tv = (TextView)convertView;
			if (tv == null) {
				tv = (TextView) mInflater.inflate(R.layout.no_rooms_item, null);
				setItemBackground(tv, false, true);
			}
			
			// One layout serves both empty states; only the text depends on which group the row is
			// in.
			tv.setText(childType == CHILD_TYPE_NO_ROOMS ? R.string.no_active : R.string.no_widgets);
			convertView = tv;
		}

		
		return convertView;
	}
	
	/**
	 * Builds a new drawable on each call; headers pass isUpperGroup true and false for
	 * isLastChild, while rows pass false and their own isLastChild.
	 */
	private void setItemBackground(View view, boolean isUpperGroup, boolean isLastChild) {
		Resources res = mContext.getResources();
		final CustomShadowRoundRectDrawable drawable = new CustomShadowRoundRectDrawable(res,
					res.getColor(R.color.cardview_light_background),
					res.getDimension(R.dimen.default_corner_radius),
					res.getDimension(R.dimen.default_shadow_size), 
					res.getDimension(R.dimen.default_shadow_size),
					isUpperGroup,
					isLastChild
				);
		
		drawable.setAddPaddingForCorners(false);

		view.setBackgroundDrawable(drawable);
		
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return mGroups.get(groupPosition).children.size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return mGroups.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return mGroups.size();
	}

	@Override
	public int getGroupType(int groupPosition) {
		// Only position 0 is the room type; any other position gets the widget header layout.
		return groupPosition == POS_ROOM ? GROUP_TYPE_ROOM : GROUP_TYPE_WIDGETS;
	}
	
	@Override
	public int getGroupTypeCount() {
		return GROUP_TYPE_COUNT;
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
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
		
		Group g = (Group)getGroup(groupPosition);
		
		int groupType = getGroupType(groupPosition);
		// With two group types, a reused convertView always comes from the same layout, so the
		// room header's btn_chat lookup is present when needed.
		int layoutId = groupType == GROUP_TYPE_ROOM ? R.layout.op_info_group_item_rooms : R.layout.op_info_group_item;
		
		if (convertView == null) {
			convertView = mInflater.inflate(layoutId, null);
			// Header backgrounds do not depend on position, so they are set once when the view is
			// inflated.
			setItemBackground(convertView, true, false);
		}
		
		TextView tv = convertView.findViewById(R.id.group_label);
		tv.setText(g.label);
		if (groupType == GROUP_TYPE_ROOM) {
			// A chat button needs both a listener and an operator who is not the current user;
			// otherwise it is removed from layout.
			if(mClickListener != null && !mIsMe) {
				convertView.findViewById(R.id.btn_chat).setOnClickListener(mClickListener);
			} else {
				convertView.findViewById(R.id.btn_chat).setVisibility(View.GONE);
			}
		}
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	/**
	 * Group positions used to tell rooms from widgets in getGroupType and getChildType.
	 */
	public static final int POS_ROOM = 0;
	public static final int POS_WIDGETS = 1;
	
	@Override
	public int getChildType(int groupPosition, int childPosition) {
		// For example, a null child at position 1 becomes CHILD_TYPE_NO_WIDGETS, and a null child
		// at position 0 becomes CHILD_TYPE_NO_ROOMS.
		if (groupPosition == POS_WIDGETS) {
			if( getChild(groupPosition, childPosition) != null )
				return CHILD_TYPE_WIDGETS;
			return CHILD_TYPE_NO_WIDGETS;
		} else {
			if( getChild(groupPosition, childPosition) != null )
				return CHILD_TYPE_ROOM;
			return CHILD_TYPE_NO_ROOMS;
		}
	}

	@Override
	public int getChildTypeCount() {
		return CHILD_TYPE_COUNT;
	}
}
