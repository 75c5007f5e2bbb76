/*
 * Base list fragment that switches between a progress container and the list container, with an
 * optional fade. A request made before the activity or the views exist is kept in
 * mPendingListShown and replayed in onViewCreated. The visibility changes are always posted to the
 * UI thread.
 */
package com.dalveria.PureChat.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AnimationUtils;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.ListFragment;

import com.dalveria.PureChat.R;

public abstract class LoadingListFragment extends ListFragment {

	View mListContainer;
	View mProgressContainer;
	boolean mListShown;
	/**
	 * Null means no request is waiting to be applied.
	 */
	Boolean mPendingListShown = null;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		View root = getView();
		mProgressContainer = root.findViewById(R.id.progressContainer);
		mListContainer = root.findViewById(R.id.listContainer);
		// Layouts without a listContainer fall back to the ListView itself.
		if (mListContainer == null) {
			mListContainer = getListView();
		}

		// Replays the waiting request with animation.
		if (mPendingListShown != null)
			setListShown(mPendingListShown);
	}

	private void setListShown(final boolean shown, final boolean animate) {
		final Activity activity = getActivity();
		// With no activity, the request is only recorded; onViewCreated applies it later.
		if (activity == null) {
			mPendingListShown = shown;
			return;
		}

		// Posting to the UI thread lets background callbacks call this directly.
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (mListContainer == null) {
					mPendingListShown = shown;
					return;
				}

				mPendingListShown = null;
				// Repeated calls with the same state do nothing; since mListShown starts false, a
				// first hide request leaves the layout's default visibility untouched.
				if (mListShown == shown) {
					return;
				}
				mListShown = shown;
				// Without a progress container, the state is recorded but no visibility changes.
				if (mProgressContainer != null) {
					if (mListContainer != null) {
						if (shown) {
							try {
								if (animate) {
									mProgressContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
									mListContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
								}
							} catch (Exception e) {
								e.printStackTrace();
							}

							mProgressContainer.setVisibility(View.GONE);
							mListContainer.setVisibility(View.VISIBLE);
						} else {
							try {
								if (animate) {
									mProgressContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
									mListContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
							mProgressContainer.setVisibility(View.VISIBLE);
							// INVISIBLE rather than GONE keeps the list's layout space while the
							// progress view is shown.
							mListContainer.setVisibility(View.INVISIBLE);
						}
					}
				}
			}
		});
	}

	@Override
	public void setListShown(boolean shown) {
		setListShown(shown, true);
	}

	@Override
	public void setListShownNoAnimation(boolean shown) {
		setListShown(shown, false);
	}

	private ActionBar getActionBar() {
		return ((AppCompatActivity) getActivity()).getSupportActionBar();
	}
}
