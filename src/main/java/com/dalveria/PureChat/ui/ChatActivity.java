/*
 * Runs the main chat screen: a sliding pane holds the rooms list, and a container beside it shows
 * a welcome view, a chat, or a detail fragment pushed onto the back stack. Joining a room puts a
 * ChatFragment in the container, closes the pane and records the room in mOpenRooms, with
 * mRoomIndex pointing at it, so the top bar's left and right buttons can step through the open
 * rooms. A local broadcast receiver keeps that list and index in step with RoomStore when rooms
 * change or new messages arrive. After each connect, a delayed session check can mark the account
 * delinquent or show one admin notification. The current room, its eavesdrop flag and the
 * open-room list survive recreation through the saved state bundle.
 */
package com.dalveria.PureChat.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.slidingpanelayout.widget.SlidingPaneLayout;

import com.dalveria.PureChat.PureChat;
import com.dalveria.PureChat.R;
import com.dalveria.PureChat.api.ApiResult;
import com.dalveria.PureChat.api.BaseChatServerResult;
import com.dalveria.PureChat.api.IChatServerResult;
import com.dalveria.PureChat.api.NotConnectedException;
import com.dalveria.PureChat.api.PcClient;
import com.dalveria.PureChat.api.RestClient;
import com.dalveria.PureChat.api.models.Operator;
import com.dalveria.PureChat.api.models.Room;
import com.dalveria.PureChat.api.models.RoomUser;
import com.dalveria.PureChat.api.models.Session;
import com.dalveria.PureChat.api.models.Visitor;
import com.dalveria.PureChat.api.models.Widget;
import com.dalveria.PureChat.util.AppRater;
import com.dalveria.PureChat.util.LocalNotifHelper;
import com.dalveria.PureChat.util.PrefsHelper;
import com.dalveria.PureChat.util.RoomStore;
import com.dalveria.PureChat.view.Utilities;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Main activity for showing all chat rooms
 *
 */
public class ChatActivity extends DrawerActvity
        implements
        RoomsListFragment.SlidingPaneCallbacks,
        ChatFragment.OnChatFragmentListener,
        TranscriptFragmentListener,
        ConfirmEndChatDialogFragment.ConfirmEndChatDialogListener,
        JoinChatChoiceDialogFragment.JoinChatChoiceDialogListener,
        EditCannedResponseFragment.OnCloseEditCannedResponseListener,
        View.OnClickListener,
        VisitorDetailsFragment.OnEditVisitorListener,
        VisitorDetailsFragment.OnTranscriptListener,
        ChatFragment.OnDetailsSelectedListener,
        BanIPFragment.OnTranscriptSelectedListener,
        FragmentManager.OnBackStackChangedListener {
    /**
     * Key used both as an Intent extra by initialize and as a saved-state key by
     * onSaveInstanceState, so both paths read the room the same way.
     */
    public static final String EXTRA_ROOMID = "extra_roomid";
    public static final String EXTRA_EAVESDROP = "extra_eavesdrop";
    private static final String TAG = "MainActivity";
    /**
     * Side length in pixels that sizeIcon scales bitmaps to, giving a 40x40 bitmap whatever the
     * resource density.
     */
    public static final int ICON_SIZE = 40;
    private static final String EXTRA_OPENROOMS = "extra_openrooms";
    private SlidingPaneLayout mSlidingLayout;
    private ActionBarHelper mActionBarHelper;
    /**
     * Room ids the top nav bar steps through. showTopNavBar(String) inserts unseen rooms at index
     * 0, the receiver prunes ids RoomStore no longer knows, and onJoinFailure removes failed ids.
     */
    private ArrayList<String> mOpenRooms = new ArrayList<>();
    /**
     * Position of the shown room in mOpenRooms, or -1 when the welcome view is up, no chat
     * fragment exists, or the room was not found.
     */
    private int mRoomIndex = -1;
    public TextView mNameView;
    private ImageButton mLeftButton;
    private ImageButton mRightButton;
    /**
     * Resource flag. When false, every nav bar method returns early, getHeaderHeight is 0 and
     * showTopNavBar(String) never adds to mOpenRooms.
     */
    public boolean mShowTopNavBar;
    public View mTopNavBar;
    /**
     * Set while a session request is in flight, so repeated calls to checkAccountStatus do not
     * send overlapping requests. Both callbacks clear it.
     */
    private boolean mIsCheckingAccount = false;

    /**
     * Registered in onResume through LocalBroadcastManager. It reacts to two action strings and
     * ignores any others.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("ROOMS_CHANGED".equals(action)) {
                // Clean up open rooms
                for (Iterator<String> iter = mOpenRooms.iterator(); iter.hasNext(); ) {
                    if (RoomStore.get(iter.next()) == null) {
                        iter.remove();
                    }
                }

                //handle resuming to current chat room
                ChatFragment chatFragment = getChatFragment();
                // The container holds something other than a chat, such as the welcome view or a
                // detail fragment, so no room is current.
                if (chatFragment == null) {
                    mRoomIndex = -1;
                } else {
                    String currentRoomId = chatFragment.getRoomId();

                    // Reset fragment if the current room is not found
                    if (RoomStore.get(currentRoomId) == null) {
                        // The shown chat's room was removed, so the chat is replaced by the
                        // welcome view. showWelcomeFragment also resets the index and hides the
                        // bar.
                        mRoomIndex = -1;
                        showWelcomeFragment();
                    }
                    //if showing nav buttons
                    else if (mShowTopNavBar) {
                        // Find the room's position in the open rooms list
                        mRoomIndex = mOpenRooms.indexOf(currentRoomId);
                        // A chat can be open while its id is missing from the list, for example
                        // after the list was pruned. In that case the chat is dropped instead of
                        // showing a bar with no position.
                        if (mRoomIndex == -1) {
                            Log.w(TAG, "Rooms changed event and open room exists but not found in open rooms list.");
                            showWelcomeFragment();
                        }
                    }
                }

                //rebuild nav buttons
                updateNavButtons();
            } else if ("NEW_MESSAGE".equals(action)) {
                String roomId = intent.getStringExtra("roomId");

                //only refresh if the message's room is open
                if ((mOpenRooms.indexOf(roomId) != -1)) {
                    updateNavButtons();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Token retrieval is asynchronous and its result is stored in preferences. Failures are
        // only logged, so the activity starts whether or not a token arrives.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {
                if (!task.isSuccessful()) {
                    Log.w(TAG, "Fetching FCM registration token failed", task.getException());
                    return;
                }

                // Get new FCM registration token
                String token = task.getResult();

                try {
                    if (!token.isEmpty()) {

                        PrefsHelper.sPrefsHelper.setDeviceToken(token);
                    } else {
                        Log.e("newToken", "Empty Token");
                    }
                } catch (Exception e) {
                }
            }
        });


        // Lets onBackStackChanged restore the action bar and top bar when detail fragments are
        // popped.
        getSupportFragmentManager().addOnBackStackChangedListener(this);

        mSlidingLayout = findViewById(R.id.sliding_pane_layout);
        mSlidingLayout.setPanelSlideListener(new SliderListener());
        mSlidingLayout.setShadowResource(R.drawable.drawer_shadow_reverse);

        mSlidingLayout.setParallaxDistance(getResources().getDimensionPixelSize(R.dimen.nav_padding_left));

        mActionBarHelper = new ActionBarHelper();
        mActionBarHelper.init();

        // The action bar state depends on whether the pane is slideable and open, which is known
        // only after the layout has been measured.
        mSlidingLayout.getViewTreeObserver().addOnGlobalLayoutListener(new FirstLayoutListener());

        AppRater.app_launched(this);

        // Set up nav bar buttons
        mShowTopNavBar = getResources().getBoolean(R.bool.show_top_nav_bar);
        mTopNavBar = findViewById(R.id.top_nav_bar);
        mNameView = findViewById(R.id.txt_name);
        mLeftButton = findViewById(R.id.btn_nav_left);
        mRightButton = findViewById(R.id.btn_nav_right);
        mLeftButton.setOnClickListener(this);
        mRightButton.setOnClickListener(this);

        // The welcome view goes in first so the container is never empty. It must run before
        // initialize, because showWelcomeFragment resets mRoomIndex to -1 and initialize then
        // restores the saved index.
        showWelcomeFragment();
        initialize(savedInstanceState);

    }

    /**
     * Returns true when read access to external storage is already granted. Otherwise it requests
     * that permission with request code 6 and returns false, so the caller has to wait for the
     * grant result and retry.
     */
    public boolean checkAndRequestPermissions() {
        boolean permission =
                ContextCompat.checkSelfPermission(this,
                        Manifest.permission.READ_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED;

        if (permission) {
            ActivityCompat.requestPermissions(this,
                    new String[]{
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                    }, 6);

            return false;
        }

        return true;
    }

    /**
     * Fetches the session, stores it on the client singleton and applies plan state to the user.
     * Results arrive in callbacks, so the method returns before any of this is done.
     */
    public void checkAccountStatus() {
        if (mIsCheckingAccount) {
            return;
        }
        mIsCheckingAccount = true;

        // Check current plan info
        RestClient.getSession(new ApiResult<Session>() {
            @Override
            public void success(final Session result) {
                // Storing the session here is what lets onRoomSelected check roles and operator
                // join rights. Until it is set, rooms with status 2 cannot be opened.
                final Operator user = PcClient.getInstance().mUserInfo;
                PcClient.getInstance().mSession = result;
                // status 1: account is delinquent
                if (result.CurrentAccountPlan.AccountPlanStatus == 1) {
                    user.available = false;
                    user.personalAvailable = false;

                    // The results are ignored. Only an exception is printed.
                    PcClient.getInstance().setWidgetTypeAvailable(false, Widget.WIDGET_TYPE_BASIC, new IChatServerResult<Boolean>() {
                        @Override
                        public void success(Boolean result) {

                        }

                        @Override
                        public void error(int errorCode) {

                        }

                        @Override
                        public void exception(Throwable t) {
                            t.printStackTrace();
                        }
                    });

                    user.isDelinquent = true;
                    user.isVisitorsEnabled = false;
                    new AlertDialog.Builder(ChatActivity.this)
                            .setTitle("Attenion")
                            .setMessage("Your account is currently delinquent. Please update your billing information to continue using Pure Chat.")
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).setNeutralButton("Go To Billing", new DialogInterface.OnClickListener() {
                        // Opens the billing page in whatever app handles ACTION_VIEW for that URI.
                        public void onClick(DialogInterface dialog, int which) {
                            Uri uri = Uri.parse("http://app.vendor.example/account/summary/");
                            Intent webIntent = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(webIntent);
                        }
                    }).create().show();
                } else if (user != null) {
                    // Account is not delinquent
                    user.isDelinquent = false;
                    user.isVisitorsEnabled = result.PlanInfo.VisitorTrackingEnabled;

                    //Admin Notification on app start
                    try {
                        // Only the first entry of the returned list is shown. Further entries wait
                        // for a later check.
                        RestClient.getAdminNotifications(new ApiResult<Object>() {
                            @Override
                            public void success(Object result) {
                                // The result comes untyped from Gson, so the JSON array arrives as
                                // a list of LinkedTreeMap objects keyed by field name.
                                ArrayList<LinkedTreeMap<String, Object>> notification = (ArrayList<LinkedTreeMap<String, Object>>) result;

                                if (notification.isEmpty()) {
                                    Log.d(TAG, "No Admin Notifications");
                                } else {
                                    LinkedTreeMap<String, Object> currentNotification = notification.get(0);

                                    Log.d(TAG, "Yes Admin Notifications");
                                    // Gson turns untyped JSON numbers into Double, so the id is
                                    // read as a Double and truncated. For example, 42.0 becomes
                                    // 42.
                                    final int notificationId = (int) ((Double) currentNotification.get("Id")).doubleValue();

                                    new PcAlertDialogBuilder(ChatActivity.this)
                                            .setTitle((String) currentNotification.get("Title"))
                                            .setMessageHTML((String) currentNotification.get("Message"))
                                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                    // The dismissal is sent to the server by the
                                                    // notification's id. A failure is only logged.
                                                    RestClient.dismissAdminNotification(notificationId, new ApiResult<Object>() {
                                                        @Override
                                                        public void success(Object result) {
                                                            Log.d(TAG, "Dismissing Admin Notification Success");
                                                        }

                                                        @Override
                                                        public void error(Throwable e) {
                                                            e.printStackTrace();
                                                            Log.d(TAG, "Dismissing Admin Notification Failed");
                                                        }
                                                    });
                                                }
                                            })
                                            .create()
                                            .show();

                                }
                            }

                            @Override
                            public void error(Throwable e) {
                                e.printStackTrace();
                                Log.d(TAG, "Bad Admin Notifications");
                            }
                        });
                    } catch (Exception e) {
                        Log.d(TAG, "Bad Time Getting Admin Notifications");
                    }

                }

                // Reset at the end of the success path, after either branch, so the next onConnect
                // can check again.
                mIsCheckingAccount = false;
            }

            @Override
            public void error(Throwable e) {
                Log.e("Error", "Error getting current plan info", e);
                mIsCheckingAccount = false;
            }
        });
    }


    @Override
    public void onNewIntent(Intent intent) {
        PureChat.log(TAG, "onNewIntent: " + intent.getAction());
        // initialize then joins the room named by the new intent when its action is view or
        // join-chat.
        super.onNewIntent(intent);
        // Passing null makes initialize read the room from getIntent(), which is now this intent.
        setIntent(intent);
        initialize(null);
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Any touch re-checks pending notifications for the fragments that are visible at that
        // moment.
        checkPendingNotification();
    }

    @Override
    public void onUserLeaveHint() {
        super.onUserLeaveHint();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            checkPendingNotification();
        }
    }

    private void checkPendingNotification() {
        // Nothing is forwarded without window focus. The rooms list is included only while the
        // pane is open, which is when it is visible.
        if (hasWindowFocus()) {
            ChatFragment chatFragment = getChatFragment();
            if (chatFragment != null) {
                chatFragment.checkPendingNotification();
            }
            RoomsListFragment roomsListFragment = (RoomsListFragment) getRoomsListFragment();
            if (roomsListFragment != null && mSlidingLayout.isOpen()) {
                roomsListFragment.checkPendingNotification();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        PureChat.log(TAG, "onSaveInstanceState");

        ChatFragment chatFragment = getChatFragment();
        // Without a chat fragment nothing extra is stored. On restore, initialize then finds a
        // null room and a null list, and falls back to an empty list with index -1.
        if (chatFragment == null) {
            super.onSaveInstanceState(outState);
            return;
        }

        String roomId = chatFragment.getRoomId();
        boolean eavesdrop = chatFragment.getEavesdrop();

        outState.putString(EXTRA_ROOMID, roomId);
        outState.putBoolean(EXTRA_EAVESDROP, eavesdrop);
        // The open-room list is saved only while a chat is showing, together with that chat's room
        // and eavesdrop flag.
        outState.putStringArrayList(EXTRA_OPENROOMS, mOpenRooms);

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        PureChat.log(TAG, "onRestoreInstanceState");
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saved state wins over the intent. If a non-empty room id comes from either source, the room
     * is joined, and the eavesdrop flag defaults to false when absent.
     */
    private void initialize(Bundle savedInstanceState) {
        String roomId = null;
        boolean eavesdrop = false;

        // determine room from savedInstanceState or the Intent.ACTION_VIEW
        if (savedInstanceState == null) {

            Intent intent = getIntent();
            String action = intent.getAction();
            // Only the view action and the custom join-chat action carry a room, so other launches
            // leave roomId null and the welcome view stays.
            if (Intent.ACTION_VIEW.equals(action) || "com.dalveria.PureChat.intent.action.joinchat".equals(action)) {
                roomId = intent.getStringExtra(EXTRA_ROOMID);
                eavesdrop = intent.getBooleanExtra(EXTRA_EAVESDROP, false);
            }

        } else {
            roomId = savedInstanceState.getString(EXTRA_ROOMID);
            eavesdrop = savedInstanceState.getBoolean(EXTRA_EAVESDROP, false);
            mOpenRooms = savedInstanceState.getStringArrayList(EXTRA_OPENROOMS);
            if (mOpenRooms == null) {
                mOpenRooms = new ArrayList<>();
                mRoomIndex = -1;
            } else {
                // Restores the position of the saved room, or -1 if it is missing. joinRoom then
                // re-adds a missing room at the front.
                mRoomIndex = mOpenRooms.indexOf(roomId);
            }
        }

        PureChat.log(TAG, "initialize; roomId=" + roomId + ", eavesdrop=" + eavesdrop);
        PureChat.log(roomId, "roomTest inti");

        // TextUtils.isEmpty treats null and "" alike, so either one skips joining.
        if (!TextUtils.isEmpty(roomId)) {
            joinRoom(roomId, eavesdrop);
        }
    }

    /**
     * Gets the fragment which contains the chat
     *
     * @return The chat fragment, or null if not found
     */
    private ChatFragment getChatFragment() {
        try {
            // The container may hold a welcome or detail fragment. In that case the cast fails and
            // null is returned, which callers treat as no open chat.
            return (ChatFragment) getSupportFragmentManager().findFragmentById(R.id.container);
        } catch (ClassCastException ignored) {
        }
        return null;
    }

    /**
     * @return The navigation drawer fragment
     */
    private NavigationDrawerFragment getNavigationDrawerFragment() {
        return (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
    }

    private Fragment getRoomsListFragment() {
        // Declared as Fragment, but the cast means the container must hold a RoomsListFragment or
        // nothing.
        return (RoomsListFragment) getSupportFragmentManager().findFragmentById(R.id.rooms_fragment);
    }

    /**
     * Show empty fragment
     */
    void showWelcomeFragment() {
        // Clearing the index and hiding the bar first keeps the nav state consistent with a
        // container that shows no chat.
        mRoomIndex = -1;
        hideTopNavBar();

        // may need to open the pane
        boolean onboard = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("onboard", false);
        if (!onboard) {
            mSlidingLayout.openPane();
        }

        RoomsListFragment rlf = (RoomsListFragment) getRoomsListFragment();
        if (rlf != null) {
            // Passes an empty id to the same hook joinRoom feeds with the joined room id.
            rlf.onRoomOpened("");
        }

        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.container, WelcomeFragment.newInstance())
                .commit();
        PureChat.log("roomTest", "roomTest welcome happened");
    }

    /**
     * Shows the signup-complete layout with a finish button while the onboard flag is set, and the
     * plain welcome layout otherwise.
     */
    public static class WelcomeFragment extends Fragment implements View.OnClickListener {
        public static WelcomeFragment newInstance() {
            return new WelcomeFragment();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            boolean onboard = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("onboard", false);
            if (onboard) {
                View root = inflater.inflate(R.layout.signup_complete, container, false);
                root.findViewById(R.id.btn_finish).setOnClickListener(this);
                return root;
            } else {
                return inflater.inflate(R.layout.fragment_welcome, container, false);
            }
        }

        @Override
        public void onClick(View v) {
            // remove onboard flag
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            // apply updates the in-memory preferences at once, so showWelcomeFragment reads the
            // flag as removed even before the write reaches disk.
            prefs.edit().remove("onboard").apply();
            // replace fragment
            ((ChatActivity) getActivity()).showWelcomeFragment();
        }
    }

    /**
     * Keeps two titles, one for the open pane and one for the closed pane, and switches the up
     * indicator to match the pane state.
     */
    private class ActionBarHelper {
        private final ActionBar mActionBar;
        private CharSequence mDrawerTitle;
        private CharSequence mTitle;

        ActionBarHelper() {
            mActionBar = getSupportActionBar();
        }

        public void init() {
            mActionBar.setDisplayHomeAsUpEnabled(true);
            mActionBar.setHomeButtonEnabled(true);
            // Both titles start as the activity title. setTitle changes only the closed-pane
            // title.
            mTitle = mDrawerTitle = getTitle();
        }


        /**
         * In the closed state, home shows a back arrow, and onOptionsItemSelected treats a tap on
         * it as a request to open the pane.
         */
        public void onPanelClosed() {
            mActionBar.setDisplayHomeAsUpEnabled(true);
            mActionBar.setHomeButtonEnabled(true);
            mActionBar.setTitle(mTitle);

            // On Lollipop and later, the arrow drawable is tinted with the light background color
            // using SRC_ATOP. Earlier versions use it untinted.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                final Drawable upArrowDrawable = getResources().getDrawable(R.drawable.abc_ic_ab_back_material);
                upArrowDrawable.setColorFilter(getResources().getColor(R.color.backgroundLight),
                        PorterDuff.Mode.SRC_ATOP);
                mActionBar.setHomeAsUpIndicator(upArrowDrawable);
            } else {
                mActionBar.setHomeAsUpIndicator(R.drawable.abc_ic_ab_back_material);
            }

        }

        public void onPanelOpened() {
            mActionBar.setTitle(mDrawerTitle);
        }

        public void onFirstLayout() {
            // A slideable but closed pane, as on a narrow screen showing a chat, gets the closed
            // state. Side-by-side or open layouts get the opened title.
            if (mSlidingLayout.isSlideable() && !mSlidingLayout.isOpen()) {
                onPanelClosed();
            } else {
                onPanelOpened();
            }
        }

        public void setTitle(CharSequence title) {
            mTitle = title;
        }
    }

    private void hideTopNavBar() {
        // runOnUiThread runs the change at once when already on the UI thread, and posts it
        // otherwise.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mTopNavBar.setVisibility(View.INVISIBLE);
            }
        });
    }

    private void showTopNavBar() {
        if (!mShowTopNavBar) {
            return;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mTopNavBar.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Places roomId in the list and shows arrows for its neighbours. For example, with [A,B],
     * joining C gives [C,A,B] and index 0, so only the right arrow shows. Joining B gives index 2,
     * so only the left arrow shows.
     */
    private void showTopNavBar(String roomId) {
        if (!mShowTopNavBar) {
            return;
        }

        // Update open rooms
        mRoomIndex = mOpenRooms.indexOf(roomId);
        if (mRoomIndex == -1) {
            // Room wasn't in open rooms list, let's add.
            mOpenRooms.add(0, roomId);
            mRoomIndex = 0;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mTopNavBar.setVisibility(View.VISIBLE);
            }
        });

        // Update nav buttons
        mLeftButton.setVisibility(mRoomIndex > 0 ? View.VISIBLE : View.INVISIBLE);
        // The last index has no next room. With a single room, both arrows are hidden.
        mRightButton.setVisibility(mRoomIndex < mOpenRooms.size() - 1 ? View.VISIBLE : View.INVISIBLE);

        // Update room name text
        Room room = RoomStore.get(roomId);
        mNameView.setText(room != null ? room.name : "");
    }

    /**
     * Rebuilds the bar from mRoomIndex alone and does not add rooms. Arrows get the new-message
     * icon if any room on that side has new messages.
     */
    private void updateNavButtons() {
        PureChat.log(TAG, "updateNavButtons()");

        if (!mShowTopNavBar) {
            return;
        }

        // The bar is hidden whenever there is no current room, even if rooms remain open.
        mTopNavBar.setVisibility(mRoomIndex != -1 ? View.VISIBLE : View.INVISIBLE);

        // Update nav buttons
        mLeftButton.setVisibility(mRoomIndex > 0 ? View.VISIBLE : View.INVISIBLE);
        // The >= 0 test matters: with index -1 and two rooms, -1 < 1 would otherwise show the
        // right arrow with no current room.
        mRightButton.setVisibility(
                mRoomIndex < mOpenRooms.size() - 1 && mRoomIndex >= 0
                        ? View.VISIBLE : View.INVISIBLE);

        // Update room name text
        mNameView.setText(
                mRoomIndex == -1 || (mRoomIndex >= mOpenRooms.size()) ? "" :
                        ((RoomStore.get(mOpenRooms.get(mRoomIndex)) != null) ?
                                RoomStore.get(mOpenRooms.get(mRoomIndex)).name : ""));

        // Check for new messages in previous room
        mLeftButton.setImageResource(R.drawable.ic_action_previous_item_white);
        for (int i = 0; i < mRoomIndex; i++) {
            Room previousRoom = RoomStore.get(mOpenRooms.get(i));
            if (previousRoom != null && previousRoom.newMessages()) {
                mLeftButton.setImageResource(R.drawable.ic_action_previous_item_new);
                break;
            }
        }

        // Check for new messages in next room
        mRightButton.setImageResource(R.drawable.ic_action_next_item_white);
        // Scans from index+1 to the end. With index -1 it scans the whole list, though the right
        // arrow stays hidden then.
        for (int i = mRoomIndex + 1; i <= mOpenRooms.size() - 1; i++) {
            Room nextRoom = RoomStore.get(mOpenRooms.get(i));
            if (nextRoom != null && nextRoom.newMessages()) {
                mRightButton.setImageResource(R.drawable.ic_action_next_item_new);
                break;
            }
        }
    }

    /**
     * @return {@code 0} if nav bar isn't shown, otherwise the height of the header
     */
    public int getHeaderHeight() {
        // Fragments can use this to offset content below the bar. The name view's height stands in
        // for the bar's height.
        if (!mShowTopNavBar) {
            return 0;
        }
        return mNameView.getHeight();
    }

    /**
     * Updates the nav drawer user info and schedules an account status check.
     */
    @Override
    public void onConnect() {
        super.onConnect();

        // Let the nav drawer know it can update user name
        NavigationDrawerFragment fragment = getNavigationDrawerFragment();
        if (fragment != null) {
            fragment.updateUserInfo();
            // One-shot timer that fires once after 1000 ms, with onTick unused. The account check
            // is scheduled only when the drawer fragment exists.
            new CountDownTimer(1000, 1000) {
                public void onTick(long millisUntilFinished) { /*Not Used ~_-*/ }
                public void onFinish() {
                    ChatActivity.this.checkAccountStatus();
                }
            }.start();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Gives RestClient this activity as its context each time the activity resumes.
        RestClient.setContext(this);

        // Listen for room changes
        IntentFilter roomIF = new IntentFilter();
        roomIF.addAction("ROOMS_CHANGED");
        roomIF.addAction("NEW_MESSAGE");
        // Listens through the application context for both actions that mReceiver handles.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mReceiver, roomIF);
    }

    @Override
    public void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mReceiver);

    }

    @Override
    public void onRoomSelected(Room room) {
        PureChat.log(TAG, "onRoomSelection");
        // Rooms with status 2 open the join-choice dialog instead of joining directly. They need a
        // loaded session, and operators are turned away unless the session lets them join and
        // monitor chats.
        if (room.getRoomStatus() == 2) {
            if (PcClient.getInstance().mSession == null) {
                return;
            }
            if (PcClient.getInstance().mSession.Roles.contains("Operator") && !PcClient.getInstance().mSession.CanOperatorsJoinAndMonitorChats) {
                return;
            }
            JoinChatChoiceDialogFragment cfd = JoinChatChoiceDialogFragment.newInstance(room.id, false);
            cfd.show(getSupportFragmentManager(), "JoinChatChoiceDialogFragment");
        } else {
            // A null eavesdrop value lets joinRoom choose the default from the user's presence in
            // the room.
            joinRoom(room.id, null);
        }
    }

    public void autoJoinRoom(String roomId, Boolean eaves) {
        joinRoom(roomId, eaves);
    }

    /**
     * An explicit eavesdrop value wins. Otherwise the user's own invisible flag in the room is
     * used, or false if the user is not in the room. An unknown room is handed to onJoinFailure
     * instead.
     */
    private void joinRoom(String roomId, Boolean eaves) {
        Room room = RoomStore.get(roomId);
        if (room != null) {
            PureChat.log(roomId, "roomTest room is not null");
            RoomUser me = room.getMeInRoom();
            // determine the eaves default
            if (eaves == null && me != null) {
                eaves = me.isInvisibleInRoom;
            } else if (eaves == null) {
                eaves = false;
            }

            // update nav bar and close left panel
            showTopNavBar(roomId);
            mSlidingLayout.closePane();

            ChatFragment chatFragment = ChatFragment.newInstance(roomId, eaves);

            // Replaced without a back stack entry, so switching rooms does not pile up chats. Back
            // from a chat opens the pane instead.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, chatFragment)
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    .commit();

            // set room as open
            RoomsListFragment rlf = (RoomsListFragment) getRoomsListFragment();
            if (rlf != null) {
                rlf.onRoomOpened(roomId);
            }
        } else {
            PureChat.log(roomId, "roomTest room is null" + mOpenRooms);
            // onJoinFailure removes the id and tries the first remaining room. Each failure
            // shortens the list, so this chain of calls ends.
            onJoinFailure(roomId);
        }
    }

    @Override
    public void onJoinChatChoiceDialogClick(String roomId, boolean eaves) {
        joinRoom(roomId, eaves);
    }

    /**
     * Called when user clicks "leave" option
     *
     * @param roomId ID of room to leave
     */
    @Override
    public void onLeaveRoom(String roomId) {
        //leave room
        try {
            // The rooms-changed notice is posted to the UI thread. A connection failure is only
            // printed.
            getChatFragment().leaveRoom(new BaseChatServerResult<String>() {
                @Override
                public void success(String result) {
                    ChatActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            LocalNotifHelper.notifyRoomsChanged();
                        }
                    });

                }
            });
        } catch (NotConnectedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks the user to confirm ending the chat
     *
     * @param roomId ID of room to close
     */
    @Override
    public void onCloseRoom(String roomId) {
        // Ending a chat is confirmed first. The actual close happens in
        // onEndChatDialogPositiveClick.
        ConfirmEndChatDialogFragment cfd = ConfirmEndChatDialogFragment.newInstance(roomId);
        cfd.show(getSupportFragmentManager(), "ConfirmEndChatDialogFragment");
    }

    /**
     * Called when user clicks OK when trying to end a chat
     *
     * @param dialog The dialog calling this method
     */
    @Override
    public void onEndChatDialogPositiveClick(ConfirmEndChatDialogFragment dialog) {
        final String roomId = dialog.roomId;
        // The close acts on the chat that is showing, not on a lookup of the dialog's room id.
        ChatFragment chatFragment = getChatFragment();
        if (chatFragment != null) {
            //close room
            try {
                chatFragment.closeRoom(new BaseChatServerResult<String>() {
                    @Override
                    public void success(String result) {
                        ChatActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                LocalNotifHelper.notifyRoomsChanged();
                            }
                        });
                    }
                });
            } catch (NotConnectedException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);

        // The fragment's result decides whether back goes on. A false result stops here with
        // nothing else done, and true continues to the normal handling below.
        if (fragment instanceof CancelEditFragment) {
            boolean consumed = ((CancelEditFragment) fragment).onBackPressed();
            if (!consumed) {
                return;
            }
        }

        // Back from a chat with the pane closed reveals the rooms list instead of leaving the
        // activity.
        if (!mSlidingLayout.isOpen() && fragment instanceof ChatFragment) {
            mSlidingLayout.openPane();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The main menu is inflated only while the navigation drawer is closed. Either way, the
        // result comes from the superclass.
        if (!mNavigationDrawerFragment.isDrawerOpen()) {
            getMenuInflater().inflate(R.menu.main, menu);
            return super.onCreateOptionsMenu(menu);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Home opens a closed pane. When the pane is already open, home falls through to the
        // superclass.
        if (id == android.R.id.home && !mSlidingLayout.isOpen()) {
            mSlidingLayout.openPane();
        } else if (id == R.id.menu_help) {
            // The help menu item opens the help site through ACTION_VIEW.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://help.vendor.example/"));
            startActivity(intent);
        } else {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Sets the menu visibility for the rooms and chat fragments in the current layout
     *
     * @param visible whether the fragments' menus should be visible
     */
    @Override
    void setFragmentsMenuVisibility(boolean visible) {
        Fragment f = getRoomsListFragment();
        if (f != null) {
            f.setMenuVisibility(visible);
        }
        // don't do chat menu if panel is open
        if (!visible || !mSlidingLayout.isOpen()) {
            f = getChatFragment();
            if (f != null) {
                f.setMenuVisibility(visible);
            }
        }
    }

    @Override
    public void onBackStackChanged() {
        // The edit fragment manages the bars itself, so nothing is restored while it is on top.
        if (getSupportFragmentManager().findFragmentById(R.id.container) instanceof EditCannedResponseFragment) {
            return;
        }
        getSupportActionBar().show();

        // The bar is shown only when a chat is in the container. The arrows keep their current
        // state.
        if (getChatFragment() != null) {
            showTopNavBar();
        }
    }

    @Override
    public void onJoinFailure(String roomId) {
        PureChat.log(TAG, "onJoinFailure");
        PureChat.log(roomId, "roomTest join fail");
        //remove from open rooms list
        mOpenRooms.remove(roomId);

        // jump to next room if possible
        if (mOpenRooms.size() > 0) {
            joinRoom(mOpenRooms.get(0), null);
            updateNavButtons();
        }
        // show welcome fragment
        else {
            showWelcomeFragment();
        }

        // update rooms fragment
        RoomsListFragment rlf = (RoomsListFragment) getRoomsListFragment();
        if (rlf != null) {
            rlf.drawerRefresh();
        }
    }

    @Override
    public void onCreateCannedResponse(String content) {
        //create dialog or phone entry based on res bool
        if (getResources().getBoolean(R.bool.show_canned_response_dialog)) {
            EditCannedResponseFragment ecrf = EditCannedResponseFragment.newInstance(content);
            // Not cancelable, so the dialog closes only through its own callback, which reaches
            // onCloseEditCannedResponse.
            ecrf.setCancelable(false);
            ecrf.show(getSupportFragmentManager(), "dialog");
        } else {
            Intent intent = new Intent(this, CannedResponseActivity.class);
            intent.putExtra("extra_new_response", true)
                    .putExtra("extra_content", content);
            startActivity(intent);
        }
    }

    @Override
    public void onCloseEditCannedResponse() {
        // Pops the top back stack entry, then restores the action bar and top bar hidden during
        // editing.
        getSupportFragmentManager().popBackStack();
        getSupportActionBar().show();
        showTopNavBar();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_nav_left:
                // joinRoom recomputes mRoomIndex through showTopNavBar. updateNavButtons then
                // refreshes the new-message icons for the new position.
                if (mRoomIndex > 0) {
                    joinRoom(mOpenRooms.get(mRoomIndex - 1), null);
                    updateNavButtons();
                }
                break;
            case R.id.btn_nav_right:
                // Moves to the next room only when one exists after the current index.
                if (mRoomIndex < mOpenRooms.size() - 1) {
                    joinRoom(mOpenRooms.get(mRoomIndex + 1), null);
                    updateNavButtons();
                }
                break;
        }
    }

    @Override
    public void navigateToPosition(int position) {
        // The chats entry is this screen, so only other drawer positions navigate away.
        if (position != NavigationDrawerFragment.POS_CHATS) {
            MasterActivity.navigationItemSelectedHelper(this, position);
        }
    }

    @Override
    int getCurrentSelection() {
        return NavigationDrawerFragment.POS_CHATS;
    }

    @Override
    public void restoreActionBar() {

    }

    @Override
    public void onCannedResponseCreated() {

    }

    @Override
    int getLayoutId() {
        return R.layout.activity_main;
    }

    @Override
    public void onConfirmLogout() {
        // Logs out the client, tells the bound service if one exists, then finishes and starts the
        // entry screen. CLEAR_TOP and NEW_TASK clear activities above it.
        PcClient.getInstance().logout();
        if (mBound && mService != null) {
            mService.onLogout();
        }
        Intent intent = new Intent(this, EntryActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        finish();
        PureChat.log(TAG, "EntryActivity from self activity result");
        startActivity(intent);
    }

    @Override
    public void onBanIP(String ip) {
        // The ban is tied to the current chat's room. The result is only logged.
        RestClient.banIp(ip, getChatFragment().getRoomId(), "", new ApiResult<Object>() {
            @Override
            public void success(Object o) {
                Log.d("ClosedBar", "IP Banned");
            }

            @Override
            public void error(Throwable e) {
                e.printStackTrace();
            }
        });
    }

    @Override
    public void onSendEmail(final String room) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.send_email, null);
        final TextView transcriptValidation = dialogView.findViewById(R.id.send_transcript_validation);
        transcriptValidation.setVisibility(View.INVISIBLE);
        // The placeholder listener makes the positive button exist. After show, getButton can
        // replace its click handler, which stops the dialog from closing on its own when input is
        // invalid.
        builder.setView(dialogView)
                .setPositiveButton("Send", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {


                    }
                });
        builder.setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        final AlertDialog dialog = builder.create();

        dialog.show();

        // Override the click listener
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                EditText emails_to_send = dialogView.findViewById(R.id.emails_to_send);
                // The field is re-found in the dialog's view on every click. If it is missing, no
                // transcript is sent, but the success dialog is still shown.
                if (emails_to_send != null) {
                    String tempValidEmail = emails_to_send.getText().toString();
                    if (areValidEmails(tempValidEmail)) {
                        RestClient.sendTranscript(room, tempValidEmail, new ApiResult<Boolean>() {
                            @Override
                            public void success(Boolean result) {
                                Log.d("ClosedBar", "Transcript Sent");
                            }

                            @Override
                            public void error(Throwable e) {
                                e.printStackTrace();
                            }
                        });
                    } else {
                        // Invalid input shows the warning with a 40x40 icon and returns, so the
                        // dialog stays open for correction.
                        Drawable img = sizeIcon(R.drawable.notification);
                        transcriptValidation.setCompoundDrawablesWithIntrinsicBounds(img, null, null, null);
                        transcriptValidation.setVisibility(View.VISIBLE);
                        return;
                    }
                }
                // Closing and confirming do not wait for the send result, so the success dialog
                // appears while the request is still pending.
                dialog.dismiss();
                LayoutInflater inflater = getLayoutInflater();
                final View dialogView = inflater.inflate(R.layout.dialog_success, null);
                final TextView text_msg = dialogView.findViewById(R.id.success_message);

                AlertDialog.Builder builder = new AlertDialog.Builder(ChatActivity.this);
                builder
                        .setView(dialogView)
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface d, int id) {
                            }
                        });
                AlertDialog ok = builder.create();
                ok.show();


            }
        });
    }

    private Boolean areValidEmails(String toValidate) {
        String[] emails = toValidate.split(",");
        for (String email : emails) {
            if (!Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Requires a bitmap-backed drawable, because the cast to BitmapDrawable fails otherwise.
     * Returns a new drawable scaled to ICON_SIZE on both sides with filtering.
     */
    private Drawable sizeIcon(int id) {
        Drawable d;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The two-argument getDrawable exists from Lollipop on. Earlier versions use the
            // one-argument form.
            d = getResources().getDrawable(id, null);
        } else {
            d = getResources().getDrawable(id);
        }
        Bitmap bitmap = ((BitmapDrawable) d).getBitmap();
        d = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bitmap, ICON_SIZE, ICON_SIZE, true));

        return d;
    }


    /**
     * Adds to the back stack by default, so back returns to the previous container content.
     */
    protected void updateContentFragment(Fragment fragment) {
        updateContentFragment(fragment, true);
    }

    protected void updateContentFragment(Fragment fragment, boolean addToBackStack) {
        FragmentTransaction transaction = getSupportFragmentManager()
                .beginTransaction()
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .replace(R.id.container, fragment);

        if (addToBackStack) {
            // A null name adds an unnamed entry, which a plain popBackStack removes.
            transaction = transaction.addToBackStack(null);
        }

        transaction.commit();
    }

    @Override
    public void onDetailsSelected(Visitor visitor, String roomId) {
        // Detail screens are pushed onto the back stack over the chat, and onBackStackChanged
        // restores the bars when they are popped.
        updateContentFragment(ChatDetailsFragment.newInstance(visitor, roomId));
    }

    @Override
    public void onEditVisitor(Visitor visitor) {
        updateContentFragment(VisitorEditFragment.newInstance(visitor));
    }

    @Override
    public void onTranscript(String id) {
        updateContentFragment(HistoryTranscriptFragment.newInstance(id));
    }

    @Override
    public void onTranscriptSelected(String visitorId) {
        updateContentFragment(TranscriptChatFragment.newInstance(visitorId));
    }

    /**
     * Handles pane slides
     */
    private class SliderListener extends SlidingPaneLayout.SimplePanelSlideListener {

        @Override
        public void onPanelOpened(View panel) {
            // Opening the pane refreshes the rooms list, hides the keyboard and the chat menu, and
            // unlocks the navigation drawer.
            mActionBarHelper.onPanelOpened();
            RoomsListFragment rlf = (RoomsListFragment) getRoomsListFragment();
            if (rlf != null) {
                rlf.drawerRefresh();
                rlf.changeTextColor(true);
            }
            Utilities.hideKb(ChatActivity.this);

            ChatFragment cf = getChatFragment();
            if (cf != null) {
                cf.setMenuVisibility(false);
            }
            unlockDrawer();
        }

        @Override
        public void onPanelClosed(View panel) {
            // Closing restores the up arrow and the chat menu, and locks the drawer while a chat
            // fills the screen.
            mActionBarHelper.onPanelClosed();
            RoomsListFragment rlf = (RoomsListFragment) getRoomsListFragment();
            if (rlf != null) {
                rlf.changeTextColor(false);
            }

            ChatFragment cf = getChatFragment();
            if (cf != null) {
                cf.setMenuVisibility(true);
            }
            lockDrawer();
        }
    }

    /**
     * Listens for the first layout of the sliding panel layout
     */
    private class FirstLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        @Override
        public void onGlobalLayout() {
            mActionBarHelper.onFirstLayout();
            // The removal method was renamed in Jelly Bean. Older versions use the deprecated
            // name.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                mSlidingLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            } else {
                //noinspection deprecation
                mSlidingLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        }
    }

}
