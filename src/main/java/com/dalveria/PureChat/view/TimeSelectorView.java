/*
 * A layout that stores a time of day as minutes since midnight, with -1 meaning nothing is chosen
 * yet, and shows it in 12-hour form in its text_time child.
 */
package com.dalveria.PureChat.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalveria.PureChat.R;

public class TimeSelectorView extends RelativeLayout {

    private int mTime = -1;
    private TextView mTextTime;

    public TimeSelectorView(Context context) {
        super(context);
    }

    public TimeSelectorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TimeSelectorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mTextTime = findViewById(R.id.text_time);
    }

    /**
     * For example, 810 gives hour 13 % 12 = 1 and minute 30, and since 810 > 719 it is PM, so
     * "1:30 PM"; 0 gives hour 0, which is shown as 12, so "12:00 AM".
     */
    public String getDataDisplay() {
        if (mTime == -1)
            return "Select time";

        Boolean isPM = mTime > (12 * 60) - 1;
        int hour = getHourOfDay() % 12;
        if (hour == 0)
            hour = 12;
        int minute = getMinute();
        return hour + ":" + String.format("%02d", minute) + " " + (isPM ? "PM" : "AM");
    }

    public int getHourOfDay() {
        return mTime / 60;
    }

    public int getMinute() {
        return mTime % 60;
    }

    public int getTimeValue() {
        return mTime;
    }

    /**
     * Needs onFinishInflate to have run first, because the formatted text goes straight into
     * mTextTime.
     */
    public void setTimeValue(int value) {
        mTime = value;

        mTextTime.setText(getDataDisplay());
    }

}
