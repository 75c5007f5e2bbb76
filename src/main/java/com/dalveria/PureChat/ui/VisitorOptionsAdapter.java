/*
 * Lists the account's widgets with each widget's name and whether it is turned on in the
 * preferences. VisitorListFragment.cleanList reads that same setting to hide sessions. The
 * one-argument constructor starts with an empty list to be filled later.
 */
package com.dalveria.PureChat.ui;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalveria.PureChat.R;
import com.dalveria.PureChat.api.models.Widget;
import com.dalveria.PureChat.util.ArrayAdapterCompat;
import com.dalveria.PureChat.util.PrefsHelper;

import java.util.ArrayList;

public class VisitorOptionsAdapter extends ArrayAdapterCompat<Widget> {

    private LayoutInflater mInflater;
    int dateFormatFlags = DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL;

    public VisitorOptionsAdapter(Context context, ArrayList<Widget> widgets) {
        super(context, 0, widgets);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public VisitorOptionsAdapter(Context context) {
        this(context, new ArrayList<Widget>());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Widget w = getItem(position);

        // Recycled rows are reused. Both TextViews are set on every call, so no value from an
        // earlier row remains.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.visitor_widget, parent, false);
        }

        TextView name = convertView.findViewById(R.id.name);
        TextView enabled = convertView.findViewById(R.id.active);

        name.setText(w.name);

        // The Yes/No is read from the preference each time the row is drawn, so a change appears
        // once the list redraws.
        if (PrefsHelper.sPrefsHelper.getVisitorWidgetEnabled(w.widgetId)) {
            enabled.setText("Yes");
        } else {
            enabled.setText("No");
        }

        return convertView;
    }

}
