/*
 * Weekday picker of seven toggles that reads and writes days as a bit mask, Sunday 1 up to
 * Saturday 64. setDays checks each button whose bit is set and getDays ORs the bits of the checked
 * ones, so Monday and Wednesday give 2 | 8 = 10. Each toggle reports to the listener with its own
 * single-day flag.
 */
package com.dalveria.PureChat.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;

import com.dalveria.PureChat.R;

import java.util.HashMap;
import java.util.Map;

public class DayOfWeekSelector extends RelativeLayout implements CompoundButton.OnCheckedChangeListener {
    /**
     * Keyed by day flag; as a HashMap it is visited by setDays, and its callbacks fire, in no
     * fixed weekday order.
     */
    private HashMap<Integer, CompoundButton> buttons = new HashMap<>();
    private OnDaysChangeListener mOnDaysChangeListener;

    public DayOfWeekSelector(Context context, AttributeSet attrs) {
        super(context, attrs);

        // In the layout editor nothing is inflated, the map stays empty and getDays returns 0.
        if (!isInEditMode()) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            inflater.inflate(R.layout.view_day_of_week, this, true);

            // Each day is a bit flag, Sunday first
            setupButton(R.id.sunToggleButton, 1);
            setupButton(R.id.monToggleButton, 2);
            setupButton(R.id.tuesToggleButton, 4);
            setupButton(R.id.wedToggleButton, 8);
            setupButton(R.id.thursToggleButton, 16);
            setupButton(R.id.friToggleButton, 32);
            setupButton(R.id.satToggleButton, 64);
        }
    }

    public void setDays(int daysOfWeek) {
        for(Map.Entry<Integer, CompoundButton> entry : buttons.entrySet()) {
            // Each key is a single bit, so this is true exactly when that day's bit is in the
            // mask; bits above 64 match no button.
            boolean state = (entry.getKey() & daysOfWeek) == entry.getKey();

            entry.getValue().setChecked(state);
        }
    }

    public int getDays() {
        int days = 0;

        for(Map.Entry<Integer, CompoundButton> entry : buttons.entrySet()) {
            if(entry.getValue().isChecked()) {
                days = days | entry.getKey();
            }
        }

        return days;
    }

    public void setOnDaysChangeListener(OnDaysChangeListener listener) {
        mOnDaysChangeListener = listener;
    }


    /**
     * The flag is the map key and the button's tag. This view is registered as the listener, so
     * setDays also triggers a callback for every button it changes.
     */
    private void setupButton(int id, int day) {
        CompoundButton compoundButton = findViewById(id);

        buttons.put(day, compoundButton);
        compoundButton.setTag(day);
        compoundButton.setOnCheckedChangeListener(this);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if(mOnDaysChangeListener != null) {
            // The flag comes back from the tag set in setupButton; the listener learns which day
            // changed, not the whole mask.
            mOnDaysChangeListener.onDaysChangeListener(this, buttonView, (Integer) buttonView.getTag());
        }
    }

    public interface OnDaysChangeListener {
        void onDaysChangeListener(DayOfWeekSelector weekSelector, CompoundButton button, int day);
    }
}
