package com.dalveria.PureChat.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.dalveria.PureChat.PureChat;
import com.dalveria.PureChat.util.AESObfuscator;
import com.dalveria.PureChat.util.PreferenceObfuscator;

public class ApiToken
{
	private static final String TAG = "ApiToken";

	private static final String PREFS_FILE_TOKEN = "com.dalveria.PureChat.token";
	private static final String PREF_TOKEN = "token";

	// Salt for the AES preference obfuscator.
	private static final byte[] SALT = new byte[] {
	    0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
	};

	private Context mContext;
	private String mUuid;
	private String mApiToken;

	public ApiToken(Context context, String uuid)
	{
		// Holds the application context rather than the caller's, so a long-lived ApiToken does
		// not keep an activity alive.
		mContext = context.getApplicationContext();
		mUuid = uuid;
		mApiToken = retrieveStoredToken();
	}

	protected String getToken()
	{
		return mApiToken;
	}

	protected void storeToken(String token)
	{
		if(PureChat.DEBUG) {
			Log.d(TAG, "storing token");
		}
		// Memory is updated before the write, so getToken returns the new token even if saving it
		// fails and the file still holds the old one.
		mApiToken = token;
		try {
			PreferenceObfuscator prefs = getPreferences();
			prefs.putString(PREF_TOKEN, token);
			prefs.commit();
		} catch(Exception e) {
			if(PureChat.DEBUG) {
				Log.e(TAG, "Unable to store token.", e);
			}
		}
	}

	protected void clearToken()
	{
		// Unlike storeToken, this method does not catch failures, so they reach the caller.
		// mApiToken is cleared only after the commit.
		PreferenceObfuscator prefs = getPreferences();
		prefs.remove(PREF_TOKEN);
		prefs.commit();
		mApiToken = null;
	}

	private String retrieveStoredToken()
	{
		String token = null;
		try {
			// A read error leaves the result null, the same as when no token was ever stored.
			token = getPreferences().getString(PREF_TOKEN, null);
		} catch(Exception e) {
			if(PureChat.DEBUG) {
				Log.e(TAG, "Unable to retrieve token.", e);
			}
		}

		if(PureChat.DEBUG) {
			Log.d(TAG, token != null ? "retrieved token" : "retrieved NULL token");
		}
		return token;
	}

	private PreferenceObfuscator getPreferences()
	{
		AESObfuscator obfuscator = new AESObfuscator(SALT, mContext.getPackageName(), mUuid);
		SharedPreferences sharedPrefs = mContext.getSharedPreferences(PREFS_FILE_TOKEN, Context.MODE_PRIVATE);
		return new PreferenceObfuscator(sharedPrefs, obfuscator);
	}
}
