/*
 * Feeds an expandable list of operators in three groups by availability, using the group position
 * directly as the group type and to choose the empty-group message. A null child stands for an
 * empty group and shows a text row; other children are Operators bound to a row with name, active
 * chat count and a menu button. The button's tag carries the operator id, so the one shared click
 * listener can tell which operator was tapped. Views are reused through convertView.
 */
package com.dalveria.PureChat.ui;

import android.app.Activity;
import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.dalveria.PureChat.R;
import com.dalveria.PureChat.api.models.Operator;
import com.dalveria.PureChat.view.Group;

public class OperatorsListAdapter extends BaseExpandableListAdapter {
	public static final int TYPE_AVAILABLE = 0;
	public static final int TYPE_UNAVAILABLE = 1;
	public static final int TYPE_OFFLINE = 2;
	private static final int GROUP_TYPE_COUNT = 3;

	public static final int CHILD_TYPE_OPERATOR = 0;
	public static final int CHILD_TYPE_OPERATOR_LAST = 1;
	public static final int CHILD_TYPE_NO_OPERATORS = 2;
	private static final int CHILD_TYPE_COUNT = 3;
	
	@SuppressWarnings("unused")
	private static final String TAG = "OperatorsListAdapter";
	
	/**
	 * Kept as passed in; positions 0 to 2 map to the TYPE_ constants.
	 */
	private final SparseArray<Group> mGroups;
	private final LayoutInflater mInflater;
	private final Context mContext;
	
	private View.OnClickListener mOnClickListener;


	public OperatorsListAdapter(Activity context, SparseArray<Group> groups, View.OnClickListener listener) {
		mGroups = groups;
		mInflater = context.getLayoutInflater();
		mContext = context;
		mOnClickListener = listener;
	}

	@Override
	public int getChildType(int groupPosition, int childPosition) {
		// A group with three operators gives OPERATOR for children 0 and 1 and OPERATOR_LAST for
		// child 2; a null child is always the empty-state type.
		Object child = getChild(groupPosition, childPosition);
		if (child == null)
			return CHILD_TYPE_NO_OPERATORS;
		
		return childPosition == ((Group)getGroup(groupPosition)).children.size()-1 ? CHILD_TYPE_OPERATOR_LAST : CHILD_TYPE_OPERATOR; 
	}
	
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return mGroups.get(groupPosition).children.get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return 0;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		Operator o = (Operator)getChild(groupPosition, childPosition);
		if (o == null) {
			// The white background is set only on inflate, since reused views already carry it.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.no_rooms_item, null);
				convertView.setBackgroundColor(mContext.getResources().getColor(R.color.white));
			}
			int text;
			// Position 1 gives the unavailable message, 2 the offline one, and any other position,
			// including 0, the available one.
			if(groupPosition == TYPE_UNAVAILABLE)
				text = R.string.no_unavailable_ops;
			else if (groupPosition == TYPE_OFFLINE)
				text = R.string.no_offline_ops;
			else
				text = R.string.no_available_ops;
			((TextView)convertView).setText(mContext.getString(text));			
		} else {
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.op_item, null);
				convertView.setBackgroundColor(mContext.getResources().getColor(R.color.white));
			}
			
			TextView name = convertView.findViewById(R.id.name);
			// The current user's own entry gets a suffix, so an operator named Op shows as "Op
			// (Me)".
			name.setText(o.isMe() ? (o.name + " (Me)") : o.name);
			int chatsCount = o.roomCount;
			TextView cCount = convertView.findViewById(R.id.chats_count);
			// chatsCount is passed twice: once to choose the plural form and once as the format
			// argument, so 1 picks the singular form and 3 the plural form filled with 3.
			cCount.setText(mContext.getResources().getQuantityString(R.plurals.active_chats, chatsCount, chatsCount));
			View gearBtn = convertView.findViewById(R.id.btn_menu);
			// The tag is set on every bind so a reused row never keeps the previous operator's id.
			gearBtn.setTag(o.id);
			gearBtn.setOnClickListener(mOnClickListener);
		}
		return convertView;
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
		// Group type equals position, so the list stays within GROUP_TYPE_COUNT only while it has
		// at most three groups.
		return groupPosition;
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
		if (convertView == null)
			convertView = mInflater.inflate(R.layout.rooms_list_group_item, null);
		
		Group g = (Group)getGroup(groupPosition);
		((TextView)convertView.findViewById(R.id.group_label)).setText(g.label);
		((TextView)convertView.findViewById(R.id.group_label)).setTextColor(mContext.getResources().getColor(R.color.ruby_navy));
		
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

	@Override
	public int getChildTypeCount() {
		return CHILD_TYPE_COUNT;
	}
}
