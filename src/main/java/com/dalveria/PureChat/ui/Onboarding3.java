/*
 * Onboarding page that inflates the onboarding3 layout and wires its start_sign_up button to open
 * EntryActivity's CreateFragmentForm in the activity's R.id.container.
 */
package com.dalveria.PureChat.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.dalveria.PureChat.R;

public class Onboarding3 extends Fragment {
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.onboarding3, container, false);
        Button startSignUp = view.findViewById(R.id.start_sign_up);
        startSignUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // add places the form on top of whatever the container already holds, and because
                // the transaction is not put on the back stack, Back does not remove it.
                getActivity().getSupportFragmentManager().beginTransaction()
                        .add(R.id.container, EntryActivity.CreateFragmentForm.newInstance())
                        .commit();
            }
        });
        return view;
    }

    public static Onboarding3 newInstance() {
        return new Onboarding3();
    }
}
