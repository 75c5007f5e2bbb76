/*
 * Describes a typing-state change by one user in one room. It is built either from a flat
 * JSONObject, where all four keys are required, or from a SignalR map whose data is split across
 * messageData, participant and room. The map path accepts numeric or string user ids and boolean
 * or string flags.
 */
package com.dalveria.PureChat.api.models;

import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class TypingNotification {
	public String userId;
	public String userDisplayName;
	public String roomId;
	public boolean isTyping;
	
	public static TypingNotification fromJson(JSONObject json) throws JSONException {
		return new TypingNotification(
				json.getString("userId"),
				json.getString("userDisplayName"),
				json.getString("roomId"),
				json.getBoolean("isTyping")
		);
	}

	public TypingNotification(LinkedTreeMap<String, Object> item) {
		LinkedTreeMap<String, Object> messageData = (LinkedTreeMap<String, Object>)item.get("messageData");
        LinkedTreeMap<String, Object> participant = (LinkedTreeMap<String, Object>)item.get("participant");
        LinkedTreeMap<String, Object> room = (LinkedTreeMap<String, Object>)item.get("room");
		LinkedTreeMap<String, Object> roomAttributes = (LinkedTreeMap<String, Object>)room.get("attributes");

		// A numeric user id arrives as a Double. For example, 42.0 becomes "42".
		if (messageData.get("userId") instanceof Double)
		{
			Integer val = ((Double)messageData.get("userId")).intValue();
			userId = String.valueOf(val);
		}else {
			userId = (String) messageData.get("userId");
		}
        userDisplayName = (String) participant.get("name");

		// The string form matches "true" ignoring case; any other string means false.
		if (messageData.get("isTyping") instanceof String)
		{
			String isTypingStr = (String)messageData.get("isTyping");

			isTyping = isTypingStr.equalsIgnoreCase("true");
		}else
		{
			isTyping = (boolean) messageData.get("isTyping");
		}
		// Without room attributes, roomId comes from the remote keys that contain "purechat",
		// using the text after the last colon. For example, "purechat:chat:abc" gives "abc". A
		// later match overwrites an earlier one, and with no match roomId stays null.
		if(roomAttributes != null) {
			roomId = (String) roomAttributes.get("chatId");
		}else{
			ArrayList<LinkedTreeMap<String, Object>> remoteRooms = (ArrayList<LinkedTreeMap<String, Object>> )room.get("remoteRooms");
			for(LinkedTreeMap<String, Object> remoteRoom : remoteRooms){
				String remoteKey = (String)remoteRoom.get("remoteKey");
				if(remoteKey.contains("purechat")){
					String[] vals = remoteKey.split(":");
					roomId = vals[vals.length-1];
				}
			}
		}
	}

	public TypingNotification(String userId, String userDisplayName, String roomId, boolean isTyping) {
		this.userId = userId;
		this.userDisplayName = userDisplayName;
		this.roomId = roomId;
		this.isTyping = isTyping;
	}

	@Override
	public String toString() {
		return ("userId: " + userId + ", userDisplayName: " + userDisplayName + ", roomId: " + roomId + ", isTyping" + isTyping);
	}
}
