/*
 * Lists the current user's non-personal widgets with the operators assigned to each, and lets the
 * user ask to flip an operator's availability. refreshList rebuilds the shared mWidgets list in
 * place from PcClient's user info and OperatorStore, then notifies the adapter and expands every
 * group. It runs on resume and on each OPERATOR_STATUS_CHANGED local broadcast. Tapping an
 * operator opens a confirm dialog targeted at this fragment, and a RESULT_OK reply sends the
 * change through PcClient.
 */
package com.dalveria.PureChat.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dalveria.PureChat.PureChat;
import com.dalveria.PureChat.R;
import com.dalveria.PureChat.api.IChatServerResult;
import com.dalveria.PureChat.api.PcClient;
import com.dalveria.PureChat.api.models.Operator;
import com.dalveria.PureChat.api.models.Widget;
import com.dalveria.PureChat.ui.MyWidgetsAdapter.WidgetOperators;
import com.dalveria.PureChat.util.OperatorStore;

import java.util.ArrayList;
import java.util.HashMap;

public class MyWidgetsFragment extends Fragment {

	private static final String TAG = "MyWidgetsFragment";
	private MyWidgetsAdapter mAdapter;
	private ExpandableListView mListView;
	/**
	 * Shared by reference with mAdapter, so refreshList must clear and refill this same list
	 * rather than replace it.
	 */
	ArrayList<WidgetOperators> mWidgets = new ArrayList<WidgetOperators>();

	/**
	 * Request code that links the confirm dialog's result back to onActivityResult.
	 */
	private static final int DIALOG_TOGGLE_AVAILABLE = 3;
	
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			refreshList();
		}
	};
	
	public static MyWidgetsFragment newInstance() {
		return new MyWidgetsFragment();
	}

	public MyWidgetsFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Created once per fragment instance over mWidgets. onCreateView can run again and
		// reattaches this same adapter.
		mAdapter = new MyWidgetsAdapter(getActivity(), mWidgets);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		final View root = inflater.inflate(R.layout.fragment_mywidgets, container, false);
				
		mListView = root.findViewById(R.id.listView);
		mListView.setAdapter(mAdapter);
		
		mListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPos, long id) {

				Operator op = (Operator) parent.getExpandableListAdapter().getChild(groupPosition, childPos);	
				// The label names the state being switched to: an available operator yields the
				// uppercased "unavailable" string.
				String toggleTxt = getString(op.available ? R.string.unavailable : R.string.available);
				toggleTxt = toggleTxt.toUpperCase();
				String msg = getString(R.string.dialog_toggle_available_message, op.name, toggleTxt);

				ConfirmDialogFragment dialog = ConfirmDialogFragment.newInstance(1,
						getString(R.string.dialog_toggle_available_title), msg);
				
				dialog.setTargetFragment(MyWidgetsFragment.this, DIALOG_TOGGLE_AVAILABLE);
		
				// Adds to the dialog's own arguments, with available already inverted here.
				// onActivityResult reads userId, conId and available back by these same keys from
				// the result Intent.
				Bundle args = dialog.getArguments();
				args.putString("userId", op.id);
				args.putString("conId", null);
				args.putBoolean("available", !op.available);
				dialog.show(getFragmentManager(), "ToggleAvailable");
				
				return true;
			}
		});
		
		// group headers don't collapse
		mListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v,
                    int groupPosition, long id) {
                return true;
			}
        });

		mListView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
			@Override
			public void onScrollChanged() {
				// Counts the flattened rows the list shows, and makes the empty-state text visible
				// when there are none. Nothing here hides it again.
				if (mListView.getAdapter().getCount() == 0) {
					TextView tv = root.findViewById(R.id.no_widget_text);
					tv.setVisibility(View.VISIBLE);
				}
			}
		});
		
		
		return root;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onResume() {
		super.onResume();
		refreshList();
		registerReceivers();

	}

	@Override
	public void onStop() {
		super.onStop();
		unregisterReceivers();

	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (requestCode) {
		case DIALOG_TOGGLE_AVAILABLE:
			// Any result other than RESULT_OK is ignored. The server callbacks only log; the list
			// itself changes only through refreshList.
			if (resultCode == Activity.RESULT_OK) {

				String userId = data.getStringExtra("userId");
				String widgetId = data.getStringExtra("conId");
				boolean available = data.getBooleanExtra("available", false);

				PcClient.getInstance().setOtherUserAvailable(userId, widgetId, available, new IChatServerResult<Boolean>() {
					@Override
					public void error(int code) {
						PureChat.log(TAG, "unable to toggle availability. error=" + code);
					}
					@Override
					public void exception(Throwable ex) {
						PureChat.log(TAG, "unable to toggle availability", ex);
					}
					@Override
					public void success(Boolean result) {
						PureChat.log(TAG, "toggle availability success");
					}
				});
			}
			break;
		}
	}
	
	public void refreshList() {

		Operator userInfo = PcClient.getInstance().mUserInfo;
		// If there is no user info yet, the list is left exactly as it was.
		if (userInfo != null) {			

			HashMap<String, WidgetOperators> groupHash = new HashMap<String, WidgetOperators>();

			mWidgets.clear();					
			for (Widget w : userInfo.widgets) {
				// Personal widgets are skipped, so they never become groups, and their operators
				// are not matched below.
				if (w.type == Widget.WIDGET_TYPE_PERSONAL) continue;		
				WidgetOperators wo = new WidgetOperators(w);
				mWidgets.add(wo);
				groupHash.put(w.widgetId, wo);
			}

			// Each operator joins every group whose widget it lists, and widgets without a group
			// are skipped. A group starts with the user's own availability for that widget and
			// turns true if any listed operator has it available. For example, if the user's
			// widget B is unavailable, operator X has B available and Y has B unavailable, the
			// result is group B with X and Y, shown as available. An operator that lists the same
			// widget twice is added twice.
			for (Operator op : OperatorStore.getAll()) {
				for (Widget w : op.widgets) {
					WidgetOperators wo = groupHash.get(w.widgetId);
					if (wo == null) continue;

					wo.operators.add(op);
					if (w.widgetAvailable) {
						wo.available = true;
					}
				}
			}
			mAdapter.notifyDataSetChanged();

			int cnt = mAdapter.getGroupCount();	
			// Every group is expanded after the data change because group clicks are consumed and
			// cannot open them.
			for (int i = 0; i < cnt; i++) {
				mListView.expandGroup(i);
			}
		}
	}

	
	private void registerReceivers() {
		IntentFilter filter = new IntentFilter();

		// Refresh when an operator's status changes
		filter.addAction("OPERATOR_STATUS_CHANGED");
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mReceiver, filter);
	}

	private void unregisterReceivers() {
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mReceiver);		
	}


}
