/*
 * Fragment that shows the progress layout with a message whose string resource id travels in its
 * arguments; newInstance stores the id and onCreateView reads it.
 */
package com.dalveria.PureChat.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dalveria.PureChat.R;

public class ProgressViewFragment extends Fragment {

	public static final String MESSAGE_ID = "messageId";

	public static ProgressViewFragment newInstance(final int messageId) {
		ProgressViewFragment fragment = new ProgressViewFragment();
		Bundle args = new Bundle();
		args.putInt(MESSAGE_ID, messageId);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Needs the bundle created by newInstance; the shown text changes only when the view is next
	 * created, since only onCreateView reads the id.
	 */
	public void setMessageId(final int messageId) {
		getArguments().putInt(MESSAGE_ID, messageId);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.progress_view, container, false);
		((TextView)view.findViewById(R.id.progressMessage))
				.setText(getArguments().getInt(MESSAGE_ID));
		return view;
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
}
