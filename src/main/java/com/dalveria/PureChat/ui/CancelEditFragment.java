/*
 * Declares the contract for editor fragments that can revert or discard their changes. The nested
 * dialog asks the user to confirm cancelling. Its OK button calls doRevertAction on the fragment
 * that opened it, and its cancel button only closes the dialog.
 */
package com.dalveria.PureChat.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.dalveria.PureChat.R;

public interface CancelEditFragment {
    boolean revert();

    boolean onBackPressed();

    boolean isEmpty();

    boolean hasPendingChanges();

    void doRevertAction();

    public static class CancelEditDialogFragment extends DialogFragment
    {
        public static void show(Fragment parentFragment)
        {
            CancelEditDialogFragment fragment = new CancelEditDialogFragment();
            // The parent is stored as the target fragment, which must implement
            // CancelEditFragment, or the OK click throws ClassCastException.
            fragment.setTargetFragment(parentFragment, 0);
            fragment.show(parentFragment.getFragmentManager(), "cancelEditor");
        }

        @Override
        public Dialog onCreateDialog(final Bundle savedInstanceState)
        {
            AlertDialog.Builder adb = new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.cancel_confirmation_dialog_message)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            ((CancelEditFragment) getTargetFragment()).doRevertAction();
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null);
            // The alert icon attribute is applied only on API level 11 and above.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            {
                adb.setIconAttribute(android.R.attr.alertDialogIcon);
            }
            return adb.create();
        }
    }
}
