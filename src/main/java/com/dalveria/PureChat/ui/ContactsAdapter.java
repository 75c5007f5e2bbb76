/*
 * Builds the list rows for contacts. Each row shows the contact's full name, with the creation
 * time on the left label and the creation date on the right.
 */
package com.dalveria.PureChat.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalveria.PureChat.R;
import com.dalveria.PureChat.api.models.Contact;
import com.dalveria.PureChat.util.ArrayAdapterCompat;

import java.util.ArrayList;

public class ContactsAdapter extends ArrayAdapterCompat<Contact> {

    private LayoutInflater mInflater;

    public ContactsAdapter(Context context) {
        this(context, new ArrayList<Contact>());
    }

    public ContactsAdapter(Context context, ArrayList<Contact> contacts) {
        super(context, 0, contacts);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Contact contact = getItem(position);
        View v = convertView;
        // A new row is inflated only when no recycled view is offered; attachToRoot is false
        // because the list attaches the row itself.
        if (v == null) {
            v = mInflater.inflate(R.layout.contact_item, parent, false);
        }

        final TextView nameView = v.findViewById(R.id.name);
        final TextView leftLabel = v.findViewById(R.id.left_label);
        final TextView rightLabelView = v.findViewById(R.id.right_label);

        nameView.setText(contact.getFullName());
        leftLabel.setText(contact.DateCreatedTime);
        rightLabelView.setText(contact.DateCreatedDate);

        return v;
    }
}
