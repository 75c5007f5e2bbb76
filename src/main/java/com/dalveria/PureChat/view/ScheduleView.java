/*
 * Lets the user edit an availability schedule made of an on/off toggle, a day-of-week selector,
 * and from and to times stored as minutes since midnight. updateSettings loads an
 * AvailabilitySettings and a timezone into the child views. Later edits through the toggle, the
 * day selector or a time picker dialog go through notifyScheduleChanged, which reaches the
 * registered listener only after that first load. getScheduleJson reads the current view state
 * back out as a JSON object. Child views are looked up in onFinishInflate, so the view must come
 * from a layout that holds those ids.
 */
package com.dalveria.PureChat.view;

import android.app.TimePickerDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import com.dalveria.PureChat.AppTracker;
import com.dalveria.PureChat.PureChat;
import com.dalveria.PureChat.R;
import com.dalveria.PureChat.api.models.AvailabilitySettings;
import com.dalveria.PureChat.api.models.EventType;

import org.json.JSONException;
import org.json.JSONObject;

public class ScheduleView extends LinearLayout {

    // Tag for log messages
    private static final String TAG = "ScheduleView";

    /**
     * One instance of each listener is shared by the child views. The click listener serves both
     * time fields and tells them apart by view id.
     */
    private final ScheduleToggleListener mScheduleToggleListener = new ScheduleToggleListener();
    private final ScheduleClickListener mScheduleClickListener = new ScheduleClickListener();
    private final DaysChangedListener mDaysChangedListener = new DaysChangedListener();
    private OnScheduleChangedListener mOnScheduleChangedListener;

    private CompoundButton mScheduleToggle;
    private DayOfWeekSelector mDayOfWeekSelector;
    private TimeSelectorView mFromTime;
    private TimeSelectorView mToTime;

    /**
     * Stays false until updateSettings has run, so the change listener does not hear changes made
     * while settings are first loaded.
     */
    private boolean mInitialized = false;

    /**
     * Not shown or edited here; it is only carried from the loaded settings into getScheduleJson
     * unchanged.
     */
    private int mWidgetType;
    private String mTimezone;

    public ScheduleView(Context context) {
        super(context);
    }

    public ScheduleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScheduleView(Context context, AttributeSet attrs,
                        int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // All four ids must exist in the inflated layout. The sections are hidden or shown to
        // match the toggle's inflated state before listeners are attached.
        mScheduleToggle = findViewById(R.id.schedulingToggle);
        mDayOfWeekSelector = findViewById(R.id.dayOfWeekSelector);
        mFromTime = findViewById(R.id.schedule_from);
        mToTime = findViewById(R.id.schedule_to);

        updateScheduleVisibility();
        setupChangeListeners();
    }

    /**
     * Register a callback to be invoked when a schedule value has changed.
     *
     * @param onScheduleChangedListener The callback that will run
     */
    public void setOnScheduleChangeListener(OnScheduleChangedListener onScheduleChangedListener) {
        mOnScheduleChangedListener = onScheduleChangedListener;
    }

    private void notifyScheduleChanged() {
        // Both conditions must hold; with no listener, or before the first updateSettings, the
        // change is dropped silently.
        if (mOnScheduleChangedListener != null && mInitialized) {
            PureChat.log("ScheduleView", "notifyScheduleChanged()");
            mOnScheduleChangedListener.onScheduleChanged();
        }
    }

    private void setupChangeListeners() {
        mScheduleToggle.setOnCheckedChangeListener(mScheduleToggleListener);
        mDayOfWeekSelector.setOnDaysChangeListener(mDaysChangedListener);
        mFromTime.setOnClickListener(mScheduleClickListener);
        mToTime.setOnClickListener(mScheduleClickListener);
    }

    public void updateSettings(AvailabilitySettings availabilitySettings,
                               String timeZone) {
        // setChecked can fire ScheduleToggleListener. On the first call mInitialized is still
        // false, so that change is not reported; on later calls it is.
        mScheduleToggle.setChecked(availabilitySettings.Enabled);
        mDayOfWeekSelector.setDays(availabilitySettings.AvailableDays);
        mFromTime.setTimeValue(availabilitySettings.AvailableStartMinutes);
        mToTime.setTimeValue(availabilitySettings.AvailableStopMinutes);
        this.mWidgetType = availabilitySettings.WidgetType;
        mTimezone = timeZone;

        // Called explicitly because setChecked fires no listener when the checked state does not
        // change.
        updateScheduleVisibility();

        mInitialized = true;
    }

    private void updateScheduleVisibility() {
        // GONE rather than INVISIBLE, so the hidden days and times take no layout space.
        int visibility = mScheduleToggle.isChecked() ? View.VISIBLE : View.GONE;
        mDayOfWeekSelector.setVisibility(visibility);
        mFromTime.setVisibility(visibility);
        mToTime.setVisibility(visibility);
    }

    public void setTimezone(String timezone) {
        mTimezone = timezone;
    }

    public String getTimezone() {
        return mTimezone;
    }

    /**
     * Built from live view state, so unsaved edits are included. A null timezone makes
     * JSONObject.put remove the key instead of storing a value.
     */
    public JSONObject getScheduleJson() throws JSONException {
        JSONObject schedule = new JSONObject();

        schedule.put("Enabled", mScheduleToggle.isChecked());
        schedule.put("WidgetType", mWidgetType);
        schedule.put("AvailableStartMinutes", mFromTime.getTimeValue());
        schedule.put("AvailableStopMinutes", mToTime.getTimeValue());
        schedule.put("AvailableDays", mDayOfWeekSelector.getDays());
        schedule.put("AvailableTimeZone", mTimezone);

        return schedule;
    }

    private class ScheduleToggleListener implements CompoundButton.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean enabled) {
            AppTracker.trackEvent(EventType.UIInteraction, "Availability toggled from Settings screen");
            // Only the scheduling toggle updates visibility and notifies; events from any other
            // button are tracked but otherwise ignored.
            if (compoundButton.getId() == R.id.schedulingToggle) {
                updateScheduleVisibility();
                notifyScheduleChanged();
            }
        }
    }

    private class ScheduleClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            int hour, minute;
            TimePickerDialog.OnTimeSetListener listener;

            // Unknown ids return early, which also guarantees hour, minute and listener are
            // assigned before the dialog is built.
            switch (v.getId()) {
                case R.id.schedule_from:
                    AppTracker.trackEvent(EventType.UIInteraction, "From time scheduler clicked");
                    listener = new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                            // Stores minutes since midnight. For example, 9:30 PM gives hourOfDay
                            // 21, and 21 * 60 + 30 = 1290.
                            mFromTime.setTimeValue((hourOfDay * 60) + minute);
                            notifyScheduleChanged();
                        }
                    };
                    // The picker opens at the field's current time.
                    hour = mFromTime.getHourOfDay();
                    minute = mFromTime.getMinute();
                    break;

                case R.id.schedule_to:
                    AppTracker.trackEvent(EventType.UIInteraction, "To time scheduler clicked");
                    listener = new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                            mToTime.setTimeValue((hourOfDay * 60) + minute);
                            notifyScheduleChanged();
                        }
                    };
                    hour = mToTime.getHourOfDay();
                    minute = mToTime.getMinute();
                    break;

                default:
                    return;
            }

            // false selects 12-hour display. Nothing changes until the user confirms, which runs
            // the matching onTimeSet.
            TimePickerDialog dialog = new TimePickerDialog(getContext(), listener, hour, minute, false);
            dialog.show();
        }
    }

    private class DaysChangedListener implements DayOfWeekSelector.OnDaysChangeListener {

        @Override
        public void onDaysChangeListener(DayOfWeekSelector daySelector, CompoundButton dayView, int dayOfWeek) {
            // Every day change is reported, whichever day or state changed.
            AppTracker.trackEvent(EventType.UIInteraction, "Scheduler available days changed");
            notifyScheduleChanged();
        }
    }

    /**
     * Carries no data; the current schedule can be read back with getScheduleJson.
     */
    public interface OnScheduleChangedListener {
        void onScheduleChanged();
    }
}
