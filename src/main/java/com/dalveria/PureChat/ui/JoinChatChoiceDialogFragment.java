/*
 * Asks whether to eavesdrop on or join a chat room and reports the choice. newInstance stores the
 * room id and an already-eavesdropping flag in the arguments; onCreate reads the room id back, and
 * onCreateDialog builds the buttons, leaving out eavesdrop when the flag is set. A click goes to
 * the target fragment through onActivityResult when one is set, otherwise to the host activity
 * through JoinChatChoiceDialogListener.
 */
package com.dalveria.PureChat.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.dalveria.PureChat.R;

public class JoinChatChoiceDialogFragment extends DialogFragment {
	// fields
	private String mRoomId;

	// bundle args
	private static final String ARG_ROOM_ID = "roomId";
	/**
	 * When true, the eavesdrop button is omitted, leaving only join and cancel.
	 */
	private static final String ARG_ALREADY_EAVESDROPPING = "eavesdropping";

	// window
	private static final int TITLE_RES = R.string.dialog_join_chat_choice_title;
	private static final int MESSAGE_RES = R.string.dialog_join_chat_choice_message;
	/**
	 * Positive means eavesdrop, neutral means join and negative means cancel; the click handler
	 * depends on this mapping.
	 */
	private static final int POSITIVE_BUTTON_RES = R.string.dialog_join_chat_choice_eavesdrop;
	private static final int NEUTRAL_BUTTON_RES = R.string.dialog_join_chat_choice_join;
	private static final int NEGATIVE_BUTTON_RES = R.string.cancel;

	public static JoinChatChoiceDialogFragment newInstance(String roomId, boolean alreadyEavesdropping) {
		JoinChatChoiceDialogFragment dialog = new JoinChatChoiceDialogFragment();
		Bundle bundle = new Bundle();
		bundle.putString(ARG_ROOM_ID, roomId);
		bundle.putBoolean(ARG_ALREADY_EAVESDROPPING, alreadyEavesdropping);
		dialog.setArguments(bundle);
		return dialog;
	}

	// -- CALLBACKS --

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// save room id
		mRoomId = getArguments().getString(ARG_ROOM_ID);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == DialogInterface.BUTTON_NEGATIVE)
					dialog.cancel();
				else {
					// Only the positive button means eavesdrop; the neutral button yields false,
					// meaning join.
					final boolean eavesdrop = which == DialogInterface.BUTTON_POSITIVE;

					if (getTargetFragment() != null) {
						// The result Intent carries every original argument plus the room id and
						// an "eavesdrop" boolean, sent with RESULT_OK.
						Intent data = new Intent().putExtras(getArguments()).putExtra(ARG_ROOM_ID, mRoomId).putExtra("eavesdrop", eavesdrop);
						getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, data);
					} else if (mListener != null)
						mListener.onJoinChatChoiceDialogClick(mRoomId, eavesdrop);
				}
			}
		};
		
		final PcAlertDialogBuilder builder = new PcAlertDialogBuilder(getActivity());
		builder.setMessage(MESSAGE_RES).setTitle(TITLE_RES)
				.setNeutralButton(NEUTRAL_BUTTON_RES, onClickListener)
				.setNegativeButton(NEGATIVE_BUTTON_RES, onClickListener);

		if (!getArguments().getBoolean(ARG_ALREADY_EAVESDROPPING))
			builder.setPositiveButton(POSITIVE_BUTTON_RES, onClickListener);
		
				
		// Create the AlertDialog object and return it
		return builder.create();
	}

	// -- INTERACTION --

	public interface JoinChatChoiceDialogListener {
		public void onJoinChatChoiceDialogClick(String roomId, boolean eavesdrop);
	}

	// Use this instance of the interface to deliver action events
	private JoinChatChoiceDialogListener mListener;

	// Override the Fragment.onAttach() method to instantiate the JoinChatChoiceDialogListener
	@Override
	public void onAttach(Activity activity) {
		// A host that does not implement the listener is accepted only when a target fragment is
		// set, since results then go there instead.
		super.onAttach(activity);
		// Verify that the host activity implements the callback interface
		try {
			// Instantiate the JoinChatChoiceDialogListener so we can send events to the host
			mListener = (JoinChatChoiceDialogListener) activity;
		} catch (ClassCastException e) {
			if (getTargetFragment() == null)
				// The activity doesn't implement the interface, throw exception
				throw new ClassCastException(activity.toString() + " must implement JoinChatChoiceDialogListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Cleared so that clicks after detach do not reach the old activity.
		mListener = null;
	}
}
