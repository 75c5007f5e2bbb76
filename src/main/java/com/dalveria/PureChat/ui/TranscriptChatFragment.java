/*
 * Shows one chat, identified by the id in the fragment arguments, as a message list plus a details
 * tab. getTranscript fetches the ChatDetails through RestClient, and onTranscriptLoaded stores it,
 * starts a widget-resources request, builds a new PCMessageManager and calls updateUI, which hands
 * that manager to mManagerAdapter. The TabLayout switches the list between mManagerAdapter and the
 * TranscriptAdapter in details mode. The host activity must implement TranscriptFragmentListener
 * and OnDetailsSelectedListener: the context menu copies a message row or starts a canned response
 * through the first, and the chat info action passes a Visitor to the second.
 */
package com.dalveria.PureChat.ui;

import android.app.Activity;
import android.content.ClipData;
import android.os.Build;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.FragmentTransaction;

import com.dalveria.PureChat.R;
import com.dalveria.PureChat.api.ApiResult;
import com.dalveria.PureChat.api.PCMessageManagerAdapter;
import com.dalveria.PureChat.api.RestClient;
import com.dalveria.PureChat.api.models.ChatDetails;
import com.dalveria.PureChat.api.models.ChatRecord;
import com.dalveria.PureChat.api.models.PCMessageFull;
import com.dalveria.PureChat.api.models.PCMessageManager;
import com.dalveria.PureChat.api.models.Visitor;
import com.dalveria.PureChat.api.models.WidgetResources;
import com.dalveria.PureChat.util.TranscriptCacheManager;
import com.google.android.material.tabs.TabLayout;

import java.util.Objects;

/**
 * A list fragment showing the transcript and the details of a chat.
 * <p/>
 * Activities containing this fragment MUST implement the {@link TranscriptFragmentListener}
 * and {@link OnDetailsSelectedListener} interfaces.
 */
public class TranscriptChatFragment extends LoadingListFragment implements OnTranscriptLoadedListener
{
    /**
     * The fragment argument representing the item ID that this fragment
     * represents.
     */
    public static final String ARG_CHAT_ID = "chatId";

    /**
     * The fragment's current callback object.
     */
    private TranscriptFragmentListener mListener;

    /**
     * Cast from the host in onAttach; it receives the Visitor when chat info is chosen.
     */
    private OnDetailsSelectedListener mDetailsListener;

    /**
     * The fragment's ListView.
     */
    private static ListView mListView;


    /**
     * Read from the arguments in onCreate and sent with each getTranscript request.
     */
    public String mChatId;
    /**
     * Null until the first successful load; the details tab, the ban button and the chat info
     * action all depend on it.
     */
    private ChatDetails mTranscript;
    private TranscriptAdapter mAdapter;
    /**
     * The adapter shown on the transcript tab, built in onCreate over the first, empty manager.
     */
    private PCMessageManagerAdapter mManagerAdapter;
    /**
     * Replaced by a new instance on each load; updateUI points mManagerAdapter at the current one.
     */
    private PCMessageManager manager;
    /**
     * Filled asynchronously, so it may still be null when the details tab is shown.
     */
    private WidgetResources mResources;
    private TabLayout.Tab mTab;

    /**
     * Opens the IP ban screen for this chat's visitor, added to the back stack so that Back
     * returns here. It is reachable only from the details row, which is shown only once
     * mTranscript is loaded.
     */
    View.OnClickListener banClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            BanIPFragment fragment = BanIPFragment.newInstance(mTranscript.IPAddress.Address, mTranscript.Id);
            getActivity().getSupportFragmentManager()
                    .beginTransaction().replace(R.id.container, fragment).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).addToBackStack(null)
                    .commit();
        }
    };

    public static final String TRANSCRIPT_STR = "transcript";

    private TabLayout mTabLayout;

    /**
     * The chat id is stored in the arguments so that it survives the fragment being re-created;
     * onCreate reads it back.
     */
    public static TranscriptChatFragment newInstance(String chatId) {
        TranscriptChatFragment fragment = new TranscriptChatFragment();
        Bundle args = new Bundle();
        args.putString(ARG_CHAT_ID, chatId);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Fragments need a public no-argument constructor so the framework can re-create them.
     */
    public TranscriptChatFragment() {

    }

    /**
     * Copies the loaded transcript into both adapters and shows the list, or hides the list when
     * there is no manager.
     */
    public void updateUI() {
        Log.i("Method:", "updateUI");

        if (mTranscript != null) {
            mAdapter.clear();
            mAdapter.addAll(mTranscript.Records);
            // A closed chat also gets its close reason appended to the manager.
            if (mTranscript.ClosedReasonString != null) {
                manager.addCloseMessage(mTranscript.ClosedReasonString);
            }
            mAdapter.notifyDataSetChanged();
        }
        if (manager != null) {
            Log.i("Manager State:", "Not Null");
            Log.d("Manager Count:", String.valueOf(manager.count()));
            // A fresh manager with no messages gets the transcript; a manager that already has
            // messages is left as it is.
            if (manager.count() == 0) {
                if (mTranscript != null) {
                    manager.addMessage(mTranscript);
                }
            }
            if (manager.count() != 0) {
                // runOnUiThread runs the block at once on the UI thread and posts it otherwise,
                // because updateUI is reached from the REST callback.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mManagerAdapter.clear();
                        // The adapter is pointed at the manager created by the latest load.
                        mManagerAdapter.setManager(manager);
                        if (mManagerAdapter != null) {
                            mManagerAdapter.notifyDataSetChanged();
                        }
                    }
                });
                setListShown(true);
            }
        } else {
            // Handle Error Conditions no ChatManager Available
            Log.i("Manager State:", "Null");
            setListShown(false);
        }
    }

    /**
     * Tab changes switch the ListView's adapter, so both adapters must already exist, which
     * onCreate ensures.
     */
    protected final TabLayout.OnTabSelectedListener mTabSelectedListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {

            // Tab 0 shows the message manager's list. Any other tab switches the TranscriptAdapter
            // to details mode and shows it. The details need the loaded transcript, so until it
            // has arrived tab 0 is selected again.
            if (tab.getPosition() == TAB_TRANSCRIPT) {
                mAdapter.isTranscript = true;
                setListAdapter(mManagerAdapter);
            } else if (mTranscript == null) {
                Objects.requireNonNull(mTabLayout.getTabAt(TAB_TRANSCRIPT)).select();
            } else {
                mAdapter.isTranscript = false;
                mAdapter.chatDetails = mTranscript;
                mAdapter.widgetResources = mResources;

                // a single placeholder record makes the adapter render the details view
                mAdapter.clear();
                mAdapter.addAll(new ChatRecord[]{new ChatRecord()});
                mAdapter.notifyDataSetChanged();
                setListAdapter(mAdapter);

            }

            // Redraws the rows after the adapter swap.
            mListView.invalidateViews();
            mListView.refreshDrawableState();
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {

        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {

        }
    };

    @Override
    public void onTranscriptLoaded(ChatDetails transcript) {
        // The transcript is kept for the details tab, the ban button and the chat info action.
        mTranscript = transcript;
        // A new manager per load, so each load rebuilds the message list from scratch.
        manager = new PCMessageManager();

        // The resources arrive independently of the list update below; until they do, the details
        // row skips its rating and feedback fields.
        RestClient.getWidgetResources(mTranscript.WidgetId, new ApiResult<Object>() {
            @Override
            public void success(Object o) {
                mResources = new WidgetResources(o);
            }

            @Override
            public void error(Throwable e) {
                e.printStackTrace();
            }
        });

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                manager.addMessage(mTranscript);
                if (mManagerAdapter != null) {
                    mManagerAdapter.notifyDataSetChanged();
                }
            }
        });

        Log.d("Manager:", manager.description());

        Log.i("Method:", "onTranscriptLoaded");
        // Hands the new manager to the list adapter.
        updateUI();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("Transcript:", "hit this area");
        Log.i("Method:", "onCreate");

        // The arguments must hold ARG_CHAT_ID, as set by newInstance.
        mChatId = getArguments().getString(ARG_CHAT_ID);
        // The transcript is requested here and again in onActivityCreated, so each success runs
        // caching, and onTranscriptLoaded while the fragment is added.
        getTranscript();

        mAdapter = new TranscriptAdapter(getActivity());

        // Set once here, before any details row is drawn, so that the ban button gets this
        // listener.
        mAdapter.banClickListener = banClickListener;
        manager = new PCMessageManager();

        // Starts with an empty manager; onTranscriptLoaded later swaps in a filled one through
        // updateUI.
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
        // Needed for onCreateOptionsMenu to be called.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.i("Method:", "onCreateView");



        View view = inflater.inflate(R.layout.transcript_chat, container, false);
        // android.R.id.list is the id the list fragment base class looks for.
        mListView = view.findViewById(android.R.id.list);
        mTabLayout = view.findViewById(R.id.tab_layout);

        // Registered here because the TabLayout only exists once the view is inflated.
        mTabLayout.addOnTabSelectedListener(mTabSelectedListener);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.i("Method:", "onActivityCreated");

        super.onActivityCreated(savedInstanceState);

        // Long presses on rows open the menu built in onCreateContextMenu.
        registerForContextMenu(getListView());
        getTranscript();
    }

    @Override
    public void onResume() {
        Log.i("Method", "onResume()");
        super.onResume();

    }

    /**
     * Requests the chat's details; a success reaches onTranscriptLoaded while the fragment is
     * added, and closed or missed chats are also cached.
     */
    public void getTranscript() {
        RestClient.getTranscriptDetails(mChatId, new ApiResult<ChatDetails>() {
            @Override
            public void success(ChatDetails chatDetails) {
                // A screen left before the answer has no activity to show it in, and is skipped.
                if (isAdded()) {
                    onTranscriptLoaded(chatDetails);
                }

                // only chats with status 2 or 3 are cached
                if (chatDetails.Status == ChatDetails.STATUS_CLOSED || chatDetails.Status == ChatDetails.STATUS_MISSED) {
                    TranscriptCacheManager.saveChat(chatDetails);
                }
            }

            @Override
            public void error(Throwable e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * A host missing either listener interface fails here with a ClassCastException.
     */
    @Override
    public void onAttach(Activity activity) {
        Log.i("Method:", "onAttach");
        super.onAttach(activity);
        try {
            mListener = (TranscriptFragmentListener) activity;
            mDetailsListener = (OnDetailsSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement TranscriptFragmentListener");
        }




    }

    /**
     * Position of the message-list tab; any other position shows the details.
     */
    private static final int TAB_TRANSCRIPT = 0;

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        super.onListItemClick(listView, view, position, id);

    }

    /**
     * The menu info is cast to the list's type; a cast failure is only logged and leaves the menu
     * without items.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        try {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

            // Only the text rows of the list on screen get the message menu of copy and new canned
            // response.
            if (getListAdapter().getItem(info.position) instanceof PCMessageFull) {
                MenuInflater inflater = getActivity().getMenuInflater();
                inflater.inflate(R.menu.context_menu_message, menu);
            }
        }
        catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Uses the position under the long press to find the row in whichever adapter is current.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        Object row = getListAdapter().getItem(info.position);
        // Rows other than message rows are not handled here.
        if (!(row instanceof PCMessageFull)) return false;

        // A row holds one sender's consecutive lines.
        String message = TextUtils.join("\n", ((PCMessageFull) row).messages);

        switch (item.getItemId()) {
            case R.id.menu_new_response:
                // The host receives the joined text to create a canned response from.
                mListener.onCreateCannedResponse(message);
                return true;
            case R.id.menu_copy_text: {
                // Below API 11 only the text clipboard exists; newer versions set a plain-text
                // clip labelled "Message".
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                    ClipboardManager clipboard = (ClipboardManager)(getActivity().getSystemService(Activity.CLIPBOARD_SERVICE));
                    clipboard.setText(message);
                } else {
                    android.content.ClipboardManager clipboard = (android.content.ClipboardManager)getActivity().getSystemService(Activity.CLIPBOARD_SERVICE);

                    android.content.ClipData clip = ClipData.newPlainText("Message", message);
                    clipboard.setPrimaryClip(clip);
                }
                return true;
            }
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Items already in the menu are hidden first, so only this fragment's menu shows.
        for (int i = 0; i < menu.size(); i++) {
            menu.getItem(i).setVisible(false);
        }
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

        // Chat info works only after a load; it hands a Visitor and the chat id to the host and
        // resets the tab to the message list.
        if ((id == R.id.action_chatinfo) & mTranscript != null) {
            Visitor visitor = new Visitor(mTranscript);
            mDetailsListener.onDetailsSelected(visitor, Integer.toString(mTranscript.Id));
            Objects.requireNonNull(mTabLayout.getTabAt(TAB_TRANSCRIPT)).select();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * A callback interface that all activities containing this fragment must
     * implement. This mechanism allows activities to be notified when the
     * chat details are selected.
     */
    public interface OnDetailsSelectedListener {
        /**
         * cid is the transcript's numeric Id converted to a string.
         */
        public void onDetailsSelected(Visitor visitor, String cid);
    }
}
