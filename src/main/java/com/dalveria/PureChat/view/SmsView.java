/*
 * Displays one SMS notification setting: the phone number, its verification state and three
 * notification check boxes. setSmsNotification stores the model and pushes its values into the
 * views. getSmsNotification returns that stored model, not values read back from the check boxes.
 */
package com.dalveria.PureChat.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalveria.PureChat.api.models.MobileUserSettings;

public class SmsView extends LinearLayout {

    private TextView mNumber;
    private TextView mVerified;
    private CheckBox mCheckMissed;
    private CheckBox mCheckLingering;
    private CheckBox mCheckUnavailable;

    private MobileUserSettings.SmsNotification mSmsNotification;

    public SmsView(Context context) {
        super(context);
    }

    public SmsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SmsView(Context context, AttributeSet attrs,
                   int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    public MobileUserSettings.SmsNotification getSmsNotification() {
        return mSmsNotification;
    }

    public void setSmsNotification(MobileUserSettings.SmsNotification mSmsNotification) {
        this.mSmsNotification = mSmsNotification;
        updateView();
    }

    private void updateView() {
        mNumber.setText(mSmsNotification.PhoneNumber);
        // Shows "Verified" or "Pending Verification" depending on PhoneNumberVerified.
        mVerified.setText(mSmsNotification.PhoneNumberVerified ? "Verified" : "Pending Verification");
        mCheckMissed.setChecked(mSmsNotification.NotifyMissedChats);
        mCheckLingering.setChecked(mSmsNotification.NotifyForBasic);
        // The unavailable box is checked when NotifyIfUnavailable is false.
        mCheckUnavailable.setChecked(!mSmsNotification.NotifyIfUnavailable);
    }
}
