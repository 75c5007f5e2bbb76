/*
 * Builds one row per Operator from widget_op_item, filled by WidgetOpItemView.init. A null item at
 * a position is shown as a text placeholder with the no-operators string.
 */
package com.dalveria.PureChat.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalveria.PureChat.R;
import com.dalveria.PureChat.api.models.Operator;
import com.dalveria.PureChat.util.ArrayAdapterCompat;
import com.dalveria.PureChat.view.WidgetItemView;
import com.dalveria.PureChat.view.WidgetOpItemView;

public class WidgetOpAdapter extends ArrayAdapterCompat<Operator> {
    private static final String TAG = "MyWidgetsAdapter";

    private final LayoutInflater mInflater;


    public WidgetOpAdapter(Context context) {
        // getView inflates rows itself, so this layout ID only reaches the superclass.
        super(context, R.layout.widget_op_item);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        final Operator item = getItem(position);
        // A null item stands for the empty state rather than a real operator.
        if(item != null) {

            WidgetOpItemView rtn = null;
            if(v != null && v instanceof WidgetItemView) {
                rtn = (WidgetOpItemView) v;
            } else {
                // Inflating with a null parent means the layout's root layout parameters are not
                // applied from a parent.
                rtn = (WidgetOpItemView) mInflater.inflate(R.layout.widget_op_item, null);
            }
            // init runs on reused rows as well, so it sets all of the row's content from this
            // operator.
            rtn.init(item);

            return rtn;

        } else {
            // empty view
            // A recycled row may be an operator row rather than the placeholder.
            TextView rtn = v instanceof TextView ? (TextView) v : null;
            if(rtn == null) {
                rtn = (TextView) mInflater.inflate(R.layout.no_rooms_item, null);
            }
            // The text is set on every call because the TextView may have been reused from an
            // earlier position.
            rtn.setText(R.string.no_operators);

            return rtn;
        }
    }
}
