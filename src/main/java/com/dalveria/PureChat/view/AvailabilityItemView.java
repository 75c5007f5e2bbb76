/*
 * Row with an availability switch and a status label whose text and color follow the value given
 * to setAvailability. The child views are bound in onFinishInflate, so the setters need a view
 * inflated from a layout.
 */
package com.dalveria.PureChat.view;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalveria.PureChat.R;

public class AvailabilityItemView extends LinearLayout {
    private CompoundButton mSwitch;
    private TextView mAvailableLabel;

    public AvailabilityItemView(Context context) {
        super(context);
    }

    public AvailabilityItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AvailabilityItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public AvailabilityItemView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mSwitch = findViewById(R.id.toggle_switch);
        mAvailableLabel = findViewById(R.id.availabilityToggleLabel);
    }

    /**
     * User toggles reach only this listener; the status label is repainted only by
     * setAvailability.
     */
    public void setAvailabilityCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        mSwitch.setOnCheckedChangeListener(listener);
    }
    /**
     * setChecked also fires a listener that is already attached whenever the state changes, so
     * calling this after setAvailabilityCheckedChangeListener reports the change back to that
     * listener.
     */
    public void setAvailability(boolean availability) {
        mSwitch.setChecked(availability);
        mAvailableLabel.setText(availability ? R.string.available: R.string.unavailable);
        mAvailableLabel.setTextColor(availability ? getResources().getColor(R.color.available_green) : getResources().getColor(R.color.unavailable_orange));
    }
    public void setLabel(int stringId) {
        TextView label = findViewById(R.id.label);
        label.setText(stringId);
    }
}
