/*
 * A fragment whose layout has a finish button. The email and password passed to newInstance are
 * kept in fields, and when the button is tapped they are handed to the hosting EntryActivity's
 * login method.
 */
package com.dalveria.PureChat.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.dalveria.PureChat.R;
import com.dalveria.PureChat.ui.EntryActivity;

public class ThankYou extends Fragment {

    private String email;
    private String password;
    private Fragment fragment;
    public static ThankYou newInstance(String email, String password) {
        ThankYou ret = new ThankYou();

        ret.email = email;
        ret.password = password;

        return ret;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View ret = inflater.inflate(R.layout.thank_you, container, false);

        Button signupBtn = ret.findViewById(R.id.finish_btn);
        signupBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The cast requires the fragment to be hosted by EntryActivity; any other host
                // throws ClassCastException when the button is tapped.
                EntryActivity act = (EntryActivity)getActivity();

                act.login(email, password);
            }
        });

        return ret;
    }
}
