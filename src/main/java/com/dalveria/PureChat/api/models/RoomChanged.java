/*
 * Pairs a room-change action string with the Room it applies to. fromJson needs both "action" and
 * a nested "room" object, and builds the Room through Room.fromJson, so a missing key throws
 * JSONException.
 */
package com.dalveria.PureChat.api.models;

import org.json.JSONException;
import org.json.JSONObject;

public class RoomChanged {
	private final static String ACTION = "action";
	private final static String ROOM = "room";
	
	/**
	 * Known values of the action field.
	 */
	public final static String ACTION_JOINED = "joinedroom";
	public final static String ACTION_LEFT = "leftroom";
	public final static String ACTION_CREATED = "createdroom";
	public final static String ACTION_UPDATE_ROOM = "updateroom";
	public final static String ACTION_CLOSED = "closedroom";
	public final static String ACTION_REQUEUE = "requeueroom";
	public final static String ACTION_CREATE_DEMO = "createdemoroom";
	public final static String ACTION_CREATE_OP_ROOM = "createoperatorroom";
	public final static String ACTION_ROSTER_UPDATE = "rosterupdate";
	public final static String ACTION_CURRENT_STATE = "sendcurrentstate";

	public String action;
	public Room room;
	
	public RoomChanged(String action, Room room) {
		this.action = action;
		this.room = room;
	}
	
	public static RoomChanged fromJson(JSONObject json) throws JSONException {
		return new RoomChanged(json.getString(ACTION), Room.fromJson(json.getJSONObject(ROOM)));
	}
}
