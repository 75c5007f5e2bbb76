/*
 * Fragment that only inflates the fragment_affiliates_about layout. The false argument leaves
 * attaching to the fragment manager. newInstance takes no arguments.
 */
package com.dalveria.PureChat.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.dalveria.PureChat.R;

public class AffiliatesAboutFragment extends Fragment {

    public static AffiliatesAboutFragment newInstance() {
        return new AffiliatesAboutFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_affiliates_about, container, false);
    }
}
