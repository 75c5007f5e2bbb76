/*
 * Handles Firebase Cloud Messaging callbacks. A refreshed device token is saved through
 * PrefsHelper and reported to the server with a readable device label. Each data push is sent to
 * the server log and then turned into a local notification by NotifHelper. onMessageReceived first
 * builds a log map from PrefsHelper and PcClient state, then reads the push fields and switches on
 * the numeric type to pick the NotifHelper call. getDeviceName and capitalize build the device
 * label sent with the token.
 */
package com.dalveria.PureChat;

import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.dalveria.PureChat.api.ApiResult;
import com.dalveria.PureChat.api.PcClient;
import com.dalveria.PureChat.api.RestClient;
import com.dalveria.PureChat.util.NotifHelper;
import com.dalveria.PureChat.util.PrefsHelper;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.internal.LinkedTreeMap;

public class PureChatMessagingService extends FirebaseMessagingService {

    private static final String CHANNEL_NAME = "Pure Chat Channel";
    private static final String CHANNEL_ID = "notify_channel";

    /**
     * Values of the "type" field in a push's data map. Types 1 and 2 have no case of their own in
     * onMessageReceived, so they fall to the default notification.
     */
    private static final int PUSH_TYPE_NEW_MESSAGE = 0;
    private static final int PUSH_TYPE_JOIN = 1;
    private static final int PUSH_TYPE_LEAVE = 2;
    private static final int PUSH_TYPE_NEW_CHAT = 3;
    private static final int PUSH_TYPE_OP_INVITE = 4;
    private static final int PUSH_TYPE_MISSED_CHAT = 5;
    private static final int PUSH_TYPE_AVAILABLE = 6;
    private static final int PUSH_TYPE_UNAVAILABLE = 7;
    private static final int PUSH_TYPE_VISITOR_NOTIFICATION = 8;

    @Override
    public void onNewToken(String token) {
        Log.d("Messaging", "Refreshed token: " + token);
        try{
            // Only a non-empty token is saved and reported. The reported text is the token, a
            // space, and the result of getDeviceName().
            if(token != null && ! token.isEmpty()){
                PrefsHelper.sPrefsHelper.setDeviceToken(token);
                RestClient.postLog(token + " " + getDeviceName(), "2", null,new ApiResult() {
                    @Override
                    public void error(Throwable error) {
                        error.printStackTrace();
                    }
                    @Override
                    public void success(Object response) {

                    }
                });
            }
        }catch (Exception exc){ }
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        // This map is attached to every server log below. It is built before the payload size
        // check, so the PcClient and PrefsHelper lookups also run for pushes that carry no data.
        LinkedTreeMap<String, Object> log = new LinkedTreeMap<>();
        LinkedTreeMap<String, Object> channelDetails = new LinkedTreeMap<>();
        channelDetails.put("deviceToken", PrefsHelper.sPrefsHelper.getDeviceToken());
        channelDetails.put("userId", PcClient.getInstance().mChatServerCredentials.mUserId);
        channelDetails.put("deviceId", PcClient.getInstance().mConnectionId);
        channelDetails.put("deviceName", Build.MODEL);

        // The key is the fixed prefix followed by the user id; for example, user id 42 gives
        // "participant:purechat:userid:42".
        log.put("remoteParticipantKey", "participant:purechat:userid:" + PcClient.getInstance().mChatServerCredentials.mUserId);
        log.put("channelDetails", channelDetails);

        Log.d("Messaging", "From: " + message.getFrom());

        // A push with an empty data map is only written to the local log, and no server log or
        // notification follows.
        if (message.getData().size() > 0) {
            Log.d("Messaging", "Message data payload: " + message.getData());
            // Any of these fields is null when the push leaves it out, and it is handed to
            // NotifHelper unchanged.
            String roomId = message.getData().get("roomId");
            String roomName = message.getData().get("roomName");
            String title = message.getData().get("title");
            String msg = message.getData().get("message");
            String strType = message.getData().get("type");
            String requester = message.getData().get("user");

            Log.d("notifaction", message.getData().toString());

            // A missing type, one containing "tracking", or any other non-numeric type maps to -1
            // and takes the default branch.
            int type;
            try {
                type = (strType == null || strType.contains("tracking")) ? -1
                        : Integer.parseInt(strType);
            } catch (NumberFormatException e) {
                type = -1;
            }

            switch (type) {
                // Each case first sends the raw payload plus the log map to the server, then shows
                // its notification. The notification call does not depend on the outcome of that
                // log.
                case PUSH_TYPE_NEW_MESSAGE:
                    RestClient.postLog("Background Message - New Message:  " + message.getData() + " " + log, "3", "pushMessage",new ApiResult<Object>() {
                            @Override
                            public void error(Throwable error) {
                                error.printStackTrace();
                            }

                            @Override
                            public void success(Object response) {
                            }
                        });
                    NotifHelper.notifyNewMessage(this, msg, roomName, roomId);
                    break;
                // New and missed chats share one notification call; its last argument is true only
                // for type 5.
                case PUSH_TYPE_NEW_CHAT:
                case PUSH_TYPE_MISSED_CHAT:
                    RestClient.postLog("Background Message - New Chat " + message.getData() + " " + log, "3", "pushMessage", new ApiResult<Object>() {
                        @Override
                        public void error(Throwable error) {
                            error.printStackTrace();
                        }
                        @Override
                        public void success(Object response) {

                        }
                    });
                    NotifHelper.notifyNewChat(this, roomName, roomId, type == PUSH_TYPE_MISSED_CHAT);
                    break;

                // The boolean is true for type 6 and false for type 7. The requester comes from
                // the push's "user" field.
                case PUSH_TYPE_AVAILABLE:
                case PUSH_TYPE_UNAVAILABLE:
                    RestClient.postLog("Background Message - Availability:  " + message.getData() + " " + log, "3", "pushMessage", new ApiResult<Object>() {
                        @Override
                        public void error(Throwable error) {
                            error.printStackTrace();
                        }
                        @Override
                        public void success(Object response) {

                        }
                    });
                    NotifHelper.showAvailableNotif(this, type == PUSH_TYPE_AVAILABLE, requester);
                    break;

                // An invite passes the room id and name plus the requesting user from the "user"
                // field.
                case PUSH_TYPE_OP_INVITE:
                    RestClient.postLog("Background Message - Operator Invite:  " + message.getData() + " " + log, "3", "pushMessage",new ApiResult<Object>() {
                        @Override
                        public void error(Throwable error) {
                            error.printStackTrace();
                        }
                        @Override
                        public void success(Object response) {

                        }
                    });
                    NotifHelper.showInviteNotif(this, roomId, roomName, requester);
                    break;

                // Visitor pushes pass the title and message text instead of room fields.
                case PUSH_TYPE_VISITOR_NOTIFICATION:
                    RestClient.postLog("Background Message - Visitor:  " + message.getData() + " " + log, "3", "pushMessage",new ApiResult<Object>() {
                        @Override
                        public void error(Throwable error) {
                            error.printStackTrace();
                        }
                        @Override
                        public void success(Object response) {

                        }
                    });
                    NotifHelper.showVisitorNotif(this, title, msg, requester);
                    break;

                // Types 1 and 2, the -1 from above and any other number end here, and the title
                // and message are shown as given.
                default:
                    RestClient.postLog("Background Message - Message:  " + message.getData() + " " + log, "3", "pushMessage",new ApiResult<Object>() {
                        @Override
                        public void error(Throwable error) {
                            error.printStackTrace();
                        }
                        @Override
                        public void success(Object response) {

                        }
                    });
                    NotifHelper.showNotif(this, title, msg);
                    break;

            }
        }
    }

    /**
     * If the model already begins with the manufacturer, only the capitalized model is returned;
     * otherwise the result is the capitalized manufacturer and the model joined by a space. The
     * prefix test is case-sensitive. For example, manufacturer "acme" with model "X1" gives "Acme
     * X1", and model "acme x1" gives "Acme X1".
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }


    /**
     * Upper-cases the first letter of each whitespace-separated word and leaves every other
     * character as it is. Null or empty input is returned unchanged. A non-letter before a word's
     * first letter does not use up the flag, so "1st gen" becomes "1St Gen".
     */
    private static String capitalize(String s) {
        if (TextUtils.isEmpty(s)) {
            return s;
        }
        char[] arr = s.toCharArray();
        boolean capitalizeNext = true;

        StringBuilder phrase = new StringBuilder();
        for (char c : arr) {
            if (capitalizeNext && Character.isLetter(c)) {
                phrase.append(Character.toUpperCase(c));
                capitalizeNext = false;
                // Skips the shared append below so the upper-cased letter is not added a second
                // time.
                continue;
            } else if (Character.isWhitespace(c)) {
                capitalizeNext = true;
            }
            phrase.append(c);
        }

        return phrase.toString();
    }

}
