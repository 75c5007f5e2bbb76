/*
 * Forwards every broadcast it receives to PushNoteIntentService. The intent is retargeted at that
 * service and started with startWakefulService, which holds a wake lock until the service calls
 * completeWakefulIntent.
 */
package com.dalveria.PureChat;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.legacy.content.WakefulBroadcastReceiver;

public class PushNoteReciever extends WakefulBroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if(PureChat.DEBUG) {
			Log.d("PushNoteReceiver", "onReceive fired");
		}
		ComponentName comp = new ComponentName(context.getPackageName(), PushNoteIntentService.class.getName());
		startWakefulService(context, (intent.setComponent(comp)));
		setResultCode(Activity.RESULT_OK);
	}
}
