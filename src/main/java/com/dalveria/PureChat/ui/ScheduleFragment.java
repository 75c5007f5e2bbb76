/*
 * Loads the device's availability settings from the REST client, shows the entry for one widget
 * type in a ScheduleView with a timezone dropdown, and saves or discards the edits. Each resume
 * shows the loader, fetches the settings, fills the view and dropdown, clears the edit flag and
 * then reveals the settings again. Schedule edits and timezone changes set mChanged. Save posts
 * the view's JSON and closes through the host's OnScheduleCloseListener only when no errors come
 * back. Cancel and back go through revert, which shows the cancel-edit dialog while edits are
 * pending and otherwise closes at once.
 */
package com.dalveria.PureChat.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.dalveria.PureChat.AppTracker;
import com.dalveria.PureChat.PcConsts;
import com.dalveria.PureChat.PureChat;
import com.dalveria.PureChat.R;
import com.dalveria.PureChat.api.ApiResult;
import com.dalveria.PureChat.api.RestClient;
import com.dalveria.PureChat.api.models.ApiError;
import com.dalveria.PureChat.api.models.AvailabilitySettings;
import com.dalveria.PureChat.api.models.EventType;
import com.dalveria.PureChat.view.ScheduleView;
import com.dalveria.PureChat.view.Utilities;

public class ScheduleFragment extends Fragment implements View.OnClickListener, CancelEditFragment, ScheduleView.OnScheduleChangedListener {
    /**
     * Set by schedule edits and by choosing a timezone that differs from the view's current one,
     * and cleared after each load; revert reads it to decide whether to ask before closing.
     */
    private boolean mChanged = false;

    private static final String TAG = "ScheduleFragment";

    public static final String ARG_WIDGET_TYPE = "widgetType";

    private View mSettingsContainerView;
    private View mLoadingView;
    private ScheduleView mScheduleView;
    private Spinner mTimezoneSpinner;
    /**
     * Built once in the constructor; the spinner adapter and getIndexOf both use this same array,
     * so a spinner position is also an index into it.
     */
    private Utilities.KeyValueWrapper[] mTimezones;
    private OnScheduleCloseListener mListener;

    /**
     * Read from the arguments in onCreate; chooses which settings entry this screen shows.
     */
    private int mWidgetType;

    public ScheduleFragment() {
        mTimezones = Utilities.ToSpinnerArray(PcConsts.timezones);
    }

    /**
     * Use this factory method to create a new instance of
     * the {@link ScheduleFragment} for the specified widget type.
     */
    public static ScheduleFragment newInstance(int widgetType) {
        // The widget type goes into the arguments bundle rather than a field, so it is restored
        // when the framework recreates the fragment through the no-argument constructor.
        ScheduleFragment fragment = new ScheduleFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_WIDGET_TYPE, widgetType);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Requires an arguments bundle, as newInstance sets; a fragment built without one fails
        // here.
        mWidgetType = getArguments().getInt(ARG_WIDGET_TYPE);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement OnScheduleCloseListener; any other host fails at
            // attach with a message naming the activity.
            mListener = (OnScheduleCloseListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnScheduleCloseListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the close paths, which check for null, make no call into an activity that is
        // gone.
        mListener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_schedule, container, false);

        mSettingsContainerView = view.findViewById(R.id.settings_parent);
        mLoadingView = view.findViewById(R.id.schedule_loading);
        mScheduleView = view.findViewById(R.id.sched_widgets);
        // With this registered, each schedule edit calls onScheduleChanged, which marks the screen
        // as changed.
        mScheduleView.setOnScheduleChangeListener(this);

        // Populate timezone dropdown
        mTimezoneSpinner = view.findViewById(R.id.spinner_timezone);
        ArrayAdapter<Utilities.KeyValueWrapper> adapter = new ArrayAdapter<>(getActivity(), R.layout.timezone_item, mTimezones);
        mTimezoneSpinner.setAdapter(adapter);

        mTimezoneSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                AppTracker.trackEvent(EventType.UIInteraction, "Timezone changed");
                Utilities.KeyValueWrapper kv = (Utilities.KeyValueWrapper) mTimezoneSpinner.getSelectedItem();
                String tzId = kv.getKey();
                // Choosing the zone the view already has leaves mChanged as it was, but the view's
                // timezone is set in both cases.
                if (!tzId.equals(mScheduleView.getTimezone())) {
                    mChanged = true;
                }
                mScheduleView.setTimezone(tzId);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        view.findViewById(R.id.btn_cancel).setOnClickListener(this);
        view.findViewById(R.id.btn_save).setOnClickListener(this);
        return view;
    }

    private void showLoadingScreen(boolean show) {
        // The loader and the settings are shown in turn; INVISIBLE keeps the settings' layout
        // space while loading.
        mLoadingView.setVisibility(show ? View.VISIBLE : View.GONE);
        mSettingsContainerView.setVisibility(show ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so coming back to this screen replaces unsaved edits with the
        // server's values.
        getScheduleSettings();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onClick(View v) {
        // Clicks on any other view id are ignored.
        switch (v.getId()) {
            case R.id.btn_save:
                postScheduleSettings(mScheduleView);
                break;
            case R.id.btn_cancel:
                revert();
                break;
        }
    }

    private void updateScheduleSettingsValues(AvailabilitySettings[] settings) {
        // Use the entry of the widget type this screen was opened for
        int workingWidgetIndex = settings[0].WidgetType == mWidgetType ? 0 : 1;
        // Picks index 0 when the first entry has the requested WidgetType, otherwise index 1. The
        // array needs at least one entry, and at least two when the first is not that type.
        String timeZoneId = settings[workingWidgetIndex].AvailableTimeZone;
        mScheduleView.updateSettings(settings[workingWidgetIndex], timeZoneId);

        // The dropdown is moved to the position of the loaded zone id in mTimezones.
        mTimezoneSpinner.setSelection(Utilities.getIndexOf(mTimezones, timeZoneId));
        // Cleared last, so the loaded values do not count as user edits.
        mChanged = false;
    }

    protected void getScheduleSettings() {
        showLoadingScreen(true);
        RestClient.getDeviceAvailabilitySettings(new ApiResult<AvailabilitySettings[]>() {
            @Override
            public void success(AvailabilitySettings[] settings) {
                updateScheduleSettingsValues(settings);
                // The loader is hidden only after the view and dropdown hold the loaded values.
                showLoadingScreen(false);
            }

            @Override
            public void error(Throwable t) {
                Log.e("Error", "Error getDeviceAvailabilitySettings", t);
                // The settings stay hidden behind the loader, so no default schedule can be saved
                // over the stored one; the next resume or connect loads them again.
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), "An error occurred. Please retry.", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void postScheduleSettings(ScheduleView scheduleView) {
        // The loader covers the settings while the save is in flight and blocks further edits.
        showLoadingScreen(true);
        try {
            // getScheduleJson runs before the request is sent; if it throws, the catch below hides
            // the loader and shows the retry toast.
            RestClient.postDeviceAvailabilitySettings(scheduleView.getScheduleJson(), new ApiResult<AvailabilitySettings>() {
                @Override
                public void success(AvailabilitySettings result) {
                    // The fragment may be detached by the time the response arrives. UI work runs
                    // only when an activity is still present, and it is posted to that activity's
                    // UI thread. An answer with errors neither reports the save nor closes the screen.
                    boolean refused = result.errors != null && result.errors.length > 0;
                    if (getActivity() != null && !refused) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showLoadingScreen(false);
                                Toast.makeText(ScheduleFragment.this.getActivity(), "Schedule saved", Toast.LENGTH_SHORT).show();
                                if (mListener != null) {
                                    mListener.onScheduleClose();
                                }
                            }
                        });
                    }
                    // Errors are shown in a dialog over the screen, which keeps the edits.
                    if (refused) {
                        // Joins the first value of each error, one per line; errors "A" and "B"
                        // give "A\nB". Each error's Value needs at least one element.
                        final StringBuilder sb = new StringBuilder();
                        for (ApiError error : result.errors) {
                            if (sb.length() != 0) {
                                sb.append("\n");
                            }
                            sb.append(error.Value[0].toString());
                        }
                        // Copied into a final local so the Runnable below can read it.
                        final String errors = sb.toString();
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showLoadingScreen(false);
                                    new AlertDialog.Builder(ScheduleFragment.this.getActivity())
                                            .setMessage(errors)
                                            .setTitle("Errors")
                                            .create().show();
                                }
                            });
                        }
                    }
                }

                @Override
                public void error(Throwable t) {
                    if (PureChat.DEBUG) t.printStackTrace();
                    // The loader is hidden so the user can edit and press save again.
                    showLoadingScreen(false);
                    // The user may have left the screen before the answer came.
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), "An error occurred. Please retry.", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } catch (Exception e) {
            // Handles failures thrown before or while the request starts, not those reported
            // through the callback.
            if (PureChat.DEBUG) e.printStackTrace();
            showLoadingScreen(false);
            Toast.makeText(getActivity(), "An error occurred. Please retry.", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean isEmpty() {
        // Always false, so revert depends only on hasPendingChanges.
        return false;
    }

    @Override
    public boolean hasPendingChanges() {
        return mChanged;
    }

    @Override
    public void doRevertAction() {
        // Closes without saving through the host listener; it needs an attached activity, since
        // getActivity is used without a null check.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showLoadingScreen(false);
                if (mListener != null) {
                    mListener.onScheduleClose();
                }
            }
        });
    }

    @Override
    public boolean onBackPressed() {
        // Returns true when the screen closes at once and false when the cancel-edit dialog is
        // shown instead.
        return revert();
    }

    @Override
    public boolean revert() {
        PureChat.log(TAG, "revert() mChanged: " + mChanged);
        // With pending edits the decision goes to CancelEditDialogFragment.show, and this call
        // closes nothing itself.
        if (!isEmpty() && hasPendingChanges()) {
            CancelEditFragment.CancelEditDialogFragment.show(this);
            return false;
        } else {
            doRevertAction();
            return true;
        }
    }

    @Override
    public void onScheduleChanged() {
        PureChat.log(TAG, "onScheduleChanged()");
        // Any change reported by the ScheduleView marks the screen as having unsaved edits.
        mChanged = true;
    }

    /**
     * Implemented by the host activity; called after a save that returns no errors, or when revert
     * closes without pending edits.
     */
    public interface OnScheduleCloseListener {
        void onScheduleClose();
    }
}
