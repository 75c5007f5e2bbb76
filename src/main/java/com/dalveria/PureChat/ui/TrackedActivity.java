/*
 * Base activity that starts the app tracker when it becomes visible and stops it when it is
 * hidden.
 */
package com.dalveria.PureChat.ui;

import androidx.appcompat.app.AppCompatActivity;

import com.dalveria.PureChat.AppTracker;

/**
 * Sets up App Tracking for this activity.
 */
public abstract class TrackedActivity extends AppCompatActivity {

	@Override
	public void onStart() {
		super.onStart();
		AppTracker.start(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		AppTracker.stop(this);
	}
}
