/*
 * Edits an existing canned response or creates a new one, shown either as a dialog or as a full
 * pane in the host activity. onCreate loads the response object by local id from CannedResponse
 * and may replace its content with text passed in the arguments. onCreateView fills the name,
 * content, type and widget controls and decides, from the session roles, whether they can be
 * edited. Save checks the input, writes the edits into the loaded object, posts it to the server,
 * and changes the local store and closes only on success; on error it restores the old fields.
 * Cancel and back both go through revert(), which asks for confirmation when there are unsaved
 * changes.
 */
package com.dalveria.PureChat.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.dalveria.PureChat.PureChat;
import com.dalveria.PureChat.R;
import com.dalveria.PureChat.api.ApiResult;
import com.dalveria.PureChat.api.PcClient;
import com.dalveria.PureChat.api.RestClient;
import com.dalveria.PureChat.api.models.Widget;
import com.dalveria.PureChat.util.CannedResponse;
import com.dalveria.PureChat.view.Utilities;

import java.util.ArrayList;
import java.util.Collection;

public class EditCannedResponseFragment extends DialogFragment implements CancelEditFragment, OnClickListener {

	/**
	 * Argument keys written by newInstance and read back in onCreate.
	 */
	public static final String ARG_RESPONSE_ID = "id";
	public static final String ARG_CONTENT = "content";

	private static final String TAG = "EditCannedResponseFragment";

	// local
	private int mLocalId, mId;
	/**
	 * Loaded in onCreate; save writes the user's edits into this object before the server answers,
	 * and the error path puts the old values back.
	 */
	private CannedResponse mResponse;
	private EditText mNameView, mContentView;
	private OnCloseEditCannedResponseListener mListener;
	/**
	 * Set to true in onCreate but recomputed in onCreateView; when false, the name, content and
	 * widget controls are disabled.
	 */
	private boolean mEditMode;
	private Spinner mTypeSpinner;
	private Spinner mWidgetSpinner;

	/**
	 * The id is the local id handed to CannedResponse.get in onCreate; content is stored only when
	 * non-null, so a null content leaves the loaded text unchanged.
	 */
	public static EditCannedResponseFragment newInstance(int id, String content) {
		EditCannedResponseFragment fragment = new EditCannedResponseFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_RESPONSE_ID, id);
		if (content != null)
			args.putString(ARG_CONTENT, content);
		fragment.setArguments(args);
		return fragment;
	}

	public static EditCannedResponseFragment newInstance(int id) {
		return newInstance(id, null);
	}

	public static EditCannedResponseFragment newInstance(String content) {
		return newInstance(0, content);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// onCreateView casts getActivity() to AppCompatActivity to set the action bar title, so
		// any other host is rejected here at attach time.
		if (!(activity instanceof AppCompatActivity))
			throw new ClassCastException(activity.toString() + " must be a subclass of android.support.v7.app.AppCompatActivity");

		try {
			// The listener is needed by done() to close the editor when it is not shown as a
			// dialog.
			mListener = (OnCloseEditCannedResponseListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnCloseEditCannedResponseListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle args = getArguments();
		mLocalId = args.getInt(ARG_RESPONSE_ID);
		mEditMode = true;

		String content = args.getString(ARG_CONTENT);

		mResponse = CannedResponse.get(mLocalId);
		// mId is the server id; 0 selects the "new response" title, blocks any name match in the
		// duplicate check, and makes a successful save call CannedResponse.add rather than
		// switchPrivacy.
		mId = mResponse.Id;
		if (content != null)
			mResponse.Content = content;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.edit_canned_response, container, false);

		Button save = v.findViewById(R.id.btn_save);
		save.setOnClickListener(this);

		Button delete = v.findViewById(R.id.btn_delete);
		delete.setOnClickListener(this);
		delete.setPaintFlags(delete.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

		mTypeSpinner = v.findViewById(R.id.type_spinner);
		mWidgetSpinner = v.findViewById(R.id.widget_spinner);

		String[] types = getResources().getStringArray(R.array.canned_response_types);
		ArrayAdapter<String> adapterTypes = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, types);
		adapterTypes.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		mTypeSpinner.setAdapter(adapterTypes);

		// Operators may edit only private responses; other roles may edit anything. For example,
		// an operator opening a public response gets mEditMode false, and every input is disabled.
		final Collection<String> roles = PcClient.getInstance().mSession.Roles;
		// operators may not edit public responses
		mEditMode = !roles.contains("Operator") || !mResponse.isPublic();
		// Operators can never change the type. Position 0 is public and 1 is private, the same
		// order that save and hasPendingChanges read back.
		mTypeSpinner.setEnabled(mEditMode && !roles.contains("Operator"));
		mTypeSpinner.setSelection(mResponse.isPublic() ? 0 : 1);

		// Entry 0 always means all websites and is saved as a null WidgetId; accessible widgets
		// are listed only when the response is editable.
		final ArrayList<String> widgets = new ArrayList<>();
		widgets.add("All Websites");
		if (mEditMode && PcClient.getInstance().mUserInfo != null) {
			for (Widget item : PcClient.getInstance().mUserInfo.getAccessibleWidgets())
				widgets.add(item.name);
		}

		ArrayAdapter<String> adapterWidgets = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, widgets);
		adapterWidgets.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mWidgetSpinner.setAdapter(adapterWidgets);
		int sel = 0;
		// The stored WidgetId is matched case-insensitively against the accessible widgets, then
		// its position is found by name, so with duplicate names indexOf picks the first entry.
		// With no match, sel stays 0.
		if (mResponse.WidgetId != null && PcClient.getInstance().mUserInfo != null)
			for (Widget item : PcClient.getInstance().mUserInfo.getAccessibleWidgets()) {
				if (mResponse.WidgetId.equalsIgnoreCase(item.widgetId))
					sel = widgets.indexOf(item.name);
			}

		mWidgetSpinner.setEnabled(mEditMode);
		mWidgetSpinner.setSelection(sel);

		mNameView = v.findViewById(R.id.name);
		mContentView = v.findViewById(R.id.edit_response);

		mNameView.setText(mResponse.Name);
		mContentView.setText(mResponse.Content);

		// Read-only mode disables the text fields; the save and delete buttons keep their
		// listeners.
		if (!mEditMode) {
			mNameView.setEnabled(false);
			mContentView.setEnabled(false);
		}

		// set cancel click action
		v.findViewById(R.id.btn_cancel).setOnClickListener(this);

		// set actionbar title
		((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(mId == 0 ? R.string.new_response : R.string.edit_response);

		// hide actionbar
		if (!getResources().getBoolean(R.bool.master_two_pane) && !getShowsDialog())
			((AppCompatActivity) getActivity()).getSupportActionBar().hide();

		return v;
	}

	/**
	 * Remove the title bar from the dialog
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// requestWindowFeature must be called before the dialog's content is set, which happens
		// later when the fragment attaches its view.
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		return dialog;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mListener = null;
	}

	@Override
	public void onClick(View v) {
		Utilities.hideKb(getActivity());

		switch (v.getId()) {
		case R.id.btn_save:
			final String name = mNameView.getText().toString();
			// Html.fromHtml strips markup and decodes entities, so "a &amp; b" is saved as "a &
			// b"; the emptiness check runs on this plain text.
			final String content = Html.fromHtml(mContentView.getText().toString()).toString();

			if (TextUtils.isEmpty(name) || TextUtils.isEmpty(content))
				Toast.makeText(getActivity(), "Name and response must be nonempty", Toast.LENGTH_SHORT).show();
			else {
				// Names are compared case-insensitively. When editing, the response's own entry is
				// skipped by id, so keeping the same name is allowed; for a new response any match
				// blocks the save.
				for (CannedResponse n : CannedResponse.sCannedResponses)
					if (n.Name.equalsIgnoreCase(name) && (mId == 0 || n.Id != mId)) {
						Toast.makeText(getActivity(), "Name is already used by another canned response", Toast.LENGTH_SHORT).show();
						return;
					}

				// Kept so a refused save leaves the stored response as it was.
				final String oldName = mResponse.Name, oldContent = mResponse.Content, oldWidgetId = mResponse.WidgetId;
				mResponse.Name = name;
				mResponse.Content = content;

				// A non-zero position is mapped back to a widget id through the first widget whose
				// name matches case-insensitively; if none matches, WidgetId keeps its earlier
				// value.
				if (mWidgetSpinner.getSelectedItemPosition() != 0) {
					final String sel  = (String) mWidgetSpinner.getSelectedItem();
					for (Widget item : PcClient.getInstance().mUserInfo.getAccessibleWidgets()) {
						if (item.name.equalsIgnoreCase(sel)) {
							mResponse.WidgetId = item.widgetId;
							break;
						}
					}
				} else
					mResponse.WidgetId = null;

				// Position 0 of the type spinner is public.
				final boolean makePublic = mTypeSpinner.getSelectedItemPosition() == 0;

				// actually post to server; the local store changes and the editor closes only once
				// the server has saved it
				RestClient.postCannedResponse(mResponse, makePublic, new ApiResult<CannedResponse>() {

					@Override
					public void success(CannedResponse result) {
						PureChat.log(TAG, "Success: " + result.Id + ", " + result.Name + ", " + result.Content + (makePublic ? " true" : " false"));
						// The server id is copied first, so a new response carries its id when it
						// is added. An existing one is moved only when the chosen visibility
						// differs from its current one.
						mResponse.Id = result.Id;

						// add canned response to database
						if (mId == 0)
							CannedResponse.add(mResponse, makePublic);
						else if (makePublic != mResponse.isPublic())
							CannedResponse.switchPrivacy(mResponse, makePublic);

						done();
					}

					@Override
					public void error(Throwable e) {
						e.printStackTrace();
						// Undoes the edits written before posting, so the object again matches
						// what the server holds.
						mResponse.Name = oldName;
						mResponse.Content = oldContent;
						mResponse.WidgetId = oldWidgetId;
						// The editor stays open with the user's text, so the save can be retried.
						if (getActivity() != null)
							Toast.makeText(getActivity(), "An error occurred. Please retry.", Toast.LENGTH_SHORT).show();
					}
				});
			}

			break;

		case R.id.btn_cancel:
			revert();
			break;

		case R.id.btn_delete:
			deleteCannedMessage();
			break;
		}
	}

	/**
	 * Shown as a dialog, it dismisses itself; otherwise it tells the host. After onDetach the
	 * listener is null and nothing happens.
	 */
	private void done() {
		if (getShowsDialog()) {
			dismiss();
		} else if (mListener != null) {
			mListener.onCloseEditCannedResponse();
		}
	}

	/**
	 * Asks for confirmation, then deletes by server id. The local copy is removed only in success,
	 * while the editor is closed from onFinish rather than from success.
	 */
	private void deleteCannedMessage() {
		PcAlertDialogBuilder builder = new PcAlertDialogBuilder(getActivity());
		builder.setTitle(R.string.dialog_delete_response).setMessage(R.string.dialog_delete_response_message).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				RestClient.deleteCannedResponse(mResponse.Id, new ApiResult<CannedResponse>() {

					@Override
					public void success(CannedResponse result) {
						PureChat.log(TAG, "Delete success: " + result.Id + ", " + result.Name + ", " + result.Content);
						CannedResponse.deleteByServerId(result.Id);
					}

					@Override
					public void error(Throwable e) {
						e.printStackTrace();
					}

					@Override
					public void onFinish() {
						super.onFinish();

						done();
					}
				});
			}
		}).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	/**
	 * Only a new response (mId 0) with both fields blank counts as empty; an existing response
	 * never does, so revert() always checks it for pending changes.
	 */
	@Override
	public boolean isEmpty() {
		if (mId == 0) {
			String name = mNameView.getText().toString();
			String content = mContentView.getText().toString();

			return TextUtils.isEmpty(name) && TextUtils.isEmpty(content);
		}

		return false;
	}

	/**
	 * Compares the raw field text and the type spinner with the stored values. The widget spinner
	 * is not compared, and content is compared before the HTML conversion that save applies.
	 */
	@Override
	public boolean hasPendingChanges() {
		String name = mNameView.getText().toString();
		String content = mContentView.getText().toString();
		boolean makePublic = mTypeSpinner.getSelectedItemPosition() == 0;

		return !name.equals(mResponse.Name) || !content.equals(mResponse.Content) || (makePublic != mResponse.isPublic());
	}

	@Override
	public void doRevertAction() {
		done();
	}

	/**
	 * Closes or prompts through revert(); it always returns false.
	 */
	@Override
	public boolean onBackPressed() {
		revert();

		// allow master activity to continue the back event
		return false;
	}

	/**
	 * With unsaved changes on a non-empty form, it shows the confirmation dialog and leaves the
	 * editor open; otherwise it closes at once through doRevertAction. Both paths return false.
	 */
	@Override
	public boolean revert() {
		if (!isEmpty() && hasPendingChanges()) {
			CancelEditDialogFragment.show(this);
			return false;
		}

		doRevertAction();

		return false;
	}

	/**
	 * Interface for callback to activities that host this fragment.
	 */
	public interface OnCloseEditCannedResponseListener {
		/**
		 * Callback for when the canned response is no longer being edited
		 */
		public void onCloseEditCannedResponse();

		public void onCannedResponseCreated();
	}
}
