/*
 * Links a User to one room and records whether that user is hidden in it. There are two parsing
 * paths, one for REST JSONObjects and one for SignalR maps. Operators are obtained through
 * OperatorStore.getOrCreate by id, while other participants get a new User built from their
 * display name.
 */
package com.dalveria.PureChat.api.models;

import com.dalveria.PureChat.util.OperatorStore;
import com.google.gson.internal.LinkedTreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class RoomUser {
	public User user;
	public boolean isInvisibleInRoom;
	
	/**
	 * The constructor takes visibility, but the field stores the inverse.
	 */
	public RoomUser(User user, boolean isVisible) {
		this.user = user;
		isInvisibleInRoom = !isVisible;
	}
	
	public boolean isOperator() {
		return user instanceof Operator;
	}
	
	public static RoomUser fromJson(JSONObject json) throws JSONException {
		String id = json.getString("id");
		boolean isVisible = !json.getBoolean("isInvisibleInRoom");
		User user = json.getBoolean("isOperator") ?
				OperatorStore.getOrCreate(id) :
				new User(id, json.getString("displayName"));
		return new RoomUser(user, isVisible);
	}
	/**
	 * The id comes from "userId" for operator participants and from "contactId" for all others. An
	 * avatarUrl attribute overrides the user's avatar only when it is present.
	 */
	public static RoomUser fromJson(LinkedTreeMap<String, Object> json) {
		LinkedTreeMap<String, Object> attributes = (LinkedTreeMap<String, Object>) json.get("attributes");
		String id = null;
		boolean isVisible = (Boolean)json.get("visibleInRoom");
		boolean isOperator = (((String) json.get("participantType")).equalsIgnoreCase("purechat:operator") ? true : false);
		
		User user;
		if(isOperator) {
			id = (String) attributes.get("userId");
		}else{
			id = (String) attributes.get("contactId");
		}

		user = (isOperator ? OperatorStore.getOrCreate(id) : new User(id, (String) json.get("name")));

		String uri = (String) attributes.get("avatarUrl");
		if(uri != null)
			user.avatarUrl = uri;
		return new RoomUser(user, isVisible);
	}
}
