/*
 * Runs an Android client's chat-server session. Login goes over REST in two steps: first a token,
 * then chat-server credentials. A SignalR hub connection over WebSockets then carries the live
 * traffic. Every outgoing action is a single "action" hub invocation that wraps an action name and
 * a message map. Incoming "message" and "messages" payloads are posted to the main handler and
 * dispatched by messageType into RoomStore, OperatorStore and the notification helpers. A static
 * instance set by init and replaced by emptyState holds the credentials, user info and connection.
 * A manual-disconnect flag and two attempt counters decide whether and how often a dropped
 * connection is rebuilt.
 */
package com.dalveria.PureChat.api;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.dalveria.PureChat.PureChat;
import com.dalveria.PureChat.api.models.ChatServerCredentials;
import com.dalveria.PureChat.api.models.GetPlanWithLimitsDto;
import com.dalveria.PureChat.api.models.MessageNotification;
import com.dalveria.PureChat.api.models.Operator;
import com.dalveria.PureChat.api.models.Room;
import com.dalveria.PureChat.api.models.Session;
import com.dalveria.PureChat.api.models.StartOperatorChat;
import com.dalveria.PureChat.api.models.TypingNotification;
import com.dalveria.PureChat.ui.ChatActivity;
import com.dalveria.PureChat.ui.ChatMessage;
import com.dalveria.PureChat.ui.EntryActivity;
import com.dalveria.PureChat.ui.RosterUpdateMessage;
import com.dalveria.PureChat.util.CannedResponse;
import com.dalveria.PureChat.util.ConnectionManager;
import com.dalveria.PureChat.util.LocalNotifHelper;
import com.dalveria.PureChat.util.NotifHelper;
import com.dalveria.PureChat.util.OperatorStore;
import com.dalveria.PureChat.util.PrefsHelper;
import com.dalveria.PureChat.util.RoomStore;
import com.dalveria.PureChat.util.UuidHelper;
import com.dalveria.PureChat.view.Utilities;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.internal.LinkedTreeMap;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.microsoft.signalr.HubConnection;
import com.microsoft.signalr.HubConnectionBuilder;
import com.microsoft.signalr.HubConnectionState;
import com.microsoft.signalr.TransportEnum;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.FileEntity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PcClient {

    public static final String CHAT_SERVER_SIGNAL_R = "2.0";
    private final static String TAG = "PcClient";
    /**
     * Binary units, so one MB here is 1,048,576 bytes; formatFileSize divides by both.
     */
    private static final long ONE_KB = 1024;
    private static final long ONE_MB = ONE_KB * ONE_KB;
    /**
     * Sent as the numeric messageType of uploads, and compared in onMessage to pick the
     * ChatMessage constructor that keeps the upload status.
     */
    public static final int MESSAGE_TYPE_FILE = 4;
    /**
     * Stays 0 until obtainChatServerCredentials parses the version string from the credentials;
     * Version.getServerVer reads it.
     */
    public double ChatServerVersion = 0d;
    /**
     * Device id from UuidHelper; it scopes token and cookie storage, is sent as deviceId when a
     * push channel is created, and prefixes the channel key deleted on identify:success.
     */
    public String mConnectionId;
    public ApiToken mApiToken;
    public AuthCookie mAuthCookie;
    public ChatServerCredentials mChatServerCredentials;
    public Operator mUserInfo;
    public Session mSession;
    /**
     * Rebuilt by every connectToChatServer call and null before the first one, which is why
     * isConnected and invokeEvent check for null.
     */
    public HubConnection hubConnection;
    /**
     * Shared instance read through getInstance; init sets it and emptyState swaps in a fresh
     * client, so a reference held elsewhere can point at the cleared one.
     */
    static PcClient sClient;
    private static final String SERVER_VERSION = "serverVersion";
    private static final String USER = "user";
    private static final String MESSAGE = "message";
    private static final String MESSAGE_ID = "messageId";
    /**
     * Roster markers passed to onRosterUpdate, which only compares against JOINED; any other value
     * is treated as a leave.
     */
    private static final String LEFT = "left";
    private static final String JOINED = "joined";
    private static final String USER_ID = "userId";
    private static final String CONNECTION = "connection";
    /**
     * Keys looked for in account-room message JSON; onMessage tests them in the order rooms,
     * onlineOperatorStatus, closedRoom and acts on the first one present.
     */
    private static final String ROOMS = "rooms";
    private static final String ONLINE_OPERATOR_STATUS = "onlineOperatorStatus";
    private static final String CLOSED_ROOM = "closedRoom";
    private static final String AVAILABLE = "available";
    private Context mContext;
    /**
     * Credential retries made by reconnectWithSavedToken; loginWithSavedToken and any successful
     * fetch reset it to 0.
     */
    private int mReloginAttempts;
    /**
     * Set by freezeChatServer and disconnectChatServer and cleared by connectToChatServer and
     * onConnect; onDisconnect reconnects only while it is false.
     */
    private boolean mDisconnectedManually;
    /**
     * Attempts made by reconnect; above 3 it gives up and resets to 0, and a completed reconnect
     * also resets it.
     */
    private int mReconnectAttempts;
    /**
     * A Handler built with no Looper argument binds to the constructing thread's looper; hub
     * events, delayed emptyState and retries are all posted here.
     */
    private Handler mHandler = new Handler();

    /**
     * Token and cookie stores are scoped by connectionId, and the credentials start empty so
     * isSet() is false until obtainChatServerCredentials replaces them.
     */
    public PcClient(Context context, String connectionId) {
        mConnectionId = connectionId;
        mContext = context;
        mApiToken = new ApiToken(context, connectionId);
        mAuthCookie = new AuthCookie(context, connectionId);
        mChatServerCredentials = new ChatServerCredentials();
        mDisconnectedManually = false;
        mReconnectAttempts = 0;
    }

    /**
     * Uses the application context so the shared instance does not hold an Activity; it must run
     * before getInstance, which otherwise returns null.
     */
    public static PcClient init(Context context) {
        sClient = new PcClient(
                context.getApplicationContext(),
                UuidHelper.getUniqueId(context.getApplicationContext())
        );
        return sClient;
    }

    public static PcClient getInstance() {
        return sClient;
    }

    /**
     * Only the CONNECTED state counts; a hub that is still connecting or has closed reports false.
     */
    public boolean isConnected() {
        if (hubConnection == null) return false;
        return hubConnection.getConnectionState() == HubConnectionState.CONNECTED;
    }

    public String getApiToken() {
        return mApiToken != null ? mApiToken.getToken() : null;
    }

    public String getAuthCookieKey() {
        return mAuthCookie != null ? mAuthCookie.getCookieKey() : null;
    }

    public String getAuthCookieValue() {
        return mAuthCookie != null ? mAuthCookie.getCookieValue() : null;
    }

    /**
     * Guard called first by the send methods that need a live hub; it throws the checked
     * NotConnectedException rather than queuing the action.
     */
    private void validateConnectionAdapter() throws NotConnectedException {
        if (!isConnected())
            throw new NotConnectedException("Unable to send message when disconnected.");
    }

    /**
     * Sends room:create and then hands the callback RoomStore's entry for the new id right away,
     * without waiting for a room:created reply from the server.
     */
    public void createOperatorRoom(StartOperatorChat chat, IChatServerResult<Room> callback)
            throws NotConnectedException {
        validateConnectionAdapter();

        LinkedTreeMap<String, Object> data = new LinkedTreeMap<>();
        LinkedTreeMap<String, Object> remoteRoom = new LinkedTreeMap<>();
        LinkedTreeMap<String, String> attributes = new LinkedTreeMap<>();
        ArrayList<String> participants = new ArrayList<>();
        ArrayList<LinkedTreeMap<String, Object>> remoteRooms = new ArrayList<>();

        // The operator room id is the caller's user id followed by "_" and each other id in the
        // given order, so user 10 inviting 20 and 30 yields "10_20_30", and that string is both
        // the operatorRoomId attribute and the tail of the remote key.
        String operatorRoomId = mChatServerCredentials.mUserId;
        String userId = "participant:purechat:userid:" + mChatServerCredentials.mUserId;
        participants.add(userId);
        for (String otherUserId : chat.getOtherUserIds()) {
            participants.add("participant:purechat:userid:" + otherUserId);
            operatorRoomId += "_" + otherUserId;
        }
        // Ties the new room to the caller's account room, the same key later sent with sendRooms.
        String accountRoomRemoteKey = "room:purechat:accountid:" + mChatServerCredentials.mAccountId;
        attributes.put("operatorRoomId", operatorRoomId);
        remoteRoom.put("remoteKey", "room:purechat:operatorids:" + operatorRoomId);
        remoteRoom.put("remoteRoomName", chat.getRoomName());
        remoteRooms.add(remoteRoom);

        data.put("accountRoomRemoteKey", accountRoomRemoteKey);
        data.put("name", chat.getRoomName());
        data.put("roomType", "purechat:operator");
        data.put("attributes", attributes);
        data.put("participantRemoteKeys", participants);
        data.put("remoteRooms", remoteRooms);

        invokeEvent("room:create", data);
        callback.success(RoomStore.get(operatorRoomId));
    }

    /**
     * Variables are substituted only for rooms found in RoomStore whose type is not operator; an
     * unknown room is sent as typed.
     */
    public void sendRoomMessage(String roomId, String message) throws NotConnectedException {
        validateConnectionAdapter();

        Room room = RoomStore.get(roomId);
        if (room != null && room.roomType != Room.ROOM_TYPE_OPERATOR) {
            message = replaceMessageVariables(message, room);
        }
        // Room type 2 uses the chat id key form and every other type, or a room not in RoomStore,
        // the operator ids form. The same rule recurs wherever a remote room key is built.
        String roomType = room != null && room.roomType == Room.ROOM_TYPE_VISITOR ? "chatid" : "operatorids";

        // The message id is milliseconds since boot written as a decimal string, for example
        // 123456 gives "123456".
        String messageId = Long.valueOf(SystemClock.elapsedRealtime()).toString();

        LinkedTreeMap<String, Object> data = new LinkedTreeMap<String, Object>();
        LinkedTreeMap<String, Object> messageData = new LinkedTreeMap<String, Object>();

        data.put("remoteRoomKey", "room:purechat:" + roomType + ":" + roomId);
        data.put("roomType", "purechat:chat");
        data.put("messageType", "message:send");

        messageData.put("message", message);
        // Plain text goes out with messageType as the string "0", while uploads send the number
        // MESSAGE_TYPE_FILE.
        messageData.put("messageType", "0");
        messageData.put("messageId", messageId);

        data.put("messageData", messageData);
        invokeEvent("message:room", data);
    }

    /**
     * Substitutes placeholders only when both the session and user info are loaded, otherwise the
     * text comes back unchanged. Keys are regular expressions in which "[{]" and "[}]" match
     * literal braces, so "Hi {visitorFirstName}" with first name "Ann" becomes "Hi Ann". Entries
     * with a null value are skipped, leaving their placeholder in place, and the TreeMap applies
     * the keys in alphabetical order.
     */
    private String replaceMessageVariables(String aMessage, final Room room) {
        Map<String, String> map = null;

        if (mSession != null && mUserInfo != null) {
            map = new TreeMap<String, String>() {
                {
                    put("[{]visitorName[}]", room.visitorName);
                    put("[{]visitorFirstName[}]", room.visitorFirstName);
                    put("[{]visitorLastName[}]", room.visitorLastName);
                    put("[{]visitorEmail[}]", room.visitorEmail);
                    put("[{]pageName[}]", room.visitorReferer);
                    put("[{]websiteName[}]", room.widgetName);
                    put("[{]operatorName[}]", PcClient.getInstance().mUserInfo.name);
                    put("[{]operatorEmail[}]", PcClient.getInstance().mSession.UserEmail);
                    put("[{]companyName[}]", PcClient.getInstance().mSession.Company);
                }
            };
        }
        if (map != null) {
            for (String key : map.keySet()) {
                if (map.get(key) != null) {
                    aMessage = aMessage.replaceAll(key, map.get(key));
                }
            }
        }
        return aMessage;
    }

    /**
     * Asks the server to replay the room; the replies come back as hub messages flagged isHistory.
     * The room must already be in RoomStore, since its type is read without a null check, and the
     * method returns true whenever it returns.
     */
    public boolean getRoomHistory(String aThreadId) {
        String chat_type = RoomStore.get(aThreadId).roomType == Room.ROOM_TYPE_VISITOR ? "chatid" : "operatorids";

        LinkedTreeMap<String, Object> data = new LinkedTreeMap<String, Object>();
        data.put("remoteRoomKey", "room:purechat:" + chat_type + ":" + aThreadId);
        invokeEvent("room:history", data);
        return true;
    }

    /**
     * The callback gets the room id as soon as room:close is sent; the room:closed hub event is
     * what later updates RoomStore. The room must be in RoomStore.
     */
    public void closeRoom(String roomId, IChatServerResult<String> callback) throws NotConnectedException {
        validateConnectionAdapter();

        String chat_type = RoomStore.get(roomId).roomType == Room.ROOM_TYPE_VISITOR ? "chatid" : "operatorids";

        LinkedTreeMap<String, Object> data = new LinkedTreeMap();
        data.put("remoteRoomKey", "room:purechat:" + chat_type + ":" + roomId);

        invokeEvent("room:close", data);
        callback.success(roomId);
    }

    /**
     * Needs mUserInfo loaded and the room in RoomStore. The participant key name is sent with the
     * same spelling joinRoom uses, and the callback fires right after sending.
     */
    public void leaveRoom(String roomId, IChatServerResult<String> callback) throws NotConnectedException {
        validateConnectionAdapter();

        String chat_type = RoomStore.get(roomId).roomType == Room.ROOM_TYPE_VISITOR ? "chatid" : "operatorids";

        LinkedTreeMap<String, Object> data = new LinkedTreeMap();
        data.put("remoteRoomKey", "room:purechat:" + chat_type + ":" + roomId);
        data.put("remoteParticitpantKey", "participant:purechat:userid:" + mUserInfo.id);
        invokeEvent("room:leave", data);
        callback.success(roomId);
    }

    /**
     * Reports error code 1 when the room is not in RoomStore. The room's own membership flag is
     * read only in the status check, and the callback receives the stored Room once the hub
     * actions are sent.
     */
    public void joinRoom(final String roomId, final boolean eavesDroppingMode, final IChatServerResult<Room> callback) throws JSONException, NotConnectedException {
        validateConnectionAdapter();

        final Room room = RoomStore.get(roomId);
        if (room == null) {
            callback.error(1);
            return;
        }

        int roomStatus = room.getRoomStatus();

        // Status 0 only loads history and does not join, unless an eavesdropper now joins visibly.
        // Any other status joins, visible unless eavesdropping and exclusive only for status 1,
        // then requests history.
        if (roomStatus == Room.ROOM_STATUS_ACTIVE && (eavesDroppingMode || !room.getMeInRoom().isInvisibleInRoom)) {
            String chat_type = room.roomType == Room.ROOM_TYPE_VISITOR ? "chatid" : "operatorids";
            LinkedTreeMap<String, Object> data = new LinkedTreeMap();
            data.put("remoteRoomKey", "room:purechat:" + chat_type + ":" + roomId);
            invokeEvent("room:history", data);
        } else {
            LinkedTreeMap<String, Object> data = new LinkedTreeMap();
            LinkedTreeMap<String, Object> options = new LinkedTreeMap();
            String chat_type = room.roomType == Room.ROOM_TYPE_VISITOR ? "chatid" : "operatorids";
            // A queued room joined while eavesdropping sends visible false with exclusive true; an
            // open room joined normally sends visible true with exclusive false.
            Boolean exclusiveMode = room.getRoomStatus() == Room.ROOM_STATUS_QUEUE ? true : false;
            options.put("visible", !eavesDroppingMode);
            options.put("exclusive", exclusiveMode);
            data.put("remoteRoomKey", "room:purechat:" + chat_type + ":" + roomId);
            data.put("remoteParticitpantKey", "participant:purechat:userid:" + mUserInfo.id);
            // Visibility is sent both at the top level and inside options, so the server receives
            // it in either place.
            data.put("visible", !eavesDroppingMode);
            data.put("options", options);
            invokeEvent("room:join", data);
            // History follows the join, so the chat screen gets earlier messages in both branches.
            PcClient.getInstance().getRoomHistory(roomId);
        }
        callback.success(room);
    }

    /**
     * Has no connection check; if the hub exists but is down, invokeEvent restarts it first. The
     * server answers with message:deleted, handled by handleDeletedMessage. The room must be in
     * RoomStore.
     */
    public void deleteFile(String roomId, String messageId) {

        String chat_type = RoomStore.get(roomId).roomType == Room.ROOM_TYPE_VISITOR ? "chatid" : "operatorids";

        LinkedTreeMap<String, Object> data = new LinkedTreeMap();
        data.put("remoteRoomKey", "room:purechat:" + chat_type + ":" + roomId);
        data.put("messageId", messageId);

        invokeEvent("message:delete", data);
    }

    /**
     * Announces a file message with status 0 and no text, then asks the REST API for an upload
     * slot, PUTs the file to its uploadUrl, and finalizes it. Each step re-sends the same data and
     * messageData maps with the same messageId, so receivers update one message rather than adding
     * new ones. Status becomes 4 with a link text on success, 2 after a 401 or a local exception,
     * and 3 after other failures. An exception thrown before the upload request is only printed.
     */
    public void uploadFile(final String roomId, final String filename, final String content_type, final File file) {
        try {
            final String chat_type = RoomStore.get(roomId).roomType == Room.ROOM_TYPE_VISITOR ? "chatid" : "operatorids";
            final String messageId = Long.valueOf(SystemClock.elapsedRealtime()).toString();
            final LinkedTreeMap<String, Object> data = new LinkedTreeMap();
            final LinkedTreeMap<String, Object> messageData = new LinkedTreeMap<String, Object>();

            data.put("remoteRoomKey", "room:purechat:" + chat_type + ":" + roomId);
            data.put("messageType", "file");

            messageData.put("message", null);
            messageData.put("messageType", MESSAGE_TYPE_FILE);
            messageData.put("messageId", messageId);
            messageData.put("fromOperator", false);
            messageData.put("status", 0);
            data.put("messageData", messageData);

            invokeEvent("message:room", data);

            // The size is read once here and used later for the size label.
            final long byteCount = file.length();

            RestClient.uploadFile(filename, byteCount, roomId, content_type, new ApiResult<Object>() {
                @Override
                public void success(Object o) {
                    Log.d(TAG, "upload " + o);
                    // Gson maps untyped JSON objects to LinkedTreeMap, which is why the result can
                    // be cast and read by key.
                    LinkedTreeMap<Object, String> resultData = (LinkedTreeMap<Object, String>) o;
                    final String fileUsageId = resultData.get("fileUsageId");
                    final String downloadUrl = resultData.get("downloadUrl");
                    final String uploadUrl = resultData.get("uploadUrl");

                    RequestParams params = new RequestParams();
                    // The PUT is started on the main looper, giving the loopj response handler a
                    // Looper thread on which to deliver its callbacks.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                AsyncHttpClient client = new AsyncHttpClient();
                                client.put(mContext, uploadUrl, new FileEntity(file, content_type), content_type, new TextHttpResponseHandler() {
                                    @Override
                                    public void onSuccess(int statusCode, Header[] headers, String responseString) {
                                        RestClient.finalizeFile(fileUsageId, new ApiResult<Object>() {
                                            @Override
                                            public void success(Object o) {
                                                try {
                                                    String fileSize = formatFileSize(byteCount);
                                                    // Builds the text "name(downloadUrl)", a newline,
                                                    // then size, a bullet and the content type, for
                                                    // example "report.pdf(<downloadUrl>)\n2.0MB •
                                                    // application/pdf".
                                                    String url = filename + "(" + downloadUrl + ")\n" + fileSize + " \u2022 " + content_type;
                                                    messageData.put("status", 4);
                                                    messageData.put("message", url);
                                                    data.put("messageData", messageData);
                                                    invokeEvent("message:room", data);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                    messageData.put("status", 2);
                                                    data.put("messageData", messageData);
                                                    invokeEvent("message:room", data);
                                                }
                                            }

                                            @Override
                                            public void error(Throwable error) {
                                                error.printStackTrace();
                                                messageData.put("status", 3);
                                                data.put("messageData", messageData);
                                                invokeEvent("message:room", data);
                                            }
                                        });
                                    }

                                    @Override
                                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                                        throwable.printStackTrace();
                                        // A 401 from the storage PUT is reported as status 2 and
                                        // any other HTTP failure as 3.
                                        int errorCode = (statusCode == 401) ? 2 : 3;
                                        messageData.put("status", errorCode);
                                        data.put("messageData", messageData);
                                        invokeEvent("message:room", data);
                                    }
                                });
                            } catch (Exception e) {
                                try {
                                    messageData.put("status", 2);
                                    data.put("messageData", messageData);
                                    invokeEvent("message:room", data);
                                } catch (Exception e2) {
                                    e2.printStackTrace();
                                }
                            }
                        }
                    });
                }

                @Override
                public void error(Throwable error) {
                    error.printStackTrace();
                    messageData.put("status", 3);
                    data.put("messageData", messageData);
                    invokeEvent("message:room", data);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Values up to 1024 bytes, including 0, give "1KB". Larger counts are floored, and Math.floor
     * turns the long into a double, so 5000 bytes gives "4.0KB" and 3,000,000 bytes gives "2.0MB".
     */
    public String formatFileSize(long value) {
        long megaCount = value / ONE_MB;
        long kiloCount = value / ONE_KB;
        if (value <= ONE_KB)
            return "1KB";
        else if (value < ONE_MB)
            return Math.floor(kiloCount) + "KB";
        else
            return Math.floor(megaCount) + "MB";
    }

    /**
     * Posts the caller's availability over REST for its own chat-server user id; the outcome is
     * only logged.
     */
    public void setWidgetTypeAvailable(final boolean willBeAvailable, int widgetType, IChatServerResult<Boolean> callback) {
        try {
            final String userId = mChatServerCredentials.mUserId;
            RestClient.postAvailability(willBeAvailable, userId, new ApiResult<Object>() {
                @Override
                public void success(Object o) {
                    Log.d(TAG, "Availability Changed: " + userId + " " + willBeAvailable);
                }

                @Override
                public void error(Throwable error) {
                    error.printStackTrace();
                }
            });
        } catch (Exception e) {

        }
    }

    /**
     * Posts availability for the userId argument over REST and only logs the outcome.
     */
    public void setOtherUserAvailable(final String userId, String otherUserId, final boolean willBeAvailable, IChatServerResult<Boolean> callback) {
        try {
            RestClient.postAvailability(willBeAvailable, userId, new ApiResult<Object>() {
                @Override
                public void success(Object o) {
                    Log.d(TAG, "Availability Changed: " + userId + " " + willBeAvailable);
                }

                @Override
                public void error(Throwable error) {
                    error.printStackTrace();
                }
            });
        } catch (Exception e) {

        }
    }

    /**
     * The invite is addressed to the invitee's participant key, placed in the remoteRoomKey field,
     * so it reaches that user rather than a room. Both ids must parse as int, because
     * NumberFormatException is not caught; only a missing connection reaches the callback. The
     * receiver handles the invite in handleOperatorInvite.
     */
    public void sendOpInvite(String userId, String roomId, String roomDisplayName, IChatServerResult<Boolean> aCallback) {
        try {
            validateConnectionAdapter();
            String roomType = RoomStore.get(roomId).roomType == Room.ROOM_TYPE_VISITOR ? "chatid" : "operatorids";

            LinkedTreeMap<String, Object> data = new LinkedTreeMap<String, Object>();
            LinkedTreeMap<String, Object> messageData = new LinkedTreeMap<String, Object>();

            data.put("remoteRoomKey", "participant:purechat:userid:" + userId);
            data.put("messageType", "invite");
            messageData.put("userId", Integer.parseInt(userId));
            messageData.put("roomId", Integer.parseInt(roomId));
            messageData.put("roomType", roomType);
            messageData.put("roomDisplayName", roomDisplayName);
            messageData.put("fromName", mUserInfo.name);
            data.put("messageData", messageData);
            invokeEvent("message:room", data);
        } catch (NotConnectedException e) {
            aCallback.exception(e);
        }
    }

    /**
     * Registers a push-notification channel carrying the device token, device id, model and app
     * version so the server can notify the device, then stops the hub. On the next
     * identify:success a channel:delete is sent with a key built from the same connection id and
     * user id.
     */
    public void freezeChatServer() throws NotConnectedException {
        LinkedTreeMap<String, Object> data = new LinkedTreeMap<String, Object>();
        LinkedTreeMap<String, Object> channelDetails = new LinkedTreeMap<String, Object>();

        channelDetails.put("deviceToken", PrefsHelper.sPrefsHelper.getDeviceToken());
        channelDetails.put("userId", mChatServerCredentials.mUserId);
        channelDetails.put("deviceId", mConnectionId);
        channelDetails.put("deviceName", Build.MODEL);
        channelDetails.put("appVersion", Utilities.getAppVersion(mContext));
        String remoteParticipantKey = ("participant:purechat:userid:" + mChatServerCredentials.mUserId);
        data.put("remoteParticipantKey", remoteParticipantKey);
        data.put("communicationChannelType", "purechat:googlepush:notification");
        data.put("authType", 0);
        data.put("authCredentials", mChatServerCredentials.mChatserverAuthToken);
        data.put("channelDetails", channelDetails);
        invokeEvent("channel:create", data);
        // The remote log must not carry the auth token
        LinkedTreeMap<String, Object> logData = new LinkedTreeMap<String, Object>();
        // Removing the token from a shallow copy leaves the map already handed to the hub
        // untouched; the nested channelDetails is shared but carries no credentials.
        logData.putAll(data);
        logData.remove("authCredentials");
        RestClient.postLog("Create Channel " + logData, "3", "freezeChatServer", new ApiResult<Object>() {
            @Override
            public void success(Object o) {

            }

            @Override
            public void error(Throwable error) {
                error.printStackTrace();
            }
        });
        // The flag is set before stop so that onDisconnect, posted from onClosed, skips
        // reconnecting.
        mDisconnectedManually = true;
        if (hubConnection != null)
            hubConnection.stop();
    }

    /**
     * Does nothing until user info is loaded, and has no connection check; the room must be in
     * RoomStore.
     */
    public void sendIsTyping(boolean isTyoing, String roomId) throws NotConnectedException {
        if (mUserInfo != null) {
            String chat_type = RoomStore.get(roomId).roomType == Room.ROOM_TYPE_VISITOR ? "chatid" : "operatorids";
            LinkedTreeMap<String, Object> data = new LinkedTreeMap<String, Object>();
            LinkedTreeMap<String, Object> messageData = new LinkedTreeMap<String, Object>();
            data.put("remoteRoomKey", "room:purechat:" + chat_type + ":" + roomId);
            data.put("messageType", "typing");
            messageData.put("userId", mUserInfo.id);
            messageData.put("isTyping", isTyoing);
            data.put("messageData", messageData);
            invokeEvent("message:room", data);
        }
    }

    /**
     * Token and cookie are cleared first, so the stored login is gone even when the hub is already
     * down. In that case the NotConnectedException is only logged and no emptyState is scheduled.
     */
    public void logout() {
        mApiToken.clearToken();
        mAuthCookie.clearCookie();
        try {
            disconnectChatServer(true);
        } catch (NotConnectedException e) {
            PureChat.log(TAG, "Tried to disconnect when already disconnected", e);
        }
        PureChat.onLogout();
    }

    /**
     * Throws before touching anything when the hub is not connected. Otherwise it stops the hub,
     * and with emptyState true it replaces the shared client 500 ms later on mHandler, logging any
     * failure.
     */
    public void disconnectChatServer(Boolean emptyState) throws NotConnectedException {
        PureChat.log(TAG, "disconnect");
        validateConnectionAdapter();
        mDisconnectedManually = true;
        if (isConnected()) {
            hubConnection.stop();
        }
        if (emptyState) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        emptyState();
                    } catch (Exception e) {
                        PureChat.log(TAG, "error disconnecting", e);
                    }
                }
            }, 500);
        }
    }

    /**
     * Clears pending notifications and reloads history for the thread on screen, unless
     * NotifHelper reports "-2". Canned responses are fetched on a later handler turn when due. The
     * user id is saved, and the callback gets null as its value.
     */
    private void onConnect(IChatServerResult<String> callback) {
        mDisconnectedManually = false;
        NotifHelper.clear();
        String currentlyDisplayedThreadId = NotifHelper.getCurrentlyDisplayedThreadId();
        if (!"-2".equals(currentlyDisplayedThreadId)) {
            getRoomHistory(currentlyDisplayedThreadId);
        }
        if (CannedResponse.shouldFetch()) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    RestClient.getCannedResponses();
                }
            });
        }

        PrefsHelper ph = PrefsHelper.getInstance();
        ph.saveUserId(mChatServerCredentials.mUserId);

        callback.success(null);
    }

    /**
     * Always reports the socket as down. Reconnects only when the drop was not started through
     * disconnectChatServer or freezeChatServer.
     */
    public void onDisconnect() {

        Log.i(TAG, "onDisconnect");
        LocalNotifHelper.notifySocketStatusChanged(false);
        if (!mDisconnectedManually) {
            reconnect();
        }
    }

    /**
     * Counts attempts, so from 0 it tries four times and the fifth call resets the count and
     * reports failure to ConnectionManager. A failed credentials fetch retries after 100 ms, while
     * a failed connect is only logged and not retried from here.
     */
    private void reconnect() {
        if (mReconnectAttempts > 3) {
            mReconnectAttempts = 0;
            ConnectionManager.sInstance.onReconnectFailed();
            return;
        }

        mReconnectAttempts++;
        obtainChatServerCredentials(new IApiResult<JSONObject>() {
            @Override
            public void success(JSONObject o) {
                connectToChatServer(new IChatServerResult<String>() {
                    @Override
                    public void success(String username) {
                        Log.i(TAG, "reconnect success");
                        mReconnectAttempts = 0;
                    }

                    @Override
                    public void error(int error) {
                        Log.i(TAG, "reconnect to server error code: " + error);
                    }

                    @Override
                    public void exception(Throwable e) {
                        Log.i(TAG, "reconnect error", e);
                    }
                });
            }

            @Override
            public void error(Throwable e) {
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, "reconnect error, retrying...");
                        reconnect();
                    }
                }, 100L);
            }
        });
    }

    /**
     * Clears this instance's user info and credentials, then installs a new client with the same
     * connection id, which has no hub and an empty state; callers that still hold the old instance
     * see the cleared fields.
     */
    public void emptyState() {
        PureChat.log(TAG, "emptying state");
        mUserInfo = null;
        mChatServerCredentials = new ChatServerCredentials();
        sClient = new PcClient(
                mContext.getApplicationContext(),
                mConnectionId
        );
        PureChat.log(TAG, "State emptied");
    }

    /**
     * The first Set-Cookie header is stored before the body is parsed, so the cookie is kept even
     * when the JSON lacks "token". Parse errors and HTTP failures both go to callback.error.
     */
    private void obtainToken(final String username, final String password, final IApiResult<String> callback) {
        RequestParams params = new RequestParams();
        params.put("login", username);
        params.put("password", password);
        RestClient.post("Api/2_0/User/ObtainToken", params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                if (PureChat.DEBUG) {
                    Log.d(TAG, "Token response received");
                }

                try {
                    for (Header header : headers) {
                        if (header.getName().equals("Set-Cookie")) {
                            mAuthCookie.storeCookie(header.getValue());
                            break;
                        }
                    }

                    JSONObject json = new JSONObject(responseString);
                    String token = json.getString("token");
                    callback.success(token);
                } catch (JSONException e) {
                    if (PureChat.DEBUG) {
                        Log.d(TAG, "Error parsing token response.", e);
                    }
                    callback.error(e);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                callback.error(throwable);
            }
        });
    }

    /**
     * Replaces the credentials from the response and parses the server version as a double; a
     * malformed response or version string throws, is caught, and goes to callback.error. The user
     * profile is fetched in the background, and callback.success does not wait for it.
     */
    private void obtainChatServerCredentials(final IApiResult<JSONObject> callback) {
        RestClient.post("api/2_0/User/JoinAccountRoom", new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                try {
                    if (PureChat.DEBUG) {
                        Log.d(TAG, "Chat server credentials received");
                    }

                    final JSONObject result = new JSONObject(responseString);
                    mChatServerCredentials = new ChatServerCredentials();
                    mChatServerCredentials = ChatServerCredentials.fromJson(result);
                    ChatServerVersion = Double.parseDouble(mChatServerCredentials.mChatServerVersion);

                    RestClient.getUser(mChatServerCredentials.mUserId, new ApiResult<Object>() {
                        @Override
                        public void success(Object o) {
                            Log.d(TAG, "Got the user" + o.toString());
                            OperatorStore.updateMe((LinkedTreeMap) o);
                        }

                        @Override
                        public void error(Throwable error) {
                            Log.d(TAG, "Failed to obtain user", error);
                        }
                    });

                    callback.success(result);
                } catch (Exception e) {
                    if (PureChat.DEBUG) {
                        Log.d(TAG, "Failed to obtain credentials", e);
                    }
                    callback.error(e);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (PureChat.DEBUG) {
                    Log.d(TAG, "Failed to obtain credentials", throwable);
                }
                callback.error(throwable);
            }
        });
    }

    private void logEvent(String event) {
        if (PureChat.DEBUG) {
            PureChat.log(TAG, "on event " + event);
        }
    }

    /**
     * Takes the room id from the chatId attribute for chat rooms and from operatorRoomId for
     * operator rooms, and ignores other room types. Gson gives numbers as Double, so timeUnix
     * 1234.0 becomes 1234, which is used as both the message id "1234" and the time.
     */
    private void onChatParticipantChange(String change, LinkedTreeMap<String, Object> message) {

        LinkedTreeMap<String, Object> messageData = (LinkedTreeMap<String, Object>) message.get("messageData");
        LinkedTreeMap<String, Object> room = (LinkedTreeMap<String, Object>) messageData.get("room");
        LinkedTreeMap<String, Object> attributes = (LinkedTreeMap<String, Object>) room.get("attributes");
        LinkedTreeMap<String, Object> participant = (LinkedTreeMap<String, Object>) messageData.get("participant");
        String roomType = (String) room.get("roomType");
        String roomId;
        if (roomType.equalsIgnoreCase("purechat:chat")) {
            roomId = (String) attributes.get("chatId");
        } else if (roomType.equalsIgnoreCase("purechat:operator")) {
            roomId = (String) attributes.get("operatorRoomId");
        } else {
            return;
        }
        String userId = (String) messageData.get("userId");
        String name = (String) participant.get("name");
        long timeUnix = ((Double) message.get("timeUnix")).longValue();
        boolean isHistory = (Boolean) message.get("isHistory");

        onRosterUpdate(change, roomId, userId, "" + timeUnix, name, timeUnix, isHistory);
    }

    /**
     * Builds a WebSockets hub at the credentials URL plus "/chatHub/" without negotiation, and
     * registers the handlers before start so no early message is missed. start().blockingAwait()
     * blocks this thread, and a failed start throws out of the method without calling the
     * callback. Identify is sent next, and onConnect runs at once without waiting for
     * identify:success.
     */
    public void connectToChatServer(final IChatServerResult<String> callback) {
        PureChat.log(TAG, "Connecting to chat server");

        mDisconnectedManually = false;
        PureChat.log(TAG, "Connecting to Signal R");
        hubConnection = HubConnectionBuilder.create(mChatServerCredentials.mChatServerUrl + "/chatHub/").withTransport(TransportEnum.WEBSOCKETS).shouldSkipNegotiate(true).build();

        if (hubConnection != null) {

            hubConnection.on("message", object -> {
                mHandler.post(() -> handleSignalRMessage(object));
                        },
                JsonObject.class);

            // Each element of a batch is posted separately, so batched messages are handled one
            // per handler turn in array order.
            hubConnection.on("messages", objects -> {
                        Iterator<JsonElement> it = objects.iterator();
                        while (it.hasNext()) {
                            JsonElement element = it.next();
                            mHandler.post(() -> handleSignalRMessage(element.getAsJsonObject()));
                        }
                    },
                    JsonArray.class);

            // Close events are moved onto mHandler, so onDisconnect runs on the handler's thread.
            hubConnection.onClosed(exception -> mHandler.post(this::onDisconnect));

            hubConnection.start().blockingAwait();

            // Check SignalR connection management
            if (hubConnection.getConnectionState() == HubConnectionState.CONNECTED) {
                LocalNotifHelper.notifySocketStatusChanged(true);
            } else {
                LocalNotifHelper.notifySocketStatusChanged(false);
            }

            LinkedTreeMap<String, Object> data = new LinkedTreeMap<>();
            String remoteKey = "participant:purechat:userid:" + mChatServerCredentials.mUserId;
            data.put("remoteKey", remoteKey);
            data.put("authType", 0);
            data.put("authCredentials", mChatServerCredentials.mChatserverAuthToken);
            invokeEvent("identify", data);
            onConnect(callback);
        }

    }

    /**
     * Converts the payload to a Gson LinkedTreeMap and takes messageData as either an object or an
     * array. A missing isHistory or messageType throws during unboxing or the switch, and that
     * exception, like any other here, is caught below. The handler then dispatches on messageType.
     */
    private void handleSignalRMessage(JsonObject message) {
        try {

            System.out.println("New Message: " + message);

            LinkedTreeMap<String, Object> messageData = new LinkedTreeMap<>();
            ArrayList<LinkedTreeMap> messageDataArray = new ArrayList<>();

            Gson gson = new Gson();
            LinkedTreeMap<String, Object> map = gson.fromJson(message, LinkedTreeMap.class);
            if (map.get("messageData") instanceof LinkedTreeMap) {
                messageData = (LinkedTreeMap<String, Object>) map.get("messageData");
            } else if (map.get("messageData") instanceof ArrayList) {
                messageDataArray = (ArrayList<LinkedTreeMap>) map.get("messageData");
            }

            boolean isHistory = (Boolean) map.get("isHistory");

            String messageType = (String) map.get("messageType");

            switch (messageType) {

                // Deletes the push channel so pushes stop while the socket is live, then requests
                // the list of chat and operator rooms, which comes back as rooms:list.
                case "identify:success":
                    System.out.println(messageType + " Triggered");
                    LinkedTreeMap<String, Object> deleteChannelData = new LinkedTreeMap<>();
                    String channelKey = mConnectionId + "_" + mChatServerCredentials.mUserId;
                    deleteChannelData.put("channelKey", channelKey);
                    invokeEvent("channel:delete", deleteChannelData);
                    RestClient.postLog("Delete Channel " + deleteChannelData, "3", "HandleSignalRMessage", new ApiResult<Object>() {
                        @Override
                        public void success(Object o) {

                        }

                        @Override
                        public void error(Throwable error) {
                            error.printStackTrace();
                        }
                    });

                    ArrayList<String> roomTypes = new ArrayList<>();
                    roomTypes.add("purechat:chat");
                    roomTypes.add("purechat:operator");

                    LinkedTreeMap<String, Object> sendRoomsData = new LinkedTreeMap<>();
                    String accountRemoteRoomKey = "room:purechat:accountid:" + mChatServerCredentials.mAccountId;
                    sendRoomsData.put("accountRemoteRoomKey", accountRemoteRoomKey);
                    sendRoomsData.put("roomTypes", roomTypes);
                    invokeEvent("sendRooms", sendRoomsData);
                    break;

                case "operator:status":
                    System.out.println(messageType + " Triggered");
                    OperatorStore.updateOperators(messageData, true);
                    LocalNotifHelper.notifyUserChanged();
                    LocalNotifHelper.notifyOperatorStatusChanged();
                    break;

                // Same path as operator:status except for the boolean passed to
                // OperatorStore.updateOperators.
                case "availability:status":
                    System.out.println(messageType + " Triggered");
                    OperatorStore.updateOperators(messageData, false);
                    LocalNotifHelper.notifyUserChanged();
                    LocalNotifHelper.notifyOperatorStatusChanged();
                    break;

                case "message:send":
                    System.out.println(messageType + " Triggered");
                    try {
                        onMessage(new MessageNotification(map));
                    } catch (JSONException e) {
                        PureChat.log(TAG, "ERROR: Failed to process message: " + messageData, e);
                    }
                    break;

                case "visitor:alert":
                    String title = (String) messageData.get("title");
                    String body = (String) messageData.get("body");
                    NotifHelper.showNotif(mContext, title, body);
                    break;

                case "room:created":
                    System.out.println(messageType + " Triggered");
                    RoomStore.onRoomCreated(messageData);
                    NotifHelper.updateNewChatNotification(mContext, true, NotifHelper.ROOM_ALL);
                    RestClient.getCurrentPlan(new ApiResult<GetPlanWithLimitsDto>() {
                        @Override
                        public void success(GetPlanWithLimitsDto details) {
                            LocalNotifHelper.notifyAccountStatusChanged(details.ChatsThisPeriod);
                        }

                        @Override
                        public void error(Throwable error) {
                            error.printStackTrace();
                        }
                    });
                    LocalNotifHelper.notifyRoomsChanged();
                    break;

                case "room:joined":
                    System.out.println(messageType + " Triggered");
                    // Replayed history still adds the roster line to the room, but only live
                    // events change RoomStore.
                    if (!isHistory) RoomStore.onRoomChanged("joinedroom", messageData);
                    onChatParticipantChange(JOINED, map);
                    NotifHelper.updateNewChatNotification(mContext, true, NotifHelper.ROOM_ALL);
                    LocalNotifHelper.notifyRoomsChanged();
                    break;

                case "room:left":
                    System.out.println(messageType + " Triggered");
                    if (!isHistory) RoomStore.onRoomChanged("leftroom", messageData);
                    onChatParticipantChange(LEFT, map);
                    NotifHelper.updateNewChatNotification(mContext, true, NotifHelper.ROOM_ALL);
                    LocalNotifHelper.notifyRoomsChanged();
                    break;

                case "room:closed":
                    System.out.println(messageType + " Triggered");
                    RoomStore.onRoomChanged("closedroom", messageData);
                    NotifHelper.updateNewChatNotification(mContext, true, NotifHelper.ROOM_ALL);
                    LocalNotifHelper.notifyRoomsChanged();
                    break;

                case "rooms:list":
                    System.out.println(messageType + " Triggered");
                    RoomStore.refreshRooms(messageDataArray);
                    NotifHelper.updateNewChatNotification(mContext, true, NotifHelper.ROOM_ALL);
                    LocalNotifHelper.notifyRoomsChanged();
                    break;

                case "typing":
                    System.out.println(messageType + " Triggered");
                    LocalNotifHelper.notifyTyping(new TypingNotification(map));
                    break;

                case "room.attributes:changed":
                    System.out.println(messageType + " Triggered");
                    RoomStore.onRoomChanged("updateroom", messageData);
                    NotifHelper.updateNewChatNotification(mContext, true, NotifHelper.ROOM_ALL);
                    LocalNotifHelper.notifyRoomsChanged();
                    break;

                case "file":
                    System.out.println(messageType + " Triggered");
                    try {
                        MessageNotification msg = new MessageNotification(map);
                        // Gson gives the status as a Double, so it is narrowed to int before
                        // onMessage builds the file message.
                        msg.status = ((Double) messageData.get("status")).intValue();
                        onMessage(msg);
                    } catch (JSONException e) {
                        PureChat.log(TAG, "ERROR: Failed to process message: " + messageData, e);
                    }
                    break;

                case "invite":
                    System.out.println(messageType + " Triggered");
                    handleOperatorInvite(messageData);
                    break;

                case "message:deleted":
                    System.out.println(messageType + " Triggered");
                    handleDeletedMessage(messageData);
                    break;

                case "participant:roomcounts":
                    System.out.println(messageType + " Triggered");
                    OperatorStore.updateOperatorRoomCount(messageData);
                    break;

                // Any widget change re-fetches the user's own profile and stores it through
                // OperatorStore.updateMe.
                case "widget:created":
                case "widget:updated":
                case "widget:deleted":
                    System.out.println(messageType + " Triggered");
                    RestClient.getUser(mChatServerCredentials.mUserId, new ApiResult<Object>() {
                        @Override
                        public void success(Object o) {
                            Log.d(TAG, "Got the user" + o.toString());
                            OperatorStore.updateMe((LinkedTreeMap) o);
                        }

                        @Override
                        public void error(Throwable error) {
                            Log.d(TAG, "Failed to obtain user", error);
                        }
                    });
                    break;

                case "system:maintenancestarted":
                    System.out.println(messageType + " Triggered");
                    Utilities.showMaintenanceDialog(mContext);
                    break;

                default:
                    System.out.println(messageType + " Triggered Failure");
                    break;

            }

        } catch (Exception e) {
            // Restarts only when a hub exists and is down; a failing restart throws out of this
            // catch block.
            Log.e(TAG, "HubConnection crash: " + e);
            // On a failure, restart the connection if it has dropped
            if (!isConnected() && hubConnection != null) {
                hubConnection.start().blockingAwait();
            }
        }
    }

    /**
     * The room key comes as an object whose "value" field holds the room id; the room must be in
     * RoomStore or this throws.
     */
    private void handleDeletedMessage(LinkedTreeMap<String, Object> messageData) {
        LinkedTreeMap<String, String> remoteRoomKey = (LinkedTreeMap<String, String>) messageData.get("remoteRoomKey");
        String roomId = remoteRoomKey.get("value");
        String messageId = (String) messageData.get("messageId");
        Room room = RoomStore.get(roomId);
        room.onDeleteMessage(messageId);
        LocalNotifHelper.notifyNewMessage(roomId);
    }

    /**
     * The notification is shown whether or not the dialog is answered, and before it, as a device
     * refuses a dialog on the application context and the invite then stays in the notification.
     * Yes joins visibly and opens the chat screen on success; No only dismisses.
     */
    private void handleOperatorInvite(LinkedTreeMap<String, Object> messageData) {
        // Room id, display name and sender name are the fields sendOpInvite puts in messageData.
        final String roomId = (String) messageData.get("roomId");
        final String roomDisplayName = (String) messageData.get("roomDisplayName");
        String fromName = (String) messageData.get("fromName");
        AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
        alert.setTitle("Operator Invite");
        String dialogMessage = fromName + " invited you to join the chat " + roomDisplayName;
        alert.setMessage(dialogMessage);
        alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                try {
                    joinRoom(roomId,
                            false,
                            new IChatServerResult<Room>() {
                                @Override
                                public void success(Room data) {
                                    Intent intent = new Intent(mContext, ChatActivity.class)
                                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                                    intent.setAction("com.dalveria.PureChat.intent.action.joinchat")
                                            .putExtra("extra_roomid", roomId)
                                            .putExtra("extra_eavesdrop", false);
                                    mContext.startActivity(intent);
                                }

                                @Override
                                public void error(int error) {
                                    Log.d(TAG, "join room error code=" + error);
                                }

                                @Override
                                public void exception(Throwable e) {
                                    Log.d(TAG, "join room exception", e);
                                }
                            });
                } catch (Exception e) {
                    Log.d(TAG, "join room exception", e);
                }
                dialog.dismiss();
            }
        });

        alert.setNeutralButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });

        NotifHelper.showInviteNotif(PureChat.getApplication(), roomId, roomDisplayName, fromName);
        alert.show();
    }

    /**
     * Wraps the map as actionMessage with its actionName and invokes the hub method "action"
     * without waiting for the result. A hub that exists but is down is started synchronously
     * first, blocking the caller. With no hub, before the first connect or after emptyState, the
     * event is dropped.
     */
    void invokeEvent(String eventName, LinkedTreeMap<String, Object> message) {
        LinkedTreeMap<String, Object> data = new LinkedTreeMap<>();
        data.put("actionMessage", message);
        data.put("actionName", eventName);
        if (hubConnection != null) {
            if (isConnected()) {
                hubConnection.invoke(Object.class, "action", data);
            } else {
                hubConnection.start().blockingAwait();
                hubConnection.invoke(Object.class, "action", data);
            }
        }
    }

    /**
     * Resets the retry count, then connects straight away when credentials are already held, or
     * fetches them first.
     */
    public void loginWithSavedToken(final IChatServerResult<String> callback) {
        PureChat.log(TAG, "loginWithSavedToken");

        mReloginAttempts = 0;
        if (mChatServerCredentials.isSet()) {
            connectToChatServer(callback);
        } else {
            reconnectWithSavedToken(callback);
        }
    }

    public void reconnectWithSavedToken(final IChatServerResult<String> callback) {
        PureChat.log(TAG, "reconnectWithSavedToken");

        String apiToken = getApiToken();
        String authCookieKey = getAuthCookieKey();
        String authCookieValue = getAuthCookieValue();
        // Proceeds when any one of token, cookie key or cookie value is present; with none it
        // reports error -1.
        if (!TextUtils.isEmpty(apiToken) || !TextUtils.isEmpty(authCookieKey) || !TextUtils.isEmpty(authCookieValue)) {
            obtainChatServerCredentials(new IApiResult<JSONObject>() {
                @Override
                public void success(JSONObject o) {
                    mReloginAttempts = 0;
                    connectToChatServer(callback);
                }

                @Override
                public void error(Throwable error) {
                    // Retries three times, 100 ms apart, then opens EntryActivity as a new task
                    // with clear-top and reports the last error.
                    if (mReloginAttempts < 3) {
                        mReloginAttempts++;
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Log.i(TAG, "reconnect failed, retrying...");
                                reconnectWithSavedToken(callback);
                            }
                        }, 100L);
                    } else {
                        PureChat.log(TAG, "unable to obtain creds, clearing...");
                        Intent i = new Intent(PureChat.getApplication(), EntryActivity.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        PureChat.getApplication().startActivity(i);
                        callback.exception(error);
                    }
                }
            });
        } else {
            callback.error(-1);
        }
    }

    /**
     * The token and username are saved before connecting, so a later connect failure still leaves
     * them stored.
     */
    public void login(final String username, String password, final IChatServerResult<String> callback) {
        PureChat.log(TAG, "login");
        obtainToken(username, password, new IApiResult<String>() {
            @Override
            public void success(String token) {
                mApiToken.storeToken(token);
                PrefsHelper.sPrefsHelper.saveUsername(username);
                loginWithSavedToken(callback);
            }

            @Override
            public void error(Throwable error) {
                Log.d(TAG, "login error", error);
                callback.exception(error);
            }
        });
    }

    /**
     * The name joins first and last name with a space, uses either one alone, or "" when both are
     * null; "Ann" and "Lee" give "Ann Lee". JSONObject.put with a null value removes the key, so
     * null fields are left out. The attributes are shared with the room, so they carry no API token
     * or auth cookie; the hub connection is already identified. The room key always uses the chat
     * id form.
     */
    public void modifyLiveChatDetails(String roomId, String firstName, String lastName, String email, String phonenumber, String company, ApiResult result) {
        JSONObject data = new JSONObject();
        JSONObject details = new JSONObject();
        String name = "";
        if (firstName != null) {
            if (lastName != null) {
                name = firstName + " " + lastName;
            } else {
                name = firstName;
            }
        } else if (lastName != null)
            name = lastName;

        try {
            details.put("visitorEmail", email);
            details.put("visitorName", name);
            details.put("visitorFirstName", firstName);
            details.put("visitorLastName", lastName);
            details.put("visitorPhoneNumber", phonenumber);
            details.put("visitorCompany", company);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The visitor fields are sent both inside details and at the top level, but only details
        // holds the first and last names.
        try {
            data.put("roomId", roomId);
            data.put("details", details);
            data.put("visitorEmail", email);
            data.put("visitorName", name);
            data.put("visitorPhoneNumber", phonenumber);
            data.put("visitorCompany", company);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        LinkedTreeMap<String, Object> modifyChat = new LinkedTreeMap<>();
        String remoteRoomKey = "room:purechat:chatid:" + roomId;
        modifyChat.put("remoteRoomKey", remoteRoomKey);
        modifyChat.put("attributes", data);
        // The callback gets the JSONObject right after sending; confirmation arrives as
        // room.attributes:changed.
        invokeEvent("room:attributes", modifyChat);
        result.success(data);
    }

    /**
     * Ignores messages with no room id. Account-room messages carry JSON in their text and update
     * rooms, operator status or closed rooms. Other messages reach a known room unless it is of
     * account type; unknown rooms are dropped. The UI update runs through runOnUiThread on
     * RestClient's context, which must be an Activity for the cast to hold.
     */
    public void onMessage(final MessageNotification messageNotification) throws JSONException {
        if (TextUtils.isEmpty(messageNotification.roomId)) {
            return;
        }

        if (messageNotification.roomId.equals(mChatServerCredentials.mAccountRoomId)) {
            JSONObject parsedMessage = new JSONObject(messageNotification.message);
            if (PureChat.DEBUG) {
                String message = "Account Room Notification:\n     " + parsedMessage.toString();
                PureChat.log(TAG, message);
            }

            if (parsedMessage.has(ROOMS)) {
                roomMessage(parsedMessage);
            } else if (parsedMessage.has(ONLINE_OPERATOR_STATUS)) {
                operatorStatusMessage(parsedMessage);
            } else if (parsedMessage.has(CLOSED_ROOM)) {
                RoomStore.setClosed(new Gson().fromJson(parsedMessage.getString(CLOSED_ROOM), closedRoom.class));
                LocalNotifHelper.notifyRoomsChanged();
            }
        } else {
            final Room room = RoomStore.get(messageNotification.roomId);
            if (room != null && room.roomType != Room.ROOM_TYPE_ACCOUNT) {
                String userId = mChatServerCredentials.mUserId;
                // A message counts as the user's own only when both ids are present and equal, so
                // a null sender id is treated as someone else.
                final boolean isMine = messageNotification.userId != null && userId != null && userId.equals(messageNotification.userId);

                final ChatMessage chatMessage;
                if (messageNotification.messageType == MESSAGE_TYPE_FILE) {
                    chatMessage = new ChatMessage(messageNotification.message, messageNotification.roomId,
                            messageNotification.userId, messageNotification.messageId,
                            messageNotification.userDisplayName, messageNotification.messageType, messageNotification.status, messageNotification.avatar, messageNotification.time, isMine);
                } else {
                    chatMessage = new ChatMessage(messageNotification.message, messageNotification.roomId,
                            messageNotification.userId, messageNotification.messageId,
                            messageNotification.userDisplayName, messageNotification.messageType, messageNotification.avatar, messageNotification.time, isMine);
                }
                ((Activity) RestClient.getContext()).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        room.onNewMessage(chatMessage, messageNotification.isHistory);

                        // Only live messages from others raise a system notification, but every
                        // one signals the open screen.
                        if (!messageNotification.isHistory && !isMine) {
                            NotifHelper.updateMessageNotification(mContext, !messageNotification.isHistory, messageNotification.roomId);
                        }
                        LocalNotifHelper.notifyNewMessage(messageNotification.roomId);
                    }
                });
            }
        }
    }

    /**
     * Replaces RoomStore's rooms from the JSON array and refreshes the new-chat notification.
     */
    private void roomMessage(JSONObject message) throws JSONException {
        if (PureChat.DEBUG) {
            Log.i(TAG, "room message");
        }
        RoomStore.refreshRooms(message.getJSONArray(ROOMS));
        NotifHelper.updateNewChatNotification(mContext, true, NotifHelper.ROOM_ALL);
        LocalNotifHelper.notifyRoomsChanged();
    }

    /**
     * Expects onlineOperatorStatus to hold an operators array and replaces OperatorStore's list
     * from it.
     */
    private void operatorStatusMessage(JSONObject message) throws JSONException {
        JSONObject onlineOperatorStatus = message.getJSONObject(ONLINE_OPERATOR_STATUS);
        JSONArray operators = onlineOperatorStatus.getJSONArray("operators");
        OperatorStore.refreshOperators(operators);
        LocalNotifHelper.notifyUserChanged();
        LocalNotifHelper.notifyOperatorStatusChanged();
    }

    /**
     * Rooms missing from RoomStore are ignored. Unlike onMessage, every live roster change raises
     * a notification, including the user's own joins.
     */
    public void onRosterUpdate(final String status, final String roomId, final String userId,
                               final String msgId, final String name, final long timeUnix, final boolean isHistory) {

        final Room room = RoomStore.get(roomId);
        if (room == null) {
            return;
        }
        final int rosterStatus = JOINED.equals(status) ? RosterUpdateMessage.PC_ROSTER_UPDATE_JOIN : RosterUpdateMessage.PC_ROSTER_UPDATE_LEAVE;

        final RosterUpdateMessage msg = new RosterUpdateMessage(rosterStatus, roomId, userId, msgId, name, timeUnix);

        ((Activity) RestClient.getContext()).runOnUiThread(new Runnable() {
            public void run() {
                room.onNewMessage(msg, isHistory);

                if (!isHistory) {
                    NotifHelper.updateMessageNotification(mContext, !isHistory, roomId);
                }
                LocalNotifHelper.notifyNewMessage(roomId);
            }
        });
    }

    /**
     * Gson target for the closedRoom JSON; the fields are filled by matching JSON names.
     */
    public static class closedRoom {
        public String roomId;
        public String status;
    }

    /**
     * True when RoomStore lists at least one room for the visitor.
     */
    public Boolean isUserInRooms(String userId) {
        Collection<Room> roomsForVisitor = RoomStore.getRoomsForVisitor(userId);
        if (roomsForVisitor.size() == 0) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Returns the id of the first room in the collection's iteration order, or "" when the visitor
     * has none.
     */
    public String getRoomId(String userId) {
        Collection<Room> roomsForVisitor = RoomStore.getRoomsForVisitor(userId);
        if (roomsForVisitor.size() == 0) {
            return "";
        } else {
            return ((Room) roomsForVisitor.toArray()[0]).id;
        }
    }

    /**
     * Returns the fixed API version 4.0, protocol version 1.0 and the parsed server version. When
     * the debug mock flag is on, a stored preference of zero or more overrides each; the -1
     * default counts as unset.
     */
    public static class Version {
        public static double getApiVer() {
            return getVerHelper(4.0, "debugApiVer");
        }

        public static double getProtVer() {
            return getVerHelper(1.0, "debugProtVer");
        }

        public static double getServerVer() {
            return getVerHelper(PcClient.getInstance().ChatServerVersion, "debugServerVer");
        }

        private static double getVerHelper(double realVer, String prefsKey) {
            if (PureChat.DEBUG_MOCK_VER) {
                double val = PrefsHelper.getInstance().getStringAsDouble(prefsKey, -1.0F);
                if (val >= 0) {
                    return val;
                }
            }
            return realVer;
        }
    }
}
