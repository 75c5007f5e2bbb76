/*
 * Shows the account's live visitor sessions, fed by a SignalR hub. onStart either warns that
 * visitors are not enabled or runs connectToVisitorServer on a single background thread. Hub
 * events are posted to the main thread, where updateVisitorSessions merges them into the static
 * sessions list and cleanList filters it. handler then redraws the adapter and the count. Most
 * state is static and shared by every instance. onStop queues the hub stop on the same thread, so
 * it runs after any pending start.
 */
package com.dalveria.PureChat.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.dalveria.PureChat.PureChat;
import com.dalveria.PureChat.R;
import com.dalveria.PureChat.api.PcClient;
import com.dalveria.PureChat.api.models.Visitor;
import com.dalveria.PureChat.api.models.VisitorSession;
import com.dalveria.PureChat.api.models.Widget;
import com.dalveria.PureChat.util.LocalNotifHelper;
import com.dalveria.PureChat.util.PrefsHelper;
import com.google.gson.JsonObject;
import com.google.gson.internal.LinkedTreeMap;
import com.microsoft.signalr.HubConnection;
import com.microsoft.signalr.HubConnectionBuilder;
import com.microsoft.signalr.HubConnectionState;
import com.microsoft.signalr.TransportEnum;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import microsoft.aspnet.signalr.client.Action;
import microsoft.aspnet.signalr.client.hubs.HubProxy;

public class VisitorListFragment extends LoadingListFragment implements AbsListView.OnScrollListener {

    private static final String TAG = "Visitors";
    /**
     * These views are static so the static handlers and methods can reach them. They point to the
     * views of the instance that was created most recently.
     */
    private static ListView mListView;
    private static VisitorsListAdapter mAdapter;
    private static TextView mVisitorCount;
    private View mParentView;
    private Runnable updateList;
    private boolean mIsLoading = false;
    private final int mPageSize = 15;
    private final int mCellBuffer = 7;
    private View mLimitView;
    /**
     * Created by connectToVisitorServer and set to null by the stop queued in onStop. invokeEvent,
     * onResume and the error path check it for null before using it.
     */
    private static HubConnection hubConnection;
    private static HubConnection mConnection;
    private static HubProxy mHubProxy;
    /** Starts and stops the hub off the main thread, one after another in the order asked. */
    private static final ExecutorService hubThread = Executors.newSingleThreadExecutor();
    /**
     * Once visitors are found enabled, a later onStart of this instance shows neither the dialog
     * nor a new connection.
     */
    private Boolean mEnabled = false;
    /**
     * Changed on the main thread, where the hub callbacks are posted, and shown through handler.
     * Holds at most one session per VisitorUID after cleanList.
     */
    public static ArrayList<VisitorSession> sessions = new ArrayList<VisitorSession>();

    /**
     * When this is non-null, updateVisitorSessions asks handlerNotif to open the matching visitor
     * after sessions arrive. handlerNotif resets it to null on the first match.
     */
    public static String visitorId = null;


    /**
     * Static references to the attached activity. They are set in onAttach and cleared in
     * onDetach, and every user checks them for null.
     */
    private static OnVisitorSelectedListener mListener;
    private static OnOptionsSelectedListener mOptionsListener;

    /**
     * The no-argument Handler binds to the looper of the thread that initializes this class. Its
     * message copies every entry of sessions into the adapter and updates the count. Runnables
     * given to handler.post also run on that looper.
     */
    private static final Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {

            mVisitorCount.setText(String.valueOf(sessions.size()));
            mAdapter.clear();
            mAdapter.addAll(sessions);
            mAdapter.notifyDataSetChanged();
            mListView.invalidateViews();
            mListView.refreshDrawableState();
        }
    };

    private static final Handler handlerNotif = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // After the first match visitorId becomes null, and equals(null) is false, so no later
            // session can match. If mListener is null, visitorId is kept for the next pass.
            for (VisitorSession session : sessions) {
                // The listener is gone once the fragment is detached.
                if (session.Visitor.VisitorUID.equals(visitorId) && mListener != null)
                {
                    mListener.onVisitorSelected(session.Visitor);
                    visitorId = null;
                }
            }
        }
    };

    /**
     * Creates a new instance of this fragment.
     *
     * @return A new instance of fragment VisitorListFragment.
     */
    public static VisitorListFragment newInstance() {
        VisitorListFragment fragment = new VisitorListFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public VisitorListFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter is static, so creating a new instance replaces the adapter that handler
        // fills.
        mAdapter = new VisitorsListAdapter(getActivity());
        setListAdapter(mAdapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mParentView = inflater.inflate(R.layout.visitor_list, container, false);
        mListView = mParentView.findViewById(android.R.id.list);
        mVisitorCount = mParentView.findViewById(R.id.visitor_count);
        mVisitorCount.setText("Loading");

        // Inflated without a parent, so onStart can use it as the dialog's content view.
        mLimitView = inflater.inflate(R.layout.limit_bar, null);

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
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The host must be an AppCompatActivity that implements both listener interfaces, or
        // attaching fails with a ClassCastException.
        if (!(activity instanceof AppCompatActivity)) {
            throw new ClassCastException(activity.toString()
                    + " must be a subclass of android.support.v7.app.AppCompatActivity");
        }

        try {
            mListener = (OnVisitorSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnVisitorSelectedListener");
        }

        try {
            mOptionsListener = (OnOptionsSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnOptionsSelectedListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
        mOptionsListener = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Nothing starts until PcClient has user info.
        if (PcClient.getInstance().mUserInfo != null) {
            if (!PcClient.getInstance().mUserInfo.isVisitorsEnabled && !mEnabled) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            TextView tv = mLimitView.findViewById(R.id.limit_text_view);
                            tv.setText("Upgrade today to get access to your visitors.  Log into upgrade.example to go Pro!.");
                            builder.setView(mLimitView).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            });
                            builder.create().show();
                        } catch (Exception e) {
                            Log.i("---", "Exception with Visitor Message pop up");

                        }

                    }
                });
            } else {
                if (PcClient.getInstance().mUserInfo.isVisitorsEnabled) {
                    // mEnabled is set before the start is queued, so a repeated onStart cannot
                    // queue a second start.
                    mEnabled = true;
                    // Starts the hub on hubThread, which blocks until the start completes.
                    hubThread.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                connectToVisitorServer();
                            } catch (Exception e) {
                                Log.i("---", "Exception in thread");
                            }
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // The stop runs on hubThread after any start, not in onStop itself; the list is cleared
        // on the main thread.
        Runnable stopHub = new Runnable() {
            @Override
            public void run() {
                try {
                    if (hubConnection != null) {
                        hubConnection.stop();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                sessions.clear();
                            }
                        });
                        // Nulled after the clear is posted. From then on, onResume and invokeEvent
                        // see no connection.
                        hubConnection = null;
                    }
                } catch (Exception e) {
                    Log.i("---", "Exception in thread");
                }
            }
        };
        hubThread.execute(stopHub);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        if (null != mListener) {
            // Notify the active callbacks interface (the activity, if the
            // fragment is attached to one) that an item has been selected.
            VisitorSession session = (VisitorSession) l.getItemAtPosition(position);
            mListener.onVisitorSelected(session.Visitor);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A full snapshot applies the current website filter both ways.
        if (hubConnection != null && hubConnection.getConnectionState() == HubConnectionState.CONNECTED) {
            allData();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.visitor_options, menu);
        MenuItem item = menu.findItem(R.id.search);
        // The search item from visitor_options is hidden in this screen.
        item.setVisible(false);
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.visitorsOptionsButton) {
            if (mOptionsListener != null) {
                mOptionsListener.onOptionsSelected();
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public interface OnVisitorSelectedListener {
        public void onVisitorSelected(Visitor visitor);
    }

    public interface OnOptionsSelectedListener {
        public void onOptionsSelected( );
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    /**
     * Must run off the main thread, because start().blockingAwait() waits for the connection. The
     * event handlers are registered before start, so they are in place when the first event
     * arrives. After the start it reports the socket state and invokes joinRooms with the user id
     * and account key.
     */
    public void connectToVisitorServer() {
        PureChat.log(TAG, "Connecting to chat server");
        PureChat.log(TAG, "Connecting to Signal R");
        String serverUrl = PrefsHelper.sPrefsHelper.getDebugTrackingUrl();
        // "signalr/" is appended directly, so the tracking URL is expected to end with "/".
        serverUrl += "signalr/";
        PureChat.log(TAG, "Using " + serverUrl);
        // WebSockets only, with negotiation skipped. PcClient's auth cookie is sent in a Cookie
        // header as name=value.
        hubConnection = HubConnectionBuilder.create(serverUrl).withTransport(TransportEnum.WEBSOCKETS).shouldSkipNegotiate(true).
                withHeader("Cookie", PcClient.getInstance().getAuthCookieKey() + "=" + PcClient.getInstance().getAuthCookieValue()).build();

        if (hubConnection != null) {
            // Once the account room is joined, the server is asked for a full snapshot.
            hubConnection.on("accountRoomJoined", args ->  {
                Log.i("Hub", "Call all data");
                allData();
                Log.i("Hub", "Gimme that");
            }, JsonObject.class);

            hubConnection.on("allData", args ->  {
                // allData is a full snapshot, so the list is emptied first. batchEvents only
                // merges changes. Both run on the main thread, where the list is shown.
                handler.post(() -> {
                    sessions.clear();
                    updateVisitorSessions(args);
                });
                Log.i("Hub", "all data Got that");
            }, ArrayList.class);

            hubConnection.on("batchEvents", args ->  {
                handler.post(() -> updateVisitorSessions(args));
                Log.i("Hub", "new Stuff" + args.toString());
            }, ArrayList.class);


            hubConnection.start().blockingAwait();

            // The socket status is reported in both cases, and joinRooms is invoked whichever way
            // the start went.
            if (hubConnection.getConnectionState() ==  HubConnectionState.CONNECTED) {
                LocalNotifHelper.notifySocketStatusChanged(true);
            } else {
                LocalNotifHelper.notifySocketStatusChanged(false);
            }

            LinkedTreeMap<String, Object> map = new LinkedTreeMap<>();
            map.put("userId" , PcClient.getInstance().mChatServerCredentials.mUserId);
            map.put("accountKey" , PcClient.getInstance().mChatServerCredentials.mAccountId);
            invokeEvent("joinRooms", map);
        }
    }


    /**
     * Calls the hub method named by action, with args as its one argument. It does nothing while
     * there is no connection.
     */
    public static void invokeEvent(String action, LinkedTreeMap<String, Object> args) {
        LinkedTreeMap<String, Object> map = new LinkedTreeMap<>();
        map.put("actionMessage", args);
        map.put("actionName", action);
        if (hubConnection != null) {
            hubConnection.invoke(Object.class, action, args);
        }
    }

    /**
     * Merges session maps from the server into sessions on the main thread. An active session
     * replaces the entry with the same VisitorUID at that entry's index, or is appended; an
     * inactive one removes the entry. An active session on an inaccessible widget is skipped, but
     * an inactive one still removes its entry. Example: [A, B] with updates "A inactive" and "C
     * active" becomes [B, C].
     */
    public static void updateVisitorSessions(ArrayList<LinkedTreeMap> newSessions) {
        try {
            for (LinkedTreeMap map : newSessions) {
                VisitorSession session = new VisitorSession(map);
                if (session.Widget != null) {
                    Boolean valid = false;
                    // valid becomes true if any accessible widget id matches. The loop does not
                    // stop early.
                    for (Widget w : PcClient.getInstance().mUserInfo.getAccessibleWidgets()) {
                        if (w.widgetId.equals(session.Widget.widgetId)) {
                            valid = true;
                        }
                    }
                    if (!valid && session.IsActive) {
                        continue;
                    }
                }

                int index = -1;
                // Only the first entry with the same VisitorUID is found; cleanList removes any
                // others afterwards.
                for (VisitorSession sesh : sessions) {
                    if (sesh.Visitor.VisitorUID.equals(session.Visitor.VisitorUID)) {
                        index = sessions.indexOf(sesh);
                        break;
                    }
                }

                if (session.IsActive) {
                    if (index > -1) {
                        sessions.remove(index);
                        sessions.add(index, session);
                    } else {
                        sessions.add(session);
                    }
                } else if (index > -1) {
                    sessions.remove(index);
                }
            }

            // cleanList runs before the redraw, so the adapter never shows duplicates or sessions
            // on disabled widgets. Only then is the pending visitorId opened.
            cleanList();
            updateListValues();
            if (sessions.size() > 0 && visitorId != null) {
                notificationResponse();
            }

        } catch (Exception ec) {
            Log.e(TAG, "HubConnection crash: " + ec);
            if (hubConnection != null) {
                hubConnection.start().blockingAwait();
            }
        }
    }

    public static  Action<Void> joinRoom() {
            HashMap map =  new HashMap();
            map.put("accountKey", PcClient.getInstance().mChatServerCredentials.mAccountId);
            Log.i("HUB", "ACCOUNT KEY " + PcClient.getInstance().mChatServerCredentials.mAccountId);
            mHubProxy.invoke("JoinAccountRoom", map);
            return null;
    }

    /**
     * Requests a full list. The server's reply arrives as the "allData" event, which replaces
     * sessions. The method returns null, so the Action carries nothing.
     */
    public static  Action<Void> allData() {
        LinkedTreeMap<String, Object> map = new LinkedTreeMap<>();
        map.put("userId" , PcClient.getInstance().mChatServerCredentials.mUserId);
        map.put("accountKey" , PcClient.getInstance().mChatServerCredentials.mAccountId);
        invokeEvent("AllData", map);
        return null;
    }

    /**
     * Keeps the first session per VisitorUID and drops sessions whose widget is turned off in the
     * preferences. The LinkedHashMap keeps the original order. A session without a Widget can't
     * be placed on a website, so it is dropped too.
     */
    public static void cleanList() {
        LinkedHashMap<String, VisitorSession> distinctSeshes = new LinkedHashMap<>();
        for (VisitorSession session : sessions) {
            // Example: [A on w1, B on disabled w2, A again] becomes [A]. The second A is a
            // duplicate key, and B fails the preference check.
            if (!distinctSeshes.containsKey(session.Visitor.VisitorUID) && session.Widget != null && PrefsHelper.sPrefsHelper.getVisitorWidgetEnabled(session.Widget.widgetId)) {
                distinctSeshes.put(session.Visitor.VisitorUID, session);
            }
        }
        sessions.clear();
        sessions.addAll(distinctSeshes.values());
    }

    /**
     * The redraw is signalled only when an adapter exists, so calls made before any onCreate skip
     * it.
     */
    public static void updateListValues() {
        if (mAdapter != null) {
            handler.sendEmptyMessage(0);
        }
    }

    /**
     * The listener is called from handlerNotif's looper, not from the thread that merged the
     * sessions.
     */
    public static void notificationResponse() {
        handlerNotif.sendEmptyMessage(0);
    }
}
