/*
 * Shows a contact's details by reusing VisitorDetailsFragment. newInstance stores the contact as a
 * serializable "Visitor" argument, and onCreate reads it back, marks the screen as not the visitor
 * activity and enables the options menu.
 */
package com.dalveria.PureChat.ui;

import android.os.Bundle;

import com.dalveria.PureChat.api.models.Visitor;

public class ContactDetailsFragment extends VisitorDetailsFragment {

    public static ContactDetailsFragment newInstance(Visitor visitor) {
        ContactDetailsFragment fragment = new ContactDetailsFragment();
        Bundle args = new Bundle();
        args.putSerializable("Visitor", visitor);
        fragment.setArguments(args);
        return fragment;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState){
    	super.onCreate(savedInstanceState);
    	visitor = (Visitor) getArguments().getSerializable("Visitor");
    	isVisitorActivity = false;
    	setHasOptionsMenu(true);
    }
}
