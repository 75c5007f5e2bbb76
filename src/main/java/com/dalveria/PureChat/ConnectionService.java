package com.dalveria.PureChat;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import com.dalveria.PureChat.api.NotConnectedException;
import com.dalveria.PureChat.api.PcClient;
import com.dalveria.PureChat.util.ConnectionManager;
import com.dalveria.PureChat.util.PrefsHelper;

/**
 * Started and bound by every connected screen. While a screen is bound the hub stays connected;
 * once the last one unbinds, the chat server is frozen after the freeze timeout (push channel on,
 * hub off). A new start or bind cancels the freeze and reconnects.
 */
public class ConnectionService extends Service {
	private static final String TAG = "ConnectionService";
	private final IBinder mBinder = new LocalBinder();
	private final Handler mHandler = new Handler();
	private final Runnable mFreeze = new Runnable() {
		@Override
		public void run() {
			try {
				PcClient.getInstance().freezeChatServer();
			} catch (NotConnectedException e) {
				PureChat.log(TAG, "freeze while disconnected", e);
			}
		}
	};

	public class LocalBinder extends Binder {
		public ConnectionService getService() {
			return ConnectionService.this;
		}
	}

	public static Intent getStartIntent(Context context) {
		return new Intent(context, ConnectionService.class);
	}

	private void stayConnected() {
		mHandler.removeCallbacks(mFreeze);
		ConnectionManager.sInstance.connectIfNeeded(TAG);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		stayConnected();
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		stayConnected();
		return mBinder;
	}

	@Override
	public void onRebind(Intent intent) {
		stayConnected();
	}

	@Override
	public boolean onUnbind(Intent intent) {
		mHandler.postDelayed(mFreeze, PrefsHelper.getInstance().getFreezeTimeout());
		return true;
	}

	@Override
	public void onDestroy() {
		mHandler.removeCallbacks(mFreeze);
	}

	public void onLogout() {
		mHandler.removeCallbacks(mFreeze);
		stopSelf();
	}
}
