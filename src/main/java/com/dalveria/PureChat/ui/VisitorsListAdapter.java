/*
 * Binds visitor sessions to rows inflated from visitor_item, reusing recycled rows when the list
 * supplies them. Each row shows the visitor's full name, visit-count text and current page text.
 * It also shows a country flag looked up by drawable name, and a phone icon only for mobile
 * browsers.
 */
package com.dalveria.PureChat.ui;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalveria.PureChat.R;
import com.dalveria.PureChat.api.models.VisitorSession;
import com.dalveria.PureChat.util.ArrayAdapterCompat;

import java.util.ArrayList;

public class VisitorsListAdapter extends ArrayAdapterCompat<VisitorSession> {

    private LayoutInflater mInflater;
    int dateFormatFlags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_ALL;
    public VisitorsListAdapter(Context context, ArrayList<VisitorSession> sessions) {
        // The 0 resource ID is never used to inflate, since getView inflates visitor_item itself.
        super(context, 0, sessions);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public VisitorsListAdapter(Context context) {
        // Starts empty; sessions are added through the adapter later.
        this(context, new ArrayList<VisitorSession>());
    }


    @Override
    public View getView(int position, View v, ViewGroup parent) {
        VisitorSession session = getItem(position);

        // A non-null v is a recycled row, so every field below is set again on each call to avoid
        // showing another visitor's data.
        if(v == null) {
            v = mInflater.inflate(R.layout.visitor_item, parent, false);
        }
        TextView name = v.findViewById(R.id.name);
        TextView visits = v.findViewById(R.id.visits);
        TextView page = v.findViewById(R.id.page);
        ImageView flag = v.findViewById(R.id.flag);
        ImageView item = v.findViewById(R.id.item);

        name.setText(session.Visitor.getFullName());
        visits.setText(session.Visitor.getVisitCountText());
        page.setText(session.getCurrentPageText());
        int flagId;
        try {
            // Looks up a drawable named by getFlagName in this app's package; getIdentifier
            // returns 0 when no drawable has that name, and any exception thrown falls back to -1.
            flagId = getContext().getResources().getIdentifier(session.Visitor.getFlagName(), "drawable", getContext().getPackageName());
        } catch (Exception e) {
            e.printStackTrace();
            flagId = -1;
        }
        flag.setImageResource(flagId);
        if(session.Visitor.Browser.IsMobile) {
            item.setImageResource(R.drawable.smartphone);
            // a recycled row may have hidden the icon
            item.setVisibility(View.VISIBLE);
        } else {
            // GONE rather than INVISIBLE, so desktop rows take no space for the icon.
            item.setVisibility(View.GONE);
        }

        return v;
    }

}
