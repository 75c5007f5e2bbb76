/*
 * Shows the canned responses in a list filtered as All, Public or Private, and passes new, open,
 * edit and copy requests to the host activity through OnCannedResponseSelectedListener. The filter
 * spinner and the new action sit on a sub-toolbar when MasterActivity is in two-pane mode, and in
 * the options menu otherwise. Either way, a spinner selection calls updateList, which reloads the
 * adapter on the UI thread and records mFilterType. A long press checks one row and starts an
 * action mode whose menu runs delete, edit and copy on that row. Delete first shows a
 * ConfirmDialogFragment, whose answer returns in onActivityResult; a second dialog there calls
 * RestClient and then refreshes the list.
 */
package com.dalveria.PureChat.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.ListFragment;

import com.dalveria.PureChat.PureChat;
import com.dalveria.PureChat.R;
import com.dalveria.PureChat.api.ApiResult;
import com.dalveria.PureChat.api.RestClient;
import com.dalveria.PureChat.util.CannedResponse;

import java.util.Collection;

public class CannedResponsesListFragment extends ListFragment {
	private static final String TAG = "CannedResponseFragment";
	
	/**
	 * Request code passed to setTargetFragment in deleteSelectedItems and matched in
	 * onActivityResult.
	 */
	private static final int DIALOG_DELETE_RESPONSE = 1;
	
	/**
	 * Argument key under which deleteSelectedItems stores the server Id; onActivityResult reads it
	 * back from the result intent.
	 */
	private static final String RESPONSE_ID = "responseId";

	/**
	 * Spinner positions 0, 1 and 2 are the type values updateList switches on.
	 */
	private static final String[] sSortItems = {
			"All",
			"Public",
			"Private"
	};
	
	private CannedAdapter mAdapter;
	private OnCannedResponseSelectedListener mListener;
	private ListView mListView;
	private Toolbar mToolbar;
	
	/**
	 * Non-null while the contextual action mode is open; long presses are then ignored, and list
	 * taps only refresh its menu.
	 */
	private ActionMode mActionMode;
	
	/**
	 * Set in onCreateView from twoPane; it decides whether the filter menu goes on the sub-toolbar
	 * or into the options menu.
	 */
	private boolean mShowToolbar;
	/**
	 * Last type given to updateList; onPrepareActionMode reads it to tell whether the checked rows
	 * can include public responses.
	 */
	private int mFilterType;
	
	public static CannedResponsesListFragment newInstance() {
		CannedResponsesListFragment fragment = new CannedResponsesListFragment();
		Bundle args = new Bundle();
		
		fragment.setArguments(args);
		return fragment;
	}
	
	public CannedResponsesListFragment() {
		
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		// Checked before the listener cast so that a host without the support action bar fails at
		// attach time, not later in getActionBar.
		if(!(activity instanceof AppCompatActivity)) {
			throw new ClassCastException(activity.toString() + " must be a subclass of android.support.v7.app.AppCompatActivity" );
		}
		
		try {
			mListener = (OnCannedResponseSelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnCannedResponseSelectedListener");
		}
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		
		// Cleared so that taps and menu actions arriving after detach reach no listener.
		mListener = null;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		getActionBar().setTitle(R.string.responses);
		
		// Every resume reloads with type 0, the All view, whatever the spinner shows.
		refresh();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Built in onCreate rather than onCreateView, so the adapter and its items outlive a
		// rebuilt view.
		mAdapter = new CannedAdapter(getActivity(), R.layout.canned_item, false);
		setHasOptionsMenu(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_cannedresponses_list, container, false);
		
		mToolbar = view.findViewById(R.id.subtoolbar);
		
		// The host must be a MasterActivity here; its twoPane result chooses where the filter menu
		// goes.
		MasterActivity a = (MasterActivity) getActivity();
		a.getSupportActionBar().setTitle(R.string.responses);
		mShowToolbar = a.twoPane();

		// In single-pane mode the sub-toolbar is hidden, and onCreateOptionsMenu puts the same
		// menu in the activity's action bar instead.
		if (!mShowToolbar) {
			mToolbar.setVisibility(View.GONE);
		}
		
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		if (mShowToolbar) {
			mToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					if (item.getItemId() == R.id.action_new) {
						newResponse();
						return true;
					}
					
					return false;
				}
			});
			mToolbar.inflateMenu(R.menu.canned_response);
			
			// The filter item's action view is a Spinner; its positions map to the types in
			// updateList.
			Spinner s = (Spinner)MenuItemCompat.getActionView(mToolbar.getMenu().findItem(R.id.action_filter_type));
			((AppCompatActivity) getActivity()).getSupportActionBar().getThemedContext();
			s.setAdapter(new TitledSpinnerAdapter(getActivity(), R.string.type, android.R.layout.simple_spinner_dropdown_item, sSortItems));
			
			s.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					updateList(position);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {}
			});
			
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				s.setPopupBackgroundResource(android.R.color.darker_gray);
			}
		}
		
		mListView = getListView();
		// With no choice mode, a plain tap opens the response; choice mode is switched on only for
		// the action mode.
		mListView.setChoiceMode(ListView.CHOICE_MODE_NONE);
		mListView.setItemsCanFocus(false);
		setListAdapter(mAdapter);
		
		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Returns false so the press is not consumed while an action mode is already open.
				if (mActionMode != null)
					return false;
				// Single choice must be set before setItemChecked, because ListView records no
				// checks in CHOICE_MODE_NONE; onPrepareActionMode reads these checked positions.
				mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
				mListView.setItemChecked(position, true);
				
				AppCompatActivity a = (AppCompatActivity) getActivity();
				mActionMode = a.startSupportActionMode(mActionModeCallback);
				return true;
			}
			
		});
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Only a flag is saved; onViewStateRestored reopens the action mode from it.
		if (mActionMode != null)
			outState.putBoolean("ActionMode", true);
	}
	
	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		
		// mListView is already set here because onActivityCreated runs before onViewStateRestored.
		if (savedInstanceState != null && savedInstanceState.getBoolean("ActionMode", false)) {
			// Restore action mode if required
			mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			mActionMode = ((AppCompatActivity)getActivity()).startSupportActionMode(mActionModeCallback);
		}
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		
		// While the action mode is open, a tap only re-runs onPrepareActionMode, which recounts
		// the checked rows and ends the mode when none are left.
		if (mActionMode != null) {
			mActionMode.invalidate();
		} else if(mListener != null) {
			CannedResponse res = (CannedResponse) mListView.getItemAtPosition(position);
			
			// Passes the row's local id with no content. newResponse instead sends id 0, and
			// copySelectedItem sends id 0 with content.
			mListener.onCannedResponseSelected(res.getLocalId(), null);
		}
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Single-pane only; in two-pane mode onActivityCreated sets up the same menu and spinner
		// on the sub-toolbar.
		if(!mShowToolbar) {
			inflater.inflate(R.menu.canned_response, menu);
			Spinner s = (Spinner) MenuItemCompat.getActionView(menu.findItem(R.id.action_filter_type));
			s.setAdapter(new TitledSpinnerAdapter(getActivity(), R.string.type, android.R.layout.simple_spinner_dropdown_item, sSortItems));
	
			s.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					updateList(position);
				}
	
				@Override
				public void onNothingSelected(AdapterView<?> parent) {}
			});
	
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				s.setPopupBackgroundResource(android.R.color.darker_gray);
			}
		}
		
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		case R.id.action_new:
			newResponse();
			break;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// The ConfirmDialogFragment shown by deleteSelectedItems answers here; the intent is read
		// only when the result is RESULT_OK.
		switch (requestCode) {
		case DIALOG_DELETE_RESPONSE:
			if (resultCode == Activity.RESULT_OK) {
				final int id = intent.getIntExtra(RESPONSE_ID, -1);
				
				// -1 is the default when the extra is absent, so no delete is attempted.
				if (id == -1)
					break;
				
				// Ends the action mode, which clears the checked row, before the second
				// confirmation is shown.
				if (mActionMode != null)
					mActionMode.finish();
				
				PcAlertDialogBuilder builder = new PcAlertDialogBuilder(getActivity());
				builder.setTitle(R.string.dialog_delete_response)
					   .setMessage(R.string.dialog_delete_response_message)
					   .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
						   @Override
						   public void onClick(DialogInterface dialog, int which) {
							   // On success the local copy is removed by its server Id and the
							   // list reloads as All; on error the exception is only printed and
							   // the row stays.
							   RestClient.deleteCannedResponse(id, new ApiResult<CannedResponse>() {
								   @Override
								   public void success(final CannedResponse response) {
									   PureChat.log(TAG, "Delete success: " + response.Id + ", " + response.Name + ", " + response.Content);
									   
									   CannedResponse.deleteByServerId(response.Id);
									   // updateList posts to the UI thread itself, so this can run
									   // from the API callback, while the fragment is still attached.
									   if (getActivity() != null)
										   refresh();
								   }
								   
								   @Override
								   public void error(final Throwable e) {
									   e.printStackTrace();
								   }
								   
								   @Override
								   public void onFinish() {
									   super.onFinish();
								   }
							   });
						   }
					   })
					   .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
						   @Override
						   public void onClick(DialogInterface dialog, int which) {
							   dialog.dismiss();
						   }
					   });
				
				builder.create().show();
			}
			break;
		}
	}
	
	/**
	 * Always shows the All view; the spinner position is not consulted.
	 */
	public void refresh() {
		updateList(0);
	}
	
	private void updateList(final int type) {
		// Posts to the UI thread because refresh is also called from API callbacks; the fragment
		// must still have an activity when this runs.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mFilterType = type;
				switch (type) {
				case 1: //Public
					mAdapter.clear();
					// The list from CannedResponse is cloned before addAll, so the adapter is
					// filled from a separate list object.
					mAdapter.addAll((Collection<? extends CannedResponse>) CannedResponse.getPublic().clone());
					break;
				case 2: //Private
					mAdapter.clear();
					mAdapter.addAll((Collection<? extends CannedResponse>) CannedResponse.getPrivate().clone());
					break;
				default: //All
					// Any type other than 1 or 2, including refresh's 0, shows all responses.
					mAdapter.clear();
					mAdapter.addAll((Collection<? extends CannedResponse>) CannedResponse.getAll().clone());
				}
				mAdapter.notifyDataSetChanged();
			}
		});
	}
	
	/**
	 * The host activity must implement this, as onAttach checks. Id 0 with null content means a
	 * new response, a local id means open or edit, and id 0 with content means a new response
	 * prefilled from a copy.
	 */
	public interface OnCannedResponseSelectedListener {
		public void onCannedResponseSelected(int id, String content);
	}
	
	private ActionBar getActionBar() {
		return ((AppCompatActivity)getActivity()).getSupportActionBar();
	}
	
	/**
	 * Reads the single checked position and puts its server Id, not its local id, in the dialog
	 * arguments; the answer returns to onActivityResult through the target fragment and
	 * DIALOG_DELETE_RESPONSE.
	 */
	void deleteSelectedItems() {
		SparseBooleanArray checked = mListView.getCheckedItemPositions();
		for(int i = 0; i < checked.size(); i++) {
			if(checked.valueAt(i)) {
				CannedResponse res = (CannedResponse) mListView.getItemAtPosition(checked.keyAt(i));
				int id = res.Id;
			}
		}
		
		CannedResponse res = (CannedResponse) mListView.getItemAtPosition(mListView.getCheckedItemPosition());
		int id = res.Id;
		
		ConfirmDialogFragment dialog = ConfirmDialogFragment.newInstance(ConfirmDialogFragment.DIALOG_DELETE_RESPONSE, R.string.dialog_delete_response, R.string.dialog_delete_response_message, R.string.ok, R.string.cancel);
		dialog.getArguments().putInt(RESPONSE_ID, id);
		dialog.setTargetFragment(this, DIALOG_DELETE_RESPONSE);
		dialog.show(getFragmentManager(), "ConfirmDelete");
	}
	
	/**
	 * Id 0 with no content asks the host for a blank new response.
	 */
	void newResponse() {
		if (mListener != null)
			mListener.onCannedResponseSelected(0, null);
	}
	
	/**
	 * Edit uses the local id, while delete uses the server Id; the action mode is finished before
	 * the host is told.
	 */
	void editSelectedItem() {
		SparseBooleanArray checked = mListView.getCheckedItemPositions();
		for(int i = 0; i < checked.size(); i++) {
			if(checked.valueAt(i)) {
				CannedResponse res = (CannedResponse) mListView.getItemAtPosition(checked.keyAt(i));
				res.getLocalId();
			}
		}
		
		CannedResponse res = (CannedResponse) mListView.getItemAtPosition(mListView.getCheckedItemPosition());
		int id = res.getLocalId();
		
		if (mActionMode != null)
			mActionMode.finish();
		
		if (mListener != null)
			mListener.onCannedResponseSelected(id, null);
	}
	
	/**
	 * Asks the host for a new response (id 0) prefilled with the checked row's Content.
	 */
	void copySelectedItem() {
		SparseBooleanArray checked = mListView.getCheckedItemPositions();
		for(int i = 0; i < checked.size(); i++) {
			if(checked.valueAt(i)) {
				CannedResponse res = (CannedResponse) mListView.getItemAtPosition(checked.keyAt(i));
				res.getLocalId();
			}
		}
		
		CannedResponse res = (CannedResponse) mListView.getItemAtPosition(mListView.getCheckedItemPosition());
		
		if (mActionMode != null)
			mActionMode.finish();
		
		if (mListener != null)
			mListener.onCannedResponseSelected(0, res.Content);
	}
	
	/**
	 * Drives the contextual menu started by a long press or reopened in onViewStateRestored.
	 */
	private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			mode.getMenuInflater().inflate(R.menu.actionmode_canned_response, menu);
			return true;
		}
		
		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Under Public (type 1), containsPublic starts true, so delete is hidden unless
			// sIsAdmin is set. Under Private (type 2), checkPublic is false and delete stays
			// visible. Under All (type 0), each counted position is passed to
			// CannedResponse.isPublic until one returns true.
			SparseBooleanArray checked = mListView.getCheckedItemPositions();
			// The type the list shows: 1 is Public and 0 is All.
			boolean containsPublic = mFilterType == 1; //Public
			boolean checkPublic = mFilterType == 0; //All
			
			//count
			int count = 0;
			// The loop stops at a count of 2, which is enough to tell one checked row from
			// several.
			for(int i = 0; i < checked.size() && count < 2; i++) {
				if(checked.valueAt(i)) {
					count++;
					
					if (!checkPublic || containsPublic)
						continue;
					
					containsPublic = CannedResponse.isPublic(checked.keyAt(i));
				}
			}
			
			// When no row is checked, the mode ends here.
			if (count == 0) {
				mode.finish();
				return true;
			}
			
			menu.findItem(R.id.action_delete).setVisible(CannedResponse.sIsAdmin || !containsPublic);
			
			// Edit and copy act on a single row, so they are hidden when two or more are counted.
			boolean isplural = (count > 1);
			menu.findItem(R.id.action_edit).setVisible(!isplural);
			menu.findItem(R.id.action_copy).setVisible(!isplural);
			return true;
		}
		
		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			switch (item.getItemId()) {
			case R.id.action_delete:
				deleteSelectedItems();
				return true;
			case R.id.action_edit:
				editSelectedItem();
				return true;
			case R.id.action_copy:
				copySelectedItem();
				return true;
			}
			
			return false;
		}
		
		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Drops the checks first. The reset to CHOICE_MODE_NONE is posted so that it runs
			// after the requested layout, once the cleared rows have been redrawn.
			mListView.clearChoices();
			mListView.requestLayout();
			mListView.post(new Runnable() {
				
				@Override
				public void run() {
					mListView.setChoiceMode(ListView.CHOICE_MODE_NONE);					
				}
			});
			// Cleared so the next long press can start a new action mode.
			mActionMode = null;
		}
	};
}
