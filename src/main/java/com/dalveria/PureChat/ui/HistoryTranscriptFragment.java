/*
 * Shows one past chat by its id: the host fragment takes the ChatDetails from the transcript cache
 * or, on a miss, from the REST client, then pushes it to the pages of a ViewPager and offers a
 * details dialog from its options menu. The pager adapter records each live page in a SparseArray
 * keyed by position, so a transcript that arrives later reaches pages already built, while getItem
 * copies a known transcript into pages built afterwards. Pages that still have no transcript in
 * their own onActivityCreated read the parent's public mChatDetails instead. The chat page groups
 * messages through a PCMessageManager and hands a long-pressed message to the host activity, which
 * must implement TranscriptFragmentListener, or copies it to the clipboard. The info page fills
 * visitor, operator, date and location fields, places the location on a Google map once both the
 * map and the transcript exist, and toggles an IP ban through the REST client.
 */
package com.dalveria.PureChat.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import com.dalveria.PureChat.PcConsts;
import com.dalveria.PureChat.R;
import com.dalveria.PureChat.api.ApiResult;
import com.dalveria.PureChat.api.PCMessageManagerAdapter;
import com.dalveria.PureChat.api.RestClient;
import com.dalveria.PureChat.api.models.ChatDetails;
import com.dalveria.PureChat.api.models.GeolocationData;
import com.dalveria.PureChat.api.models.PCMessageFull;
import com.dalveria.PureChat.api.models.PCMessageManager;
import com.dalveria.PureChat.api.models.PCMessageNote;
import com.dalveria.PureChat.api.models.SimpleApiResult;
import com.dalveria.PureChat.util.TranscriptCacheManager;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;

import java.io.FileNotFoundException;

public class HistoryTranscriptFragment extends Fragment implements TranscriptFragmentListener {

    private static final String TAG = "HistoryTranscriptFragment";
    /**
     * Bundle key for the chat id, used by this fragment and by the newInstance of both page
     * fragments.
     */
    public static final String ARG_CHAT_ID = "chatId";
    /**
     * Read from the arguments in onCreate, then used as the cache key, the REST request id and the
     * id given to every page.
     */
    public String mChatId;
    public TranscriptPagerAdapter mPagerAdapter;
    public ViewPager mPager;
    /**
     * Null until a transcript is loaded; page fragments read this field through getParentFragment
     * when they start without a transcript of their own.
     */
    public ChatDetails mChatDetails;

    public HistoryTranscriptFragment() {
    }

    /**
     * The id goes into the arguments Bundle rather than a constructor because Android recreates
     * fragments with the empty constructor and restores their arguments, which onCreate then reads
     * back.
     */
    public static HistoryTranscriptFragment newInstance(String chatId) {
        HistoryTranscriptFragment fragment = new HistoryTranscriptFragment();
        Bundle args = new Bundle();
        args.putString(ARG_CHAT_ID, chatId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The transcript is stored on this fragment and on the adapter before the pages are notified,
     * so pages built later by getItem, or reading mChatDetails in onActivityCreated, get the same
     * data. Callers must ensure the fragment is attached, because getActivity() is used at the
     * end.
     */
    private void onTranscriptLoaded(ChatDetails transcript) {
        mChatDetails = transcript;

        mPagerAdapter.transcript = transcript;
        SparseArray<Fragment> fragments =
                mPagerAdapter.registeredFragments;
        // With one page registered at position 0, size is 1, keyAt(0) is 0 and that page is
        // notified once. Every registered page is cast to OnTranscriptLoadedListener, so a page
        // type that does not implement it throws ClassCastException here.
        int size = fragments.size();
        for (int i = 0; i < size; i++) {
            OnTranscriptLoadedListener listener =
                    (OnTranscriptLoadedListener) fragments.get(fragments.keyAt(i));
            if (listener != null) {
                listener.onTranscriptLoaded(transcript);
            }
        }

        // Makes the activity rebuild its options menu, which calls back into this fragment's menu
        // methods.
        getActivity().supportInvalidateOptionsMenu();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this call the fragment's onCreateOptionsMenu and onOptionsItemSelected are never
        // invoked.
        setHasOptionsMenu(true);

        // Arguments must be present, so the fragment has to be created through newInstance;
        // otherwise this line throws NullPointerException.
        mChatId = getArguments().getString(ARG_CHAT_ID);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_transcript, container, false);

        mPager = rootView.findViewById(R.id.pager);
        PagerTabStrip pagerTabStrip = rootView.findViewById(R.id.tabstrip);
        // The tab titles and the tab indicator are both drawn in the same white.
        int color = getResources().getColor(android.R.color.white);
        pagerTabStrip.setTextColor(color);
        pagerTabStrip.setTabIndicatorColor(color);

        // Pages are child fragments of this one, which is what makes their getParentFragment
        // return this fragment for the mChatDetails fallback.
        mPagerAdapter = new TranscriptPagerAdapter(getChildFragmentManager(), mChatId);
        mPager.setAdapter(mPagerAdapter);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The cache is tried first; the exception marks a miss and leaves chatDetails null so the
        // network path runs.
        ChatDetails chatDetails = null;
        try {
            chatDetails = TranscriptCacheManager.getChat(mChatId);
        } catch (FileNotFoundException e) {
            // do nothing, we just got a cache miss
        }

        // A cache hit shows the transcript at once, with no request and no new save.
        if (chatDetails != null) {
            onTranscriptLoaded(chatDetails);
        } else {
            RestClient.getTranscriptDetails(mChatId, new ApiResult<ChatDetails>() {
                @Override
                public void success(ChatDetails transcript) {
                    // The UI is updated before caching, so a failed save does not delay display. A
                    // screen left before the answer has no activity to show it in, and is skipped.
                    if (isAdded()) {
                        HistoryTranscriptFragment.this.onTranscriptLoaded(transcript);
                    }
                    // only finished chats are cached
                    if (transcript.Status == ChatDetails.STATUS_CLOSED || transcript.Status == ChatDetails.STATUS_MISSED) {
                        TranscriptCacheManager.saveChat(transcript);
                    }
                }

                @Override
                public void error(Throwable e) {
                    // A failed fetch is only printed: mChatDetails stays null, the pages keep
                    // their empty state and no retry is made.
                    e.printStackTrace();
                }
            });
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The inflated menu provides action_chatinfo, handled in onOptionsItemSelected.
        inflater.inflate(R.menu.menu_trancript, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        if (id == R.id.action_chatinfo) {
            // The details dialog is a child of this fragment, so its onActivityCreated takes
            // mChatDetails from here; it is not in the pager's registered pages, so it sees the
            // transcript only if it has loaded by then.
            TranscriptInfoFragment.newInstance(mChatId).show(getChildFragmentManager(), TAG);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    // Need to implement TranscriptFragmentListener, but not needed at this level
    public void onCreateCannedResponse(String message) {
        return;
    }

    /**
     * FragmentPagerAdapter looks up an existing fragment for a position before calling getItem, so
     * the transcript copy in getItem reaches only pages first created after the load.
     */
    public static class TranscriptPagerAdapter extends FragmentPagerAdapter {
        /**
         * With a count of 1 the pager asks only for position 0, the chat page; POS_INFO is still
         * handled by getPageTitle and getItem, and the details view is reached through the options
         * menu.
         */
        private static final int NUM_ITEMS = 1;
        private String chatId;
        /**
         * Package-private so the outer onTranscriptLoaded can set it; null until a transcript is
         * loaded.
         */
        ChatDetails transcript;

        /**
         * Maps each currently instantiated position to its fragment, kept current by
         * instantiateItem and destroyItem.
         */
        SparseArray<Fragment> registeredFragments = new SparseArray<Fragment>();

        public TranscriptPagerAdapter(FragmentManager fm, String chatId) {
            super(fm);
            this.chatId = chatId;
        }

        @Override
        public int getCount() {
            return NUM_ITEMS;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles for the tab strip; any other position returns null.
            switch (position) {
                case POS_CHAT:
                    return "Chat";
                case POS_INFO:
                    return "Details";
            }

            return null;
        }

        public static final int POS_CHAT = 0, POS_INFO = 1;

        @Override
        public Fragment getItem(int position) {

            // The new page's private mTranscript is set directly, which Java allows between
            // classes nested in the same top-level class; a page given a transcript here skips the
            // parent lookup in its onActivityCreated.
            switch (position) {
                case POS_CHAT:
                    TranscriptChatFragment chatPage = TranscriptChatFragment.newInstance(chatId);
                    if (transcript != null) {
                        chatPage.mTranscript = transcript;
                    }
                    return chatPage;
                case POS_INFO:
                    TranscriptInfoFragment infoPage = TranscriptInfoFragment.newInstance(chatId);
                    if (transcript != null) {
                        infoPage.mTranscript = transcript;
                    }
                    return infoPage;
            }

            // Any position other than POS_CHAT or POS_INFO throws instead of returning a page.
            throw new RuntimeException("NavPageAdapter: invalid position in getItem()");
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The superclass returns either the fragment already held by the FragmentManager, such
            // as one restored after a configuration change that getItem never built, or a new one
            // from getItem; both are recorded so a later load reaches them.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            registeredFragments.put(position, fragment);
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // FragmentPagerAdapter detaches the fragment rather than removing it, so the entry is
            // dropped here to stop later loads from notifying a page whose view is gone.
            registeredFragments.remove(position);
            super.destroyItem(container, position, object);
        }

        /**
         * Returns null for a position that is not currently instantiated.
         */
        public Fragment getRegisteredFragment(int position) {
            return registeredFragments.get(position);
        }
    }

    /**
     * Chat page. The list shows mManagerAdapter, whose rows the context menu reads, while mAdapter
     * keeps the raw ChatRecords.
     */
    public static class TranscriptChatFragment extends LoadingListFragment
            implements OnTranscriptLoadedListener {
        private String mChatId;
        /**
         * The host activity, set in onAttach and cleared in onDetach; it receives messages chosen
         * for a canned response.
         */
        private TranscriptFragmentListener mListener;
        /**
         * Set by the pager's getItem, by onTranscriptLoaded, or from the parent's mChatDetails in
         * onActivityCreated.
         */
        private ChatDetails mTranscript;
        private TranscriptAdapter mAdapter;
        private PCMessageManagerAdapter mManagerAdapter;
        /**
         * Given to mManagerAdapter in onCreate and replaced by a new instance in
         * onTranscriptLoaded, which is why updateUI calls setManager again before refreshing.
         */
        private PCMessageManager manager;

        public static TranscriptChatFragment newInstance(String chatId) {
            TranscriptChatFragment fragment = new TranscriptChatFragment();
            Bundle args = new Bundle();
            args.putString(ARG_CHAT_ID, chatId);
            fragment.setArguments(args);

            return fragment;
        }

        /**
         * Does nothing until a transcript is known, then refreshes mAdapter with the raw records
         * and the list's mManagerAdapter from the manager.
         */
        public void updateUI() {
            Log.i("Method:", "updateUI");
            if (mTranscript != null) {
                // Clearing first keeps repeated calls from appending the records a second time.
                mAdapter.clear();


                // mAdapter mirrors mTranscript.Records in order.
                mAdapter.addAll(mTranscript.Records);
                mAdapter.notifyDataSetChanged();

                // Handle heterogeneous transcript table
                if (manager != null) {
                    Log.i("Manager State:", "Not Null");
                    Log.d("Manager Count:", String.valueOf(manager.count()));
                    // The count is 0 when the manager is still the empty one from onCreate, that
                    // is when the transcript came through getItem or the parent rather than
                    // through onTranscriptLoaded, which fills the manager itself.
                    if (manager.count() == 0 && mTranscript != null) {
                        manager.addMessage(mTranscript);
                    }

                    // add the close reason, after the messages so an empty manager is filled first
                    manager.addCloseMessage(mTranscript.ClosedReasonString);
                    // If the manager still holds nothing, the list and its loading state are left
                    // as they were.
                    if (manager.count() != 0) {
                        // runOnUiThread runs the block at once when already on the UI thread and
                        // posts it otherwise; the adapter is cleared and rebound before
                        // setListShown(true) swaps the loading view for the list.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mManagerAdapter.clear();
                                mManagerAdapter.setManager(manager);
                                setListShown(true);
                                if (mManagerAdapter != null) {
                                    mManagerAdapter.notifyDataSetChanged();
                                }
                            }
                        });
                    }
                } else {
                    Log.i("Manager State:", "Null");
                    // Keeps the list hidden, leaving the loading view in place.
                    setListShown(false);
                }

            }
        }

        @Override
        public void onTranscriptLoaded(ChatDetails transcript) {
            // A fresh manager keeps no messages from an earlier transcript, and filling it here
            // means updateUI skips its empty-manager branch.
            mTranscript = transcript;
            manager = new PCMessageManager();
            manager.addMessage(mTranscript);
            Log.d("Manager:", manager.description());
            Log.i("Method:", "onTranscriptLoaded");
            updateUI();
        }


        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            Log.i("Transcript:", "hit this area");
            Log.i("Method:", "onCreate");
            mChatId = getArguments().getString(ARG_CHAT_ID);

            // Both adapters are built before the view exists; the list shows mManagerAdapter,
            // bound to the still empty manager created next.
            mAdapter = new TranscriptAdapter(getActivity());
            manager = new PCMessageManager();

            mManagerAdapter = new PCMessageManagerAdapter(getActivity(), getLayoutInflater(savedInstanceState), manager);
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setListAdapter(mManagerAdapter);
                    if (mManagerAdapter != null) {
                        mManagerAdapter.notifyDataSetChanged();
                    }
                }
            });
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            Log.i("Method:", "onCreateView");
            return inflater.inflate(R.layout.transcript_chat, container, false);
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {

            Log.i("Method:", "onActivityCreated");
            super.onActivityCreated(savedInstanceState);
            // Long-pressing a row now calls onCreateContextMenu; this needs the list view, so it
            // is done here and not in onCreate.
            registerForContextMenu(getListView());

            // If the parent has no transcript yet either, updateUI below returns at once and the
            // page waits for onTranscriptLoaded. The cast requires the parent to be a
            // HistoryTranscriptFragment.
            if (mTranscript == null) {
                HistoryTranscriptFragment parent = (HistoryTranscriptFragment) getParentFragment();
                if (parent != null) {
                    mTranscript = parent.mChatDetails;
                }
            }

            updateUI();
        }

        @Override
        public void onAttach(Activity activity) {


            Log.i("Method:", "onAttach");
            super.onAttach(activity);
            try {
                mListener = (TranscriptFragmentListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString()
                        + " must implement TranscriptFragmentListener Err: " + e.getMessage());
            }
        }

        @Override
        public void onDetach() {
            super.onDetach();
            mListener = null;
        }


        @Override
        public void onListItemClick(ListView l, View v, int position, long id) {
            // Taps only reach the superclass; message actions go through the long-press menu.
            super.onListItemClick(l, v, position, id);
        }


        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

            super.onCreateContextMenu(menu, v, menuInfo);

            // Menus whose info is not an AdapterContextMenuInfo are logged and get no extra
            // entries.
            try {
                AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

                // Only the text rows of the list on screen offer the message menu.
                if (getListAdapter().getItem(info.position) instanceof PCMessageFull) {
                    // onContextItemSelected handles menu_new_response and menu_copy_text for the
                    // rows that get this menu.
                    MenuInflater inflater = getActivity().getMenuInflater();
                    inflater.inflate(R.menu.context_menu_message, menu);
                }

            } catch (ClassCastException e) {
                e.printStackTrace();
            }
        }

        @Override
        public boolean onContextItemSelected(MenuItem item) {
            // info.position indexes the adapter the list shows, the same one onCreateContextMenu
            // checked.
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            Object row = getListAdapter().getItem(info.position);
            // Returning false leaves the selection to other handlers, and no text is built for
            // non-text rows.
            if (!(row instanceof PCMessageFull)) return false;

            // A row holds one sender's consecutive lines.
            String message = TextUtils.join("\n", ((PCMessageFull) row).messages);

            switch (item.getItemId()) {
                case R.id.menu_new_response:
                    // The joined text goes to the host activity; mListener is null after onDetach.
                    mListener.onCreateCannedResponse(message);
                    return true;

                case R.id.menu_copy_text:
                    // Before HONEYCOMB the older android.text.ClipboardManager takes plain text;
                    // later versions use a ClipData labelled "Message".
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                        android.text.ClipboardManager clipboard = (android.text.ClipboardManager)
                                getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                        clipboard.setText(message);
                    } else {
                        android.content.ClipboardManager clipboard = (android.content.ClipboardManager)
                                getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                        android.content.ClipData clip = android.content.ClipData
                                .newPlainText("Message", message);
                        clipboard.setPrimaryClip(clip);
                    }

                    return true;
            }

            // Other item ids are left to the superclass.
            return super.onContextItemSelected(item);
        }

    }

    /**
     * Detail view of one transcript, shown as a dialog from the options menu and built by the
     * adapter for POS_INFO. Because the map loads asynchronously, the location is placed by
     * updateUI or onMapReady, whichever runs once both the map and the transcript exist.
     */
    public static class TranscriptInfoFragment extends DialogFragment
            implements OnTranscriptLoadedListener, OnMapReadyCallback {

        private static final String TAG = "TranscriptInfoFragment";
        private String mChatId;
        private TextView mVisitorView, mVisitorPhoneView, mVisitorEmailView, mOperatorView, mVisitorIpView, mInitPageView, mDate,
                mSite, mLocationView, mVisitorWidget;
        private MapView mMapView;
        private ChatDetails mTranscript;
        /**
         * Root view kept so handleBanButtonText can find the ban button again.
         */
        private View theView;
        /**
         * Null until onMapReady runs.
         */
        private GoogleMap mMap;

        public static TranscriptInfoFragment newInstance(String chatId) {
            TranscriptInfoFragment fragment = new TranscriptInfoFragment();
            Bundle args = new Bundle();
            args.putString(ARG_CHAT_ID, chatId);
            fragment.setArguments(args);

            return fragment;
        }

        public static class TranscriptInfoFragmentDialog extends TranscriptInfoFragment {

            @Override
            public void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
            }
        }

        /**
         * Writes to the views found in onCreateView, so it must run after that; it is called from
         * onActivityCreated and from onTranscriptLoaded.
         */
        public void updateUI() {
            if (mTranscript == null) {
                return;
            }

            // A throwaway manager built only to read the date of the transcript's first entry.
            PCMessageManager manager = new PCMessageManager();
            manager.addMessage(mTranscript);

            mVisitorView.setText(mTranscript.VisitorName);
            mVisitorPhoneView.setText(mTranscript.VisitorPhoneNumber);
            mVisitorEmailView.setText(mTranscript.VisitorEmail);
            // The first entry is read as PCMessageFull when it is one and as PCMessageNote
            // otherwise; the date text is the short date, a comma and a space, then the short
            // time.
            if (manager.get(0) instanceof PCMessageFull) {
                String date = ((PCMessageFull) manager.get(0)).echoShortDate() + ", " +
                        ((PCMessageFull) manager.get(0)).echoShortTime();
                mDate.setText(date);
            } else {
                String date = ((PCMessageNote) manager.get(0)).echoShortDate() + ", " +
                        ((PCMessageNote) manager.get(0)).echoShortTime();
                mDate.setText(date);
            }
            mSite.setText(mTranscript.InitialVisitorReferer);
            mVisitorWidget.setText(mTranscript.WidgetName);
            mOperatorView.setText(mTranscript.FirstOperator);
            mInitPageView.setText(mTranscript.AcquisitionSource);
            // IPAddress must be present here, in handleBanButtonText and in onBanButtonClick.
            mVisitorIpView.setText(mTranscript.IPAddress.Address);

            // Stays null without geolocation data, and TextView shows null text as empty.
            String locationString = null;
            if (mTranscript.GeolocationData != null) {
                locationString = mTranscript.GeolocationData.getFormattedString();
                // When the map is not ready yet, onMapReady places the location later; a false
                // result from setupMap hides the map.
                if (mMap != null) {
                    if (! GeolocationData.setupMap(mMap, mTranscript.GeolocationData)) {
                        mMapView.setVisibility(View.GONE);
                    }
                }
            } else {
                mMapView.setVisibility(View.GONE);
            }

            mLocationView.setText(locationString);
            // Labels the ban button from the current Banned flag.
            handleBanButtonText();
        }

        @Override
        public void onTranscriptLoaded(ChatDetails transcript) {
            mTranscript = transcript;
            updateUI();
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            mChatId = getArguments().getString(ARG_CHAT_ID);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            theView = inflater.inflate(R.layout.transcript_info, container, false);

            mOperatorView = theView.findViewById(R.id.operator);
            mVisitorView = theView.findViewById(R.id.visitor);
            mVisitorPhoneView = theView.findViewById(R.id.visitorPhoneNumber);
            mVisitorEmailView = theView.findViewById(R.id.visitorEmail);
            mVisitorIpView = theView.findViewById(R.id.ipaddress);
            mInitPageView = theView.findViewById(R.id.initialpage);
            mLocationView = theView.findViewById(R.id.location);
            mDate = theView.findViewById(R.id.date);
            mVisitorWidget = theView.findViewById(R.id.widget);
            mSite = theView.findViewById(R.id.site);

            mMapView = theView.findViewById(R.id.mapview);
            // This device type hides the map, but it is still created and given its lifecycle
            // calls below, so those calls stay valid.
            if (PcConsts.DeviceType.DEVICE_TYPE == 3) {
                mMapView.setVisibility(View.GONE);
            }

            // MapView needs onCreate with the saved state before getMapAsync, which later calls
            // onMapReady on this fragment.
            mMapView.onCreate(savedInstanceState);
            mMapView.getMapAsync(this);

            MapsInitializer.initialize(getActivity());


            Button banButton = theView.findViewById(R.id.banButton);
            // Clicks are routed to onBanButtonClick.
            banButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TranscriptInfoFragment.this.onBanButtonClick(v);
                }
            });

            return theView;
        }

        @Override
        public void onMapReady(GoogleMap googleMap) {
            mMap = googleMap;
            // Hides the map's my-location button.
            mMap.getUiSettings().setMyLocationButtonEnabled(false);

            // Now that the map has loaded, we can add the geolocation data to it. A transcript
            // that arrives later is placed by updateUI.
            if (mTranscript == null) {
                return;
            }
            if (mTranscript.GeolocationData != null) {
                mLocationView.setText(mTranscript.GeolocationData.getFormattedString());
                if (mMap != null) {
                    if (! GeolocationData.setupMap(mMap, mTranscript.GeolocationData)) {
                        mMapView.setVisibility(View.GONE);
                    }
                }
            } else {
                mMapView.setVisibility(View.GONE);
            }
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            if (mTranscript == null) {
                HistoryTranscriptFragment parent = (HistoryTranscriptFragment) getParentFragment();
                if (parent != null) {
                    mTranscript = parent.mChatDetails;
                }
            }

            updateUI();
        }

        /**
         * MapView does not follow the fragment's lifecycle by itself, so onResume, onPause,
         * onSaveInstanceState, onDestroy and onLowMemory are forwarded to it; each relies on
         * mMapView set in onCreateView.
         */
        @Override
        public void onResume() {
            super.onResume();
            mMapView.onResume();
        }

        @Override
        public void onPause() {
            super.onPause();
            mMapView.onPause();
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            mMapView.onSaveInstanceState(outState);
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            mMapView.onDestroy();
        }

        @Override
        public void onLowMemory() {
            super.onLowMemory();
            mMapView.onLowMemory();
        }

        /**
         * Sends the IP id as a string along with the current Banned flag, and flips the local flag
         * only on success. Example: Banned is false, the request carries false, and on success
         * Banned becomes true and the button reads "Unban"; on error both the flag and the label
         * stay as they were.
         */
        public void onBanButtonClick(View v) {
            RestClient.modifyBanIpSettings(Integer.toString(mTranscript.IPAddress.Id),
                    mTranscript.IPAddress.Banned, new ApiResult<SimpleApiResult>() {

                        @Override
                        public void success(SimpleApiResult result) {
                            mTranscript.IPAddress.Banned = !mTranscript.IPAddress.Banned;
                            handleBanButtonText();
                        }

                        @Override
                        public void error(Throwable e) {
                            e.printStackTrace();
                        }
                    });
        }

        /**
         * Finds the button again in theView and labels it "Unban" while the IP is banned and "Ban"
         * otherwise.
         */
        private void handleBanButtonText() {
            Button banButton = theView.findViewById(R.id.banButton);
            if (mTranscript.IPAddress.Banned)
                banButton.setText("Unban");
            else
                banButton.setText("Ban");
        }

    }

    /**
     * Implemented by both page types; the outer onTranscriptLoaded casts every registered page to
     * it to push a newly loaded transcript.
     */
    private interface OnTranscriptLoadedListener {

        void onTranscriptLoaded(ChatDetails transcript);
    }
}
