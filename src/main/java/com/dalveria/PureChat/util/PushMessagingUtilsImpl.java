package com.dalveria.PureChat.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.dalveria.PureChat.PureChat;
import com.dalveria.PureChat.api.PcClient;
import com.dalveria.PureChat.view.Utilities;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

public class PushMessagingUtilsImpl {

    public final static String PROPERTY_REG_ID = "registration_id";

    private static final String PROPERTY_APP_VERSION = "appVersion";

    private static final String TAG = "PureChat";

    private static final String SENDER_ID = "YOUR_SENDER_ID";

    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * Reuses the stored registration id when it is still valid for this app version, and registers
     * again otherwise. Without Play Services nothing is registered.
     */
    public static void start(Activity activity) {
        if (checkPlayServices(activity)) {
            String regid = PushMessagingUtilsImpl.getRegistrationId(activity.getApplicationContext());
            if (TextUtils.isEmpty(regid)) {
                PushMessagingUtilsImpl.registerInBackground(activity.getApplicationContext());
            } else {
                PushMessagingUtilsImpl.sendRegistrationIdToBackend(regid);
            }
        } else {
            if (PureChat.DEBUG) {
                Log.i(TAG, "No valid Google Play Services APK found.");
            }
        }
    }

    /**
     * Check the device to make sure it has the Google Play Services APK. If
     * it doesn't, display a dialog that allows users to download the APK from
     * the Google Play Store or enable it in the device's system settings.
     */
    private static boolean checkPlayServices(Activity activity) {
        boolean result = false;
        // A recoverable problem shows a dialog and returns false. An unsupported device finishes
        // the activity.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                // The dialog's result returns to the activity under request code 9000.
                GooglePlayServicesUtil.getErrorDialog(resultCode, activity, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                if (PureChat.DEBUG) {
                    Log.i(TAG, "This device is not supported.");
                }
                activity.finish();
            }
        } else {
            result = true;
        }

        return result;
    }

    /**
     * Gets the current registration id for application on GCM service, if there is one.
     * <p>
     *
     * @return registration id, or empty string if there is no existing registration id.
     */
    public static String getRegistrationId(Context context) {
        final SharedPreferences prefs = getGCMPreferences(context);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (TextUtils.isEmpty(registrationId)) {
            if (PureChat.DEBUG) {
                Log.i(TAG, "Registration not found.");
            }
            return "";
        }
        // Check if app was updated; if so, the stored registration id
        // is not returned.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = Utilities.getAppVersion(context);
        // An id saved under a different app version is treated as missing, so start registers
        // again.
        if (registeredVersion != currentVersion) {
            if (PureChat.DEBUG) {
                Log.i(TAG, "App version changed.");
            }
            return "";
        }
        return registrationId;
    }

    /**
     * Runs the registration asynchronously.
     * <p>
     * If it yields a registration id, the id and the app versionCode are stored in the
     * application's shared preferences and the id is sent to the backend.
     */
    private static void registerInBackground(final Context context) {
        // AsyncTask runs doInBackground off the main thread and onPostExecute back on it.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String msg = null;
                try {
                    Log.d("Push", "Register stuff goes here");
                } catch (Exception ex) {
                    msg = null;
                }
                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {
                // Only a non-empty id is stored and sent. A null or empty result leaves the stored
                // state unchanged.
                if (!TextUtils.isEmpty(msg)) {
                    PushMessagingUtilsImpl.storeRegistrationId(context, msg);
                    PushMessagingUtilsImpl.sendRegistrationIdToBackend(msg);
                }
            }
        }.execute(null, null, null);

    }

    public static void sendRegistrationIdToBackend() {
        sendRegistrationIdToBackend(getRegistrationId(PureChat.getApplication()));
    }

    /**
     * Any exception is swallowed, and its stack trace is printed only in debug mode.
     */
    public static void sendRegistrationIdToBackend(String regId) {
        try {
            if (!TextUtils.isEmpty(regId) && PcClient.getInstance().isConnected()) {
            }
        } catch (Exception ex) {
            if (PureChat.DEBUG)
                ex.printStackTrace();
        }
    }

    /**
     * The id and the app version are saved in one commit, so the version check always reads them
     * as a pair.
     */
    private static void storeRegistrationId(Context context, final String regId) {
        final SharedPreferences prefs = getGCMPreferences(context);
        int appVersion = Utilities.getAppVersion(context);
        if (PureChat.DEBUG) {
            Log.i(TAG, "Saving regId on app version " + appVersion);
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.commit();
    }

    /**
     * These are the app's default preferences, the same store PrefsHelper uses, so these key names
     * must not collide with its keys.
     */
    private static SharedPreferences getGCMPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }
}
