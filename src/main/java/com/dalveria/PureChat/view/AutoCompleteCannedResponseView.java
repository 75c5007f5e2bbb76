/*
 * Text field that offers canned responses for the word after the last "#" and, once one is picked,
 * swaps that "#word" tail for the response. Filtering, the threshold check and the replacement all
 * key on the same last "#", so text before it is kept: "Hi #gre" filters on "gre", and picking
 * "Hello there" leaves "Hi Hello there".
 */
package com.dalveria.PureChat.view;

import android.content.Context;
import android.text.Editable;
import android.text.Selection;
import android.util.AttributeSet;
import android.widget.Filter;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

import com.dalveria.PureChat.R;

public class AutoCompleteCannedResponseView extends AppCompatAutoCompleteTextView {
    private Filter mFilter;

    public AutoCompleteCannedResponseView(Context context) {
        this(context, null);
    }

    public AutoCompleteCannedResponseView(Context context, AttributeSet attrs) {
        super(context, attrs, R.attr.autoCompleteTextViewStyle);
    }

    /**
     * Without a "#" the whole text is the constraint; with one, only the tail after the last "#"
     * is, so "a#b #ok" filters on "ok".
     */
    protected void performFiltering(CharSequence text, int keyCode) {
        mFilter = getFilter();
        if(getText().toString().contains("#")) {
            int position = getText().toString().lastIndexOf("#");
            String filtered = getText().toString().substring(position).replace("#", "");
            mFilter.filter(filtered, this);
        } else {
            mFilter.filter(text, this);
        }
    }

    /**
     * Any "#" passes the check, so typing just "#" already runs the filter, with an empty
     * constraint.
     */
    public boolean enoughToFilter() {
        if(getText().toString().contains("#")) {
            return true;
        }
        return super.enoughToFilter();
    }

    /**
     * After selecting, show canned response content instead of trigger keyword.
     */
    @Override
    public void setText(CharSequence text, boolean filter) {
        // This uses the last "#", the one performFiltering filtered on. Everything from that "#"
        // onward is replaced by the chosen response.
        if(filter) {
            if (getText().toString().contains("#")) {
                int position = getText().toString().lastIndexOf("#");
                setText(getText().toString().substring(0, position) + text);
            } else {
                setText(text);
            }
        } else {
            super.setText(text, filter);
        }
    }

    /**
     * The caret is moved to the end after the replacement so typing continues after the inserted
     * response.
     */
    protected void replaceText(CharSequence text) {
        clearComposingText();
        setText(text, true);
        Editable spannable = getText();
        Selection.setSelection(spannable, spannable.length());
    }
}
