/*
 * Feeds an ExpandableListView with one group per widget and one child row per operator assigned to
 * it. The adapter keeps the caller's list by reference, so the owner mutates that list and then
 * calls notifyDataSetChanged. Group rows show the widget name with an availability indicator.
 * Child rows are WidgetOpItemView instances filled from each Operator.
 */
package com.dalveria.PureChat.ui;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.dalveria.PureChat.R;
import com.dalveria.PureChat.api.models.Operator;
import com.dalveria.PureChat.api.models.Widget;
import com.dalveria.PureChat.view.WidgetOpItemView;

import java.util.ArrayList;

public class MyWidgetsAdapter extends BaseExpandableListAdapter {

	private static final String TAG = "MyWidgetsAdapter";

	/**
	 * One group: the widget's name and availability, copied when it is built, plus an operator
	 * list that the caller fills. The caller may later set available to true.
	 */
	public static class WidgetOperators {
		String widgetName;
		boolean available;
		ArrayList<Operator> operators = new ArrayList<Operator>();

		public WidgetOperators(Widget w) {
			this.widgetName = w.name;
			this.available = w.widgetAvailable;
		}
	}

	private ArrayList<WidgetOperators> mItems;
	private Context mContext;
	private final LayoutInflater mInflater;

	public MyWidgetsAdapter(Activity context, ArrayList<WidgetOperators> items) {
		mItems = items;
		mContext = context;
		mInflater = context.getLayoutInflater();
	}

	@Override
	public Object getChild(int groupPos, int childPos) {
		// No bounds checks are made; positions come from the list view and must fit the current
		// lists.
		return mItems.get(groupPos).operators.get(childPos);
	}

	@Override
	public long getChildId(int groupPos, int childPos) {
		// Every child reports id 0 and hasStableIds is false, so the list view does not rely on
		// ids to keep rows matched across updates.
		return 0;
	}

	@Override
	public View getChildView(int groupPos, int childPos, boolean isLastChild,
			View convertView, ViewGroup parent) {

		Operator operator = (Operator) getChild(groupPos, childPos);
		WidgetOpItemView view;
		
		// A recycled view is reused only if it is already a WidgetOpItemView; otherwise a fresh
		// row is inflated with no parent.
		if (convertView != null && convertView instanceof WidgetOpItemView) {
			view = (WidgetOpItemView) convertView;
		} else {
			view = (WidgetOpItemView) mInflater.inflate(R.layout.widget_op_item, null);
		}
		view.init(operator);
		return view;
	}

	@Override
	public int getChildType(int groupPos, int childPos) {
		return 0;
	}

	@Override
	public int getChildTypeCount() {
		return 1;
	}

	@Override
	public int getChildrenCount(int groupPos) {
		return mItems.get(groupPos).operators.size();
	}

	@Override
	public Object getGroup(int groupPos) {
		return mItems.get(groupPos);
	}

	@Override
	public int getGroupCount() {
		return mItems.size();
	}

	@Override
	public void onGroupCollapsed(int groupPos) {
		super.onGroupCollapsed(groupPos);
	}

	@Override
	public void onGroupExpanded(int groupPos) {
		super.onGroupExpanded(groupPos);
	}

	@Override
	public long getGroupId(int groupPos) {
		return groupPos;
	}

	@Override
	public View getGroupView(int groupPos, boolean isExpanded,
			View convertView, ViewGroup parent) {

		View view = convertView;
		if (view == null) {
			view = mInflater.inflate(R.layout.widget_header_item, null);
		}

		View sep = view.findViewById(R.id.sep);
		// Only the first group hides its separator, so dividers appear between groups but not
		// above the first one.
		if (groupPos == 0) {
			sep.setVisibility(View.GONE);
		} else {
			sep.setVisibility(View.VISIBLE);
		}
		
		TextView tv = view.findViewById(R.id.name);

		WidgetOperators widgetOperators = (WidgetOperators) getGroup(groupPos);
		tv.setText(widgetOperators.widgetName);

		// The chosen indicator is drawn to the left of the name with 2 pixels of padding.
		int resid = widgetOperators.available ? R.drawable.available_indicator : R.drawable.unavailable_indicator;

		tv.setCompoundDrawablesWithIntrinsicBounds(resid, 0, 0, 0);
		tv.setCompoundDrawablePadding(2);

		return view;
	}

	

	@Override
	public int getGroupType(int groupPos) {
		return 0; 
	}

	@Override
	public int getGroupTypeCount() {
		return 1;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPos, int childPos) {
		return true;
	}

}
