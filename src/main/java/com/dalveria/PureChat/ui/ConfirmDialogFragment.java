/*
 * Shows a yes/no confirmation dialog and reports which button was pressed. A newInstance overload
 * stores a type id plus either literal strings or string resource ids in the arguments bundle.
 * onCreate turns those into the title, message and button labels that onCreateDialog uses. A
 * button click records the choice, then calls the host activity's ConfirmationDialogListener and,
 * if one is set, the target fragment, which receives the whole arguments bundle as Intent extras.
 * Hosts tell dialogs apart with getTypeId() and read the answer with confirm().
 */
package com.dalveria.PureChat.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;

public class ConfirmDialogFragment extends DialogFragment {

	// Use this instance of the interface to deliver action events
	private ConfirmationDialogListener mListener;
	private static final String ARG_MESSAGE_RES = "messageRes";
	private static final String ARG_TITLE_RES = "titleRes";

	private static final String ARG_TITLE = "title";
	private static final String ARG_MESSAGE = "message";
	private static final String ARG_TYPEID = "typeId";
	private static final String ARG_POSITIVE_BUTTON = "btnPositive";
	private static final String ARG_NEGATIVE_BUTTON = "btnNegative";

	/* The activity that creates an instance of this dialog fragment must
	 * implement this interface in order to receive event callbacks.
	 * Each method passes the DialogFragment in case the host needs to query it. */
	public interface ConfirmationDialogListener {
	    void onChoiceDialogClick(ConfirmDialogFragment dialog);
	}

	/**
	 * Type ids the host compares against getTypeId() to know which question was answered.
	 */
	public static final int DIALOG_CREATE_OPERATOR_ROOM = 1;
	public static final int DIALOG_LOGOUT = 2;
	public static final int DIALOG_DELETE_RESPONSE = 3;
	public static final int DIALOG_GOTO_CHAT = 4;

	private int mTypeId;
	private String mTitle;
	private String mMessage;
	private int mBtnPosRes = android.R.string.yes;
	private int mBtnNegRes = android.R.string.no;
	/**
	 * True only when the last button pressed was the positive one; it stays false if the dialog is
	 * closed without pressing a button.
	 */
	private boolean confirm = false;

	public static ConfirmDialogFragment newInstance(int typeId, String title, String message){
		ConfirmDialogFragment frag=new ConfirmDialogFragment();
        Bundle args=new Bundle();

        args.putInt(ARG_TYPEID, typeId);
        args.putString(ARG_TITLE, title);
        args.putString(ARG_MESSAGE, message);

        frag.setArguments(args);

        return(frag);
    }

    /**
     * Resource ids are resolved later, in onCreate; passing 0 for either one makes onCreate fall
     * back to the literal string key, which this overload leaves unset, so that text comes out
     * null.
     */
    public static ConfirmDialogFragment newInstance(int typeId, int titleRes, int messageRes){
		ConfirmDialogFragment frag=new ConfirmDialogFragment();
        Bundle args=new Bundle();

        args.putInt(ARG_TYPEID, typeId);
        args.putInt(ARG_TITLE_RES, titleRes);
        args.putInt(ARG_MESSAGE_RES, messageRes);

        frag.setArguments(args);

        return(frag);
    }

    public static ConfirmDialogFragment newInstance(int typeId, int titleRes, int messageRes, int btnPositiveRes, int btnNegativeRes){
		// Builds on the three-argument overload and adds the button label ids to the same bundle,
		// replacing the yes/no defaults.
		ConfirmDialogFragment frag = newInstance(typeId, titleRes, messageRes);
        Bundle args=frag.getArguments();

        args.putInt(ARG_POSITIVE_BUTTON, btnPositiveRes);
        args.putInt(ARG_NEGATIVE_BUTTON, btnNegativeRes);

        return(frag);
    }
	
	/**
	 * Values stored here travel back to the target fragment as Intent extras when a button is
	 * clicked; the arguments bundle must already exist, as it does after any newInstance.
	 */
	public void setArgument(String key, String value){
		getArguments().putString(key, value);
	}

	public String getArgument(String key){
		return getArguments().getString(key);
	}
	
	/**
	 * Serialises value to JSON with Gson and stores it as a string argument; getJsonArgument
	 * reverses this using the class the caller names.
	 */
	public void setJsonArgument(String key, Object value){
		Gson gson = new Gson();	    
		setArgument(key, gson.toJson(value));
	}
	
	public <T> T getJsonArgument(String key, Class<T> _class){
		Gson gson = new Gson();	    
		return gson.fromJson(getArgument(key), _class);
	}
	
	@Override
    public void onCreate(Bundle args){
        super.onCreate(args);

        Bundle b = getArguments();

        mTypeId = b.getInt(ARG_TYPEID);
        int titleRes = b.getInt(ARG_TITLE_RES, 0);
        int messageRes = b.getInt(ARG_MESSAGE_RES, 0);
        // A resource id of 0 selects the literal string. For example, newInstance(DIALOG_LOGOUT,
        // "Log out", "Sure?") stores no title id, so getInt returns the default 0 and mTitle
        // becomes "Log out".
        mTitle = (titleRes == 0 ? b.getString(ARG_TITLE) : getString(titleRes));
        mMessage = (messageRes == 0 ? b.getString(ARG_MESSAGE) : getString(messageRes));
        mBtnPosRes = b.getInt(ARG_POSITIVE_BUTTON, android.R.string.yes);
        mBtnNegRes = b.getInt(ARG_NEGATIVE_BUTTON, android.R.string.no);
    }

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Use the Builder class for convenient dialog construction
		
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Recorded before either callback runs so that both the listener and the target
                // can read it through confirm().
                confirm = which == DialogInterface.BUTTON_POSITIVE;

                if(mListener != null){
    		       mListener.onChoiceDialogClick(ConfirmDialogFragment.this);
    			}

    			Fragment target = getTargetFragment();
        		if(target != null){
        			// The positive button maps to RESULT_OK; the negative button gives
        			// RESULT_CANCELED.
        			int resultCode = (which == DialogInterface.BUTTON_POSITIVE ? Activity.RESULT_OK : Activity.RESULT_CANCELED);
        	        Intent intent = new Intent().putExtras(getArguments());
        	        target.onActivityResult(getTargetRequestCode(), resultCode, intent);
        		}
            }
        };
        
        PcAlertDialogBuilder builder = new PcAlertDialogBuilder(getActivity());
        
        builder.setTitle(mTitle)
               .setMessage(mMessage)
               .setPositiveButton(mBtnPosRes, dialogClickListener)
               .setNegativeButton(mBtnNegRes, dialogClickListener);
        
        // Create the AlertDialog object and return it
        return builder.create();
	}
	
	 /* Override the Fragment.onAttach() method to instantiate the ConfirmationDialogListener */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the ConfirmationDialogListener so we can send events to the host
            mListener = (ConfirmationDialogListener) activity;
        } catch (ClassCastException e) {
        	// A target fragment is an accepted alternative receiver, so the failed cast is only
        	// fatal when no target was set; setTargetFragment therefore has to be called before
        	// the dialog is attached.
        	if(getTargetFragment() == null){
        		// The activity doesn't implement the interface, throw exception
        		throw new ClassCastException(activity.toString()
        				+ " must implement ConfirmationDialogListener");
        	}
        }
    }
    
    @Override
    public void onDetach(){
    	super.onDetach();
    	// Dropping the reference keeps a detached dialog from holding on to the old activity.
    	mListener = null;
    }
    
    public boolean confirm(){
    	return confirm;
    }

	public int getTypeId() {
		return mTypeId;
	}
}
