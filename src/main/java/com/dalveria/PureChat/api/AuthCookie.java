package com.dalveria.PureChat.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.dalveria.PureChat.PureChat;
import com.dalveria.PureChat.util.AESObfuscator;
import com.dalveria.PureChat.util.PreferenceObfuscator;

public class AuthCookie {

	private static final String TAG = "AuthCookie";

	private static final String PREFS_FILE_COOKIE = "com.dalveria.PureChat.cookie";
	private static final String PREF_COOKIE_KEY = "cookieKey";
	private static final String PREF_COOKIE_VALUE = "cookieValue";

    private static final String COOKIE_TAG = "purechatauth";
    private static final String COOKIE_STRING = "purechatauth";

	/**
	 * Salt for the AES preference obfuscator.
	 */
	private static final byte[] SALT = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

	private Context mContext;
	private String mUuid;
	private String mCookieKey;
	private String mCookieValue;

	public AuthCookie(Context context, String uuid) {
		mContext = context;
		mUuid = uuid;
        // Either half can come back null when nothing was stored or the read failed.
        String[] cookieInfo = retrieveStoredCookieInfo();
        mCookieKey = cookieInfo[0];
        mCookieValue = cookieInfo[1];
	}
	
	public String getCookieKey() {
		return mCookieKey;
	}

	public String getCookieValue() {
		return mCookieValue;
	}

	public void storeCookie(String cookie) {
		if(PureChat.DEBUG) {
			Log.d(TAG, "storing token");
		}

		// A null cookie, or any failure while parsing or saving, is logged in debug builds and
		// otherwise dropped. In that case the previous pair stays as it was.
		try {
            // Only cookie text that contains "purechatauth", in any letter case, is kept; anything
            // else is ignored. Only the first '=' splits, so "PureChatAuth=abc=1" gives key
            // "PureChatAuth" and value "abc=1".
            if(cookie.toLowerCase().contains(COOKIE_TAG)) {
                int index = cookie.indexOf("=");
                
                mCookieKey = cookie.substring(0, index);
                mCookieValue = cookie.substring(index + 1);

                // The memory fields are set before the write, so they hold the new pair even if
                // the commit fails.
                PreferenceObfuscator prefs = getPreferences();
                prefs.putString(PREF_COOKIE_KEY, mCookieKey);
                prefs.putString(PREF_COOKIE_VALUE, mCookieValue);
                prefs.commit();
            }
		} catch(Exception e) {
			if(PureChat.DEBUG) {
				Log.e(TAG, "Unable to store cookie.", e);
			}
		}
	}
	
	protected void clearCookie() {
		PreferenceObfuscator prefs = getPreferences();
		prefs.remove(PREF_COOKIE_KEY);
		prefs.remove(PREF_COOKIE_VALUE);
		prefs.commit();
		mCookieKey = null;
		mCookieValue = null;
	}
	
	private String[] retrieveStoredCookieInfo() {
		String key = null;
		String val = null;
		
		try {
			PreferenceObfuscator prefs = getPreferences();
			key = prefs.getString(PREF_COOKIE_KEY, null);
			val = prefs.getString(PREF_COOKIE_VALUE, null);
		} catch(Exception e) {
			if(PureChat.DEBUG) {
				Log.e(TAG, "Unable to retrieve cookie info.", e);
			}
		}

		if(PureChat.DEBUG) {
			Log.d(TAG, key != null ? "retrieved cookie key" : "retrieved NULL cookie key");
			Log.d(TAG, val != null ? "retrieved cookie value" : "retrieved NULL cookie value");
		}
		// Index 0 is the key and index 1 is the value, matching how the constructor reads them.
		return new String[] { key, val };
	}
	
	private PreferenceObfuscator getPreferences() {
		AESObfuscator obfuscator = new AESObfuscator(SALT, mContext.getPackageName(), mUuid);
		SharedPreferences sharedPrefs = mContext.getSharedPreferences(PREFS_FILE_COOKIE, Context.MODE_PRIVATE);
		return new PreferenceObfuscator(sharedPrefs, obfuscator);
	}
}
