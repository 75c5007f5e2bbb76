/*
 * IntentService started by PushNoteReciever with a wakeful intent. onHandleIntent ends with
 * completeWakefulIntent, which releases the wake lock taken when the receiver started the service.
 */
package com.dalveria.PureChat;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class PushNoteIntentService extends IntentService {
	public static final String TAG = "PushNoteIntentService";
	public static final int JOB_ID = 1;

	public PushNoteIntentService() {
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		intent.getExtras();

		PushNoteReciever.completeWakefulIntent(intent);
	}

	private void sendNotification(Bundle info) {
		Log.d("Push", "Push Notification is sent");
	}
}
