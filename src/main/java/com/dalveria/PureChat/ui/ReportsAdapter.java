/*
 * Binds each OperatorChatStats entry to a row inflated from report_item, showing the operator
 * name, total chats, and positive and negative rating counts. Rows are recycled through
 * convertView, so every call rewrites all four fields and no value from an earlier item stays on
 * screen.
 */
package com.dalveria.PureChat.ui;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalveria.PureChat.R;
import com.dalveria.PureChat.api.models.OperatorChatStats;
import com.dalveria.PureChat.util.ArrayAdapterCompat;

import java.util.ArrayList;

public class ReportsAdapter extends ArrayAdapterCompat<OperatorChatStats> {

	private LayoutInflater mInflater;
	int dateFormatFlags = DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL;

	public ReportsAdapter(Context context, ArrayList<OperatorChatStats> objects) {
		super(context, 0, objects);
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public ReportsAdapter(Context context) {
		// Starts with an empty backing list, so the list shows nothing until entries are added
		// with addAll.
		this(context, new ArrayList<OperatorChatStats>());
	}

	@Override
	public View getView(int position, View convertView, final ViewGroup parent) {
		final OperatorChatStats item = getItem(position);
		if (convertView == null) {
			// The parent is passed only for layout params; attachToRoot is false because the list
			// attaches the returned row itself.
			convertView = mInflater.inflate(R.layout.report_item, parent, false);
		}

		TextView name = convertView.findViewById(R.id.name);
		TextView tvChatCount = convertView.findViewById(R.id.chat_count);
		TextView tvPositive = convertView.findViewById(R.id.positive);
		TextView tvNegative = convertView.findViewById(R.id.negative);

		name.setText(item.Name);
		// Counts are converted to strings first, because TextView.setText with an int argument
		// treats it as a string resource id.
		tvChatCount.setText(String.valueOf(item.TotalChats));
		tvPositive.setText(String.valueOf(item.PositiveRatings));
		tvNegative.setText(String.valueOf(item.NegativeRatings));

		return convertView;
	}
}
