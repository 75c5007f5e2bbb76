/*
 * Spinner adapter whose collapsed view shows only the selected item's text in the titled row
 * layout, so a title given to any constructor is stored but never drawn. Dropdown rows come from
 * TitledSpinnerAdapter.
 */
package com.dalveria.PureChat.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalveria.PureChat.R;

public class SpinnerAdapter extends TitledSpinnerAdapter {

	public SpinnerAdapter(Context context, int textViewResourceId, Object[] objects) {
		super(context, textViewResourceId, objects);
	}

	public SpinnerAdapter(Context context, int titleResId, int textViewResourceId, Object[] objects) {
		super(context, titleResId, textViewResourceId, objects);
	}

	public SpinnerAdapter(Context context, String title, int textViewResourceId, Object[] objects) {
		super(context, title, textViewResourceId, objects);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row is inflated on every call and convertView is ignored.
		View rowView = mInflater.inflate(R.layout.titled_spinner_view, null);
		TextView text = rowView.findViewById(R.id.text_name);
		// Items must be Strings, or this cast throws ClassCastException.
		text.setText((String) getItem(position));
		return rowView;
	}

}
