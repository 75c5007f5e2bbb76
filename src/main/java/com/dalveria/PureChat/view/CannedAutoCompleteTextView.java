/*
 * Auto-complete field that always reports enough text to filter, so the suggestion filter runs on
 * every edit, even when the field is empty, whatever threshold is set.
 */
package com.dalveria.PureChat.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

public class CannedAutoCompleteTextView extends AppCompatAutoCompleteTextView {

    public CannedAutoCompleteTextView(Context context) {
        super(context);
    }

    public CannedAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CannedAutoCompleteTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean enoughToFilter() {
        return true;
    }
}
