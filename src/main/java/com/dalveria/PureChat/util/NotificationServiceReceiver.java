package com.dalveria.PureChat.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Every broadcast this receiver gets, whatever its action, schedules the notification job.
 */
public class NotificationServiceReceiver extends BroadcastReceiver {
  @Override
    public void onReceive(Context context, Intent intent) {
        // When a broadcast is received, the notification jobs are scheduled
        MessageUtils.scheduleNotificationJob(context);
    }
}
