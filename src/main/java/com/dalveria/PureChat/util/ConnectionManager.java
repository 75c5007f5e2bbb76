/*
 * Keeps one login attempt at a time for the shared PcClient and reports which connection state it
 * is in. connectIfNeeded and reconnectFromError both check credentials and the live connection.
 * They then either start a saved-token login or, if one is already running, add the caller's
 * source to it. They differ only in whether a past error blocks a retry. The instance is itself
 * the login callback: each outcome ends the attempt and records its timing under the joined
 * sources, and failures set the error flag and broadcast a socket error.
 */
package com.dalveria.PureChat.util;

import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import com.dalveria.PureChat.AppTracker;
import com.dalveria.PureChat.PureChat;
import com.dalveria.PureChat.api.IChatServerResult;
import com.dalveria.PureChat.api.PcClient;
import com.dalveria.PureChat.ui.EntryActivity;

public class ConnectionManager implements IChatServerResult<String> {
	/**
	 * Shared instance; it is also the callback handed to loginWithSavedToken, so login results
	 * land on it.
	 */
	public static ConnectionManager sInstance = new ConnectionManager();
	public static final int STATE_NOT_LOGGED_IN = 0;
	public static final int STATE_CONNECTING    = 1;
	public static final int STATE_CONNECTED     = 2;
	public static final int STATE_ERROR         = 3;
	private static final String TAG = "ConnectionManager";

	private boolean mConnecting = false;
	private boolean mError = false;
	private long mStartedConnecting;
	/**
	 * Comma-joined names of every caller that asked during the current attempt, e.g. "a, b";
	 * cleared when the attempt ends.
	 */
	private String mConnectionSource;

	public synchronized boolean connecting() {
		return mConnecting;
	}

	public synchronized boolean error() {
		return mError;
	}

	private synchronized void onDoneConnecting() {
		// elapsedRealtime is monotonic, so the recorded duration is unaffected by wall-clock
		// changes during the attempt.
		long time = SystemClock.elapsedRealtime() - mStartedConnecting;
		AppTracker.trackServerTiming("reconnect", mConnectionSource, time);
		mConnectionSource = null;
		mConnecting = false;
	}

	/**
	 * After a failed login this returns STATE_ERROR without retrying, so a retry has to go through
	 * reconnectFromError; otherwise it joins or starts an attempt and reports STATE_CONNECTING.
	 */
	public int connectIfNeeded(String source) {
		synchronized (this) {
			PcClient client = PcClient.getInstance();
			if (client.getApiToken() == null && client.getAuthCookieKey() == null &&
			    client.getAuthCookieValue() == null) {
				return STATE_NOT_LOGGED_IN;
			} else if (client.isConnected()) {
				return STATE_CONNECTED;
			} else if (mError) {
				return STATE_ERROR;
			}

			if (!mConnecting) {
				mConnectionSource = source;
				connect();
			} else {
				mConnectionSource += ", " + source;
			}

			return STATE_CONNECTING;
		}
	}

	public int reconnectFromError(String source) {
		synchronized (this) {
			PcClient client = PcClient.getInstance();
			if (client.getApiToken() == null && client.getAuthCookieKey() == null &&
			    client.getAuthCookieValue() == null) {
				return STATE_NOT_LOGGED_IN;
			} else if (client.isConnected()) {
				return STATE_CONNECTED;
			} else if (mError) {
				if (!mConnecting) {
					mConnectionSource = source;
					connect();
				} else {
					mConnectionSource += ", " + source;
				}

			} else if (!mConnecting) {
				mConnectionSource = source;
				connect();
			} else {
				mConnectionSource += ", " + source;
			}

			return STATE_CONNECTING;
		}
	}

	/**
	 * Reached only under this object's lock from the two public entry points; it clears the error
	 * and stamps the start time before login, so the timing covers the whole attempt.
	 */
	private void connect() {
		mConnecting = true;
		mError = false;
		mStartedConnecting = SystemClock.elapsedRealtime();
		PcClient client = PcClient.getInstance();
		client.loginWithSavedToken(this);
	}

	@Override
	public void success(String result) {
		onDoneConnecting();
	}

	@Override
	public void error(int code) {
		Log.d(TAG, "login error code: " + code);
		onDoneConnecting();
		mError = true;
		LocalNotifHelper.notifySocketStatusChanged(false, true);
	}

	@Override
	public void exception(Throwable ex) {
		Log.d(TAG, "login error", ex);
		onDoneConnecting();
		mError = true;
		LocalNotifHelper.notifySocketStatusChanged(false, true);
	}

	/**
	 * Leaves mConnecting untouched; the flags clear the existing task stack, and CLEAR_TASK is
	 * added only on API levels that support it.
	 */
	public void onReconnectFailed() {
		mError = true;
		LocalNotifHelper.notifySocketStatusChanged(false, true);
		Intent intent = new Intent(PureChat.getApplication(), EntryActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		PureChat.log(TAG, "EntryActivity from onReconnectFailed");
		PureChat.getApplication().startActivity(intent);
	}
}
