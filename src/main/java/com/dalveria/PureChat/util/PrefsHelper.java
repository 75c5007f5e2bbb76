/*
 * Wraps the app's default SharedPreferences behind a static instance that init must create before
 * getInstance or getPreferences are used, since sPrefsHelper is null until then. init also writes
 * defaults from three preference XML resources, copies the debug switches into PureChat's static
 * flags and, in debug mode, points RestClient's server, tracking and file URLs at stored
 * overrides. Most instance methods read one key with a fixed default, or write one key and commit
 * it.
 */
package com.dalveria.PureChat.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.dalveria.PureChat.PureChat;
import com.dalveria.PureChat.R;
import com.dalveria.PureChat.api.RestClient;

/**
 * Handle saving and restoring of settings
 */
public class PrefsHelper {
    public static final String PREF_SAVED_USERNAME = "saved_username";

    public static final String PREF_DEVICE_TOKEN = "deviceToken";

    public static final String PREF_ACTIVE_ID = "userId";

    public static final String PREF_ENTERSEND = "entersend";

    // Notifications
    public static final String PREF_NOTIF_ENABLED = "notifications_new_message";
    public static final String PREF_NOTIF_AVAILABLE = "notifications_available";
    public static final String PREF_NOTIF_RINGTONE = "notifications_new_message_ringtone";
    public static final String PREF_NOTIF_VIBRATE = "notifications_new_message_vibrate";
    public static final String PREF_NOTIF_CHAT_RINGTONE = "notifications_new_chat_ringtone";

    // chat widgets
    public static final String PREF_CHAT_BOXES = "chat_boxes_";

    // Contacts
    public static final String PREF_CONTACT_SORT = "contact_sort";
    public static final String PREF_CONTACT_WEBSITES = "contact_website";
    public static final String PREF_CONTACT_DATE_RANGE = "contact_date_range";
    public static final String PREF_CONTACT_DIRECTION = "contact_direction";

    // Debug
    public static final String PREF_DEBUG_HIDDEN = "debughide";
    public static final String PREF_DEBUG_ENABLED = "debug";
    public static final String PREF_DEBUG_URL = "debugUrl";
    public static final String PREF_DEBUG_TRACKING_URL = "debugTrackingUrl";
    public static final String PREF_DEBUG_FILE_URL = "debugFileUrl";
    public static final String PREF_DEBUG_SERVER_VER = "debugServerVer";
    public static final String PREF_DEBUG_PROT_VER = "debugProtVer";
    public static final String PREF_DEBUG_API_VER = "debugApiVer";
    public static final String PREF_DEBUG_MOCK_VER = "debugMockVer";
    public static final String PREF_DEBUG_FREEZE_TIMEOUT = "debugFreezeTimeout";

    /**
     * Null until init runs; each init call replaces it with a new instance.
     */
    public static PrefsHelper sPrefsHelper;
    Context mContext;
    SharedPreferences mPrefs;

    public static PrefsHelper getInstance() {
        return sPrefsHelper;
    }

    public static void init(Context context) {
        sPrefsHelper = new PrefsHelper(context);

        // With readAgain true the XML defaults are applied on every init, yet values already
        // stored are kept; only missing keys receive defaults.
        PreferenceManager.setDefaultValues(context, R.xml.pref_account, true);
        PreferenceManager.setDefaultValues(context, R.xml.pref_notification, true);
        PreferenceManager.setDefaultValues(context, R.xml.pref_debug, true);

        // Read after the defaults are written, so a first run already sees any defaults those XML
        // files declare for these keys.
        PureChat.DEBUG = sPrefsHelper.getDebugModeEnabled();
        PureChat.DEBUG_MOCK_VER = sPrefsHelper.mPrefs.getBoolean(PREF_DEBUG_MOCK_VER, false);


        // URLs are overridden only in debug mode, and an empty stored value leaves the current
        // URL; with nothing stored, the getters default to the current RestClient URL, so the
        // assignment leaves it unchanged.
        if (PureChat.DEBUG) {
            String url = sPrefsHelper.getDebugUrl();
            if (!TextUtils.isEmpty(url))
                RestClient.Urls.PURE_SERVER_URL = url;

            url = sPrefsHelper.getDebugTrackingUrl();
            if (!TextUtils.isEmpty(url))
                RestClient.Urls.PURE_TRACKING_URL = url;

            url = sPrefsHelper.getDebugFileUrl();
            if (!TextUtils.isEmpty(url))
                RestClient.Urls.PURE_FILE_URL = url;
        }
    }

    private PrefsHelper(Context context) {
        mContext = context;
        mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Static shortcut to the shared preferences; init must have run first.
     */
    public static SharedPreferences getPreferences() {
        return sPrefsHelper.mPrefs;
    }
    public void saveUsername(String username) {
        // commit writes synchronously and its boolean result is ignored here, as in every setter
        // of this class.
        mPrefs.edit().putString(PREF_SAVED_USERNAME, username).commit();
    }

    public String getSavedUsername() {
        return mPrefs.getString(PREF_SAVED_USERNAME, null);
    }

    public void saveUserId(String userId) {
        mPrefs.edit().putString(PREF_ACTIVE_ID, userId).commit();
    }

    public String getActiveUserId() {
        return mPrefs.getString(PREF_ACTIVE_ID, null);
    }

    public void setEnterSend(boolean isEnterSendButton) {
        mPrefs.edit().putBoolean(PREF_ENTERSEND, isEnterSendButton).commit();
    }

    public boolean getEnterSend() {
        return mPrefs.getBoolean(PREF_ENTERSEND, false);
    }

    public void setDeviceToken(String token) {
        mPrefs.edit().putString(PREF_DEVICE_TOKEN, token).commit();
    }

    public String getDeviceToken() {
        // Defaults to an empty string rather than null, so callers can test it with isEmpty.
        return mPrefs.getString(PREF_DEVICE_TOKEN, "");
    }

    public void setAvailabiltyNotification(boolean enabled) {
        mPrefs.edit().putBoolean(PREF_NOTIF_AVAILABLE, enabled).commit();
    }

    public boolean getAvailabiltyNotification() {
        // Both notification switches count as on when never set.
        return mPrefs.getBoolean(PREF_NOTIF_AVAILABLE, true);
    }

    public void setNewMessageNotification(boolean enabled) {
        mPrefs.edit().putBoolean(PREF_NOTIF_ENABLED, enabled).commit();
    }

    public boolean getNewMessageNotification() {
        return mPrefs.getBoolean(PREF_NOTIF_ENABLED, true);
    }

    public void showDebugMode() {
        // This class only ever writes false to this key, and getDebugModeHidden defaults to true,
        // so the debug option starts hidden until this is called.
        mPrefs.edit().putBoolean(PREF_DEBUG_HIDDEN, false).commit();
    }

    public boolean getDebugModeHidden() {
        return mPrefs.getBoolean(PREF_DEBUG_HIDDEN, true);
    }

    public void setDebugEnabled(boolean debugEnabled) {
        mPrefs.edit().putBoolean(PREF_DEBUG_ENABLED, debugEnabled).commit();
    }

    public boolean getDebugModeEnabled() {
        return mPrefs.getBoolean(PREF_DEBUG_ENABLED, false);
    }

    public void setDebugUrl(String url) {
        mPrefs.edit().putString(PREF_DEBUG_URL, url).commit();
    }

    public void setDebugTrackingUrl(String url) {
        mPrefs.edit().putString(PREF_DEBUG_TRACKING_URL, url).commit();
    }

    public void setDebugFileUrl(String url) {
        mPrefs.edit().putString(PREF_DEBUG_FILE_URL, url).commit();
    }

    public String getDebugUrl() {
        return mPrefs.getString(PREF_DEBUG_URL, RestClient.Urls.PURE_SERVER_URL);
    }
    public String getDebugTrackingUrl() {
        return mPrefs.getString(PREF_DEBUG_TRACKING_URL, RestClient.Urls.PURE_TRACKING_URL);
    }
    public String getDebugFileUrl() {
        return mPrefs.getString(PREF_DEBUG_FILE_URL, RestClient.Urls.PURE_FILE_URL);
    }
    public long getFreezeTimeout() {
        // In debug mode the value is stored as a string of seconds and converted to milliseconds:
        // "10" gives 10 * 1000 = 10000; outside debug mode it is fixed at 10000. A non-numeric
        // stored string makes Long.parseLong throw NumberFormatException.
        return getDebugModeEnabled() ? (Long.parseLong(mPrefs.getString(PREF_DEBUG_FREEZE_TIMEOUT, "10")) * 1000) : 10000L;
    }

    /**
     * Get the visibility of the chat box for the specified visitor
     *
     * @param id
     * @return
     */
    public boolean getVisitorWidgetEnabled(String id) {
        // One boolean per visitor under the prefix plus the id, so id "abc" uses key
        // "chat_boxes_abc"; a visitor never set counts as enabled.
        return mPrefs.getBoolean(PREF_CHAT_BOXES + id, true);
    }

    /**
     * Set the visibility of the chat box for the specified visitor
     *
     * @param id
     * @param enabled
     */
    public void setVisitorWidgetEnabled(String id, boolean enabled) {
        mPrefs.edit().putBoolean(PREF_CHAT_BOXES + id, enabled).commit();
    }

    /* Contact filter sort methods */
    /**
     * Get the setting for how the contact list is sorted. The default is 0.
     */

    public int getPrefContactSort() {
        return mPrefs.getInt(PrefsHelper.PREF_CONTACT_SORT, 0);
    }

    public void setPrefContactSort(int menuId) {
        // Stores the chosen menu id as the sort value that getPrefContactSort returns.
        mPrefs.edit().putInt(PrefsHelper.PREF_CONTACT_SORT, menuId).commit();
    }

    public String getPrefContactWebsites() {
        // Null when no website filter has been saved.
        return mPrefs.getString(PREF_CONTACT_WEBSITES, null);
    }

    public void setPrefContactWebsites(String websites) {
        mPrefs.edit().putString(PREF_CONTACT_WEBSITES, websites).commit();
    }

    public int getPrefContactDateRange() {
        // Returns 5 when no choice has been stored.
        return mPrefs.getInt(PREF_CONTACT_DATE_RANGE, 5);
    }

    public void setPrefContactDateRange(int whichRadioID) {
        mPrefs.edit().putInt(PREF_CONTACT_DATE_RANGE, whichRadioID).commit();
    }

    public Boolean getPrefContactDirection() {
        return mPrefs.getBoolean(PREF_CONTACT_DIRECTION, true);
    }

    public void setPrefContactDirection(Boolean direction) {
        mPrefs.edit().putBoolean(PREF_CONTACT_DIRECTION, direction).commit();
    }

    public double getStringAsDouble(String key, float defaultValue) {
        // Parses a string preference with Float.valueOf and widens it to double, so precision is
        // that of a float: "0.1" yields about 0.10000000149. A missing, empty or unparseable value
        // returns defaultValue.
        String value = mPrefs.getString(key, null);
        if (!TextUtils.isEmpty(value)) {
            try {
                return Float.valueOf(value);
            } catch (NumberFormatException ignored) {
            }
        }
        return defaultValue;
    }
}
