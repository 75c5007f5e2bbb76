package com.dalveria.PureChat.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.dalveria.PureChat.AppTracker;
import com.dalveria.PureChat.R;
import com.dalveria.PureChat.api.models.EventType;

/**
 * Asks the operator to confirm ending a chat. The host reads roomId from the fragment passed to
 * its callback.
 */
public class ConfirmEndChatDialogFragment extends DialogFragment {

	// Use this instance of the interface to deliver action events
	private ConfirmEndChatDialogListener mListener;
	private static final String ARG_ROOMID = "roomId";
	private static final int TITLE_RES = R.string.dialog_confirm_end_chat_title;
	private static final int MESSAGE_RES = R.string.dialog_confirm_end_chat_message;
	private static final int POSITIVE_BUTTON_RES = android.R.string.yes;
	private static final int NEGATIVE_BUTTON_RES = android.R.string.cancel;

	public String roomId;

	public static ConfirmEndChatDialogFragment newInstance(String roomId){
		ConfirmEndChatDialogFragment frag=new ConfirmEndChatDialogFragment();
        Bundle args=new Bundle();

        args.putString(ARG_ROOMID, roomId);

        frag.setArguments(args);

        return(frag);
    }

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle b = getArguments();
		// roomId is filled only once the dialog is built, before any button can be pressed.
		roomId = b.getString(ARG_ROOMID);
		
		// Add action buttons
		PcAlertDialogBuilder builder = new PcAlertDialogBuilder(getActivity());
		builder.setMessage(MESSAGE_RES)
		       .setTitle(TITLE_RES)
		       .setPositiveButton(POSITIVE_BUTTON_RES, new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   // Tracked only on confirmation, before the host is notified.
		        	   AppTracker.trackEvent(EventType.UIInteraction, "Operator ended chat");
		        	   // Notify the host that the operator confirmed ending the chat
		               mListener.onEndChatDialogPositiveClick(ConfirmEndChatDialogFragment.this);
		           }
		       })
		       .setNegativeButton(NEGATIVE_BUTTON_RES, new DialogInterface.OnClickListener() {
		           // Cancel only dismisses the dialog and the host is not told.
		           public void onClick(DialogInterface dialog, int id) {
		               // no code, just let it fade
		           }
		       });
		// Create the AlertDialog object and return it
		return builder.create();
	}
	
	 /* The activity that creates an instance of this dialog fragment must
     * implement this interface in order to receive event callbacks.
     * Each method passes the DialogFragment in case the host needs to query it. */
    public interface ConfirmEndChatDialogListener {
        void onEndChatDialogPositiveClick(ConfirmEndChatDialogFragment dialog);
    }
	
	 /* Override the Fragment.onAttach() method to instantiate the ConfirmEndChatDialogListener */
    @Override
    public void onAttach(Activity activity) {
        // Unlike ConfirmDialogFragment there is no target-fragment fallback, so a host activity
        // without the listener fails to attach.
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the ConfirmEndChatDialogListener so we can send events to the host
            mListener = (ConfirmEndChatDialogListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement JoinChatChoiceDialogListener");
        }
    }
    
    @Override
    public void onDetach(){
    	super.onDetach();
    	// Drops the activity reference once detached.
    	mListener = null;
    }
}
