/*
 * Application subclass that keeps its one instance in a static field for access from anywhere. At
 * startup it initialises the preferences, the chat client and the notification helper, in that
 * order. Logging goes to Android Log: debug level without a throwable, error level with one. On
 * logout it clears the room and operator stores, the transcript cache, notifications, canned
 * responses and visitor sessions, then stops ConnectionService.
 */
package com.dalveria.PureChat;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.util.Log;

import com.dalveria.PureChat.api.PcClient;
import com.dalveria.PureChat.ui.VisitorListFragment;
import com.dalveria.PureChat.util.CannedResponse;
import com.dalveria.PureChat.util.NotifHelper;
import com.dalveria.PureChat.util.OperatorStore;
import com.dalveria.PureChat.util.PrefsHelper;
import com.dalveria.PureChat.util.RoomStore;
import com.dalveria.PureChat.util.TranscriptCacheManager;

public class PureChat extends Application {
    public static boolean DEBUG;
    public static boolean DEBUG_MOCK_VER;

    private static PureChat sInstance;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the init calls, so getApplication already returns this instance while they
        // run.
        sInstance = this;
        PrefsHelper.init(this);
        PcClient.init(this);
        NotifHelper.init(this);
    }

    public static Context getApplication() {
        return sInstance;
    }

    public static void log(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void log(String tag, String msg, Throwable t) {
        Log.e(tag, msg, t);
    }

    public static void onLogout() {
        RoomStore.deleteAll();
        OperatorStore.deleteAll();
        TranscriptCacheManager.onLogout();
        NotifHelper.clear();
        ((NotificationManager) sInstance.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        NotifHelper.setCurrentlyDisplayedThreadId(NotifHelper.ROOM_NONE);
        CannedResponse.reset();
        VisitorListFragment.sessions.clear();
        // Stopping the service runs its onDestroy, which removes any pending freeze.
        sInstance.stopService(ConnectionService.getStartIntent(sInstance));
    }
}
