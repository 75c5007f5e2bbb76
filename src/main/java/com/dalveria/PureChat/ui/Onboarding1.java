/*
 * Onboarding page that only inflates the onboarding1 layout, with no state or listeners;
 * newInstance is a plain constructor call so every page can be created the same way by its host.
 */
package com.dalveria.PureChat.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.dalveria.PureChat.R;

public class Onboarding1 extends Fragment {
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.onboarding1, container, false);
    }

    public static Onboarding1 newInstance() {
        return new Onboarding1();
    }
}
