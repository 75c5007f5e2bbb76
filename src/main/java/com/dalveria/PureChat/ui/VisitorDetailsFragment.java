/*
 * Shows one chat visitor's details on a fragment: contact fields, a location map, a pageable list
 * of past visit sessions, removable tag chips, server-defined web tabs, a form for editing the
 * contact fields and a button that starts a chat. onCreateView binds the views and fires
 * independent REST requests for history, the visitor's tags, all known tags and the contact tabs,
 * and each callback fills in its own part of the screen. The history rows live in static lists
 * shared by every instance, and onListItemClick rebuilds the displayed list from them on each
 * click. Starting a chat runs two Handler runnables: a once-a-second poll for the new room, and a
 * six-second reset of the button.
 */
package com.dalveria.PureChat.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.dalveria.PureChat.AppTracker;
import com.dalveria.PureChat.PcConsts;
import com.dalveria.PureChat.R;
import com.dalveria.PureChat.api.ApiResult;
import com.dalveria.PureChat.api.PcClient;
import com.dalveria.PureChat.api.RestClient;
import com.dalveria.PureChat.api.models.EventType;
import com.dalveria.PureChat.api.models.GeolocationData;
import com.dalveria.PureChat.api.models.History;
import com.dalveria.PureChat.api.models.HistoryActivity;
import com.dalveria.PureChat.api.models.HistorySession;
import com.dalveria.PureChat.api.models.PCTag;
import com.dalveria.PureChat.api.models.Room;
import com.dalveria.PureChat.api.models.RoomUser;
import com.dalveria.PureChat.api.models.TabDetails;
import com.dalveria.PureChat.api.models.Visitor;
import com.dalveria.PureChat.util.RoomStore;
import com.dalveria.PureChat.view.Utilities;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TreeMap;
import java.util.regex.Matcher;

public class VisitorDetailsFragment extends LoadingListFragment implements OnMapReadyCallback {
	public interface OnEditVisitorListener {
		public void onEditVisitor (Visitor visitor);
	}

	public interface OnTranscriptListener {
		public void onTranscript(String tid);
	}

	/**
	 * Number of sessions per history page; each "load more" click reveals this many more.
	 */
	private static final int HISTORY_LIMIT = 5;

	// the fragment initialization parameters
	public static final String ARG_VISITOR = "Visitor";
	/**
	 * Bundle key read in onCreate as a String, for hosts that pass only the visitor's id.
	 */
	public static final String ARG_VISITORID = "VisitorId";
	public static final String ARG_ROOM = "Room";
	/**
	 * Visitor whose details are shown; tag, edit and chat actions all change or read this object.
	 */
	protected Visitor visitor;
	//Variable to hold the passed in visitorID if the visitor obj could not be passed in directly
	private String visitorId;
	/**
	 * Room id of the chat this screen was opened from, or null; when set, it enables transcript
	 * tagging and adds chat values to the tab URL placeholders.
	 */
	protected String roomId;

	/**
	 * Static, so every instance of this fragment shares the last adapter and list view bound;
	 * setListViewHeightBasedOnChildren is static for the same reason.
	 */
	private static HistoryAdapter mAdapter;
	private static ListView mListView;
	private LayoutInflater mInflater;
	private Activity mActivity;
	private OnEditVisitorListener mListener;
	private OnTranscriptListener mTranscriptListener;

	// Placeholder values substituted into the tab URLs
	protected TreeMap<String, String> messageVariable;

	// The following is for storing data needed by the history item view or click
	private int mCurrentPage = 1;
	/**
	 * Rows currently shown in the history list, in display order; sessions holds every session
	 * fetched, and histories holds the visible subset plus any header, activity and "load more"
	 * rows. Being static, these lists are shared across instances and cleared in onCreateView.
	 */
	public static ArrayList<History> histories = new ArrayList<History>();
	public static ArrayList<HistorySession> sessions = new ArrayList<HistorySession>();
	public static ArrayList<HistoryActivity> activities = new ArrayList<HistoryActivity>();
	/**
	 * Tag name to a single representative PCTag whose TagCount holds how many of the visitor's
	 * tags share that name; rebuilt by updateTags.
	 */
	public static HashMap<String, PCTag> tagCollection = new HashMap<String, PCTag>();
	// END history data storage ---------------------------------------------------------------------


	// flag for prevention of double clicking the start chat button
	public Boolean mIsChatConnecting = false;

	// these are the UI elements, views, etc.
	public TextView mName;
	public TextView mEmail;
	public TextView mPhone;
	public TextView mCompany;
	public TextView mIpAddress;
	public TextView mLocation;
	private MapView mMapView;
	public Button mStartChat;
	private CheckedTextView mTranscriptTag;
	private Button mAddTagButton;
	private AutoCompleteTextView mAddTagEdit;
	private RelativeLayout mTagGroup;
	private TabLayout mTabLayout;
	private WebView mWebView;
	private ArrayList<TabDetails> mTabsDetails;

	// variables holds the selected history item by the user
	private int selectedHistory = -1;
	public Timer mTimer = new Timer();
	public Timer mTimer2 = new Timer();

	// Map
	private GoogleMap mMap;

	// MenuItems
	private MenuItem editDetailsButton;
	private MenuItem cancelButton;
	private boolean isEditing;

	// Edit view
	private EditText visitorFirstNameEdit;
	private EditText visitorLastNameEdit;
	private EditText visitorEmailEdit;
	private EditText visitorPhoneEdit;
	private EditText visitorCompanyEdit;
	private ImageView visitorAvatarView;

	public Collection<PCTag> allTags = new ArrayList<PCTag>();

	// Whether the host activity is a VisitorsActivity
	protected Boolean isVisitorActivity = true;

	//Tabbing events
	protected final TabLayout.OnTabSelectedListener mTabSelectedListener = new TabLayout.OnTabSelectedListener() {


		/*
		Handle Tab selection
		 */
		@Override
		public void onTabSelected(TabLayout.Tab tab) {
			// Position 0 hides the web view; any other position p loads mTabsDetails[p - 1], so
			// the server tabs are expected to follow one tab already at position 0.
			if (tab.getPosition() == 0) {
				mWebView.setVisibility(View.GONE);
			}
			else {
				mWebView.setVisibility(View.VISIBLE);
				TabDetails tabDetails = mTabsDetails.get(tab.getPosition() - 1);
				mWebView.loadUrl(tabDetails.Url);
			}
		}


		@Override
		public void onTabUnselected(TabLayout.Tab tab) {
			//Do nothing
		}

		@Override
		public void onTabReselected(TabLayout.Tab tab) {
			//Do Nothing
		}
	};

	/**
	 * Called by the autocomplete adapter when its data changes; if it reports a removed tag, every
	 * visitor tag with that TagId is dropped locally before the chips are redrawn.
	 */
	protected final AutocompleteTagAdapter.OnDataSetChangedListener mDataSetChangedListener = new AutocompleteTagAdapter.OnDataSetChangedListener() {
		@Override
		public void onDataSetChanged(AutocompleteTagAdapter adapter) {
			if (adapter.mLastRemovedTag != null) {
				removeAllTags(adapter.mLastRemovedTag);
			}
			refreshTags();
		}
	};


	/**
	 * Passes the visitor through the arguments Bundle as a Serializable, so onCreate can read it
	 * back after the fragment is recreated.
	 */
	public static VisitorDetailsFragment newInstance(Visitor v) {
		VisitorDetailsFragment fragment = new VisitorDetailsFragment();

		Bundle args = new Bundle();
		args.putSerializable(ARG_VISITOR, v);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Reads the visitor or its id from the arguments; either may be null, and onCreateView retries
	 * the visitor. The options menu is enabled here so onCreateOptionsMenu gets called.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle extras = getArguments();
		visitor = (Visitor) extras.getSerializable(ARG_VISITOR);
		visitorId = (String) extras.getSerializable(ARG_VISITORID);

		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {

		// Kept for loadTags, which inflates the tag chips later from async callbacks.
		mInflater = inflater;
		histories.clear();
		sessions.clear();

		// Clearing the static lists first drops the rows left by an earlier instance before the
		// new adapter binds to them.
		View v = inflater.inflate(R.layout.visitor_details, container, false);

		// attempting to force the visitor to be set >.<
		if (visitor == null) {
			// When hosted by a VisitorsActivity, that activity's visitor field is kept pointing at
			// the same object so both see edits.
			visitor = (Visitor) getArguments().getSerializable(ARG_VISITOR);
			if (isVisitorActivity) {
				VisitorsActivity visActivity = (VisitorsActivity) getActivity();
				visActivity.visitor = visitor;
			}
		}
		// Build the mapping and variable data for the tab URLs
		messageVariable = new TreeMap<String, String>() {{
			// Keys are regular expressions in which [{] and [}] match literal braces, so the key
			// for websiteId matches the text {websiteId} in a tab URL.
			put("[{]websiteId[}]", visitor.getWidgetId());
			put("[{]websiteName[}]", visitor.PCWidget.name);
			put("[{]visitorFirstName[}]", visitor.FirstName);
			put("[{]visitorLastName[}]", visitor.LastName);
			put("[{]visitorEmail[}]", visitor.Email);
			put("[{]visitorCompany[}]", visitor.Company);
			put("[{]visitorPhone[}]", visitor.Phone);
			put("[{]visitorIp[}]", visitor.IPAddress);
			put("[{]currentUserId[}]", PcClient.getInstance().mUserInfo.id);
			put("[{]currentUserName[}]", PcClient.getInstance().mUserInfo.name);
		}};

		// The web view and tab strip start hidden further down and are shown only when the tabs
		// request returns at least one tab.
		mWebView = v.findViewById(R.id.web_view);
		// Tab view
		mTabLayout = v.findViewById(R.id.tab_layout);



		// Dividers are removed, so the divider term in setListViewHeightBasedOnChildren adds zero.
		mListView = v.findViewById(android.R.id.list);

		mListView.setDivider(null);
		mListView.setDividerHeight(0);

		mName = v.findViewById(R.id.name);
		mEmail = v.findViewById(R.id.email);
		mPhone = v.findViewById(R.id.phone);
		mCompany = v.findViewById(R.id.company);
		mIpAddress = v.findViewById(R.id.ip_address);
		mLocation = v.findViewById(R.id.location);
		mMapView = v.findViewById(R.id.mapview);
		mStartChat = v.findViewById(R.id.start_chat);
		//Transcript Tag setup for visitor details
		mTranscriptTag = v.findViewById(R.id.transcript_tag_check);
		// With no room, the transcript checkbox is collapsed to zero height and unchecked, so
		// every tag added from here goes out as a contact tag.
		if (roomId == null) {
			mTranscriptTag.setHeight(0);
			mTranscriptTag.setChecked(false);
		}
		else {
			mTranscriptTag.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The click listener flips the checked state explicitly; CheckedTextView does
					// not toggle itself on click.
					mTranscriptTag.setChecked(!mTranscriptTag.isChecked());
				}
			});
			// Get the room and set the message variables
			Room room = RoomStore.get(roomId);
			// Adds chat-specific placeholders from the cached room; the operator values come from
			// the first entry of getOperators(false).
			if (room != null) {
				RoomUser user = room.getOperators(false).get(0);
				messageVariable.put("[{]chatId[}]", roomId);
				messageVariable.put("[{]visitorReferer[}]", room.visitorReferer);
				if (user != null) {
					messageVariable.put("[{]firstOperatorId[}]", user.user.id);
					messageVariable.put("[{]firstOperatorName[}]",user.user.name);
				}
			}
		}

		//Add Tags
		mAddTagButton = v.findViewById(R.id.add_tag);
		// The checkbox decides the tag kind: checked posts a transcript tag for roomId, otherwise
		// a contact tag for the visitor, both using the text typed in the tag box.
		mAddTagButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (mTranscriptTag.isChecked()) {
					RestClient.postTranscriptTag(mAddTagEdit.getText().toString(), roomId, visitor, new ApiResult<Object>() {
						@Override
						public void success(Object o) {
							// The new tag is added to the visitor only if checkForDuplicates finds
							// no match, and to allTags only in that case too; the chips and input
							// box are refreshed either way.
							PCTag tag = new PCTag(o);
							if (checkForDuplicates(visitor.Tags, tag)) {
								visitor.Tags.add(tag);
								if (checkForDuplicates(allTags, tag)) {
									allTags.add(tag);
								}
							}
							refreshTags();
						}

						@Override
						public void error(Throwable e) {
							e.printStackTrace();
						}
					});
				}
				else {
					RestClient.postContactTag(mAddTagEdit.getText().toString(),visitor, new ApiResult<Object>() {
						@Override
						public void success(Object o) {
							PCTag tag = new PCTag(o);
							if (checkForDuplicates(visitor.Tags, tag)) {
								visitor.Tags.add(tag);
								if (checkForDuplicates(allTags, tag)) {
									allTags.add(tag);
								}
							}
							refreshTags();
						}

						@Override
						public void error(Throwable e) {
						}
					});
				}
			}
		});

		// These listeners only reference mAddTagEdit when a click or response arrives, which is
		// after this assignment runs.
		mAddTagEdit = v.findViewById(R.id.tag_edit);
		mTagGroup = v.findViewById(R.id.tag_group);

		// Initialize edit fields.
		visitorFirstNameEdit = v.findViewById(R.id.first_name_edit);
		visitorLastNameEdit = v.findViewById(R.id.last_name_edit);
		visitorEmailEdit = v.findViewById(R.id.email_edit);
		visitorPhoneEdit = v.findViewById(R.id.phone_edit);
		visitorCompanyEdit = v.findViewById(R.id.company_edit);
		visitorAvatarView = v.findViewById(R.id.avatar);

		// hide the map view on this device type
		if(PcConsts.DeviceType.DEVICE_TYPE == 3) {
			// Only the visibility is changed here; the map is still created and fetched below on
			// every device type.
			mMapView.setVisibility(View.GONE);
		}

		// we want google play services w/ map
		mMapView.onCreate(savedInstanceState);
		// The MapView needs its lifecycle calls forwarded (onCreate here, onResume, onPause,
		// onDestroy and onLowMemory below); onMapReady receives the map asynchronously.
		mMapView.getMapAsync(this);

		// initialize the maps API
		MapsInitializer.initialize(this.getActivity());

		// Each field fills both its display view and its edit box so the edit form opens with
		// current values; null fields leave the layout defaults.
		if (visitor.getFullName() != null) {
			mName.setText(visitor.getFullName());
			visitorFirstNameEdit.setText(visitor.FirstName);
			visitorLastNameEdit.setText(visitor.LastName);
		}

		if (visitor.Email != null) {
			mEmail.setText(visitor.Email);
			visitorEmailEdit.setText(visitor.Email);
		}

		if (visitor.Phone != null) {
			mPhone.setText(visitor.Phone);
			visitorPhoneEdit.setText(visitor.Phone);
		}

		if (visitor.Company != null) {
			mCompany.setText(visitor.Company);
			visitorCompanyEdit.setText(visitor.Company);
		}

		if (visitor.IPAddress != null) {
			mIpAddress.setText(visitor.IPAddress);
		}

		// check if there is an active chat for this visitor
		if(visitor.getInActiveChat() == true) {
			// A visitor already in a chat gets a disabled button, so startChat is never reached
			// for them from here.
			mStartChat.setText("ACTIVE CHAT");
			mStartChat.setEnabled(false);
		}

		mStartChat.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// mIsChatConnecting stays true from startChat until the six-second reset runs, so
				// repeated taps while a start is pending are ignored.
				if(!mIsChatConnecting) {
					Log.v("sdfsd"," click");
					startChat();
				}
			}
		});

		// A single row with class 3 is shown until the history request answers; both callbacks
		// clear it.
		History h = new History();
		h.setHistoryClass(3);
		histories.add(h);

		// The adapter wraps the static histories list itself, so later changes to that list only
		// need notifyDataSetChanged.
		mAdapter = new HistoryAdapter(getActivity(), histories);

		// Bind this Listview to the ArrayAdapter
		mListView.setAdapter(mAdapter);

		// Fix the height of a ScrollView in an Android App.
		setListViewHeightBasedOnChildren(mListView);

		// Fetches every past session; all go into sessions, but only the first HISTORY_LIMIT
		// become rows.
		RestClient.getVisitorHistory(visitor.VisitorUID, new ApiResult<Object[]>() {
			@Override
			public void success(Object[] o) {
				// Both lists are cleared again in case the fragment was recreated while this
				// request was in flight.
				sessions.clear();
				histories.clear();

				for(Object s : o) {
					LinkedTreeMap sessionMap = (LinkedTreeMap) s;
					HistorySession hs = new HistorySession(sessionMap);

					sessions.add(hs);

					// With 7 sessions, rows get sessions 0 to 4 and then one "load more" row; with
					// exactly 5, no "load more" row is added.
					if(histories.size() < HISTORY_LIMIT) {
						histories.add(hs);
					}
				}
				if(HISTORY_LIMIT < sessions.size()) {
					// we have more than 5 items -- we need to show load more here
					History lmh = new History();
					lmh.setHistoryClass(2);
					histories.add(lmh);
				}

				// There is a possibility of the fragment closing before new data retrieved.
				if (getActivity() != null) {
					((HistoryAdapter) mListView.getAdapter()).notifyDataSetChanged();

					// The list sits in a scrolling layout, so its height is recomputed from its
					// rows after every data change.
					setListViewHeightBasedOnChildren(mListView);
				}
			}

			@Override
			public void error(Throwable t) {
				// On failure the history list is left empty.
				histories.clear();
				((HistoryAdapter) mListView.getAdapter()).notifyDataSetChanged();

				setListViewHeightBasedOnChildren(mListView);
				t.printStackTrace();
			}
		});

		// Visitor tags are fetched only when none are cached on the visitor; the response is a map
		// whose "Tags" entry holds the list of tag objects.
		if(visitor.Tags.isEmpty()) {
			RestClient.getContactTags(visitor.VisitorUID, new ApiResult<Object>() {
				@Override
				public void success(Object o) {
					// Each tag object is wrapped in a PCTag and appended before the chips are laid
					// out.
					ArrayList<Object> tagObjects = (ArrayList<Object>) ((LinkedTreeMap) o).get("Tags");
					for (Object t : tagObjects) {
						visitor.Tags.add(new PCTag(t));
					}
					loadTags();
				}

				@Override
				public void error(Throwable t) {
					t.printStackTrace();
				}
			});
		}
		else {
			loadTags();
		}

		// Loads every known tag for the autocomplete box; the adapter is created only after this
		// answers, so suggestions appear once it succeeds.
		RestClient.getAllTags(new ApiResult<Object[]>() {
			@Override
			public void success(Object[] o) {
				allTags.clear();
				for(Object t : o) { allTags.add(new PCTag(t)); }
				mTagAdapter = new AutocompleteTagAdapter(VisitorDetailsFragment.this.getActivity(), R.layout.tag_auto_item);
				// A threshold of 1 starts suggesting after the first typed character.
				mAddTagEdit.setThreshold(1);
				mTagAdapter.addAll(allTags);
				mTagAdapter.setOnDataSetChangedListener(mDataSetChangedListener);
				mAddTagEdit.setAdapter(mTagAdapter);
				mAddTagEdit.setOnItemClickListener(mTagClickListener);
			}



			@Override
			public void error(Throwable t) {
				t.printStackTrace();
			}
		});

		/*
		Setup for page Tabing support.
		 */
		mWebView.setVisibility(View.GONE);
		// Both stay hidden unless the tabs request below returns at least one tab.
		mTabLayout.setVisibility(View.GONE);
		// The web view settings are applied on any successful answer, even an empty one, before
		// any tab can be selected.
		RestClient.getContactTabs(visitor.getWidgetId(), new ApiResult<TabDetails[]>() {
			@Override
			public void success(TabDetails[] o) {
				mTabLayout.addOnTabSelectedListener(mTabSelectedListener);
				mWebView.setWebViewClient(new WebViewClient());
				mWebView.getSettings().setLoadWithOverviewMode(true);
				mWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
				mWebView.setScrollbarFadingEnabled(false);
				mWebView.getSettings().setJavaScriptEnabled(true);
				mWebView.getSettings().setAllowFileAccess(true);
				mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
				mWebView.getSettings().setDomStorageEnabled(true);
				// Each tab URL has every non-null placeholder replaced before the tab is added, so
				// the URLs are final when onTabSelected loads them.
				if (o.length > 0) {
					mTabLayout.setVisibility(View.VISIBLE);
					mTabsDetails = new ArrayList<TabDetails>();
					for (TabDetails details : o) {
						if (messageVariable != null) {
							for (String key : messageVariable.keySet()) {
								if (messageVariable.get(key) != null) {
									String value = messageVariable.get(key);
									try {
										// The value is passed through Uri.encode, which escapes
										// every character except letters, digits and a few marks,
										// so the replacement can hold no "$" or "\" that
										// replaceAll would treat as special; any exception from a
										// replacement is swallowed.
										details.Url = details.Url.replaceAll(key, Uri.encode(value));
									} catch (Exception ex) {
									}
								}
							}

						}
						mTabsDetails.add(details);
						mTabLayout.addTab(mTabLayout.newTab().setText(details.Name));
					}
				}

			}



			@Override
			public void error(Throwable t) {
				t.printStackTrace();
			}
		});

		return v;
	}

	/**
	 * Shows the formatted location and lets GeolocationData draw on the map; the map view is
	 * hidden when there is no location data or setupMap returns false.
	 */
	@Override
	public void onMapReady(GoogleMap map) {
		mMap = map;

		mMap.getUiSettings().setMyLocationButtonEnabled(false);

		if (visitor.GeolocationData != null) {
			mLocation.setText(visitor.GeolocationData.getFormattedString());

			if (mMap != null) {
				if (!GeolocationData.setupMap(mMap, visitor.GeolocationData)) {
					mMapView.setVisibility(View.GONE);
				}
			}
		}
		else {
			mMapView.setVisibility(View.GONE);
		}
	}

	/**
	 * The host must be an AppCompatActivity and implement both listener interfaces; otherwise
	 * attaching throws ClassCastException with a message naming the missing type.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = activity;
		if (!(activity instanceof AppCompatActivity)) {
			throw new ClassCastException(activity.toString()
					+ " must be a subclass of android.support.v7.app.AppCompatActivity");
		}

		try {
			mTranscriptListener = (OnTranscriptListener) activity;
		} catch (ClassCastException e){
			throw new ClassCastException(activity.toString()
					+ " must implement OnTranscriptListener");
		}

		try {
			mListener = (OnEditVisitorListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnEditVisitorListener");
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		mMapView.onResume();

		// Clears the index of the expanded session when the screen comes back.
		selectedHistory = -1;

		// Picks up a visitor object the host activity may have replaced, for example after it
		// handled an edit through OnEditVisitorListener.
		if (isVisitorActivity) {
			VisitorsActivity visActivity = (VisitorsActivity) getActivity();
			if (visActivity.visitor != null) {
				visitor = visActivity.visitor;
			}
		}


		setListViewHeightBasedOnChildren(mListView);
	}

	@Override
	public void onPause() {
		super.onPause();
		mMapView.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mMapView.onDestroy();
		// No start-chat poll or reset outlives the screen.
		handler.removeCallbacks(room);
		handler.removeCallbacks(chat);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		mMapView.onLowMemory();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Dropping the listeners here means the transcript click path checks mTranscriptListener
		// for null before calling it.
		mListener = null;
		mTranscriptListener = null;
	}

	/**
	 * Groups the visitor's tags by exact TagName and counts them: tags named vip, vip and lead
	 * give vip with count 2 and lead with count 1. The stored PCTag objects' TagCount fields are
	 * changed in place.
	 */
	public void updateTags() {
		tagCollection.clear();
		for (final PCTag tag : visitor.Tags) {
			if (!tagCollection.containsKey(tag.TagName)) {
				tag.TagCount = 1;
				tagCollection.put(tag.TagName, tag);
			}
			else {
				PCTag value = tagCollection.get(tag.TagName);
				value.TagCount++;
				tagCollection.put(tag.TagName, value);
			}
		}
	}

	/**
	 * Lays the tag chips out by hand inside mTagGroup: each chip is moved with translations along
	 * a row and wrapped to a new row when its right edge reaches the screen width, and the group's
	 * minimum height is then raised to fit the last row.
	 */
	public void loadTags() {
		int xpos = 0, ypos = 0, rowStartX = 0;
		String tagNames = "";

		// Counts are rebuilt first so each distinct tag name yields exactly one chip.
		updateTags();

		mTagGroup.removeAllViews();;

		DisplayMetrics metrics = new DisplayMetrics();
		float density = this.getResources().getDisplayMetrics().density;

		// If the window manager is null, no chips are added and only the minimum height below is
		// set.
		if (getActivity().getWindowManager() != null)
		{
			getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

			int screenWidth = metrics.widthPixels;
			for (final PCTag tag : tagCollection.values()) {
				tagNames += tag.TagName + " ";
				final View tagItem = mInflater.inflate(R.layout.tag_item, null);
				TextView tagName = tagItem.findViewById(R.id.tag_name);
				TextView tagCount = tagItem.findViewById(R.id.tag_count);
				ImageButton tagClose = tagItem.findViewById(R.id.tag_close);
				ImageView bubbleImage = tagItem.findViewById(R.id.transcript_bubble);
				RelativeLayout spacing = tagItem.findViewById(R.id.tag_spacing);


				// Contact tags collapse the bubble image and spacer to zero width, which is why
				// their chips use a smaller padding constant further down.
				if (tag.TagType == PCTag.TAGTYPE_CONTACT) {
					ViewGroup.LayoutParams bubbleParams = bubbleImage.getLayoutParams();
					bubbleParams.width = 0;
					bubbleImage.setLayoutParams(bubbleParams);

					ViewGroup.LayoutParams spacingParams = spacing.getLayoutParams();
					spacingParams.width = 0;
					spacing.setLayoutParams(spacingParams);
				}

				// Chips that stand for more than one tag show the count and hide the close button,
				// so only single tags can be deleted from a chip.
				if (tag.TagCount > 1) {
					tagCount.setVisibility(View.VISIBLE);
					tagClose.setVisibility(View.INVISIBLE);
					tagCount.setText(Integer.toString(tag.TagCount));
				}
				else {
					tagCount.setVisibility(View.GONE);
					tagClose.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							// The delete request follows the tag type; on success the tag is
							// removed from the visitor and all chips are rebuilt.
							if (tag.TagType == PCTag.TAGTYPE_CONTACT) {
								RestClient.deleteContactTag(tag.Uid, new ApiResult<Object>() {
									@Override
									public void success(Object o) {
										removeTag(tag);
										loadTags();
									}

									@Override
									public void error(Throwable t) {
										t.printStackTrace();
									}
								});
							}
							else {
								RestClient.deleteTranscriptTag(tag.Uid, new ApiResult<Object>() {
									@Override
									public void success(Object o) {
										removeTag(tag);
										loadTags();
									}

									@Override
									public void error(Throwable t) {
										t.printStackTrace();
									}
								});
							}
						}

					});

				}

				tagName.setText(tag.TagName);

				// The chip is first placed at the current x; the wrap check below may move it.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					tagItem.setTranslationX(xpos);
					tagItem.setTranslationY(ypos);
				}

				// Chip width is estimated as the measured text width plus a padding constant
				// scaled to pixels by density, rather than measuring the inflated chip.
				Rect bounds = new Rect();
				Paint textPaint = tagName.getPaint();
				textPaint.getTextBounds(tag.TagName, 0, tag.TagName.length(), bounds);

				float spacingValue = 70;
				if (tag.TagType != PCTag.TAGTYPE_CONTACT)
					spacingValue = 92;

				// With density 2, a contact tag whose text is 100 px wide takes 100 + 140 = 240
				// px.
				int width = bounds.width() + ((int) (spacingValue * density));
				xpos += width;


				// xpos now holds this chip's right edge: on a 1080 px screen, a 240 px chip placed
				// at x 960 ends at 1200, so it moves to x 0 on the next row and xpos becomes 240.
				if (xpos >= screenWidth) {
					// wrap the tag onto the next row
					ypos += (int) (35 * density);

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						tagItem.setTranslationX(rowStartX);
						tagItem.setTranslationY(ypos);
					}

					xpos = width;
				}

				mTagGroup.addView(tagItem);

			}

		}

		// One row of height is added on top of the last row's offset so the bottom row of chips
		// fits inside the group.
		mTagGroup.setMinimumHeight(ypos + (int) (35 * density));
	}

	/**
	 * Returns true when no tag in the list matches, meaning the tag may be added; a match needs
	 * the same name ignoring case, the same type and, for transcript tags, an equal TranscriptId.
	 */
	private boolean checkForDuplicates(Collection<PCTag> list, PCTag tag) {
		for (PCTag t : list) {
			if (t.TagName.equalsIgnoreCase(tag.TagName) && t.TagType == tag.TagType &&
					(t.TagType != PCTag.TAGTYPE_TRANSCRIPT || t.TranscriptId == tag.TranscriptId)) {
				return false;
			}
		}

		return true;
	}

	public void removeTag(PCTag tag) {
		// Removes only the first tag with a matching Uid and type.
		for (PCTag t : visitor.Tags) {
			if (t.Uid.equalsIgnoreCase(tag.Uid) && t.TagType == tag.TagType) {
				visitor.Tags.remove(t);
				// Leaving the loop right after the removal avoids iterating a list that was just
				// changed, which would throw ConcurrentModificationException.
				break;
			}
		}
	}

	/**
	 * Removes every visitor tag sharing the given TagId; matches are gathered first and removed
	 * afterwards for the same iteration reason as in removeTag.
	 */
	private void removeAllTags(PCTag tag) {
		List<PCTag> sameTags = new ArrayList<>();
		for (PCTag t : visitor.Tags) {
			if (t.TagId == tag.TagId) {
				sameTags.add(t);
			}
		}

		for (PCTag t : sameTags) {
			visitor.Tags.remove(t);
		}
	}

	/**
	 * Clears and unfocuses the input box and redraws the chips; called after any tag change.
	 */
	public void refreshTags() {
		mAddTagEdit.setText("");
		mAddTagEdit.clearFocus();
		loadTags();
	}

	private AutocompleteTagAdapter mTagAdapter;
	/**
	 * Handles a pick from the autocomplete list. With the transcript box checked it posts a
	 * transcript tag from the typed text; otherwise it posts a contact tag under the picked item's
	 * name and appends the returned tag to both the visitor's tags and allTags directly.
	 */
	private AdapterView.OnItemClickListener mTagClickListener = new AdapterView.OnItemClickListener()

	{
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
			AppTracker.trackEvent(EventType.UIInteraction, "Tag item selected", null);
			final PCTag item = (PCTag) adapterView.getAdapter().getItem(pos);
			if (mTranscriptTag.isChecked()) {
				RestClient.postTranscriptTag(mAddTagEdit.getText().toString(), roomId, visitor, new ApiResult<Object>() {
					@Override
					public void success(Object o) {
						PCTag tag = new PCTag(o);
						if (checkForDuplicates(visitor.Tags, tag)) {
							visitor.Tags.add(tag);
							if (checkForDuplicates(allTags, tag)) {
								allTags.add(tag);
							}
						}
						refreshTags();
					}

					@Override
					public void error(Throwable t) {
						t.printStackTrace();
					}
				});
			} else {
				RestClient.postContactTag(item.TagName, visitor, new ApiResult<Object>() {
					@Override
					public void success(Object o) {
						PCTag tag = new PCTag(o);
						visitor.Tags.add(tag);
						allTags.add(tag);
						refreshTags();
					}

					@Override
					public void error(Throwable t) {
					}
				});
			}
		}
	};


	/**
	 * Row clicks act by HistoryClass: 0 is a session row that expands or collapses its activities,
	 * 1 is an activity that opens a URL or a transcript, 2 is "load more" and 4 is the header that
	 * opens the expanded session's referer. Sessions 0 and 2 rebuild histories from the static
	 * sessions list, then refresh the adapter and height.
	 */
	@Override
	public void onListItemClick(final ListView l, View view, int position, long id) {
		// this will be the data for the new history items
		// when loading more to populate the list
		ArrayList<HistorySession> hist_sessions = new ArrayList<HistorySession>();
		Boolean showLoadMore = false;
		// The row object is read before any branch clears histories, so it stays valid while the
		// list is rebuilt.
		History his = histories.get(position);

		// The sessions shown are the first mCurrentPage * HISTORY_LIMIT, and a "load more" row is
		// kept if more remain: with 12 sessions on page 1, sessions 0 to 4 show plus "load more".
		if(his.HistoryClass == 0) {
			// HISTORY ITEM SECTION
			if(sessions.size() > (mCurrentPage * HISTORY_LIMIT)) {
				// we have more history items (collapsed) than are currently displayed
				hist_sessions.addAll(sessions.subList(0, (mCurrentPage * HISTORY_LIMIT) ) );
				showLoadMore = true;
			}
			else {
				// we don't have more history items (collapsed) than are currently displayed
				hist_sessions.addAll(sessions);
			}

			// Get the currently selected referer URL... we need to
			// validate index positions
			if(selectedHistory != -1 && selectedHistory <= position) {
				// Sessions before the expanded one keep their positions, so a click at position ==
				// selectedHistory is the expanded session itself and collapses it. Example: with
				// session 2 expanded, tapping position 2 collapses, while tapping session 3, now
				// below the activity rows, re-syncs to index 3 and expands it instead.
				if(selectedHistory == position) {
					// the same exact row was selected twice - reset
					selectedHistory = -1;
				}
				else if(selectedHistory < position) {
					// the rows under the expanded session sit above this one, so
					// the position is past the session's own index - re-sync
					selectedHistory = hist_sessions.indexOf(his);
				}
			}
			else {
				// A click above the expanded session, or with none expanded, expands the clicked
				// session; indexOf gives -1 if it is not among the shown sessions, which leaves
				// everything collapsed.
				selectedHistory = hist_sessions.indexOf(his);
			}

			// child item view groups
			HistorySession session = (HistorySession) his;
			// Rebuild order: sessions 0 to selectedHistory, then the header row for non-direct
			// sessions, then the session's activities, then the remaining sessions, then "load
			// more" if needed.
			histories.clear();
			if(selectedHistory != -1) {
				// The early return leaves histories part-filled and skips the adapter refresh.
				for(int i = 0; i <= (selectedHistory); i++) {
					// this is just in case the
					// sessions displayed are somehow out of sync with
					// the selected history index
					if(i < hist_sessions.size()) {
						histories.add(hist_sessions.get(i));
					}
					else {
						return;
					}
				}

				// section header
				if(!session.isDirect()) {
					// Header row for the referer; clicking it is handled by the HistoryClass 4
					// branch.
					History h = new History();
					h.HistoryClass = 4;
					histories.add(h);
				}

				// sub-section
				for(HistoryActivity a : session.Activity) {
					histories.add(a);
				}

				// The sessions after the expanded one follow its activity rows, so their row
				// positions shift down by the number of rows inserted.
				for(int i = (selectedHistory + 1); i < hist_sessions.size(); i++) {
					histories.add(hist_sessions.get(i));
				}
			}
			else {
				histories.addAll(hist_sessions);
			}

			// The "load more" row always goes last, after any expanded activities.
			if(showLoadMore) {
				History mh = new History();
				mh.setHistoryClass(2);
				histories.add(mh);
			}

			if (getActivity() != null) {
				((HistoryAdapter) l.getAdapter()).notifyDataSetChanged();

				setListViewHeightBasedOnChildren(l);
			}
		} else if(his.HistoryClass == 1){
			// HISTORY ITEM
			HistoryActivity a = (HistoryActivity) his;

			// get the activity item type
			if(a.HistoryType == 0) {
				// HistoryType 0 opens the activity's URL in an external viewer; types 2 and 3 hand
				// the transcript id to the host through OnTranscriptListener.
				Intent open = new Intent(Intent.ACTION_VIEW, Uri.parse(a.URLString));
				startActivity(open);
			}
			else if(a.HistoryType == 2 || a.HistoryType == 3) {
				//Show a transcript as a fragment
				if (mTranscriptListener != null)
					mTranscriptListener.onTranscript(a.TranscriptID);
			}
		}
		else if(his.HistoryClass == 2) { // Load more history
			// load the next set of history elements
			mCurrentPage++;
			// Moves one page further: with 12 sessions, page 2 shows 10 plus "load more", and page
			// 3 shows all 12 with no "load more".
			if(sessions.size() > (mCurrentPage * HISTORY_LIMIT)) {
				// we have more history items (collapsed) than are currently displayed
				hist_sessions.addAll(sessions.subList(0, (mCurrentPage * HISTORY_LIMIT) ) );
				showLoadMore = true;
			}
			else {
				// we don't have more history items (collapsed) than are currently displayed
				hist_sessions.addAll(sessions);
			}

			HistorySession currentHis = null;
			// The expanded session is read back before the clear, since rows 0 to selectedHistory
			// are always sessions in order and so the expanded one sits at index selectedHistory.
			if(selectedHistory != -1) {
				currentHis = (HistorySession) histories.get(selectedHistory);
			}

			// Rows are rebuilt with the same session still expanded and the larger page of
			// sessions.
			histories.clear();
			if(selectedHistory != -1) {

				for(int i = 0; i <= (selectedHistory); i++) {
					histories.add(hist_sessions.get(i));
				}
				for(HistoryActivity a : currentHis.Activity) {
					histories.add(a);
				}
				for(int i = (selectedHistory + 1); i < hist_sessions.size(); i++) {
					histories.add(hist_sessions.get(i));
				}
			}
			else {
				histories.addAll(hist_sessions);
			}

			if(showLoadMore) {
				History h = new History();
				h.setHistoryClass(2);
				histories.add(h);
			}

			((HistoryAdapter) l.getAdapter()).notifyDataSetChanged();

			setListViewHeightBasedOnChildren(l);
		} else if(his.HistoryClass == 4){
			Intent open;
			HistorySession currentHis = null;
			// The header row refers to the session at index selectedHistory; with none expanded
			// the click does nothing.
			if(selectedHistory != -1) {
				currentHis = (HistorySession) histories.get(selectedHistory);
			}

			if(currentHis != null) {
				// HISTORY REFERER URL ITEM
				open = new Intent(Intent.ACTION_VIEW, Uri.parse(currentHis.Referer));
				startActivity( open );
			}
		}
	}

	/**** Method for Setting the Height of the ListView dynamically.
	 **** Hack to fix the issue of not showing all the items of the ListView
	 **** when placed inside a ScrollView  ****/
	public static void setListViewHeightBasedOnChildren(ListView listView) {
		// Makes a list inside a scroll container tall enough for all its rows by measuring each
		// row and setting the list height to their sum. Returns without change if no adapter is
		// bound.
		ListAdapter listAdapter = listView.getAdapter();
		if (listAdapter == null)
			return;

		int totalHeight = 0;
		View customItem = null;

		// The list's width is passed with UNSPECIFIED mode, which lets each row take any width
		// when measured.
		int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);

		for (int i = 0; i < listAdapter.getCount(); i++) {
			// One row view is reused as the convert view for every position, so only one view is
			// inflated for all the measuring.
			customItem = listAdapter.getView(i, customItem, listView);
			// A freshly inflated row has no layout params, so they are set once on the first row
			// before measuring.
			if(i == 0) {
				customItem.setLayoutParams(new ViewGroup.LayoutParams(
						desiredWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
			}

			customItem.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);

			totalHeight += customItem.getMeasuredHeight();
		}

		ViewGroup.LayoutParams params = listView.getLayoutParams();
		// Example: three rows measuring 120, 150 and 130 px with zero divider height give 400 + 0
		// + 100 = 500 px.
		params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() )) + 100;

		listView.setLayoutParams(params);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Hides any items already in the menu so only this screen's edit and cancel actions show;
		// cancel stays hidden until editing starts.
		for(int i = 0; i < menu.size(); i++) {
			menu.getItem(i).setVisible(false);
		}
		inflater.inflate(R.menu.edit_details, menu);
		inflater.inflate(R.menu.cancel_details, menu);
		editDetailsButton = menu.findItem(R.id.editDetailsButton);
		cancelButton = menu.findItem(R.id.cancelButton);
		cancelButton.setVisible(false);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The edit button serves as Save while editing; outside a VisitorsActivity it opens the
		// inline form, while a VisitorsActivity host handles editing through
		// OnEditVisitorListener.
		switch (item.getItemId()) {
			case R.id.editDetailsButton:
				// While editing, makeDisplay validates and saves, and it leaves the form open if
				// the e-mail is invalid.
				if (isEditing) {
					makeDisplay();
					cancelButton.setVisible(false);
				} else if (isVisitorActivity) {
					mListener.onEditVisitor(visitor);
				} else {
					makeEditable();
					cancelButton.setVisible(true);
				}
				return true;
			case R.id.cancelButton:
				// Cancel returns to the display views without writing the edit boxes to the
				// visitor; the boxes keep whatever was typed.
				flipToDisplay(false);
				cancelButton.setVisible(false);
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Returns whether the trimmed text fully matches the platform's Patterns.EMAIL_ADDRESS
	 * pattern.
	 */
	private Boolean isValidEmail(String email) {
		String emailCheck = email.trim();

		// use android supplied email regex pattern
		Matcher m = Patterns.EMAIL_ADDRESS.matcher(emailCheck);

		if (!m.matches()) return false;

		return true;
	}

	/**
	 * Switches to the edit form by hiding every display view and showing the five edit boxes;
	 * flipToDisplay reverses the same set of views.
	 */
	private void makeEditable() {
		isEditing = true;
		editDetailsButton.setTitle("Save");
		visitorAvatarView.setVisibility(View.GONE);
		mName.setVisibility(View.GONE);
		mEmail.setVisibility(View.GONE);
		mPhone.setVisibility(View.GONE);
		mCompany.setVisibility(View.GONE);
		mLocation.setVisibility(View.GONE);
		mIpAddress.setVisibility(View.GONE);
		mMapView.setVisibility(View.GONE);
		mStartChat.setVisibility(View.GONE);
		mListView.setVisibility(View.GONE);
		mAddTagEdit.setVisibility(View.GONE);
		mAddTagButton.setVisibility(View.GONE);
		mTagGroup.setVisibility(View.GONE);
		mTranscriptTag.setVisibility(View.GONE);
		visitorFirstNameEdit.setVisibility(View.VISIBLE);
		visitorLastNameEdit.setVisibility(View.VISIBLE);
		visitorEmailEdit.setVisibility(View.VISIBLE);
		visitorPhoneEdit.setVisibility(View.VISIBLE);
		visitorCompanyEdit.setVisibility(View.VISIBLE);
	}

	/**
	 * Saves the edit form. An empty e-mail box is accepted, while a non-empty one must pass
	 * isValidEmail, otherwise an alert shows and editing continues.
	 */
	private void makeDisplay() {
		// Both the emptiness check and the validity check use the trimmed text.
		if(!visitorEmailEdit.getText().toString().trim().equals("")
				&& !isValidEmail(visitorEmailEdit.getText().toString().trim())) {
			AlertDialog ad = new AlertDialog.Builder(getActivity()).create();
			ad.setTitle("E-mail Invalid");
			ad.setMessage("The E-mail address entered in is not a valid e-mail address.");
			ad.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			ad.show();
		}
		else {
			// Editing state and the button title are reset right away, before the save request
			// answers.
			isEditing = false;
			editDetailsButton.setTitle("Edit");
			Editable newEmail = visitorEmailEdit.getText();
			Editable newPhone = visitorPhoneEdit.getText();
			Editable newFirstName = visitorFirstNameEdit.getText();
			Editable newLastName = visitorLastNameEdit.getText();
			Editable newCompany = visitorCompanyEdit.getText();

			// The visitor object is changed before the save request, and its old details come back
			// if the save fails. The display views only return after the user confirms the success
			// dialog.
			final String[] saved = {visitor.FirstName, visitor.LastName, visitor.Email, visitor.Phone, visitor.Company};
			visitor.setFirstName(newFirstName.toString());
			visitor.setLastName(newLastName.toString());
			visitor.setEmail(newEmail.toString());
			visitor.setPhone(newPhone.toString());
			visitor.setCompany(newCompany.toString());

			RestClient.saveVisitorDetails(visitor, new ApiResult<Object>() {
				@Override
				public void success(Object o) {
					// The user may have left this screen before the answer came.
					if (getActivity() == null) return;
					// share the updated visitor with the activity
					if (isVisitorActivity) {
						VisitorsActivity visActivity = (VisitorsActivity) getActivity();
						visActivity.visitor = visitor;
					}
					Log.i("HEY", "done");
					android.app.AlertDialog.Builder success = new android.app.AlertDialog.Builder(getActivity());
					success.setTitle("Visitor Details Saved");
					success.setMessage("This visitor's details have been updated");
					success.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							flipToDisplay(true);
						}
					});
					success.create().show();
				}

				@Override
				public void error(Throwable t) {
					t.printStackTrace();
					visitor.setFirstName(saved[0]);
					visitor.setLastName(saved[1]);
					visitor.setEmail(saved[2]);
					visitor.setPhone(saved[3]);
					visitor.setCompany(saved[4]);
					// The form stays open with Save, so the user can save again or cancel.
					if (getActivity() != null) {
						makeEditable();
						cancelButton.setVisible(true);
						Utilities.ShowErrorAlert(getActivity(), "This visitor's details could not be saved.");
					}
				}
			});
		}
	}

	/**
	 * Leaves the edit form: with save true, the edit box values are written to the visitor and the
	 * display views; with false, only visibility changes.
	 */
	private void flipToDisplay(boolean save) {
		isEditing = false;
		editDetailsButton.setTitle("Edit");
		Editable newEmail = visitorEmailEdit.getText();
		Editable newPhone = visitorPhoneEdit.getText();
		Editable newFirstName = visitorFirstNameEdit.getText();
		Editable newLastName = visitorLastNameEdit.getText();
		Editable newCompany = visitorCompanyEdit.getText();

		String fullName = "";
		if (newFirstName != null) {
			fullName += newFirstName.toString() + " ";
			if (newLastName != null) {
				fullName += newLastName.toString();
			}
		} else if (newLastName != null) {
			fullName += newLastName.toString();
		}

		// Only this branch writes to the visitor; the display name comes from visitor.getFullName
		// after the update.
		if(save) {
			visitor.setFirstName(newFirstName.toString());
			visitor.setLastName(newLastName.toString());
			visitor.setEmail(newEmail.toString());
			visitor.setPhone(newPhone.toString());
			visitor.setCompany(newCompany.toString());

			mName.setText(visitor.getFullName());
			mEmail.setText(newEmail.toString());
			mPhone.setText(newPhone.toString());
			mCompany.setText(newCompany.toString());
		}
		visitorAvatarView.setVisibility(View.VISIBLE);
		mName.setVisibility(View.VISIBLE);
		mEmail.setVisibility(View.VISIBLE);
		mPhone.setVisibility(View.VISIBLE);
		mCompany.setVisibility(View.VISIBLE);
		mLocation.setVisibility(View.VISIBLE);
		mIpAddress.setVisibility(View.VISIBLE);
		mMapView.setVisibility(View.VISIBLE);
		mStartChat.setVisibility(View.VISIBLE);
		mListView.setVisibility(View.VISIBLE);
		mAddTagEdit.setVisibility(View.VISIBLE);
		mAddTagButton.setVisibility(View.VISIBLE);
		mTagGroup.setVisibility(View.VISIBLE);
		mTranscriptTag.setVisibility(View.VISIBLE);

		visitorFirstNameEdit.setVisibility(View.GONE);
		visitorLastNameEdit.setVisibility(View.GONE);
		visitorEmailEdit.setVisibility(View.GONE);
		visitorPhoneEdit.setVisibility(View.GONE);
		visitorCompanyEdit.setVisibility(View.GONE);
	}

	/**
	 * Asks the server to start a chat with the visitor and waits for the room: the button is
	 * disabled, a reset is scheduled for 6 seconds later, and on success the room poll begins. A
	 * visitor already in a chat is ignored.
	 */
	public void startChat() {
		// The reset is scheduled before the request, so the button comes back after 6 seconds even
		// if the request fails.
		if(!visitor.getInActiveChat()) {
			mIsChatConnecting = true;

			mStartChat.setEnabled(false);

			// The reset is what ends the wait when no chat appears; the room poll cancels it once
			// the chat is active.
			handler.postDelayed(chat, 1000 * 6);

			RestClient.startChat(visitor.VisitorUID, new ApiResult<Object>() {
				@Override
				public void success(Object o) {
					// The user may have left this screen before the answer came.
					if (!isAdded()) return;
					Log.i("HEY", "chat Started");
					// chat has been started now waiting for room id etc.
					// a timer isn't really the best solution here...
					mStartChat.setText("STARTING CHAT");
					mStartChat.setEnabled(false);
					// Starts polling for the chat right away on the main thread.
					handler.post(room);
				}

				@Override
				public void error(Throwable t) {
					t.printStackTrace();
				}
			});
		}
	}

	// handlers for the chat button functionality
	private Handler handler = new Handler();
	/**
	 * Reset run 6 seconds after a start request: it cancels any pending poll and re-enables the
	 * button so the user can try again.
	 */
	private Runnable chat = new Runnable() {
		public void run() {
			// No chat in time: the poll stops too, so a new click starts the only one.
			handler.removeCallbacks(room);
			mIsChatConnecting = false;
			mStartChat.setText("START CHAT");
			mStartChat.setEnabled(true);
		}
	};
	/**
	 * Repeats every 1000 ms by re-posting itself; if the reset is still pending, the poll stops
	 * when that reset runs.
	 */
	private Runnable room = new Runnable() {
		public void run() {
			// Polls once a second after the start request succeeds, until the reset. When the
			// visitor shows as in an active chat, it opens the room and cancels the pending reset.
			if(visitor.getInActiveChat() == true) {
				// we are good to go
				mStartChat.setText("ACTIVE CHAT");
				mStartChat.setEnabled(false);
				goToRoom(PcClient.getInstance().getRoomId(visitor.VisitorUID), false);
				// chat started succesfully
				handler.removeCallbacks(chat);
			}
			else {
				handler.postDelayed(this, 1000);
			}
		}
	};

	/**
	 * Opens the chat screen for a room with the join-chat action and the room id and eavesdrop
	 * flag as extras; a null room id does nothing. NEW_TASK with CLEAR_TOP reuses an existing chat
	 * activity on the stack instead of stacking another.
	 */
	private void goToRoom(String roomId, boolean eavesdrop) {
		if (roomId != null) {
			// Launched through the host activity saved in onAttach rather than through the
			// fragment.
			Intent chatActivity = new Intent(mActivity, ChatActivity.class)
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			chatActivity.setAction("com.dalveria.PureChat.intent.action.joinchat")
					.putExtra("extra_roomid", roomId)
					.putExtra("extra_eavesdrop", eavesdrop);

			if (chatActivity != null)
				mActivity.startActivity(chatActivity);
		}
	}
}
