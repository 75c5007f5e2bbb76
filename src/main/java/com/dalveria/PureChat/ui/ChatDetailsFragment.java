/*
 * Opens the visitor details view for a chat. newInstance packs the visitor and room id into the
 * arguments Bundle, and onCreate unpacks them into the inherited fields and clears
 * isVisitorActivity.
 */
package com.dalveria.PureChat.ui;

import android.os.Bundle;

import com.dalveria.PureChat.api.models.Visitor;

public class ChatDetailsFragment extends VisitorDetailsFragment {
	public static ChatDetailsFragment newInstance(Visitor visitor, String room) {
		ChatDetailsFragment f = new ChatDetailsFragment();
		Bundle args = new Bundle();
		
		args.putSerializable("Visitor", visitor);
		args.putSerializable("Room", room);
		
		f.setArguments(args);
		
		return f;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle args = getArguments();
		visitor = (Visitor) args.getSerializable("Visitor");
		roomId = (String) args.getSerializable("Room");
		isVisitorActivity = false;
		
		setHasOptionsMenu(true);
	}
}
