/*
 * Shows per-operator chat statistics in a list. onCreateView inflates the layout, attaches a new
 * ReportsAdapter and starts the report request through RestClient.postReports. On success, the
 * OperatorStats of the returned ChatReport are appended to the adapter. On error, the exception is
 * only printed, so the list stays as it was. The fragment accepts only an AppCompatActivity host,
 * and it turns on an options menu but adds and handles no items.
 */
package com.dalveria.PureChat.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.dalveria.PureChat.R;
import com.dalveria.PureChat.api.ApiResult;
import com.dalveria.PureChat.api.RestClient;
import com.dalveria.PureChat.api.models.ChatReport;
import com.dalveria.PureChat.api.models.OperatorChatStats;

import java.util.ArrayList;

public class ReportsFragment extends LoadingListFragment{

	private String mLink = "";
	private ReportsAdapter mAdapter;
	private String mAffiliateKey;
	private ListView mListView;
	private int dateRange;

	/**
	 * Use this factory method to create a new instance of
	 * this fragment.
	 *
	 * @return A new instance of fragment ReportsFragment.
	 */
	public static ReportsFragment newInstance() {
        ReportsFragment fragment = new ReportsFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_reports, container, false);
		mListView = view.findViewById(android.R.id.list);
		// The same adapter is given to the ListFragment base and to the ListView found in the
		// layout, so both show one data set.
		setListAdapter(mAdapter = new ReportsAdapter(getActivity()));
		mListView.setAdapter(mAdapter);
	    // A fetch starts each time the view is created, and the callback fills whatever adapter
	    // mAdapter holds when the reply arrives.
	    getReportsInfo();
		return view;
	}

	private void getReportsInfo() {
		RestClient.postReports(new ApiResult<ChatReport> () {
			@Override
			public void success(ChatReport result) {
				ArrayList<OperatorChatStats> arrayList = new ArrayList<>();
				// ArrayList.addAll throws NullPointerException when given null, so OperatorStats
				// must be non-null in a successful result.
				arrayList.addAll(result.OperatorStats);
				mAdapter.addAll(arrayList);
				mAdapter.notifyDataSetChanged();
			}
			@Override
			public void error(Throwable error) {
				error.printStackTrace();
			}
		});
	}

    @Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Checking the host at attach time makes a wrong host fail immediately, not later when the
		// fragment uses it.
		if (!(activity instanceof AppCompatActivity)) {
			throw new ClassCastException(activity.toString()
					+ " must be a subclass of android.support.v7.app.AppCompatActivity");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
	}

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returning false leaves menu items to other handlers, such as the host activity.
		return false;
	}
}
