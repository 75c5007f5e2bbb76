/*
 * Shows a setting's title with an optional summary line, taken from the Setting styleable
 * attributes or set later in code. Every constructor reads those attributes and inflates the
 * description layout into itself, so both text views exist before any setter runs.
 */
package com.dalveria.PureChat.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalveria.PureChat.R;

public class SettingsSummary extends RelativeLayout {

    private TextView mTitleView;
    private TextView mSummaryView;

    public SettingsSummary(Context context) {
        super(context);
        initFromAttributes(context, null, 0, 0);
    }

    public SettingsSummary(Context context, AttributeSet attrs) {
        super(context, attrs);
        initFromAttributes(context, attrs, 0, 0);
    }

    public SettingsSummary(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initFromAttributes(context, attrs, defStyle, 0);
    }

    public SettingsSummary(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initFromAttributes(context, attrs, defStyleAttr, defStyleRes);
    }

    private void initFromAttributes(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        final TypedArray a = context.obtainStyledAttributes(
                attrs, R.styleable.Setting, defStyle, defStyleRes);

        // Values are copied to locals before recycle, since the TypedArray must not be read
        // afterwards. Missing attributes yield null, which hides the summary.
        final String title = a.getString(R.styleable.Setting_settingTitle);
        final String summary = a.getString(R.styleable.Setting_settingSummary);
        a.recycle();

        final LayoutInflater inflater = LayoutInflater.from(context);
        // Attaches the layout's children directly to this view, so the title and summary ids are
        // found among its own descendants.
        inflater.inflate(R.layout.setting_description, this, true);

        mTitleView = findViewById(R.id.title);
        mSummaryView = findViewById(R.id.summary);

        setTitle(title);
        setSummary(summary);
    }

    public void setTitle(String title) {
        mTitleView.setText(title);
    }

    public void setSummary(String summary) {
        mSummaryView.setText(summary);
        // Only null hides the summary; an empty string keeps it visible.
        mSummaryView.setVisibility(summary == null ? GONE : VISIBLE);
    }

}
