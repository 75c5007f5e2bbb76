/*
 * Renders CannedResponse items in one of two ways. In condensed mode the inflated resource is a
 * single TextView showing the name and content together. Otherwise the resource holds separate
 * name and response TextViews.
 */
package com.dalveria.PureChat.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalveria.PureChat.R;
import com.dalveria.PureChat.util.ArrayAdapterCompat;
import com.dalveria.PureChat.util.CannedResponse;

import java.util.ArrayList;

public class CannedAdapter extends ArrayAdapterCompat<CannedResponse> {

    private int mResource;
    private LayoutInflater mInflater;
    private boolean mCondensed;

    public CannedAdapter(final Context context, final int resource,
            final boolean condensed) {
        this(context, resource, condensed, new ArrayList<CannedResponse>());
    }

    public CannedAdapter(final Context context, final int resource,
            final boolean condensed, final ArrayList<CannedResponse> objects) {
        // A resource id of 0 goes to the superclass because getView below inflates mResource
        // itself.
        super(context, 0, objects);
        mResource = resource;
        mCondensed = condensed;
        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final CannedResponse cannedResponse = getItem(position);
        // A recycled row is reused and only inflated when none is given, so each row type must
        // match the single resource.
        if (convertView == null) {
            convertView = mInflater.inflate(mResource, parent, false);
        }

        if (mCondensed) {
            // Single TextView holding name and content
            TextView text = (TextView) convertView;
            text.setText(cannedResponse.Name + ": " + cannedResponse.Content);
        } else {
            // Separate name and response views
            TextView name = convertView.findViewById(R.id.name);
            TextView response = convertView
                    .findViewById(R.id.response);
            name.setText(cannedResponse.Name);
            response.setText(cannedResponse.Content);
        }

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

}
