package com.dalveria.PureChat.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Schedules the connection job whenever a broadcast is received.
 */
public class ConnectionServiceReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// The job runs later, between one and three seconds after scheduling.
		MessageUtils.scheduleConnectionJob(context);
	}
}
