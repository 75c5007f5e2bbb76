/*
 * Shows the yeah layout for four seconds, then closes itself and opens ChatActivity with the
 * clear-top and new-task flags. The delay is one empty message posted to a handler in onCreate,
 * and the handler does the switch when that message arrives.
 */
package com.dalveria.PureChat.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.dalveria.PureChat.R;

public class YeahActivity extends Activity {

    /**
     * Delay in milliseconds: 4000 ms is four seconds.
     */
    private static final int YEAH_TIMER = 4000;
    
    private Handler yeahHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Intent chatIntent = new Intent(YeahActivity.this, ChatActivity.class);
            // Clear-top finishes any activities above an existing ChatActivity in the task instead
            // of stacking a second one.
            chatIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            chatIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Finishing keeps this screen off the back stack, so Back from the chat does not
            // return here.
            YeahActivity.this.finish();
            startActivity(chatIntent);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.yeah);

        // The message carries no data; only its arrival after the delay matters.
        Message msg = new Message();
        yeahHandler.sendMessageDelayed(msg, YEAH_TIMER);
    }

}
