/*
 * Edits a Visitor's contact details and saves them to the server. newInstance puts the Visitor in
 * the argument bundle, and onCreate reads it back. onCreateView fills five EditText fields from
 * the Visitor's non-null values. Choosing a menu item copies the fields back into the same Visitor
 * and sends it with RestClient.saveVisitorDetails. On success the host VisitorsActivity receives
 * the updated Visitor and an alert confirms the save.
 */
package com.dalveria.PureChat.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.dalveria.PureChat.R;
import com.dalveria.PureChat.api.ApiResult;
import com.dalveria.PureChat.api.RestClient;
import com.dalveria.PureChat.api.models.Visitor;

public class VisitorEditFragment extends Fragment {
    public static final String ARG_CHAT_DETAILS = "Chat_Details";
    public static final String ARG_TRANSCRIPT = "Transcript";
    public static final String ARG_VISITOR = "Visitor";

    public EditText mFirstName;
    public EditText mLastName;
    public EditText mEmail;
    public EditText mPhone;
    public EditText mCompany;
    /**
     * Read from the arguments in onCreate, and read again in onCreateView if it is still null.
     * This object is edited in place and is the one sent to the server.
     */
    private Visitor visitor;

    public VisitorEditFragment() {
        // Required empty public constructor
    }

    /**
     * The Visitor travels in the Bundle as a Serializable, so a fragment recreated through the
     * empty constructor can still find it.
     */
    public static VisitorEditFragment newInstance(Visitor visitor) {
        VisitorEditFragment fragment = new VisitorEditFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_VISITOR, visitor);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        visitor = (Visitor) getArguments().getSerializable(ARG_VISITOR);
        // Without this, onCreateOptionsMenu is not called and the save_details item never appears.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.visitor_edit, container, false);

        if (visitor == null) {
            visitor = (Visitor) getArguments().getSerializable(ARG_VISITOR);
        }

        mFirstName = view.findViewById(R.id.first_name);
        mLastName = view.findViewById(R.id.last_name);
        mEmail = view.findViewById(R.id.email_address);
        mPhone = view.findViewById(R.id.phone);
        mCompany = view.findViewById(R.id.company);

        // Each field is filled only when the Visitor has a value for it.
        if (visitor.FirstName != null) {
            mFirstName.setText(visitor.FirstName);
        }
        if (visitor.LastName != null) {
            mLastName.setText(visitor.LastName);
        }
        if (visitor.Email != null) {
            mEmail.setText(visitor.Email);
        }
        if (visitor.Phone != null) {
            mPhone.setText(visitor.Phone);
        }
        if (visitor.Company != null) {
            mCompany.setText(visitor.Company);
        }
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.save_details, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * The selected item is not inspected, so every item routed to this method starts a save. It
     * returns true to mark the item as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Each non-null field text overwrites the Visitor's value, so a field the user emptied is
        // saved as an empty string.
        if (mFirstName.getText() != null)
        {
            visitor.setFirstName(mFirstName.getText().toString());
        }
        if (mLastName.getText() != null)
        {
            visitor.setLastName(mLastName.getText().toString());
        }
        if (mEmail.getText() != null)
        {
            visitor.setEmail(mEmail.getText().toString());
        }
        if (mPhone.getText() != null)
        {
            visitor.setPhone(mPhone.getText().toString());
        }
        if (mCompany.getText() != null)
        {
            visitor.setCompany(mCompany.getText().toString());
        }

        // The callback runs when the request finishes. It casts getActivity() to VisitorsActivity,
        // so the fragment must be hosted there and still attached at that point.
        RestClient.saveVisitorDetails(visitor, new ApiResult<Object>() {
            @Override
            public void success(Object result) {
                ((VisitorsActivity) getActivity()).visitor = visitor;

                Log.i("HEY", "done");

                // The OK button's listener is empty, so pressing it only dismisses the dialog.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Visitor Details Saved");
                builder.setMessage("This visitor's details have been updated");
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                builder.create().show();
            }

            @Override
            public void error(Throwable error) {
                // A failure is only printed. The user sees no message, and the edited values stay
                // in the Visitor and in the fields.
                error.printStackTrace();
            }
        });

        return true;
    }
}
