/*
 * Wraps the chat service's HTTP API as static methods that build request parameters and send them
 * through one of two shared loopj clients. Each endpoint method assembles RequestParams or a JSON
 * StringEntity, then calls a verb helper (get, put, post, delete, or their Tracking and File
 * variants). The helper adds auth headers and cookies read from the PcClient singleton and
 * prefixes the relative path with a base URL held in Urls. Replies reach the caller's response
 * handler, usually an ApiResult, while getCannedResponses parses its reply itself. Headers and
 * cookie stores are set on the shared clients, so they stay for later requests; postSettings and
 * sendDelete skip loopj and use HttpURLConnection and Apache HttpClient directly.
 */
package com.dalveria.PureChat.api;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.StrictMode;
import android.util.Log;

import com.dalveria.PureChat.PcConsts;
import com.dalveria.PureChat.PureChat;
import com.dalveria.PureChat.api.models.AvailabilitySettings;
import com.dalveria.PureChat.api.models.BanHistory;
import com.dalveria.PureChat.api.models.ChatDetails;
import com.dalveria.PureChat.api.models.ChatList;
import com.dalveria.PureChat.api.models.ChatReport;
import com.dalveria.PureChat.api.models.GeolocationData;
import com.dalveria.PureChat.api.models.GetPlanWithLimitsDto;
import com.dalveria.PureChat.api.models.MobileUserSettings;
import com.dalveria.PureChat.api.models.OperatorStats;
import com.dalveria.PureChat.api.models.OperatorStatsSummary;
import com.dalveria.PureChat.api.models.Session;
import com.dalveria.PureChat.api.models.TabDetails;
import com.dalveria.PureChat.api.models.UserInfo;
import com.dalveria.PureChat.api.models.Visitor;
import com.dalveria.PureChat.util.CannedResponse;
import com.dalveria.PureChat.util.PrefsHelper;
import com.dalveria.PureChat.view.Utilities;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.entity.UrlEncodedFormEntity;
import cz.msebera.android.httpclient.client.methods.CloseableHttpResponse;
import cz.msebera.android.httpclient.client.methods.HttpEntityEnclosingRequestBase;
import cz.msebera.android.httpclient.entity.ContentType;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.impl.client.CloseableHttpClient;
import cz.msebera.android.httpclient.impl.client.HttpClients;
import cz.msebera.android.httpclient.impl.cookie.BasicClientCookie;
import cz.msebera.android.httpclient.message.BasicNameValuePair;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RestClient {
	private static final String TAG = "RestClient";

	/**
	 * Serves threads that have a Looper; loopj posts the handler callbacks back through that
	 * thread's Looper.
	 */
	private static AsyncHttpClient asyncClient = new AsyncHttpClient();
	/**
	 * Serves threads without a Looper; SyncHttpClient runs the request blocking on the calling
	 * thread and calls the handler there. Typed as AsyncHttpClient so both clients share the same
	 * header and cookie calls.
	 */
	private static AsyncHttpClient syncClient = new SyncHttpClient();

	/**
	 * Needed to build PersistentCookieStore and for the entity-based post calls; while it is null,
	 * every cookie-store step below is skipped.
	 */
	private static Context mContext;

	/**
	 * Keeps only the first context passed; later calls leave the stored context unchanged.
	 */
	public static void setContext(Context context) {
		if (mContext == null) {
			mContext = context;
		}
	}

	public static Context getContext() {
		return mContext;
	}

	/**
	 * Picks the client by whether the current thread has a Looper. A plain background thread, such
	 * as an AsyncTask worker, gets syncClient; the main thread gets asyncClient.
	 */
	private static AsyncHttpClient getClient() {
		if (Looper.myLooper() == null) {
			if (PureChat.DEBUG) {
				Log.d(TAG, "************************************My looper is null************************************");
			}
			return syncClient;
		} else {
			return asyncClient;
		}
	}

	/**
	 * Short overloads pass null params; the three-argument forms replace null with an empty
	 * RequestParams before adding auth.
	 */
	public static void get(String url, AsyncHttpResponseHandler responseHandler) {
		get(url, null, responseHandler);
	}

	public static void getTracking(String url, AsyncHttpResponseHandler responseHandler) {
		getTracking(url, null, responseHandler);
	}

	public static void put(String url, AsyncHttpResponseHandler responseHandler) {
		put(url, null, responseHandler);
	}

	public static void putTracking(String url, AsyncHttpResponseHandler responseHandler) {
		putTracking(url, null, responseHandler);
	}

	public static void post(String url, AsyncHttpResponseHandler responseHandler) {
		post(url, null, responseHandler);
	}

	public static void postTracking(String url, AsyncHttpResponseHandler responseHandler) {
		postTracking(url, null, responseHandler);
	}

	/**
	 * Adds the auth cookie through setToken but not the X-API-Token header itself; that header is
	 * sent only if an earlier call already put it on the shared client.
	 */
	public static void get(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
		if (params == null) {
			params = new RequestParams();
		}

		setToken(params);
		getClient().get(getAbsoluteUrl(url), params, responseHandler);
		return;
	}

	/**
	 * Sends no query parameters and uses setAuth, which also puts the token header and the cookie
	 * header on both clients.
	 */
	public static void getNoParams(String url, AsyncHttpResponseHandler responseHandler) {
		setAuth();
		setXAPIToken();
		getClient().get(getAbsoluteUrl(url), responseHandler);
	}

	/**
	 * Same flow as get, but against the tracking host and with the X-API-Token header added.
	 */
	public static void getTracking(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
		if (params == null) {
			params = new RequestParams();
		}

		setToken(params);
		setXAPIToken();
		getClient().get(getAbsoluteTrackingUrl(url), params, responseHandler);
	}

	/**
	 * Same flow as getTracking, but against the file host.
	 */
	public static void getFile(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
		if (params == null) {
			params = new RequestParams();
		}

		setToken(params);
		setXAPIToken();
		getClient().get(getAbsoluteFileUrl(url), params, responseHandler);
	}

	/**
	 * Form parameters go in the PUT body; only the auth cookie is added here.
	 */
	public static void put(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
		if (params == null) {
			params = new RequestParams();
		}
		setToken(params);
		getClient().put(getAbsoluteUrl(url), params, responseHandler);
	}

	/**
	 * Tracking-host PUT with both the auth cookie and the X-API-Token header.
	 */
	public static void putTracking(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
		if (params == null) {
			params = new RequestParams();
		}
		setToken(params);
		setXAPIToken();
		getClient().put(getAbsoluteTrackingUrl(url), params, responseHandler);
	}

	public static void putFile(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
		if (params == null) {
			params = new RequestParams();
		}
		setToken(params);
		setXAPIToken();
		getClient().put(getAbsoluteFileUrl(url), params, responseHandler);
	}

	/**
	 * Form-encoded POST to the main API host; only the auth cookie is added here.
	 */
	public static void post(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
		if (params == null) {
			params = new RequestParams();
		}
		setToken(params);
		getClient().post(getAbsoluteUrl(url), params, responseHandler);
	}

	public static void postTracking(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
		if (params == null) {
			params = new RequestParams();
		}
		setToken(params);
		setXAPIToken();
		getClient().post(getAbsoluteTrackingUrl(url), params, responseHandler);
	}

	public static void postFile(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
		if (params == null) {
			params = new RequestParams();
		}
		setToken(params);
		setXAPIToken();
		getClient().post(getAbsoluteFileUrl(url), params, responseHandler);
	}

	/**
	 * Sends a raw JSON body to the file host. The empty RequestParams only drives setToken's
	 * cookie and header setup. mContext is passed to loopj, which groups requests under it.
	 */
	public static void postFile(String url, StringEntity entity, AsyncHttpResponseHandler responseHandler) {
		setToken(new RequestParams());
		setXAPIToken();
		getClient().post(mContext, getAbsoluteFileUrl(url), entity, "application/json", responseHandler);
	}

	/**
	 * Same as the entity form of postFile, but against the main API host.
	 */
	public static void postJson(String url, StringEntity entity, AsyncHttpResponseHandler responseHandler) {
		setToken(new RequestParams());
		setXAPIToken();
		getClient().post(mContext, getAbsoluteUrl(url), entity, "application/json", responseHandler);
	}

	/**
	 * Uses setAuth rather than setToken, so the plain token header is sent along with the cookie
	 * and X-API-Token.
	 */
	public static void delete(String url, AsyncHttpResponseHandler responseHandler) {
		setAuth();
		setXAPIToken();

		getClient().delete(getAbsoluteUrl(url), responseHandler);
	}

	/**
	 * For DELETE, loopj appends params to the URL as a query string.
	 */
	public static void delete(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
		if (params == null) {
			params = new RequestParams();
		}

		setAuth();
		setXAPIToken();

		getClient().delete(getAbsoluteUrl(url), params, responseHandler);
	}

	/**
	 * Runs an AsyncTask that POSTs the array as a JSON body over HttpURLConnection and only logs
	 * the reply; the caller gets no result or callback.
	 */
	public static void postSettings(final String urlString, final JSONArray array) {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				try {
					URL url = new URL(getAbsoluteUrl(urlString));

					HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

					urlConnection.setDoOutput(true);
					urlConnection.setDoInput(true);

					// Headers must be set before the body is written, because request properties
					// can't change once output has started.
					setAuthSettings(urlConnection);
					urlConnection.setRequestProperty("Accept", "application/json");
					urlConnection.setRequestProperty("Content-Type", "application/json");
					urlConnection.setRequestMethod("POST");
					// Only the connect timeout is set here; reading the response uses the
					// connection's default.
					final int TIMEOUT_MS = 7 * 1000;
					urlConnection.setConnectTimeout(TIMEOUT_MS);

					// Encoded as UTF-8 so the bytes match the declared JSON content type.
					byte[] postData = array.toString().getBytes("UTF-8");

					OutputStream os = urlConnection.getOutputStream();
					os.write(postData);
					os.close();

					StringBuilder sb = new StringBuilder();
					// getResponseCode sends the request if needed and blocks until the status line
					// arrives.
					sb.append(urlConnection.getResponseCode()).append(" ").append(urlConnection.getResponseMessage())
							.append("\n");

					// HttpURLConnection reports the status line under a null key; the loop skips
					// it because it was already appended above.
					Map<String, List<String>> map = urlConnection.getHeaderFields();
					for (Map.Entry<String, List<String>> entry : map.entrySet()) {
						if (entry.getKey() == null)
							continue;
						sb.append(entry.getKey()).append(": ");

						List<String> headerValues = entry.getValue();
						Iterator<String> it = headerValues.iterator();
						// Several values for one header are joined with ", ", e.g. two Set-Cookie
						// values a and b give "Set-Cookie: a, b".
						if (it.hasNext()) {
							sb.append(it.next());

							while (it.hasNext()) {
								sb.append(", ").append(it.next());
							}
						}
						sb.append("\n");
					}
					System.out.println(sb);
					Log.d("TestPost", "Json Array: " + array.toString() + postData);

				} catch (Exception e) {
					// Any URL or I/O failure is logged and swallowed; the task still finishes and
					// onPostExecute runs with null.
					Log.e("TestPost", "AAAHHHHH");
					e.printStackTrace();
				}

				return null;
			}

			@Override
			protected void onPostExecute(String s) {
				Log.e("TestPost", "Are we good?");
			}
		}.execute(new Void[]{null, null, null});
	}

	/**
	 * Sets the token header on both clients and the cookie header on the current thread's client.
	 * When key, value and context are all present, it also adds the cookie header to both clients
	 * and installs a cookie store holding the auth cookie.
	 */
	private static void setAuth() {
		String token = PcClient.getInstance().mApiToken.getToken();
		if (token != null) {
			syncClient.addHeader("token", token);
			asyncClient.addHeader("token", token);
		}

		String authCookieKey = PcClient.getInstance().mAuthCookie.getCookieKey();
		String authCookieValue = PcClient.getInstance().mAuthCookie.getCookieValue();

		getClient().setAuthenticationPreemptive(true);
		if (authCookieKey != null) getClient().addHeader(authCookieKey, authCookieValue);
		if (authCookieKey != null && authCookieValue != null && mContext != null) {
			syncClient.addHeader(authCookieKey, authCookieValue);
			asyncClient.addHeader(authCookieKey, authCookieValue);

			// Each call builds a fresh PersistentCookieStore over the context and adds the auth
			// cookie for every host under the service domain with path "/".
			PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
			BasicClientCookie newCookie = new BasicClientCookie(authCookieKey, authCookieValue);
			newCookie.setDomain(".chatservice.example");
			newCookie.setPath("/");
			myCookieStore.addCookie(newCookie);

			getClient().setCookieStore(myCookieStore);
		}
	}

	/**
	 * Mirrors setAuth for a raw HttpURLConnection: the token goes under both "token" and
	 * "X-API-Token", and the cookie key and value become a header only when both are non-null.
	 */
	private static void setAuthSettings(HttpURLConnection urlConnection) {
		String token = PcClient.getInstance().mApiToken.getToken();
		if (token != null) {
			urlConnection.setRequestProperty("token", token);
			urlConnection.setRequestProperty("X-API-Token", token);
		}

		String authCookieKey = PcClient.getInstance().mAuthCookie.getCookieKey();
		String authCookieValue = PcClient.getInstance().mAuthCookie.getCookieValue();

		if (authCookieKey != null && authCookieValue != null) {
			urlConnection.setRequestProperty(authCookieKey, authCookieValue);
		}
	}

	/**
	 * Called by the verb helpers to attach the auth cookie before each request.
	 */
	private static void setToken(RequestParams params) {
		PcClient.getInstance().mApiToken.getToken();

		setAuthCookie(params);
	}

	/**
	 * Does nothing unless both cookie key and value are set. With them, it adds the cookie as a
	 * header; with a context, it also installs the cookie store and sends key and value as Basic
	 * auth user and password. Only the client for the current thread is touched, unlike setAuth.
	 */
	private static void setAuthCookie(RequestParams params) {
		String authCookieKey = PcClient.getInstance().mAuthCookie.getCookieKey();
		String authCookieValue = PcClient.getInstance().mAuthCookie.getCookieValue();

		if (authCookieKey != null && authCookieValue != null) {
			getClient().setAuthenticationPreemptive(true);
			getClient().addHeader(authCookieKey, authCookieValue);

			if (mContext != null) {
				PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
				BasicClientCookie newCookie = new BasicClientCookie(authCookieKey, authCookieValue);
				newCookie.setDomain(".chatservice.example");
				newCookie.setPath("/");
				myCookieStore.addCookie(newCookie);

				getClient().setCookieStore(myCookieStore);
				getClient().setBasicAuth(authCookieKey, authCookieValue);
				getClient().addHeader(authCookieKey, authCookieValue);
			}
		}
	}

	/**
	 * Adds the header to both shared clients, so whichever thread sends next carries it.
	 */
	private static void setXAPIToken() {
		String token = PcClient.getInstance().mApiToken.getToken();
		if (token != null) {
			syncClient.addHeader("X-API-Token", token);
			asyncClient.addHeader("X-API-Token", token);
		}
	}

	private static String getAbsoluteUrl(String relativeUrl) {
		return Urls.PURE_SERVER_URL + relativeUrl;
	}

	private static String getAbsoluteTrackingUrl(String relativeUrl) {
		return Urls.PURE_TRACKING_URL + relativeUrl;
	}

	private static String getAbsoluteFileUrl(String relativeUrl) {
		return Urls.PURE_FILE_URL + relativeUrl;
	}

	/**
	 * Base hosts and endpoint paths. The three public bases are mutable statics read when each
	 * request is built, so switching them affects every later call.
	 */
	public static class Urls {
		// Urls
		private static final String BETA_SERVER_URL_RELEASE = "https://api.beta-aws.chatservice.example/"; // beta
		private static final String PURE_SERVER_URL_RELEASE = "https://api.chatservice.example/"; // prod
		private static final String BETA_TRACKING_URL_RELEASE = "https://visitors.beta-aws.chatservice.example/"; // beta
		private static final String PURE_TRACKING_URL_RELEASE = "https://visitors.chatservice.example/"; // prod

		private static final String BETA_FILE_URL_RELEASE = "https://files.beta-aws.chatservice.example/";
		private static final String PURE_FILE_URL_RELEASE = "https://files.chatservice.example/";

		/**
		 * Set at class load by setDefaultUrl; setBetaUrl and setDefaultUrl always change all three
		 * together.
		 */
		public static String PURE_SERVER_URL;
		public static String PURE_TRACKING_URL;
		public static String PURE_FILE_URL;

		// Api Versions
		private static final String API_VERSION_STR = Double.toString(4);

		// Endpoints
		private static final String TRANSCRIPTS = "api/transcripts/";
		private static final String SESSION = "api/session/me";
		private static final String REPORTS = "api/reports/chats/";
		private static final String TRANSCRIPT_DETAILS = "api/transcripts/Details/";
		private static final String TRANSCRIPT_DELETE = "api/transcripts/deleteselected/";
		private static final String TRANSCRIPT_DELETE_ALL = "api/transcripts/deletesall/";
		private static final String EMAIL_TRANSCRIPT = "api/Email/";
		private static final String PREVIOUS_CHATS = "api/transcripts/related/";
		private static final String NEW_PASSWORD = "Home/MobileForgotPassword";
		private static final String USER_SETTINGS = "api/usersettings";
		/**
		 * API_VERSION_STR is Double.toString(4), which is "4.0", so this path reads
		 * "api/4.0/User/settings/mobile".
		 */
		private static final String MOBILE_USER_SETTINGS = "api/" + API_VERSION_STR + "/User/settings/mobile";
		private static final String ADMIN_NOTIFICATIONS = "api/AdminNotifications/GetAdminNotification";
		private static final String DISMISS_NOTIFICATION = "api/AdminNotifications/Notification/";
		private static final String CANNED_RESPONSES = "api/" + API_VERSION_STR + "/CannedResponse/";
		private static final String GEOLOCATION = "api/" + API_VERSION_STR + "/Geolocation/";
		private static final String USERINFO = "api/" + API_VERSION_STR + "/User/Info/";
		private static final String STATS = "api/" + API_VERSION_STR + "/User/OperatorStats/";
		private static final String CURRENT_PLAN = "api/accounting/plans/currentwithlimits";

		private static final String BAN_HISTORY = "api/account/bannedips";
		private static final String BAN_IP = "api/account/banipaddressfromclosedchat/";
		private static final String MODIFY_BAN_IP = "api/transcripts/ModifyIPBanSettings/";
		private static final String MODIFY_BAN_IP_NEW = "Api/IPAddresses/";
		private static final String MODIFY_CHAT_DETAILS = "api/transcripts/details/";

		private static final String SCHEDULE = "api/" + API_VERSION_STR + "/User/DeviceAvailabilitySettings";
		private static final String POST_SCHEDULES = "api/" + API_VERSION_STR + "/User/Schedules";
		private static final String WIDGET_RESOURCES = "api/widgets/resources/";
		private static final String VERSION_CHECK = "api/" + API_VERSION_STR + "/User/MobileVersionCheck";

		/**
		 * getUnfurlInfo appends an already encoded URL and a trailing "/" to this prefix.
		 */
		public static final String UNFURL_INFO = "api/unfurl?url=";
		public static final String START_CHAT = "api/sessionevents/broadcasttovisitor/";
		public static final String GET_HISTORY = "api/visitorhistory/gethistory/";
		public static final String SAVE_VISITOR = "api/contact/";
		public static final String LOGGER = "ajaxlogger/log";
		public static final String USERS = "api/users/";
		public static final String WIDGET = "api/widgets/";

		public final static String CONTACTS = "api/contacts/";
		public final static String USER = "api/user/";
		/**
		 * Starts with a slash because it follows a widget id, as in getContactTabs' "api/widgets/"
		 * + id + "/customcontacttabs/".
		 */
		public final static String CONTACT_TABS = "/customcontacttabs/";
		public final static String CONTACT_TAGS = "api/contacts/tags/";
		public final static String TRANSCRIPT_TAGS = "api/transcripts/tags/";
		public final static String TAGS = "api/tags/";

		public final static String REFRESH_TOKEN = "api/Authorization/RefreshToken/";

		// App settings used for the maintenance check
		public static final String MAINTENANCE_BETA = "https://beta.chatservice.example/assets/app_settings.json";
		/**
		 * Absolute URLs fetched by getMaintenanceCheck without any base prefix.
		 */
		public static final String MAINTENANCE_PROD = "https://app.chatservice.example/assets/app_settings.json";

		public static final String AFFILIATES = "api/affiliates/";
		/**
		 * Placed between a user name and nothing else, e.g. "api/users/" + "bob" + "/available/".
		 */
		public static final String AVAILABILITY = "/available/";

		public static final String UPLOAD_FILE = "api/files/";
		public static final String UPLOAD_FILE_TEST = "api/files/test/";
		public static final String FINALIZE_FILE = "api/files/finalize/";
		public static final String SIGNUP_EMAIL = "email/signup?src=android";


		static {
			// Production hosts are active until setBetaUrl is called.
			setDefaultUrl();
		}

		/**
		 * Built from the current base at call time, so it follows a switch to beta.
		 */
		public static String getForgotPwUrl() {
			return PURE_SERVER_URL + "Home/RemoteForgotPassword";
		}

		public static void setDefaultUrl() {
			PURE_SERVER_URL = PURE_SERVER_URL_RELEASE;
			PURE_TRACKING_URL = PURE_TRACKING_URL_RELEASE;
			PURE_FILE_URL = PURE_FILE_URL_RELEASE;
		}

		public static void setBetaUrl() {
			PURE_SERVER_URL = BETA_SERVER_URL_RELEASE;
			PURE_TRACKING_URL = BETA_TRACKING_URL_RELEASE;
			PURE_FILE_URL = BETA_FILE_URL_RELEASE;
		}
	}

	/**
	 * Eight ordered string codes, "0" for ALL through "7" for OFF.
	 */
	public static class LogLevel {
		public static final String ALL = "0";
		public static final String TRACE = "1";
		public static final String DEBUG = "2";
		public static final String INFO = "3";
		public static final String WARN = "4";
		public static final String ERROR = "5";
		public static final String FATAL = "6";
		public static final String OFF = "7";
	}

	// Implementations
	public static void getCurrentPlan(ApiResult<GetPlanWithLimitsDto> result) {
		get(Urls.CURRENT_PLAN, result);
	}

	// Ban
	public static void modifyBanIpSettings(String bannedIpId, boolean enabled, ApiResult result) {
		// The id is appended to the path as given, with no encoding.
		String url = Urls.MODIFY_BAN_IP_NEW + bannedIpId;

		Log.d("Ban URL: ", Urls.MODIFY_BAN_IP_NEW + bannedIpId + " Param: Banned: " + (enabled ? "false" : "true"));

		RequestParams params = new RequestParams();
		// Inverted on purpose in the request: enabled true sends Banned=false, and enabled false
		// sends Banned=true.
		params.add("Banned", enabled ? "false" : "true");

		put(url, params, result);
	}

	public static void banIp(String ipAddress, String chatId, String notes, ApiResult result) {
		RequestParams params = new RequestParams();
		params.add("chatID", chatId);
		params.add("visitorIPAddressId", "-1");
		params.add("visitorIPAddress", ipAddress);
		params.add("performBan", "true");
		// Read from PcClient's stored credentials at call time, so credentials must be loaded
		// before calling.
		params.add("accountId", PcClient.getInstance().mChatServerCredentials.mAccountId);
		params.add("notes", notes);

		post(Urls.BAN_IP, params, result);
	}

	// Mobile Specific Calls

	public static void getLocationInfo(String chatId, ApiResult<GeolocationData> result) {
		// The chat id is joined into the query string unencoded; get then adds its own empty
		// params.
		String url = Urls.GEOLOCATION + "?chatId=" + chatId;
		get(url, result);
	}

	public static void getUserInfo(String userId, ApiResult<UserInfo> result) {
		String url = Urls.USERINFO + userId;
		get(url, result);
	}

	public static void getMyStats(ApiResult<OperatorStats> result) {
		get(Urls.STATS, result);
	}

	public static void getStats(String userId, ApiResult<OperatorStats> result) {
		// Same endpoint as getMyStats with an id filter, e.g. "api/4.0/User/OperatorStats/?id=17".
		String url = Urls.STATS + "?id=" + userId;
		get(url, result);
	}

	public static void getAllStats(ApiResult<OperatorStatsSummary> result) {
		String url = Urls.STATS + "?all=true";
		get(url, result);
	}

	/**
	 * Requests transcripts by number of days back rather than by page.
	 */
	public static void getTranscripts(int dayRange, ApiResult<ChatList> result) {
		RequestParams params = new RequestParams();
		params.put("dayRange", Integer.toString(dayRange));

		get(Urls.TRANSCRIPTS, params, result);
	}

	public static void getTranscripts(int pageNumber, int pageSize, ApiResult<ChatList> result) {
		RequestParams params = new RequestParams();
		params.put("page", Integer.toString(pageNumber));
		params.put("pageSize", Integer.toString(pageSize));
		// Both paged variants send a fixed Range of 5.
		params.put("Range", 5);

		get(Urls.TRANSCRIPTS, params, result);
	}

	public static void getTranscripts(int pageNumber, int pageSize, int widgetId, String name,
			ApiResult<ChatList> result) {
		RequestParams params = new RequestParams();
		params.put("page", Integer.toString(pageNumber));
		params.put("pageSize", Integer.toString(pageSize));
		// A widgetId of 0 sends an empty chatStatus: 0 gives "", 42 gives "42".
		params.put("chatStatus", (widgetId == 0 ? "" : Integer.toString(widgetId)));
		params.put("filterType", name);
		params.put("Range", 5);

		get(Urls.TRANSCRIPTS, params, result);
	}

	public static void getTranscriptDetails(String transcriptId, ApiResult<ChatDetails> result) {
		String url = Urls.TRANSCRIPT_DETAILS + transcriptId;

		get(url, result);
	}

	public static void getWidgetResources(String widgetId, ApiResult<Object> result) {
		String url = Urls.WIDGET_RESOURCES + widgetId;
		get(url, result);
	}

	public static void getSession(ApiResult<Session> result) {
		get(Urls.SESSION, result);
	}

	public static void sendTranscript(String transcriptId, String email, ApiResult result) {
		RequestParams params = new RequestParams();
		params.put("transcriptId", transcriptId);
		params.put("emails", email);
		// The sender's user id comes from the stored credentials, not from a parameter.
		params.put("userId", PcClient.getInstance().mChatServerCredentials.mUserId);

		post(Urls.EMAIL_TRANSCRIPT, params, result);
	}

	public static void getPreviousChats(String transcriptId, ApiResult<ChatDetails[]> result) {
		RequestParams params = new RequestParams();
		params.put("includeMessages", "true");
		// Asks for one earlier chat, with its messages.
		params.put("previousCount", 1);
		params.put("chatId", transcriptId);

		// The transcript id is sent twice: in the path and as the chatId query value.
		String url = Urls.PREVIOUS_CHATS + transcriptId;

		get(url, params, result);
	}

	public static void getVisitorHistory(String visitorUid, ApiResult<Object[]> result) {
		String accountId = PcClient.getInstance().mChatServerCredentials.mAccountId;
		// Goes to the tracking host, e.g. uid "v1" and account "a9" give
		// "api/visitorhistory/gethistory/v1/a9".
		String url = Urls.GET_HISTORY + visitorUid + "/" + accountId;
		getTracking(url, result);
	}

	public static void saveVisitorDetails(Visitor visitor, ApiResult<Object> result) {
		String accountId = PcClient.getInstance().mChatServerCredentials.mAccountId;

		// Create Params
		RequestParams params = new RequestParams();
		params.put("accountId", accountId);
		params.put("additionalDetails", "");
		params.put("avatarUrl", "");
		params.put("company", visitor.Company);
		params.put("contactUid", visitor.VisitorUID);
		params.put("email", visitor.Email);
		params.put("firstName", visitor.FirstName);
		params.put("lastName", visitor.LastName);
		params.put("phone", visitor.Phone);
		params.put("originalWidgetId", visitor.getWidgetId());

		// Make Request
		setXAPIToken();
		String url = Urls.SAVE_VISITOR + accountId + "/" + visitor.VisitorUID;
		// put adds only the cookie through setToken, so setXAPIToken was called just above to put
		// the API token header on the shared clients first.
		put(url, params, result);
	}

	public static void startChat(String visitorUid, ApiResult<Object> result) {
		String userId = PcClient.getInstance().mChatServerCredentials.mUserId;

		// Create Params
		RequestParams params = new RequestParams();
		params.put("eventName", "purechat:startChat");
		params.put("visitorId", visitorUid);
		// The "[]" suffix marks the key as an array field for the server.
		params.put("operatorJoinIds[]", userId);

		// Make Request
		postTracking(Urls.START_CHAT, params, result);
	}

	/**
	 * Takes no ApiResult: the reply is parsed here and passed to
	 * CannedResponse.refreshCannedResponses, and both parse and network failures are only logged.
	 */
	public static void getCannedResponses() {
		get(Urls.CANNED_RESPONSES, new TextHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString) {
				JSONObject json;
				try {
					// Expects a JSON object at the top level; an array or malformed text lands in
					// the catch below.
					json = new JSONObject(responseString);
					CannedResponse.refreshCannedResponses(json);
				} catch (JSONException e) {
					PureChat.log(TAG, "Error parsing canned responses. ", e);
					e.printStackTrace();
				}						
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				PureChat.log(TAG, "Error getting canned responses. ", throwable);
				throwable.printStackTrace();
			}
		});
	}

	public static void postCannedResponse(CannedResponse newCannedResponse, boolean isPublic,
			ApiResult<CannedResponse> result) {
		RequestParams params = new RequestParams();
		// Id 0 marks a new response, so the Id field is left out; any other id is sent so the
		// server updates that entry.
		if (newCannedResponse.Id != 0) {
			params.put("Id", Integer.toString(newCannedResponse.Id));
		}
		params.put("makePublic", Boolean.toString(isPublic));
		params.put("Name", newCannedResponse.Name);
		params.put("Content", newCannedResponse.Content);
		params.put("Shortcut", newCannedResponse.Shortcut);
		params.put("WidgetId", newCannedResponse.WidgetId);

		post(Urls.CANNED_RESPONSES, params, result);
	}

	public static void deleteCannedResponse(int id, ApiResult<CannedResponse> result) {
		// E.g. id 12 gives "api/4.0/CannedResponse/Delete/12", sent as a POST with no params of
		// its own.
		String url = Urls.CANNED_RESPONSES + "Delete/" + id;
		post(url, result);
	}

	public static void getDeviceAvailabilitySettings(ApiResult<AvailabilitySettings[]> result) {

		RequestParams params = new RequestParams();
		params.put("connectionId", PcClient.getInstance().mConnectionId);
		params.put("deviceType", Integer.toString(PcConsts.DeviceType.DEVICE_TYPE));

		// Retries only when get throws before the request is queued; network errors after that go
		// to result. Each throw adds one to numTries, and the fourth (numTries 4 > 3) stops the
		// loop and calls result.error, so at most four attempts are made.
		boolean retry = true;
		int numTries = 0;
		while (retry) {
			try {
				get(Urls.SCHEDULE, params, result);
				retry = false;
			} catch (Exception exception) {
				if (PureChat.DEBUG) {
					Log.d(TAG, "Unable to get availability settings", exception);
				}
				numTries += 1;
				if (numTries > 3) {
					retry = false;
					result.error(exception);
				}
			}
		}

	}

	public static void postDeviceAvailabilitySettings(JSONObject jsonObject, ApiResult<AvailabilitySettings> result) {
		RequestParams params = new RequestParams();
		// A missing key throws JSONException; the fields read before it stay in params and the
		// POST is still sent.
		try {
			params.put("WidgetType", jsonObject.getString("WidgetType"));
			params.put("AvailableStartMinutes", jsonObject.getString("AvailableStartMinutes"));
			params.put("AvailableStopMinutes", jsonObject.getString("AvailableStopMinutes"));
			params.put("Enabled", jsonObject.getString("Enabled"));
			params.put("AvailableDays", jsonObject.getString("AvailableDays"));
			params.put("AvailableTimeZone", jsonObject.getString("AvailableTimeZone"));
		} catch (Exception exception) {
			if (PureChat.DEBUG) {
				Log.d(TAG, "Unable to set availability settings", exception);
			}
		}
		post(Urls.SCHEDULE, params, result);
	}

	public static void postVersionCheck(ApiResult<Object> result) {
		RequestParams params = new RequestParams();
		try {
			// A failure reading the app version is only logged; the check is then posted without a
			// version and perhaps without source.
			params.put("version", Utilities.getAppVersion(PureChat.getApplication()));
			params.put("source", "android");
		} catch (Exception exception) {
			if (PureChat.DEBUG) {
				Log.d(TAG, "Unable to set version check", exception);
			}
		}
		post(Urls.VERSION_CHECK, params, result);
	}

	public static void getAdminNotifications(ApiResult<Object> result) {
		String userId = PcClient.getInstance().mChatServerCredentials.mUserId;
		RequestParams params = new RequestParams();
		params.put("userId", userId);
		get(Urls.ADMIN_NOTIFICATIONS, params, result);
	}

	public static void dismissAdminNotification(int notificationId, ApiResult<Object> result) {
		String userId = PcClient.getInstance().mChatServerCredentials.mUserId;
		RequestParams params = new RequestParams();
		params.put("userId", userId);
		String url = Urls.DISMISS_NOTIFICATION + notificationId;
		delete(url, params, result);
	}

	public static void getUserSettings(ApiResult<Object> result) {
		get(Urls.USER_SETTINGS, result);
	}

	public static void getMobileUserSettings(ApiResult<MobileUserSettings> result) {
		// Retry 3 times
		boolean retry = true;
		// Same loop as getDeviceAvailabilitySettings: up to four attempts, then result.error with
		// the last exception.
		int tries = 0;
		while (retry) {
			try {
				get(Urls.MOBILE_USER_SETTINGS, result);
				retry = false;
			} catch (Exception exception) {
				if (PureChat.DEBUG) {
					Log.d(TAG, "Unable to get availability settings", exception);
				}
				tries += 1;
				if (tries > 3) {
					retry = false;
					result.error(exception);
				}
			}
		}
	}

	public static void setHiddenTrackingWidgets(String widgetId, ApiResult<Object> result) {
		RequestParams params = new RequestParams();
		RequestParams valueParams = new RequestParams();
		valueParams.put("path", "hiddenTrackingWidgets");
		valueParams.put("value", widgetId);

		JSONArray array = new JSONArray();
		array.put(valueParams);

		params.put("[]", valueParams);

	}

	/**
	 * Visitor fields are sent twice: nested under details and again at the top level.
	 */
	public static void modifyChatDetails(String transcriptId, String name, String email, String number,
			ApiResult result) {
		String myUrl = Urls.MODIFY_CHAT_DETAILS + transcriptId;
		RequestParams params = new RequestParams();

		RequestParams detailsP = new RequestParams();
		try {
			detailsP.put("visitorEmail", email);
			detailsP.put("visitorName", name);
			detailsP.put("visitorPhoneNumber", number);

			params.put("roomId", transcriptId);
			params.put("details", detailsP);
			params.put("visitorEmail", email);
			params.put("visitorName", name);
			params.put("visitorPhoneNumber", number);
		} catch (Exception e) {

		}

		put(myUrl, params, result);
	}

	public static void modifyChatDetails(String transcriptId, String firstName, String lastName, String email,
			String number, String company, ApiResult result) {
		String myUrl = Urls.MODIFY_CHAT_DETAILS + transcriptId;
		RequestParams params = new RequestParams();

		RequestParams detailsP = new RequestParams();
		// Joins the non-null parts: "Ana" and "Li" give "Ana Li", "Ana" and null give "Ana", null
		// and null give "".
		String name = "";
		if (firstName != null) {
			if (lastName != null) {
				name = firstName + " " + lastName;
			} else {
				name = firstName;
			}
		} else if (lastName != null) {
			name = lastName;
		}
		try {
			detailsP.put("visitorEmail", email);
			detailsP.put("visitorName", name);
			detailsP.put("visitorFirstName", firstName);
			detailsP.put("visitorLastName", lastName);
			detailsP.put("visitorPhoneNumber", number);
			detailsP.put("visitorCompany", company);

			params.put("roomId", transcriptId);
			params.put("details", detailsP);
			params.put("visitorEmail", email);
			params.put("visitorName", name);
			params.put("visitorPhoneNumber", number);
			params.put("visitorCompany", company);

		} catch (Exception e) {

		}

		put(myUrl, params, result);
	}

	public static void deleteTranscript(String transcriptId, ApiResult<Object> result) {
		RequestParams params = new RequestParams();
		// The transcript id goes in the ids field, so one transcript is deleted per call.
		params.add("ids", transcriptId);
		params.add("accountId", PcClient.getInstance().mChatServerCredentials.mAccountId);

		post(Urls.TRANSCRIPT_DELETE, params, result);
	}

	public static void deleteAllTranscript(ApiResult<Object> result) {
		RequestParams params = new RequestParams();
		params.add("accountId", PcClient.getInstance().mChatServerCredentials.mAccountId);

		post(Urls.TRANSCRIPT_DELETE_ALL, params, result);
	}

	/**
	 * Runs sendDelete on the calling thread and returns its status and body pair; an IOException
	 * gives null.
	 */
	public static String[] deleteContact(String contactId) {
		RequestParams params = new RequestParams();
		params.add("contactIds", contactId);

		try {
			return sendDelete(getAbsoluteUrl(Urls.CONTACTS), contactId, "header");
		} catch (IOException e) {
			return null;
		}

	}

	public static void requestNewPasswordForEmail(String email, ApiResult result) {
		RequestParams params = new RequestParams();
		try {
			params.put("email", email);
		} catch (Exception e) {

		}

		put(Urls.NEW_PASSWORD, params, result);
	}

	public static void getContacts(final String query, ApiResult<Object> result) {
		getContacts(1, query, result);
	}

	/**
	 * Sort, date range and direction come from stored preferences; PageSize is fixed at 15.
	 */
	public static void getContacts(int page, String query, ApiResult result) {
		RequestParams params = new RequestParams();
		params.put("AccountId", PcClient.getInstance().mChatServerCredentials.mAccountId);
		params.put("SearchTerm", query);
		params.put("Sort", getContactSort());
		params.put("Range", Integer.toString(PrefsHelper.sPrefsHelper.getPrefContactDateRange()));
		params.put("Page", Integer.toString(page));
		params.put("PageSize", "15");
		// Preference true gives "desc", false gives "asc".
		params.put("Dir", PrefsHelper.sPrefsHelper.getPrefContactDirection() ? "desc" : "asc");

		get(Urls.CONTACTS, params, result);
	}

	/**
	 * Maps the stored sort preference to a field name: 0 dateCreatedUtc, 1 lastSeenUtc, 2
	 * firstName, 3 company; any other value falls back to dateCreatedUtc.
	 */
	private static String getContactSort() {
		int pref = PrefsHelper.sPrefsHelper.getPrefContactSort();

		switch (pref) {
		case 0:
			return "dateCreatedUtc";
		case 1:
			return "lastSeenUtc";
		case 2:
			return "firstName";
		case 3:
			return "company";
		default:
			return "dateCreatedUtc";
		}
	}

	public static void getAllTags(ApiResult result) {
		RequestParams params = new RequestParams();
		params.put("AccountId", PcClient.getInstance().mChatServerCredentials.mAccountId);

		get(Urls.TAGS, params, result);
	}

	public static void getContactTags(final String contactId, ApiResult result) {
		RequestParams params = new RequestParams();
		params.put("AccountId", PcClient.getInstance().mChatServerCredentials.mAccountId);
		params.put("ContactId", contactId);

		get(Urls.CONTACT_TAGS, params, result);
	}

	public static void postContactTag(String tagName, Visitor visitor, ApiResult<Object> result) {
		RequestParams params = new RequestParams();
		params.put("AccountId", PcClient.getInstance().mChatServerCredentials.mAccountId);
		params.put("Name", tagName);
		params.put("ContactUid", visitor.VisitorUID);
		params.put("WidgetId", visitor.getWidgetId());

		post(Urls.CONTACT_TAGS, params, result);
	}

	public static void postTranscriptTag(String tagName, String transcriptId, Visitor visitor,
			ApiResult<Object> result) {
		RequestParams params = new RequestParams();
		params.put("AccountId", PcClient.getInstance().mChatServerCredentials.mAccountId);
		params.put("Name", tagName);
		params.put("TranscriptId", transcriptId);
		params.put("WidgetId", visitor.getWidgetId());

		post(Urls.TRANSCRIPT_TAGS, params, result);
	}

	public static void deleteTag(int tagId, ApiResult<Object> result) {
		// E.g. tagId 7 gives "api/tags/7/"; the two tag deletes below build their paths the same
		// way.
		String url = Urls.TAGS + tagId + "/";
		delete(url, result);
	}

	public static void deleteContactTag(String contactTagId, ApiResult<Object> result) {
		String url = Urls.CONTACT_TAGS + contactTagId + "/";
		delete(url, result);
	}

	public static void deleteTranscriptTag(String transcriptTagId, ApiResult<Object> result) {
		String url = Urls.TRANSCRIPT_TAGS + transcriptTagId + "/";
		delete(url, result);
	}

	public static void refreshToken(ApiResult<Object> result) {
		get(Urls.REFRESH_TOKEN, result);
	}

	public static void getUnfurlInfo(String encodedUrl, ApiResult<Object> result) {
		String url = Urls.UNFURL_INFO + encodedUrl + "/";
		get(url, result);
	}

	/**
	 * Starts an upload by posting file metadata as JSON to the file host; JSONException or
	 * UnsupportedEncodingException goes to the caller, not to result.
	 */
	public static void uploadFile(String fileName, long size, String chatId, String type, ApiResult<Object> result)
			throws JSONException, UnsupportedEncodingException {
		final String accountIdStr = "accountId";
		final String fileNameStr = "fileName";
		final String byteCountStr = "byteCount";
		final String contextStr = "context";
		final String fileTypeStr = "fileType";
		final String chatIdStr = "chatId";
		final String contentTypeStr = "contentType";

		Map<String, String> contextMap = new HashMap<String, String>();
		contextMap.put(chatIdStr, chatId);

		JSONObject params = new JSONObject();
		// accountId and fileType are sent as 0, and the context object carries only the chat id,
		// e.g. {"chatId":"c5"}.
		params.put(accountIdStr, 0);
		params.put(fileNameStr, fileName);
		params.put(byteCountStr, size);
		params.put(contextStr, new JSONObject(contextMap));
		params.put(fileTypeStr, 0);
		params.put(contentTypeStr, type);

		StringEntity entity;

		// The JSON text is wrapped as it is; postFile supplies the application/json content type
		// to loopj.
		entity = new StringEntity(params.toString());

		Log.d(TAG, "PARAMS :" + params);

		postFile(Urls.UPLOAD_FILE, entity, result);
	}

	// Finalize the file
	public static void finalizeFile(String fileId, ApiResult<Object> result) {
		RequestParams params = new RequestParams();
		// An empty JSON object under context is the only field sent.
		params.put("context", new JSONObject());

		String url = Urls.FINALIZE_FILE + fileId + "/";
		postFile(url, params, result);
	}

	// Affiliate
	public static void getAffiliatesInfo(ApiResult<Object> result) {
		get(Urls.AFFILIATES, result);
	}

	// User Status
	public static void postAvailability(boolean onOff, String userName, ApiResult result)
			throws JSONException, UnsupportedEncodingException {
		// E.g. user "bob" gives "api/users/bob/available/", with body {"available":true} or
		// {"available":false}.
		String url = Urls.USERS + userName + Urls.AVAILABILITY;

		JSONObject params = new JSONObject();
		params.put("available", onOff);
		StringEntity entity;

		entity = new StringEntity(params.toString());

		postJson(url, entity, result);
	}

	public static void getUser(String userName, ApiResult<Object> result) {
		String url = Urls.USER + userName;

		// An empty params object still goes through get, so the auth cookie is added.
		RequestParams params = new RequestParams();
		get(url, params, result);
	}

	/**
	 * The address is joined into the query unencoded.
	 */
	public static void getBanHistory(String ipAddress, ApiResult<BanHistory[]> result) {
		get(Urls.BAN_HISTORY + "?ipAddress=" + ipAddress, result);
	}

	public static void postBan(String ipAddress, String widgetId, String notes, long banTime, int chatId,
			ApiResult result) {
		RequestParams params = new RequestParams();
		params.put("visitorIPAddress", ipAddress);
		params.put("widgetId", widgetId);
		params.put("chatId", chatId);
		// banTime is sent as durationSeconds, and the chat id as a number.
		params.put("durationSeconds", banTime);
		params.put("notes", notes);

		post(Urls.BAN_IP, params, result);
	}

	public static void deleteBan(String ipId, String ipAddress, ApiResult result) {
		String url = Urls.BAN_HISTORY + "/" + ipAddress;
		delete(url + "?bannedIpId=" + ipId, result);
	}

	// Logging
	public static void postLog(String message, String level, String details, ApiResult result) {

		// Formats UTC time with milliseconds after a colon and a literal Z, in the shape
		// yyyy-MM-ddTHH:mm:ss:SSSZ.
		String JS_ISO_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss:SSS'Z'";
		TimeZone tz = TimeZone.getTimeZone("UTC");
		DateFormat df = new SimpleDateFormat(JS_ISO_DATE_FORMAT);
		df.setTimeZone(tz);
		String nowAsISO = df.format(new Date());

		RequestParams params = new RequestParams();

		// Every message is prefixed so the server log shows the Android app as its source.
		params.put("message", "Mobile Android -- " + message);
		params.put("level", level);
		params.put("chatServerUrl", "N/A");
		params.put("accountId", PcClient.getInstance().mChatServerCredentials.mAccountId);
		params.put("timestamp", nowAsISO);

		post(Urls.LOGGER, params, result);
	}

	/**
	 * Builds the same path as WIDGET + widgetId + CONTACT_TABS.
	 */
	public static void getContactTabs(String widgetId, ApiResult<TabDetails[]> result) {
		get("api/widgets/" + widgetId + "/customcontacttabs/", result);
	}

	// Fetches the app settings used for the maintenance check
	public static void getMaintenanceCheck(ApiResult<Object> result){
		// Debug builds read the beta settings file; other builds read the production one.
		String url;
		if (PureChat.DEBUG) {
			url = Urls.MAINTENANCE_BETA;
		} else {
			url = Urls.MAINTENANCE_PROD;
		}
		// Called on the client directly, so no cookie or token is added here; headers left on the
		// shared client by earlier calls are still sent.
		getClient().get(url, result);
	}

	/**
	 * A DELETE that can carry a body: extending HttpEntityEnclosingRequestBase allows setEntity,
	 * which the stock HttpDelete does not.
	 */
	static class HttpDeleteWithBody extends HttpEntityEnclosingRequestBase {
		public final static String METHOD_NAME = "DELETE";

		public String getMethod() {
			return METHOD_NAME;
		}

		public HttpDeleteWithBody(final String uri) {
			// URI.create throws IllegalArgumentException for a malformed string.
			super();
			setURI(URI.create(uri));
		}

		public HttpDeleteWithBody(final URI uri) {
			super();
			setURI(uri);
		}

		public HttpDeleteWithBody() {
			super();
		}
	}

	/**
	 * Posts the empty JSON object "{}" with an explicit JSON content type; the account id is the
	 * only input, placed in the path.
	 */
	public static void postReports(ApiResult<ChatReport> result) {
		JSONObject params = new JSONObject();

		StringEntity entity;

		entity = new StringEntity(params.toString(), ContentType.APPLICATION_JSON);

		String accountId = PcClient.getInstance().mChatServerCredentials.mAccountId;
		postJson(Urls.REPORTS + accountId, entity, result);
	}

	/**
	 * Sends a DELETE with a form body on the calling thread and returns a two-item array of status
	 * code and response body; I/O errors go to the caller.
	 */
	public static String[] sendDelete(String url, String id, String authTypeEncoded) throws IOException {
		// Permitting everything keeps Android from throwing NetworkOnMainThreadException when this
		// runs on the main thread; the policy stays set for that thread afterwards.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);

		String[] rtnString = new String[2];

		// A new Apache client per call, separate from the shared loopj clients and their cookie
		// stores.
		CloseableHttpClient httpClient = HttpClients.createDefault();
		HttpDeleteWithBody httpdelete = new HttpDeleteWithBody(url);

		List<NameValuePair> nvpList = new ArrayList<NameValuePair>();
		nvpList.add(new BasicNameValuePair("contactIds", id));

		StringEntity entity;

		entity = new StringEntity(id, ContentType.APPLICATION_JSON);

		String token = PcClient.getInstance().mApiToken.getToken();
		if (token != null) {
			httpdelete.addHeader("token", token);
		}
		String authCookieKey = PcClient.getInstance().mAuthCookie.getCookieKey();
		String authCookieValue = PcClient.getInstance().mAuthCookie.getCookieValue();

		// The cookie header is added only when key, value and context are all set.
		if (authCookieKey != null && authCookieValue != null) {
			if (mContext != null) {
				httpdelete.addHeader(authCookieKey, authCookieValue);
			}
		}

		// The same token goes under a second header name.
		String xToken = PcClient.getInstance().mApiToken.getToken();
		if (xToken != null) {
			httpdelete.addHeader("X-API-Token", xToken);
		}

		// The body is form-encoded, e.g. id "c1" gives "contactIds=c1".
		httpdelete.setEntity(new UrlEncodedFormEntity(nvpList));

		// send the DELETE request and process the response
		CloseableHttpResponse httpResponse = httpClient.execute(httpdelete);
		// The status code becomes a decimal string such as "200"; EntityUtils.toString reads the
		// whole body as text.
		rtnString[0] = Integer.toString(httpResponse.getStatusLine().getStatusCode());
		rtnString[1] = EntityUtils.toString(httpResponse.getEntity());

		return rtnString;
	}
}
