/*
 * Builds the rows of a visitor history list; each item's HistoryClass selects the layout: 0 a
 * session, 1 a page activity, 2 a loader, 4 the referrer of the session just above, and any other
 * value a spinner row. getView inflates a fresh view on every call and does not reuse convertView.
 */
package com.dalveria.PureChat.ui;

import android.content.Context;
import android.graphics.Color;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalveria.PureChat.R;
import com.dalveria.PureChat.api.models.History;
import com.dalveria.PureChat.api.models.HistoryActivity;
import com.dalveria.PureChat.api.models.HistorySession;
import com.dalveria.PureChat.util.ArrayAdapterCompat;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class HistoryAdapter extends ArrayAdapterCompat<History>{

		private LayoutInflater mInflater;
	    private LinkedHashMap<Integer, Boolean> viewEnabled = new LinkedHashMap<Integer, Boolean>();
	    int dateFormatFlags = DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
	            | DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_ABBREV_ALL;

	    /**
	     * The list passed in becomes the adapter's backing data; the inflater comes from the
	     * context's system service.
	     */
	    public HistoryAdapter(Context context, ArrayList<History> aHistory) {
	        super(context, 0, aHistory);
	        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    }
	    
	    public HistoryAdapter(Context context) {
	    	this(context, new ArrayList<History>());
	    }



	    @Override
	    public View getView(final int position, View convertView, ViewGroup parent) {
	        // Get the data item for this position
	        final History history = getItem(position);
	        
	        // session entry
	        if(history.HistoryClass == 0) {
	            // The cast relies on every HistoryClass 0 item being a HistorySession.
	            final HistorySession session = (HistorySession) getItem(position);
	            View view = mInflater.inflate(R.layout.visitor_history, parent, false);
	            
	            TextView title = view.findViewById(R.id.title);
	            
	            TextView date = view.findViewById(R.id.date);
	            TextView source = view.findViewById(R.id.source);
	            ImageView avatar = view.findViewById(R.id.avatar);
	     
	            title.setText(session.getHistoryTitle());
	            date.setText(session.getFormattedDate());
	            if(source == null)
	            	Log.i("here", "hdf");
	            source.setText(session.getRefererString());
	            avatar.setImageResource(session.getHistoryImage());
	            
	            return view;
	        }
	        
	        // activity entry
	        if(history.HistoryClass == 1) {
	            final HistoryActivity activity = (HistoryActivity) getItem(position);
	            View view = mInflater.inflate(R.layout.visitor_activity, parent, false);
	            TextView title = view.findViewById(R.id.title);
	    		TextView date = view.findViewById(R.id.date);
	    		
	    		title.setText(activity.getCurrentPageText());
	    		
	    		// Rows with a non-zero HistoryType get a darker title colour; type 0 keeps the
	    		// layout's default.
	    		if(activity.HistoryType != 0)
	    			title.setTextColor(Color.parseColor("#3B404C"));
	    		
	    		date.setText(activity.getFormattedTime());
	            
	            return view;
	        } 
	        
	        // loader entry
	        if(history.HistoryClass == 2) {
	        	return mInflater.inflate(R.layout.visitor_history_loader, parent, false);
	        }
	        
	        // source of the preceding session
	        if(history.HistoryClass == 4) {
	        	// A class 4 row has no data of its own and reads the item before it, so it must
	        	// come directly after a HistorySession.
	        	final HistorySession session = (HistorySession) getItem(position - 1);
	        	View view = mInflater.inflate(R.layout.visitor_source, parent, false);
	        	
	        	TextView title = view.findViewById(R.id.title);
	        	title.setText(session.getFormattedRefererString());
	        	return view;
	        	
	        }
	        
        	// Fallback for any other class, for example HistoryClass 3.
        	return mInflater.inflate(R.layout.visitor_spinner, parent, false);
	        
	    }
	    
}
