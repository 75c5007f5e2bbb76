/*
 * Shows an "is typing" line for an alias, with an animated ending, and hides it after a fixed
 * number of ticks. update(alias, true) restarts a Handler loop that redraws the text every 800 ms.
 * update(null, false), or the end of the countdown, hides the view and clears the text.
 */
package com.dalveria.PureChat.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalveria.PureChat.PureChat;
import com.dalveria.PureChat.R;

public class TypingStatusView extends LinearLayout {
    private static final int ANIMATION_MAX_COUNT = 8;
    private static final long ANIMATION_INTERVAL = 800l;
    private static final long ANIMATION_LENGTH = 6500l;

    private ImageView mImageStatus;
    private TextView mTextStatus;

    private char[] mText;
    private int mCounter = 0;
    private int mHideCounter = 0;

    public TypingStatusView(Context context) {
        super(context);
    }

    public TypingStatusView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TypingStatusView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mTextStatus = findViewById(R.id.txt_typing_status);
        mImageStatus = findViewById(R.id.img_typing_status);
    }

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                // Ticks with mHideCounter from 0 to 8 redraw, so the tenth tick, 9 × 800 = 7200 ms
                // after the last typing event, hides the view.
                if (mHideCounter > ANIMATION_MAX_COUNT) {
                    update(null, false);
                } else {
                    mHideCounter ++;
                    mCounter++;
                    // Shows all but the last three characters plus mCounter % 4 of them: counter 1
                    // shows length - 2, 2 shows length - 1, 3 the full text, 4 length - 3, and
                    // then it repeats.
                    mTextStatus.setText(mText, 0, mText.length - 3 + (mCounter % 4));
                    mHandler.sendEmptyMessageDelayed(0, ANIMATION_INTERVAL);
                }
            }
        }
    };

    public void update(String alias, boolean isTyping) {
        if (isTyping) {
            // Removing pending ticks first keeps only one loop running when typing events repeat,
            // and resetting mHideCounter restarts the countdown.
            mHandler.removeMessages(0);
            mHideCounter = 0;
            mText = PureChat.getApplication().getString(R.string.is_typing, alias).toCharArray();
            setVisibility(VISIBLE);
            mHandler.sendEmptyMessage(0);
        } else {
            mHandler.removeMessages(0);
            mCounter = 0;
            setVisibility(GONE);
            mTextStatus.setText("");
        }
    }
}
