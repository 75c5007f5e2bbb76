/*
 * Builds the navigation drawer: a header with the current operator's name and availability switch,
 * and a list of sections built from the fixed ITEMS and ITEMS_ICONS tables. onCreateView filters
 * those tables into mStrings and mIcons, leaving out the affiliates row unless the operator
 * qualifies. onListItemClick maps each visible row back to a POS_* value and reports it to the
 * host activity through NavigationDrawerCallbacks. The host must call setUp with its DrawerLayout
 * and Toolbar before the toggle-dependent methods are used. onResume and onStop pair up to
 * register and drop local broadcasts that refresh the header and the list. Logout is confirmed
 * through a ConfirmDialogFragment whose result returns in onActivityResult.
 */
package com.dalveria.PureChat.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.ListFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dalveria.PureChat.AppTracker;
import com.dalveria.PureChat.R;
import com.dalveria.PureChat.api.ApiResult;
import com.dalveria.PureChat.api.IChatServerResult;
import com.dalveria.PureChat.api.PcClient;
import com.dalveria.PureChat.api.RestClient;
import com.dalveria.PureChat.api.models.EventType;
import com.dalveria.PureChat.api.models.Operator;
import com.dalveria.PureChat.api.models.Widget;
import com.dalveria.PureChat.util.RoomStore;
import com.dalveria.PureChat.view.AvailabilityItemView;
import com.dalveria.PureChat.view.Utilities;
import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;

/**
 * Fragment used for managing interactions for and presentation of a navigation drawer.
 */
public class NavigationDrawerFragment extends ListFragment {

    private static final String TAG = NavigationDrawerFragment.class
            .getSimpleName();

    /**
     * Remember the position of the selected item.
     */
    private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";

    /**
     * Shared preference tracking whether the user has manually opened the drawer.
     */
    private static final String PREF_USER_LEARNED_DRAWER = "navigation_drawer_learned";

    /**
     * Each POS_* value is the index of its section in ITEMS and ITEMS_ICONS and is the value
     * passed to onNavigationDrawerItemSelected; POS_REPORTS is -1 and has no entry in either
     * table.
     */
    public static final int POS_CHATS = 0;
    public static final int POS_VISITORS = 1;
    public static final int POS_CONTACTS = 2;
    public static final int POS_OPERATORS = 3;
    public static final int POS_TRANSCRIPTS = 4;
    public static final int POS_RESPONSES = 5;
    public static final int POS_AFFILIATES = 6;
    public static final int POS_ACCOUNT_SETTINGS = 7;
    public static final int POS_FEEDBACK = 8;
    public static final int POS_LOGOUT = 9;
    public static final int POS_REPORTS = -1;

    /**
     * A pointer to the current callbacks instance (the Activity).
     */
    private NavigationDrawerCallbacks mCallbacks;

    /**
     * ITEMS and ITEMS_ICONS are parallel tables: index i of each gives the label and the icon for
     * POS constant i, so both must keep the same order and length (ten entries).
     */
    private static final int[] ITEMS = {
            R.string.chats,
            R.string.visitors,
            R.string.contacts,
            R.string.operators,
            R.string.transcripts,
            R.string.canned_responses,
            R.string.affiliates,
            R.string.account_settings,
            R.string.feedback,
            R.string.menu_logout
    };

    private static final int[] ITEMS_ICONS = {
            R.drawable.chat_bubble_icon,
            R.drawable.visitors_icon,
            R.drawable.contacts_icon,
            R.drawable.user_icon,
            R.drawable.multi_chat_bubbles,
            R.drawable.canned_responses,
            R.drawable.affiliates,
            R.drawable.settings_icon,
            R.drawable.email_icon,
            R.drawable.logout_icon
    };

    private NavAdapter mAdapter;
    /**
     * Static and filled in asynchronously by the request in onCreate, so onCreateView uses
     * whatever value is present when it runs; a later reply does not rebuild the list until the
     * view is created again.
     */
    private static Boolean mIsAffiliate = false;
    /**
     * Records whether the last onCreateView actually added the affiliates row; affiliatesShown
     * combines it with mIsAffiliate.
     */
    private static Boolean mHasAffilates = false;
    /**
     * Helper component that ties the action bar to the navigation drawer.
     */
    private ActionBarDrawerToggle mDrawerToggle;

    /**
     * mDrawerLayout and mFragmentContainerView stay null until setUp runs, which is why
     * isDrawerOpen, selectItem and selectAdjustedItem check them.
     */
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerListView;
    private View mFragmentContainerView;

    /**
     * Always a list row index: selectItem stores the position directly and selectAdjustedItem
     * stores position - 1. It is saved in onSaveInstanceState and re-applied to the list in
     * onActivityCreated.
     */
    private int mCurrentSelectedPosition = 0;
    /**
     * Set when the fragment is recreated from saved state, so setUp does not auto-open the drawer
     * a second time.
     */
    private boolean mFromSavedInstanceState;
    /**
     * Loaded from preferences in onCreate and set once the user opens the drawer; while false,
     * setUp opens the drawer automatically.
     */
    private boolean mUserLearnedDrawer;
    private AvailabilityItemView mAvailabilityView;
    private TextView mNameView;
    private View settings;
    private View mRootView;
    /**
     * True only while updateUserInfo writes to the availability switch, so the change listener
     * ignores those programmatic changes and does not send them to the server; read and written
     * under updateListenerLock.
     */
    private Boolean mPauseUpdateListeners = false;
    private final Object updateListenerLock = new Object();


    /**
     * mIcons and mStrings hold only the visible rows and must stay the same length, because
     * NavAdapter shows mStrings and getView looks up mIcons by the same row position.
     */
    private ArrayList<Integer> mIcons = new ArrayList<Integer>();
    private ArrayList<String> mStrings = new ArrayList<String>();

    public NavigationDrawerFragment() {

    }

    /**
     * Copies the operator's availability and name from PcClient into the header; if there is no
     * user info yet, both views keep their current state. It needs the views from onCreateView, so
     * it only runs from onResume and the broadcast receiver.
     */
    public void updateUserInfo() {
        synchronized (updateListenerLock) {
            mPauseUpdateListeners = true;
            Operator userInfo = PcClient.getInstance().mUserInfo;
            if (userInfo != null) {
                mAvailabilityView.setAvailability(userInfo.available);
                if (null != userInfo.name) {
                    mNameView.setText(userInfo.name);
                }
            }
            mPauseUpdateListeners = false;
        }
    }

    /**
     * Called from onResume. The operator object is captured once here, so the delinquency check in
     * the listener uses that object until the next resume re-registers.
     */
    private void registerReceivers() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("CURRENT_USER_CHANGED");
        filter.addAction("NEW_MESSAGE");
        filter.addAction("ROOMS_CHANGED");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mReceiver, filter);
        final Operator userInfo = PcClient.getInstance().mUserInfo;
        mAvailabilityView.setAvailabilityCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Ignore changes made by updateUserInfo itself.
                if (updateListenersArePaused()) return;
                // A missing operator is treated as not delinquent; for a delinquent one the view
                // is disabled and nothing is sent, even though the switch has already flipped.
                if (null == userInfo || !userInfo.isDelinquent) {
                    mAvailabilityView.setEnabled(true);
                    AppTracker.trackEvent(EventType.UIInteraction, "Availability toggled in drawer", null);
                    // Sends the new state for basic widgets; error codes and success are not acted
                    // on, and exceptions are only printed.
                    PcClient.getInstance().setWidgetTypeAvailable(isChecked, Widget.WIDGET_TYPE_BASIC, new IChatServerResult<Boolean>() {
                        @Override
                        public void exception(Throwable exception) {
                            exception.printStackTrace();
                        }

                        @Override
                        public void error(int errorCode) {

                        }

                        @Override
                        public void success(Boolean result) {

                        }
                    });
                } else {
                    mAvailabilityView.setEnabled(false);
                }
            }
        });
    }

    /**
     * Called from onStop, matching each registration in onResume; clearing the listener keeps
     * switch changes made while stopped from reaching the server.
     */
    private void unregisterReceivers() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mReceiver);
        mAvailabilityView.setAvailabilityCheckedChangeListener(null);
    }

    /**
     * CURRENT_USER_CHANGED refreshes the header; NEW_MESSAGE and ROOMS_CHANGED redraw the rows so
     * getView recomputes the unread badge on the chats row.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("CURRENT_USER_CHANGED".equals(intent.getAction())) {
                updateUserInfo();
            } else {
                mAdapter.notifyDataSetChanged();
            }
        }
    };

    private boolean updateListenersArePaused() {
        synchronized (updateListenerLock) {
            return mPauseUpdateListeners;
        }
    }

    /**
     * Lets the activity move the highlight without triggering callbacks; if the list does not
     * exist yet, onActivityCreated applies the stored value later.
     */
    public void setCurrentSelectedPosition(int i) {
        mCurrentSelectedPosition = i;
        if (mDrawerListView != null) {
            mDrawerListView.setItemChecked(i, true);
        }
    }

    /**
     * Requires setUp to have created mDrawerToggle. When disabled, the toolbar shows a back arrow
     * (tinted with backgroundLight on Lollipop and later), and its click goes to the listener from
     * setUp that calls onBackPressed.
     */
    public void setDrawerIndicatorEnabled(boolean enabled) {
        mDrawerToggle.setDrawerIndicatorEnabled(enabled);
        if (!enabled) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Drawable back = getResources().getDrawable(R.drawable.abc_ic_ab_back_material);
                back.setColorFilter(getResources().getColor(R.color.backgroundLight), PorterDuff.Mode.SRC_ATOP);
                mDrawerToggle.setHomeAsUpIndicator(back);
            } else {
                mDrawerToggle.setHomeAsUpIndicator(R.drawable.abc_ic_ab_back_material);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The header is filled before registerReceivers attaches the switch listener.
        updateUserInfo();
        registerReceivers();
    }

    @Override
    public void onStop() {
        super.onStop();
        unregisterReceivers();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Requests the affiliate status each time the fragment is created; the reply lands in the
     * static mIsAffiliate.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read in the flag indicating whether or not the user has demonstrated awareness of the
        // drawer. See PREF_USER_LEARNED_DRAWER for details.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        mUserLearnedDrawer = sp.getBoolean(PREF_USER_LEARNED_DRAWER, false);

        // Restores the row highlight and marks the instance as recreated so setUp skips the
        // first-run auto-open.
        if (savedInstanceState != null) {
            mCurrentSelectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION);
            mFromSavedInstanceState = true;
        }

        RestClient.getAffiliatesInfo(new ApiResult<Object>() {
            @Override
            public void success(Object result) {
                // The reply is read as a Gson map whose IsAffiliate value must be a Boolean for
                // this cast.
                mIsAffiliate = (Boolean) ((LinkedTreeMap) result).get("IsAffiliate");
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
        // Needed so onCreateOptionsMenu and onPrepareOptionsMenu are called for this fragment.
        setHasOptionsMenu(true);
        mDrawerListView = getListView();
        // The list view only exists after onCreateView, so the highlight restored in onCreate is
        // applied here.
        mDrawerListView.setItemChecked(mCurrentSelectedPosition, true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(
                R.layout.fragment_navigation_drawer, container, false);
        mNameView = mRootView.findViewById(R.id.username);
        // Shows an empty name until user info is available; updateUserInfo fills it in on resume.
        if (PcClient.getInstance().mUserInfo != null && PcClient.getInstance().mUserInfo.name != null) {
            mNameView.setText(PcClient.getInstance().mUserInfo.name);
        }
        else {
            mNameView.setText("");
        }
        mAvailabilityView = mRootView.findViewById(
                R.id.availability_item);
        mAvailabilityView.setLabel(R.string.widgets);
        int size = ITEMS.length;
        String sArr[] = new String[size];
        mStrings.clear();
        mIcons.clear();


        // The affiliates entry is only listed for administrators of affiliate accounts.
        for (int i = 0; i < size; i++) {
            // Checking mSession first keeps mSession.Roles from being read when there is no
            // session.
            if (POS_AFFILIATES != i || PcClient.getInstance().mSession != null) {
                if (POS_AFFILIATES == i) {
                    if (mIsAffiliate && PcClient.getInstance().mSession.Roles.contains("Administrator")) {
                        mHasAffilates = true;
                        mStrings.add(getString(ITEMS[i]));
                        mIcons.add(new Integer(ITEMS_ICONS[i]));
                    } else {
                        mHasAffilates = false;
                    }
                } else {
                    mStrings.add(getString(ITEMS[i]));
                    mIcons.add(new Integer(ITEMS_ICONS[i]));
                }
            } else {
                mHasAffilates = false;
            }
        }

        mAdapter = new NavAdapter(getActivity(), mStrings);
        setListAdapter(mAdapter);
        return mRootView;
    }

    /**
     * When the list has all ten rows, a row index equals its POS value. When affiliates is hidden,
     * rows below POS_AFFILIATES keep their index and later rows are shifted back up by one.
     */
    @Override
    public void onListItemClick(ListView lv, View view, int position, long id) {
        super.onListItemClick(lv, view, position, id);
        // Rows at or past ITEMS.length are ignored.
        if (position >= ITEMS.length) {
            return;
        }

        if (ITEMS.length == mStrings.size()) {
            // Feedback opens a chooser for an email intent, and logout shows a confirmation whose
            // result comes back to onActivityResult with request code DIALOG_LOGOUT. Both still
            // fall through to selectItem, so the activity is told about them as well.
            if (position == POS_FEEDBACK) {
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setDataAndType(Uri.parse("mailto:"), "text/plain" );
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@company.example"});
                startActivity(Intent.createChooser(emailIntent, "Send Feedback"));
            }
            if (position == POS_LOGOUT) {
                ConfirmDialogFragment dlg = ConfirmDialogFragment.newInstance(
                        ConfirmDialogFragment.DIALOG_LOGOUT,
                        R.string.dialog_logout_title, R.string.dialog_logout_message);
                dlg.setTargetFragment(this, ConfirmDialogFragment.DIALOG_LOGOUT);
                dlg.show(getFragmentManager(), "ConfirmLogout");
            }
            selectItem(position);
        } else if (position < POS_AFFILIATES) {
            selectItem( position );
        } else {
            // The affiliates entry is hidden, so later rows map to the next item.
            int fixedPos = 1 + position;
            if (fixedPos == POS_FEEDBACK) {
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setDataAndType(Uri.parse("mailto:"), "text/plain" );
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@company.example"});
                startActivity(Intent.createChooser(emailIntent, "Send Feedback"));
            }
            if (fixedPos == POS_LOGOUT) {
                ConfirmDialogFragment dlg = ConfirmDialogFragment.newInstance(
                        ConfirmDialogFragment.DIALOG_LOGOUT,
                        R.string.dialog_logout_title, R.string.dialog_logout_message);
                dlg.setTargetFragment(this, ConfirmDialogFragment.DIALOG_LOGOUT);
                dlg.show(getFragmentManager(), "ConfirmLogout");
            }
            // Takes the POS value; selectAdjustedItem highlights row fixedPos - 1 and reports
            // fixedPos.
            selectAdjustedItem( fixedPos );
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent returnParams) {
        switch( requestCode ) {
            case ConfirmDialogFragment.DIALOG_LOGOUT:
                switch( resultCode ) {
                    case Activity.RESULT_OK:
                        mCallbacks.onConfirmLogout();
                        break;
                    default:
                        break;
                }
        }
    }

    /**
     * Returns false before setUp has supplied the layout.
     */
    public boolean isDrawerOpen() {
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    /**
     * Users of this fragment must call this method to set up the navigation drawer interactions.
     *
     * @param fragmentId   The android:id of this fragment in its activity's layout.
     * @param drawerLayout The DrawerLayout containing this fragment's UI.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout, Toolbar toolbar) {
        // fragmentId must be present in the activity's view hierarchy. The activity must also be
        // an AppCompatActivity with a support action bar, because the action bar below is used
        // without a null check.
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;

        // set a custom shadow that overlays the main content when the drawer opens
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);

        // ActionBarDrawerToggle ties together the the proper interactions
        // between the navigation drawer and the action bar app icon.
        mDrawerToggle = new ActionBarDrawerToggle(
                getActivity(),                    /* host Activity */
                mDrawerLayout,                    /* DrawerLayout object */
                toolbar,
                R.string.navigation_drawer_open,  /* "open drawer" description for accessibility */
                R.string.navigation_drawer_close  /* "close drawer" description for accessibility */
        ) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                // The drawer can close after the fragment is detached, when getActivity would
                // return null.
                if (!isAdded()) {
                    return;
                }
                getActivity().supportInvalidateOptionsMenu(); // calls onPrepareOptionsMenu()
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // Redraws the rows on every open so the unread badge on the chats row is current;
                // this runs before the isAdded check.
                mAdapter.notifyDataSetChanged();
                if (!isAdded()) {
                    return;
                }

                Utilities.hideKb(getActivity());

                // Matches the switch listener's rule: the switch is disabled for a delinquent
                // operator and enabled otherwise, including when there is no user info.
                SwitchCompat widgetToggle = mAvailabilityView.findViewById(R.id.toggle_switch);
                if (PcClient.getInstance().mUserInfo != null && PcClient.getInstance().mUserInfo.isDelinquent) {
                    widgetToggle.setEnabled(false);
                } else {
                    widgetToggle.setEnabled(true);
                }

                if (!mUserLearnedDrawer) {
                    // The user manually opened the drawer; store this flag to prevent auto-showing
                    // the navigation drawer automatically in the future.
                    mUserLearnedDrawer = true;
                    SharedPreferences sp = PreferenceManager
                            .getDefaultSharedPreferences(getActivity());
                    sp.edit().putBoolean(PREF_USER_LEARNED_DRAWER, true).apply();
                }

                getActivity().supportInvalidateOptionsMenu(); // calls onPrepareOptionsMenu()
            }
        };

        // If the user hasn't 'learned' about the drawer, open it to introduce them to the drawer.
        if (!mUserLearnedDrawer && !mFromSavedInstanceState) {
            // Opens the drawer only on a first run that is not a recreation.
            mDrawerLayout.openDrawer(mFragmentContainerView);
        }

        // When the drawer indicator is disabled, the navigation button acts as back.
        mDrawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // getActivity returns null once the fragment is detached.
                Activity activity = getActivity();
                if (activity != null) {
                    activity.onBackPressed();
                }
            }
        });

        // Defer code dependent on restoration of previous instance state.
        mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                // Posted so it runs after the DrawerLayout has restored its open or closed state,
                // so the toggle icon matches that state.
                mDrawerToggle.syncState();
            }
        });

        // Registers the toggle so its overridden onDrawerOpened and onDrawerClosed run.
        mDrawerLayout.setDrawerListener(mDrawerToggle);
    }

    /**
     * Used when a row index equals its POS value: highlights the row, closes the drawer and
     * reports the position. The null checks allow calls before setUp or after detach.
     */
    private void selectItem(int position) {
        mCurrentSelectedPosition = position;
        if (mDrawerListView != null) {
            mDrawerListView.setItemChecked(position, true);
        }
        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(mFragmentContainerView);
        }
        if (mCallbacks != null) {
            mCallbacks.onNavigationDrawerItemSelected(position);
        }
    }

    /**
     * Used for rows shifted by the hidden affiliates entry: position is the POS value, the
     * highlighted row is position - 1. Example: POS_ACCOUNT_SETTINGS (7) highlights row 6 and
     * reports 7.
     */
    private void selectAdjustedItem(int position) {
        mCurrentSelectedPosition = position - 1;
        if (mDrawerListView != null) {
            mDrawerListView.setItemChecked(position - 1, true);
        }
        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(mFragmentContainerView);
        }
        if (mCallbacks != null) {
            mCallbacks.onNavigationDrawerItemSelected(position);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement NavigationDrawerCallbacks; otherwise attaching
            // fails with a clearer message.
            mCallbacks = (NavigationDrawerCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so selectItem, selectAdjustedItem and showGlobalContextActionBar skip the
        // callbacks after detach.
        mCallbacks = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_SELECTED_POSITION, mCurrentSelectedPosition);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forward the new configuration the drawer toggle component.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // If the drawer is open, show the global context action bar.
        if (mDrawerLayout != null && isDrawerOpen()) {
            showGlobalContextActionBar();
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Runs after the drawer callbacks call supportInvalidateOptionsMenu, so the title switches
        // on each open.
        if (mDrawerLayout != null && isDrawerOpen()) {
            showGlobalContextActionBar();
        }
    }

    /**
     * True only when the affiliate flag is set and the last built list actually contains the
     * affiliates row, which is when later rows are not shifted.
     */
    public static Boolean affiliatesShown() {
        return mIsAffiliate && mHasAffilates;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle consumes home-button clicks to open or close the drawer.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Updates the action bar to show the global app 'context bar'.
     */
    private void showGlobalContextActionBar() {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setTitle(R.string.app_name);
        }
        if (mCallbacks != null) {
            // Lets the activity adjust its own action bar items while the drawer is open.
            mCallbacks.onGlobalContextActionBarShown();
        }
    }

    private ActionBar getActionBar() {
        // Requires an attached AppCompatActivity.
        return ((AppCompatActivity)getActivity()).getSupportActionBar();
    }

    /**
     * Shows each label in nav_item's text1 view; getView adds the row's icon and the unread badge.
     */
    private class NavAdapter extends ArrayAdapter<String> {
        public NavAdapter(Context context, ArrayList<String> data) {
            super(context, R.layout.nav_item, android.R.id.text1, data);
        }

        public NavAdapter(Context context, String[] data) {
            super(context, R.layout.nav_item, android.R.id.text1, data);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = super.getView(position, convertView, parent);
            ImageView icon = v.findViewById(R.id.icon);
            // Uses the same row position as the label, which relies on mIcons and mStrings being
            // aligned.
            icon.setImageResource(mIcons.get(position));

            // Only the chats row shows a badge. For example, a count of 3 shows the rectangle with
            // "3", and a count of 0 hides both views.
            if (POS_CHATS == position) {
                int count = RoomStore.getNewMessagesRoomCount(9);
                ImageView countHighlight = v.findViewById(R.id.count_square);
                TextView countView = v.findViewById(R.id.count_number);
                if (count > 0) {
                    countHighlight.setVisibility(View.VISIBLE);
                    countView.setVisibility(View.VISIBLE);
                    countHighlight.setImageResource(R.drawable.rectangle_73);
                    countView.setText(Integer.toString(count));
                } else {
                    countHighlight.setVisibility(View.INVISIBLE);
                    countView.setVisibility(View.INVISIBLE);
                }
                // Rows are recycled, so each branch sets the badge's visibility explicitly;
                // otherwise a reused chats row would keep its badge on another section.
                v.setVisibility(View.VISIBLE);
            } else if (POS_LOGOUT == position) {
                ImageView countHighlight = v.findViewById(R.id.count_square);
                TextView countView = v.findViewById(R.id.count_number);
                countHighlight.setVisibility(View.INVISIBLE);
                countView.setVisibility(View.INVISIBLE);
                v.setVisibility(View.VISIBLE);
            } else {
                ImageView countHighlight = v.findViewById(R.id.count_square);
                TextView countView = v.findViewById(R.id.count_number);
                countHighlight.setVisibility(View.INVISIBLE);
                countView.setVisibility(View.INVISIBLE);
            }


            return v;
        }
    }

    /**
     * Callbacks interface that all activities using this fragment must implement.
     */
    public static interface NavigationDrawerCallbacks {
        /**
         * Called when an item in the navigation drawer is selected.
         */
        void onNavigationDrawerItemSelected(int position);
        /**
         * Called whenever the open drawer causes the options menu to be created or prepared.
         */
        void onGlobalContextActionBarShown();
        /**
         * Called only after the user confirms the logout dialog.
         */
        void onConfirmLogout();
    }
}
