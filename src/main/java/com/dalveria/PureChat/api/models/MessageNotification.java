/*
 * Carries one chat message for notifications: the sender's id, name and avatar, the room, the
 * text, message id and type, the time, and whether it is history. fromJson reads a flat org.json
 * object. The map constructor walks a Gson tree made of messageData, participant and room
 * sections. When attribute maps are missing, it takes the ids from remote keys and the avatar from
 * RoomStore.
 */
package com.dalveria.PureChat.api.models;

import com.dalveria.PureChat.util.RoomStore;
import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageNotification {

    public String userDisplayName;
    public String roomId;
    public String userId;
    public String avatar;
    public String message;
    public String messageId;
    public int messageType;
    public long time;
    public boolean isHistory;

    public int status;

    public MessageNotification(String userId, String userDisplayName, String roomId, String avatar, String message, String messageId, int messageType, long time, boolean isHistory) {
        this.userId = userId;
        this.userDisplayName = userDisplayName;
        this.roomId = roomId;
        this.message = message;
        this.messageId = messageId;
        this.messageType = messageType;
        this.time = time;
        this.isHistory = isHistory;
        this.avatar = avatar;
    }

    /**
     * Every key except isHistory is required, and a missing one makes the getter throw
     * JSONException. isHistory defaults to true. The avatarUrl key fills the avatar field.
     */
    public static MessageNotification fromJson(JSONObject obj) throws JSONException {
        return new MessageNotification(obj.getString("userId"),
                                       obj.getString("userDisplayName"),
                                       obj.getString("roomId"),
                                       obj.getString("avatarUrl"),
                                       obj.getString("message"),
                                       obj.getString("id"),
                                       obj.getInt("type"),
                                       obj.getLong("time"),
                                       obj.optBoolean("isHistory",true));
    }

    /**
     * data must contain participant and room maps, and participant must carry participantType
     * whenever it has attributes; otherwise the dereferences throw NullPointerException.
     */
    public MessageNotification(LinkedTreeMap<String, Object> data) {
        LinkedTreeMap<String, Object> messageData = (LinkedTreeMap<String, Object>) data.get("messageData");
        LinkedTreeMap<String, Object> participant = (LinkedTreeMap<String, Object>) data.get("participant");
        LinkedTreeMap<String, Object> participantAttributes = (LinkedTreeMap<String, Object>) participant.get("attributes");
        LinkedTreeMap<String, Object> room = (LinkedTreeMap<String, Object>) data.get("room");
        LinkedTreeMap<String, Object> roomAttributes = (LinkedTreeMap<String, Object>) room.get("attributes");
        String participantType = (String) participant.get("participantType");

        // without attributes, the user id is taken from the purechat remote key
        if(participantAttributes != null) {
            // Visitors are identified by their contactId and all other participants by userId.
            if (participantType.equalsIgnoreCase("purechat:visitor")) {
                this.userId = (String) participantAttributes.get("contactId");
            } else {
                this.userId = (String) participantAttributes.get("userId");
            }
            this.avatar = (String) participantAttributes.get("avatarUrl");
        } else {
            ArrayList<LinkedTreeMap<String, Object>> remoteParticipants = (ArrayList<LinkedTreeMap<String, Object>>) participant.get("remoteParticipants");
            // Each remote key containing "purechat" overwrites userId with its last
            // colon-separated part, so the last matching entry wins. For example, "a:b:123" gives
            // "123". With no match, userId stays null.
            for (LinkedTreeMap<String, Object> remoteParticipant : remoteParticipants) {
                String remoteKey = (String) remoteParticipant.get("remoteKey");
                if (remoteKey.contains("purechat")) {
                    String[] temp = remoteKey.split(":");
                    this.userId =  temp[temp.length - 1];
                }

            }
        }

        // without attributes, the room id is taken from the purechat remote key
        if(roomAttributes != null) {
            this.roomId = (String) roomAttributes.get("chatId");
        } else {
            ArrayList<LinkedTreeMap<String, Object>> remoteRooms = (ArrayList<LinkedTreeMap<String, Object>>) room.get("remoteRooms");
            for (LinkedTreeMap<String, Object> remoteParticipant : remoteRooms) {
                String remoteKey = (String) remoteParticipant.get("remoteKey");
                if (remoteKey.contains("purechat")) {
                    String[] temp = remoteKey.split(":");
                    this.roomId = temp[temp.length - 1];
                }
            }

            // This lookup uses the roomId and userId derived just above, so it must run after
            // both. When participant attributes exist but room attributes do not, it replaces the
            // avatar taken from those attributes.
            this.avatar = RoomStore.get(this.roomId).getUserInRoom(this.userId).user.avatarUrl;
        }

        this.userDisplayName = (String) participant.get("name");
        this.message = (String) messageData.get("message");

        // "id" is preferred over "messageId". A numeric id arrives from Gson as a Double and is
        // cast to int, so 17.0 becomes "17"; the int cast also clamps values beyond int range.
        if(messageData.get("id") != null) {
            this.messageId = (String) messageData.get("id");
        } else if(messageData.get("messageId") != null){
            if(messageData.get("messageId") instanceof String) {
                this.messageId = (String) messageData.get("messageId");
            } else if(messageData.get("messageId") instanceof Double) {
                this.messageId = String.valueOf ((int) (double) messageData.get("messageId"));
            }
        }

        // The type may arrive as a numeric string, a Double or another boxed value. The final
        // branch casts to Integer and throws if the key is absent.
        if(messageData.get("messageType") instanceof String) {
            this.messageType = Integer.parseInt((String) messageData.get("messageType"));
        } else if(messageData.get("messageType") instanceof Double) {
            this.messageType = (int) (double) messageData.get("messageType");
        } else {
            this.messageType = (int) messageData.get("messageType");
        }

        // timeUnix and isHistory are required; a missing value throws when it is unboxed.
        this.time = (long) (double) data.get("timeUnix");
        this.isHistory = (boolean) data.get("isHistory");
    }
}
