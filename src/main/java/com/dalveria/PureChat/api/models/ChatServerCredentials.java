/*
 * Holds what is needed to reach a chat server: user and account ids, an auth token or auth cookie
 * pair, server URL, room id, server version and a beta flag. fromJson builds the token-based form
 * from a JSON object, and the cookie-based constructor is the other way in. isSet treats the
 * object as usable once a server URL exists.
 */
package com.dalveria.PureChat.api.models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ChatServerCredentials is a parser class aka dto that is used to exchange data with the servers.
 */
public class ChatServerCredentials {
    public String mUserId;
    public String mChatserverAuthToken;
    public String mChatserverAuthCookieKey;
    public String mChatserverAuthCookieValue;
    public String mAccountId;
    public String mChatServerUrl;
    public String mAccountRoomId;
    public String mChatServerVersion;
    public boolean mBetaEnabled;

    public ChatServerCredentials() { }

    public ChatServerCredentials(String userId, String token, String accountId, String chatServerUrl, String accountRoomId, boolean betaEnabled, String chatServerVersion) {
        mUserId = userId;
        mChatserverAuthToken = token;
        mAccountId = accountId;
        mChatServerUrl = chatServerUrl;
        mAccountRoomId = accountRoomId;
        mBetaEnabled = betaEnabled;
        // A null version becomes "0", so this path always leaves a non-null version.
        mChatServerVersion = chatServerVersion == null ? "0" : chatServerVersion;
    }

    /**
     * Cookie-based form: the token may also be passed, and mChatServerVersion is left null here.
     */
    public ChatServerCredentials(String userId, String token, String accountId, String chatServerUrl, String accountRoomId, boolean betaEnabled, String chatserverAuthCookieKey, String chatserverAuthCookieValue) {
        mUserId = userId;
        mChatserverAuthToken = token;
        mAccountId = accountId;
        mChatServerUrl = chatServerUrl;
        mAccountRoomId = accountRoomId;
        mBetaEnabled = betaEnabled;
        mChatserverAuthCookieKey = chatserverAuthCookieKey;
        mChatserverAuthCookieValue = chatserverAuthCookieValue;
    }

    /**
     * Every string key is required and getString throws JSONException if one is missing; only
     * betaEnabled is optional and defaults to false. The cookie fields stay null, and "roomId"
     * feeds mAccountRoomId.
     */
    public static ChatServerCredentials fromJson(JSONObject json) throws JSONException {
        
        return new ChatServerCredentials(
                json.getString("userId"),
                json.getString("authToken"),
                json.getString("accountId"),
                json.getString("chatServerUrl"),
                json.getString("roomId"),
                json.optBoolean("betaEnabled", false),
                json.getString("chatServerVersion"));
    }

    /**
     * Checks only the URL, so an object with a URL but no token or cookie still counts as set.
     */
    public boolean isSet() {
        return (mChatServerUrl != null);
    }
}
