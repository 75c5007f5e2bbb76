/*
 * Array adapter for a spinner whose collapsed view shows a title above or beside the selected
 * item, while dropdown rows keep the plain ArrayAdapter row. The two shorter constructors pass
 * their title on to the String constructor. setTitle changes the label and calls
 * notifyDataSetChanged so the shown view is drawn again.
 */
package com.dalveria.PureChat.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dalveria.PureChat.R;

public class TitledSpinnerAdapter extends ArrayAdapter {
	private String mTitle;

	protected LayoutInflater mInflater;

	public TitledSpinnerAdapter(Context context, int textViewResourceId, Object[] objects) {
		// With no title, the title view is set to an empty string.
		this(context, "", textViewResourceId, objects);
	}

	public TitledSpinnerAdapter(Context context, int titleResId, int textViewResourceId, Object[] objects) {
		this(context, context.getString(titleResId), textViewResourceId, objects);
	}

	public TitledSpinnerAdapter(Context context, String title, int textViewResourceId, Object[] objects) {
		super(context, textViewResourceId, objects);
		mTitle = title;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void setTitle(String title) {
		mTitle = title;
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row is inflated on every call and convertView is ignored; items are cast to
		// String, so any other type throws ClassCastException.
		View rowView = mInflater.inflate(R.layout.titled_spinner_view, null);
		TextView title = rowView.findViewById(R.id.text_name);
		TextView name = rowView.findViewById(R.id.text_status);
		title.setText(mTitle);
		name.setText((String) getItem(position));
		return rowView;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return (TextView) super.getDropDownView(position, convertView, parent);
	}
}
