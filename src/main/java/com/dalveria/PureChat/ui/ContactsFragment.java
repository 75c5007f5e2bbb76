/*
 * Shows a paged, searchable contact list. updateList fetches pages through RestClient. The first
 * page replaces the list, and later pages are requested from onScroll as the user nears the end.
 * newSearch resets paging and bumps the mSearch token so that answers to older requests are
 * dropped. Long-pressing a row offers to delete it; a delete runs on a worker thread and reloads
 * the list when it succeeds. Row taps and sort requests are passed to the host activity through
 * two listener interfaces, which onAttach requires it to implement.
 */
package com.dalveria.PureChat.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;

import com.dalveria.PureChat.R;
import com.dalveria.PureChat.api.ApiResult;
import com.dalveria.PureChat.api.RestClient;
import com.dalveria.PureChat.api.models.Contact;
import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;
import java.util.Collection;

public class ContactsFragment extends LoadingListFragment implements AbsListView.OnScrollListener,
		SearchView.OnQueryTextListener {
	@SuppressWarnings("unused")
	private static final String TAG = "TranscriptListFragment";
	private static final String STATE_SELECTED_TRANSCRIPT = "selected_transcript";
	private static final String[] sSortStatus = { "All", "Closed", "Missed",
			"In progress", "E-Mail" };
	/**
	 * These listeners are static, so they are shared by every instance; each onAttach overwrites
	 * them with the latest host activity.
	 */
	private static OnContactSelectedListener mContactListener;
	private static OnSortSelectedListener mSortListener;
	private ListView mListView;
	private Collection<Contact> mContacts;
	private ContactsAdapter mAdapter;
	private View mParentView;
	private int mShowStatusPos = 0;
	private SearchView mSearchView;
	private boolean mIsLoading = false;
	private boolean mShowStatus = true;
	private boolean mLimitShown = false;
	/**
	 * Last page requested; onScroll raises it before asking for more, and a failed append lowers
	 * it again.
	 */
	private int mCurrentPage = 1;
	/**
	 * Page count reported by the server; onScroll stops requesting once mCurrentPage reaches it.
	 */
	private int mMaxPages = 0;
	/**
	 * Item count when the last extra page was requested; newSearch sets it back to 0 so a shorter
	 * new list still passes onScroll's check.
	 */
	private int mCurrentTotal = 0;
	/** Counts new searches; an answer to a request made before the latest one is dropped. */
	private int mSearch = 0;
	private final int mPageSize = 15;
	/**
	 * How many rows before the end of the list trigger the next page in onScroll.
	 */
	private final int mCellBuffer = 7;
    private long daysToMilli = 86400000; //number of milliseconds in a day
	private String mKeyword;
	private View mLimitView;

	public static ContactsFragment newInstance() {
		ContactsFragment fragment = new ContactsFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	public ContactsFragment() {
		// mContacts is not created until onCreateView, so this call returns at once.
		updateList();
	}

	/**
	 * With an empty list this loads page 1 and replaces the adapter contents. A second empty-list
	 * load is skipped while one is in flight, unless newSearch superseded it. With a non-empty
	 * list it appends page mCurrentPage, and onScroll is relied on to check mIsLoading first.
	 */
	private void updateList() {
		if (mContacts == null)
			return;
		// Captures the current search token; both callbacks compare against it before touching any
		// state.
		final int search = mSearch;
		if (!mContacts.isEmpty()) {
			mIsLoading = true;
			RestClient.getContacts(mCurrentPage, mKeyword,
					new ApiResult<Object>() {
						@SuppressWarnings("unchecked")
						@Override
						public void success(Object results) {
							if (search != mSearch)
								return;
							LinkedTreeMap<String, Object> resultsMap = (LinkedTreeMap<String, Object>) results;
							// The response is a Gson map, where JSON numbers arrive as Double, so
							// NumberOfPages is cast to double and then truncated to int.
							double numberOfPages = (Double) resultsMap
									.get("NumberOfPages");
							mMaxPages = (int) numberOfPages;
							final ArrayList<LinkedTreeMap<String, Object>> treeArray = (ArrayList<LinkedTreeMap<String, Object>>) resultsMap
									.get("Results");
							final ArrayList<Contact> newContacts = new ArrayList<Contact>();
							for (LinkedTreeMap<String, Object> currentContact : treeArray) {
								newContacts.add(new Contact(currentContact));
							}
							// If the fragment has been detached, the page is discarded and
							// mIsLoading stays set.
							if (getActivity() != null) {
								getActivity().runOnUiThread(new Runnable() {
									public void run() {
										mContacts.addAll(newContacts);
										mAdapter.addAll(newContacts);
										mAdapter.notifyDataSetChanged();
										mIsLoading = false;
									}
								});
							}
						}

						@Override
						public void error(Throwable error) {
							error.printStackTrace();
							if (search != mSearch)
								return;
							// The page was not loaded, so the next scroll asks for it again.
							mCurrentPage--;
							mIsLoading = false;
						}

					});
		} else if (!mIsLoading) {
			mIsLoading = true;
			// The first-page request takes no page argument, so the counter is reset to match it.
			mCurrentPage = 1;
			RestClient.getContacts(mKeyword, new ApiResult<Object>() {
				@SuppressWarnings("unchecked")
				@Override
				public void success(Object results) {
					if (search != mSearch)
						return;
					LinkedTreeMap<String, Object> resultsMap = (LinkedTreeMap<String, Object>) results;
					double numberOfPages = (Double) resultsMap.get("NumberOfPages");
					mMaxPages = (int) numberOfPages;
					final ArrayList<LinkedTreeMap<String, Object>> treeArray = (ArrayList<LinkedTreeMap<String, Object>>) resultsMap
							.get("Results");
					for (LinkedTreeMap<String, Object> currentContact : treeArray) {
						mContacts.add(new Contact(currentContact));
					}
					// mContacts held nothing before this page, so rebuilding the adapter from it
					// shows exactly the first page.
					mAdapter.clear();
					mAdapter.addAll(mContacts);
					mAdapter.notifyDataSetChanged();
					mIsLoading = false;
				}

				@Override
				public void error(Throwable error) {
					// Only the current search may clear the flag; otherwise a stale failure could
					// let a second first-page load start.
					if (search == mSearch)
						mIsLoading = false;
					error.printStackTrace();
				}
			});

		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		mParentView = inflater.inflate(R.layout.fragment_contacts_list,
				container, false);
		mListView = mParentView.findViewById(android.R.id.list);
		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {


			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, final int position,
					long id) {
				// The cast relies on mContacts being created as an ArrayList. position indexes it
				// directly because mContacts and the adapter are filled in the same order.
				final ArrayList<Contact> arrayList = (ArrayList<Contact>) mContacts;

				AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
				alertDialog.setMessage("Delete Contact?");
				// Delete sits on the negative button and Cancel on the positive one.
				alertDialog.setNegativeButton(R.string.delete, new DialogInterface.OnClickListener(){

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The contact's VisitorUID is read when Delete is pressed, before the list
						// can be reloaded.
						final String visitorUid = arrayList.get(position).VisitorUID;
						dialog.dismiss();
						// The delete request blocks, so it runs off the main thread, and its answer
						// is shown back on the main thread.
						new Thread(new Runnable() {
							@Override
							public void run() {
								final String[] responseStatus = RestClient.deleteContact(visitorUid);
								final Activity activity = getActivity();
								if (activity == null)
									return;
								activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										// The fragment may have been removed while the request was
										// running; without this check the dialogs would be built
										// with a null activity.
										if (!isAdded())
											return;
										// The first element is compared with the text "200"; a
										// null result or any other status shows the error dialog.
										if(responseStatus != null && responseStatus[0].equalsIgnoreCase("200")){
											AlertDialog.Builder alertDialog2 = new AlertDialog.Builder(getActivity());
											alertDialog2.setMessage("Contact Successfully Deleted").setTitle("Success");
											alertDialog2.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener(){
												@Override
												public void onClick(DialogInterface dialog, int which) {
													dialog.dismiss();
												}
											});
											AlertDialog returnDialog = alertDialog2.create();
											returnDialog.show();
											// Reloading from page 1 removes the deleted row from
											// the screen.
											newSearch();

										}
										else{
											Log.e("Error", "Unable to Delete Contact");
											AlertDialog.Builder alertDialog2 = new AlertDialog.Builder(getActivity());
											alertDialog2.setMessage("Unable to Delete Contact").setTitle("Error");
											alertDialog2.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener(){
												@Override
												public void onClick(DialogInterface dialog, int which) {
													dialog.dismiss();
												}
											});
											AlertDialog returnDialog = alertDialog2.create();
											returnDialog.show();
										}
									}
								});
							}
						}).start();
					}
				});
				
				alertDialog.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener(){
			          public void onClick(DialogInterface dialog, int which) {
			        	  dialog.dismiss();
			          }
			    }); 
				AlertDialog socketAlert = alertDialog.create();
				socketAlert.show();
				return true;
			}
			
        });
		// Creating the list here is what lets updateList proceed; before this point it returns
		// without loading.
		mContacts = new ArrayList<>();
		
		mLimitView = inflater.inflate(R.layout.limit_bar, null);
		mSearchView = mParentView.findViewById(R.id.searchBar);
		mSearchView.setOnQueryTextListener(this);
		// Tapping anywhere on the search bar expands it for typing.
		mSearchView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mSearchView.setIconified(false);
			}
		});
		// Starts with no keyword, so the first load is unfiltered.
		mKeyword = "";

		mListView.setOnScrollListener(this);

		mAdapter = new ContactsAdapter(getActivity());
		setListAdapter(mAdapter);

		return mParentView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		// mContacts is empty at this point, so updateList takes the first-page branch.
		updateList();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must be an AppCompatActivity and must implement both listener interfaces;
		// otherwise attaching fails with a ClassCastException.
		if (!(activity instanceof AppCompatActivity)) {
			// Parent activity must be a subclass of
			// AppCompatActivity
			throw new ClassCastException(activity.toString()
					+ " must be a subclass of android.support.v7.app.AppCompatActivity");
		}
		// Bind the listeners for the fragment actions
		try {
			mSortListener = (OnSortSelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnSortSelectedListener");
		}
		try {
			mContactListener = (OnContactSelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnContactSelectedListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		if (mContactListener != null) {
			// The adapter's item at the tapped position is handed to the host activity.
			mContactListener
					.onContactSelected((Contact) l.getItemAtPosition(position));
		}
	}

	/**
	 * Clearing the list first makes updateList take the first-page branch. A request still running
	 * is superseded: its answer is dropped and the first page is asked for again.
	 */
	private void newSearch() {
		mCurrentPage = 1;
		mContacts.clear();
		mAdapter.clear();
		// mCurrentTotal is reset here so that onScroll's item-count check passes for the new,
		// shorter list.
		mCurrentTotal = 0;
		mSearch++;
		// The flag is cleared even if an older request is still running, because mSearch++ has
		// already marked that request's answer as stale.
		mIsLoading = false;
		updateList();
		
	}

	@Override
	public void onResume() {
		super.onResume();
		// Each resume reloads from page 1. The bumped token also supersedes a first-page load
		// started in onViewStateRestored.
		newSearch();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.visitor_options, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.visitorsOptionsButton:
			if (mSortListener != null) {
				mSortListener.onSortSelected();
			}
			break;
		case R.id.search:
			// Toggles the search bar. Hiding it copies the typed query into mKeyword without
			// reloading, so the query applies at the next updateList.
			mSearchView.setVisibility(mSearchView.getVisibility() == View.GONE
					? View.VISIBLE : View.GONE);
			if (mSearchView.getVisibility() == View.GONE) {
				mKeyword = mSearchView.getQuery().toString();
			} else {
				mSearchView.setIconified(false);
			}
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

		// Example: with firstVisibleItem 5, visibleItemCount 8 and totalItemCount 15, 13 >= 15 -
		// 7, so the end is near.
		boolean loadMore = firstVisibleItem + visibleItemCount >= totalItemCount
				- mCellBuffer;

		// Example: with mMaxPages 3 and mCurrentPage 1, page 2 is requested. Once page 3 has been
		// requested, 3 > 3 fails and paging stops. mIsLoading is set synchronously in updateList,
		// so later scroll events wait for the answer.
		if (loadMore && totalItemCount >= mCurrentTotal && !mIsLoading
				&& mMaxPages > mCurrentPage) {
			mCurrentTotal = totalItemCount;
			mCurrentPage++;
			updateList();
		}
	}

	public interface OnSortSelectedListener {
		public void onSortSelected();
	}

	public interface OnContactSelectedListener {
		public void onContactSelected(Contact contact);
	}

	@Override
	public boolean onQueryTextSubmit(String keyword) {
		mKeyword = keyword;
		mSearchView.clearFocus();
		mSearchView.setVisibility(View.GONE);
		newSearch();
		// Returning false leaves the SearchView free to run its default submit handling after the
		// new search starts.
		return false;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		// Typing alone starts no search; only a submit does.
		return false;
	}
}
