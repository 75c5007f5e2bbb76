/*
 * Holds the client-side state of one chat room: identity, type, queue status, visitor details,
 * roster, message list and elapsed time. A room is filled either from a REST-style JSONObject
 * (fromJson/updateFromJson) or from a SignalR map (updateFromSignalR). Both paths rebuild the
 * roster, derive a base clock value for the elapsed-time display, resolve the room's Widget from
 * the current user's accessible widgets, and finally call updateManager on the room's
 * PCMessageManager. Incoming messages go through onNewMessage, which appends to mMessages and
 * mirrors each one into the manager. Removals go through onDeleteMessage, which does the same in
 * reverse.
 */
package com.dalveria.PureChat.api.models;

import android.os.SystemClock;
import android.util.Log;
import android.util.Patterns;

import com.dalveria.PureChat.api.PcClient;
import com.dalveria.PureChat.ui.ChatMessage;
import com.dalveria.PureChat.ui.MessageDisplayItem;
import com.dalveria.PureChat.ui.RosterUpdateMessage;
import com.dalveria.PureChat.util.OperatorStore;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Room implements Serializable {
	
	private static final String LAST_CHAT_ID = "LastChatId";
	private static final String LAST_CHAT_DATE_TIME = "LastChatDatetime";
	private static final String TIME_ELAPSED = "timeElapsed";
	private static final String TIME = "time";
	private static final String GEOLOCATION_DATA = "GeolocationData";
	private static final String ACQUISITION_SOURCE = "acquisitionSource";
	private static final String VISITOR_CUSTOMER_ID = "visitorCustomerId";
	private static final String VISITOR_IP_ADDRESS = "visitorIPAddress";
	private static final String VISITOR_COMPANY = "visitorCompany";
	private static final String VISITOR_PHONE = "visitorPhoneNumber";
	private static final String VISITOR_EMAIL = "visitorEmail";
	private static final String VISITOR_FIRST_NAME = "visitorFirstName";
	private static final String VISITOR_LAST_NAME = "visitorLastName";
	private static final String VISITOR_NAME = "visitorName";
	private static final String VISITOR_REFERER = "visitorReferer";
	private static final String IN_QUEUE = "inQueue";
	private static final String ROOM_TYPE = "roomType";
	private static final String NAME = "name";
	private static final String USERS = "users";
	private static final String WIDGET_NAME = "widgetName";
	private static final String WIDGET_ID = "widgetId";

	private static final String ROOM_TYPE_AS_STRING = "roomTypeAsString";

	/**
	 * Room type codes. updateFromJson reads them straight from the server's roomType number, and
	 * updateFromSignalR maps the server's type strings onto them.
	 */
	public final static int ROOM_TYPE_ACCOUNT = 0;
	public final static int ROOM_TYPE_OPERATOR = 1;
	public final static int ROOM_TYPE_VISITOR = 2;
	private static final String HISTORY_ENABLED = "historyEnabled";

	/**
	 * Status codes produced by getRoomStatus.
	 */
	public final static int ROOM_STATUS_ACTIVE = 0;
	public final static int ROOM_STATUS_QUEUE = 1;
	public final static int ROOM_STATUS_ACTIVE_OTHER = 2;
    public final static int ROOM_STATUS_ACTIVE_ACCOUNTROOM = 3;
	private static final String DATE_FORMAT_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.ss";

	/**
	 * Holds a collection of rooms as a single object.
	 */
	public static class Rooms {
		public Collection<Room> rooms;
	}

	public String id;
	public String name;
	public int roomType;

	public boolean inQueue;
	public long time;
	/**
	 * In milliseconds
	 */
	public long timeElapsed;
	public String visitorReferer;
	public String visitorName;
	public String visitorFirstName;
	public String visitorLastName;
	public String visitorEmail;
	public String visitorPhone;
	public String visitorCompany;
	public String visitorIPAddress;
	public String visitorCustomerId;
	public String AcquisitionSource;
	public String widgetName;
	public GeolocationData GeolocationData;
	public String widgetId;
	private Widget widget;
	/**
	 * Display items in arrival order. onNewMessage locks on this list while it checks for
	 * duplicates and appends.
	 */
	private ArrayList<MessageDisplayItem> mMessages = new ArrayList<>();
	private ArrayList<RoomUser> mRoomUsers = new ArrayList<>();
	private boolean mMeInRoom;
	private PCMessageManager mManager;
	public boolean mClosed;
	public long mClosedTime;
	private boolean mSeen;
	public String LastChatId;
	public long LastChatDateTime;
	/**
	 * Lazily defaults to id; see getPreviousId and setPreviousId.
	 */
	private String mPreviousId;
	private boolean mNewMessages;
	private String mDraft;
	/**
	 * A SystemClock.elapsedRealtime value that marks when the room started. getElapsedTime
	 * subtracts it from the current or closing clock to get seconds.
	 */
	private long mBaseElapsedTime;

	public Room(String id) {
		mManager = new PCMessageManager();
		this.id = id;
	}

	/**
	 * Requires an "id" key and throws JSONException without it. Every other field comes from
	 * updateFromJson.
	 */
	public static Room fromJson(JSONObject json) throws JSONException {
		String rid = json.getString("id");
		Room r = new Room(rid);
		r.updateFromJson(json);
		return r;
	}
	
	/**
	 * Required keys are name, roomType, time and timeElapsed; a missing one throws before any
	 * later field is touched. The optional visitor fields become null when absent.
	 */
	public void updateFromJson(JSONObject json) throws JSONException {
		Log.i("Room JSON:", json.toString());
		name = json.getString(NAME);
		roomType = json.getInt(ROOM_TYPE);
		inQueue = json.optBoolean(IN_QUEUE, false);

		// The server sends seconds, and both values are stored here as milliseconds.
		time = json.getLong(TIME) * 1000;
		timeElapsed = json.getLong(TIME_ELAPSED) * 1000;

		visitorReferer = json.optString(VISITOR_REFERER, null);
		visitorName = json.optString(VISITOR_NAME, null);
		visitorFirstName = json.optString(VISITOR_FIRST_NAME, null);
		visitorLastName = json.optString(VISITOR_LAST_NAME, null);
		visitorEmail = json.optString(VISITOR_EMAIL, null);
		visitorPhone = json.optString(VISITOR_PHONE, null);
		visitorCompany = json.optString(VISITOR_COMPANY, null);
		visitorIPAddress = json.optString(VISITOR_IP_ADDRESS, null);
		visitorCustomerId = json.optString(VISITOR_CUSTOMER_ID, null);
		AcquisitionSource = json.optString(ACQUISITION_SOURCE, null);

		widgetName = json.optString(WIDGET_NAME);

		widgetId = json.optString(WIDGET_ID);

		LastChatId = json.optString(LAST_CHAT_ID);
		// A non-empty visitor name replaces the room name, so visitor rooms are shown under the
		// visitor's name.
		if(visitorName != null && !visitorName.isEmpty() && visitorName != name)
			name = visitorName;

		// Example: timeElapsed = 90000 ms and elapsedRealtime = 1,000,000 gives a base of 910,000.
		// Thirty seconds later, getElapsedTime returns (1,030,000 − 910,000) / 1000 = 120.
		mBaseElapsedTime = SystemClock.elapsedRealtime() - timeElapsed;

		// optString never gives null, so the id is read again here, a missing or null id as null,
		// and the last chat date is parsed on every update that has one.
		if(LastChatId != null) {
			LastChatId = json.isNull(LAST_CHAT_ID) ? null : json.getString(LAST_CHAT_ID);
			if(!json.isNull(LAST_CHAT_DATE_TIME)) {
				try {
					SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_PATTERN);
					sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
					LastChatDateTime = sdf.parse(json.getString(LAST_CHAT_DATE_TIME)).getTime();
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
		}

		// Geolocation is parsed only while none is set, so the first value received stays for the
		// life of the Room.
		if (GeolocationData == null) {
			Gson gson = new Gson();
			GeolocationData geodata = gson.fromJson(json.optString(GEOLOCATION_DATA, null), GeolocationData.class);
			if (geodata != null) {
				GeolocationData = geodata;
			}
		}

		// A queued room starts with an empty message list on each update.
		if(inQueue) {
			mMessages.clear();
		}

		JSONArray users = json.optJSONArray(USERS);
		if(users != null)
			addUsersFromJson(users);

		// Picks the first accessible widget whose id matches, ignoring case. If none matches, the
		// previously found widget is kept.
		if (widgetId != null && PcClient.getInstance().mUserInfo != null &&
				PcClient.getInstance().mUserInfo.widgets != null) {
			for (Widget w : PcClient.getInstance().mUserInfo.getAccessibleWidgets()) {
				if (w.widgetId.equalsIgnoreCase(widgetId)) {
					widget = w;
					break;
				}
			}
		}

		// Runs last, so the manager sees every field already updated.
		mManager.updateManager(this);
	}
	
	/**
	 * Reads a SignalR room map in which visitor and id data sit under "attributes" and the roster
	 * sits under "participants". A roomType string outside the three cases leaves roomType and id
	 * unchanged.
	 */
	public void updateFromSignalR(LinkedTreeMap<String, Object> json) {
		Log.i("Room JSON:", json.toString());
        // The room counts as queued unless more than one participant is present (see below).
        boolean isInQueue = true;
        LinkedTreeMap<String, Object> attributes = (LinkedTreeMap<String, Object>) json.get("attributes");
        ArrayList<Object> participants = (ArrayList) json.get("participants");
		name = (String)json.get(NAME);
		String type = (String)json.get("roomType");
        switch (type){
            case "purechat:account":
                roomType = ROOM_TYPE_ACCOUNT;
                id = (String)attributes.get("accountId");
                break;
            case "purechat:chat":
                roomType = ROOM_TYPE_VISITOR;
                id = (String)attributes.get("chatId");
                break;
            case "purechat:operator":
                roomType = ROOM_TYPE_OPERATOR;
                id = (String)attributes.get("operatorRoomId");
                break;

        }

		inQueue = isInQueue;

		// Gson may deliver the number as a Double or as a Long. Any other type leaves time
		// unchanged.
		if (json.get("createDate") instanceof Double)
		{
			time = ((Double) json.get("createDate")).longValue();
		}else if (json.get("createDate") instanceof Long)
		{
			time = (long) json.get("createDate");
		}

		// Treats createDate as seconds. Example: now = 1,000,100,000 ms gives 1,000,100 s; with
		// createDate = 1,000,000 that is 100 s, or 100,000 ms.
		timeElapsed = ((System.currentTimeMillis() / 1000) - time) * 1000;

		visitorReferer = (String)attributes.get("visitorReferer");
		visitorName = (String)attributes.get("visitorName");
		visitorFirstName = (String)attributes.get("visitorFirstName");
		visitorLastName = (String)attributes.get("visitorLastName");
		visitorEmail = (String)attributes.get("visitorEmail");
		visitorPhone = (String)attributes.get("visitorPhoneNumber");
		visitorCompany = (String)attributes.get("visitorCompany");
		visitorIPAddress = (String)attributes.get("visitorIPAddress");
		visitorCustomerId = (String)attributes.get("visitorCustomerId");
        AcquisitionSource = (String)attributes.get("acquisitionSource");
		widgetName = (String)attributes.get("widgetName");

		widgetId = (String)attributes.get("widgetId");


		if(visitorName != null && !visitorName.isEmpty() && visitorName != name)
			name = visitorName;

		mBaseElapsedTime = SystemClock.elapsedRealtime() - timeElapsed;

		if(GeolocationData == null) {
			GeolocationData geodata = new GeolocationData(attributes);
			if (geodata != null) {
				GeolocationData = geodata;
			}
		}

		// A lone participant (a waiting visitor) keeps the room queued. A second participant, such
		// as an operator who has joined, marks it active.
		if(participants != null) {
			addUsersFromJson(participants);
            if(participants.size()>1){
                inQueue = false;
            }
        }
        // This also runs when participants is absent, so mMeInRoom then reflects the roster
        // already held.
        setMeInRoom((getMeInRoom() != null ? true: false));

        if (widgetId != null && PcClient.getInstance().mUserInfo != null &&
				PcClient.getInstance().mUserInfo.widgets != null) {
			for (Widget w : PcClient.getInstance().mUserInfo.getAccessibleWidgets()) {
                if (w.widgetId.equalsIgnoreCase(widgetId)) {
                    widget = w;
                    break;
				}
			}
		}

		mManager.updateManager(this);
	}

	public void setClosed() {
		mClosed = true;
		mClosedTime = SystemClock.elapsedRealtime();
	}

	public boolean isClosed() {
		return mClosed;
	}

	/**
	 * A room counts as seen once it is marked, or as soon as it is no longer queued.
	 */
	public boolean seen() {
		return mSeen || !inQueue;
	}

	public void setSeen(boolean seen) {
		mSeen = seen;
	}

	public boolean newMessages() {
		return mNewMessages;
	}

	public void setNewMessages(boolean newMessages) {
		this.mNewMessages = newMessages;
	}

	public String getDraft() {
		return mDraft;
	}

	public void setDraft(String draft) {
		this.mDraft = draft;
	}

	/**
	 * The first read stores the current id, so later changes to id do not change the value
	 * returned.
	 */
	public String getPreviousId() {
		if (mPreviousId == null) {
			mPreviousId = id;
		}
		return mPreviousId;
	}

	/**
	 * The first call only stores the current id and ignores the argument. Later calls store the
	 * argument.
	 */
	public void setPreviousId(String previousId) {
		if (mPreviousId == null) {
			mPreviousId = id;
		} else {
			mPreviousId = previousId;
		}
	}

	/**
	 * Counts the same entries getOperators returns. Invisible operators are counted only when
	 * includeInvisible is true.
	 */
	public int numOperators(boolean includeInvisible) {
		int count = 0;
		for (RoomUser ru : mRoomUsers) {
			if (ru.isOperator() && (includeInvisible || !ru.isInvisibleInRoom)) {
				++count;
			}
		}

		return count;
	}

	public ArrayList<RoomUser> getOperators(boolean includeInvisible) {
		ArrayList<RoomUser> res = new ArrayList<>();
		for (RoomUser ru : mRoomUsers) {
			if (ru.isOperator() && (includeInvisible || !ru.isInvisibleInRoom)) {
				res.add(ru);
			}
		}

		return res;
	}

	public long getBaseElapsedTime() {
		return mBaseElapsedTime;
	}

	public void setBaseElapsedTime(long baseElapsedTime) {
		mBaseElapsedTime = baseElapsedTime;
	}

	/**
	 * Returns whole seconds. After setClosed, the clock is frozen at the closing moment.
	 */
	public long getElapsedTime() {
		if (mClosed) {
			return (mClosedTime - mBaseElapsedTime) / 1000;
		} else {
			return (SystemClock.elapsedRealtime() - mBaseElapsedTime) / 1000;
		}
	}


	public long getClosedTime() {return mClosedTime;}

	public boolean isInQueue() {
		return inQueue;
	}

	public void setMeInRoom(boolean meInRoom) {
		mMeInRoom = meInRoom;
	}

    /**
     * Returns the first roster entry for the signed-in user, or null when that user is not in the
     * roster.
     */
    public RoomUser getMeInRoom() {
        if (mRoomUsers == null) return null;
        for (RoomUser ru : mRoomUsers)
            if (ru.user.isMe()) return ru;
        return null;
    }

    public RoomUser getUserInRoom(String userId) {
        if (mRoomUsers == null) return null;
        for (RoomUser ru : mRoomUsers)
            if (userId.equals(ru.user.id)) return ru;
        return null;
    }

    /**
     * The checks run in order, so a queued room reports QUEUE even if it is an account room.
     * Active non-account rooms report ACTIVE only when the signed-in user is in the roster.
     */
    public int getRoomStatus() {
		if(inQueue)
			return ROOM_STATUS_QUEUE;
		else if(roomType == ROOM_TYPE_ACCOUNT)
			return ROOM_STATUS_ACTIVE_ACCOUNTROOM;
		else
			return (mMeInRoom ? ROOM_STATUS_ACTIVE : ROOM_STATUS_ACTIVE_OTHER);
	}

	/**
	 * Returns the live list, not a copy, so changes made by the caller affect the room.
	 */
	public ArrayList<RoomUser> getRoomUsers() {
		return mRoomUsers;
	}

	public ArrayList<MessageDisplayItem> getMessages() {
		return mMessages;
	}

	public PCMessageManager getManager() {
		return mManager;
	}

	public MessageDisplayItem getLastMessage() {
		return mMessages.isEmpty() ? null : mMessages.get(mMessages.size() - 1);
	}

	/**
	 * excludeFromCount marks messages that should not raise the new-message flag; such messages
	 * are also checked for duplicates. The flag is set only for counted messages from other users.
	 */
	public void onNewMessage(MessageDisplayItem message, boolean excludeFromCount) {
		synchronized (mMessages) {
			if(!excludeFromCount && !OperatorStore.isUserMe(message.getUserId()))
				mNewMessages = true;

			// An item is a duplicate when it has the same time and the same formatted text as one
			// already stored, and either both are ChatMessages or the incoming item is a
			// RosterUpdateMessage.
			if (excludeFromCount && !mMessages.isEmpty()) { //skip messages that are already in the list
				for (MessageDisplayItem mes:mMessages) {
					if (message.getTime() == mes.getTime() &&
                            ((message instanceof ChatMessage && mes instanceof ChatMessage) ||
                                    message instanceof RosterUpdateMessage) &&
							message.getFormattedMessage().toString().equals(mes.getFormattedMessage().toString())
							) {
						return;
					}
				}
			}

            // Items with no text, or with the literal text "null", are stored only if they are
            // file messages. Anything else is just logged.
            if (message.getMessage() == null || message.getMessage().equalsIgnoreCase("null")){
                if(message.getMessageType() == PcClient.MESSAGE_TYPE_FILE){
                    mMessages.add(message);
                    mManager.addStatusMessage(message.getStatus(), message.getUserId(), message.getMessageId(), message.getTime());
                }else{
                    Log.d("Message:",message.toString());
                }
            }else if (message.getAvatar() != "") {//if avatar not empty it's a chat message
				mMessages.add(message);
				mManager.addMessage(message.getMessage(), String.valueOf(message.getUserId()), message.getMessageId(), message.getUserDisplayName(), message.getAvatar(), message.getTime());


				if (widget != null && widget.linkSummariesEnabled) {
					// Parentheses count as separators, so a link wrapped in brackets is still
					// matched as a whole token. Each token that fully matches WEB_URL gets its own
					// unfurl entry, stamped with the message's time.
					String[] parts = message.getMessage().split("\\s+|\\(|\\)"); //split string into words
					for (String part : parts) {
						if (Patterns.WEB_URL.matcher(part).matches())//check to see if word is a weblink
						{
							mManager.addUnfurlMessage(part, message.getTime());
						}
					}
				}
			}
			else { //other messages are RosterUpdate
				mMessages.add(message);
                boolean isjoined = (((RosterUpdateMessage)message).type == RosterUpdateMessage.PC_ROSTER_UPDATE_JOIN ? true : false);
				if(isjoined) {
					mManager.addJoinedMessage(message.getUserDisplayName(), message.getTime());
				} else {
					mManager.addLeftMessage(message.getUserDisplayName(), message.getTime());
				}
			}
		}
	}

	/**
	 * Walks backwards so that removing an element does not shift the indices still to be visited.
	 * Every id match is removed, ignoring case, and the manager is told even when nothing matched.
	 */
	public void onDeleteMessage( String messageId) {
		for( int i = mMessages.size() - 1; i >= 0; --i ) {
			MessageDisplayItem m = mMessages.get( i );
			if (m.getMessageId() != null && m.getMessageId().equalsIgnoreCase(messageId)) {
				mMessages.remove( i );
			}
		}
		mManager.deleteMessage(messageId);
	}

	/**
	 * Replaces the whole roster and recomputes mMeInRoom from the new entries.
	 */
	private void addUsersFromJson(JSONArray users) throws JSONException {
		mMeInRoom = false;
		mRoomUsers.clear();
		for(int i = 0; i < users.length(); ++i) {
			RoomUser ru = RoomUser.fromJson(users.getJSONObject(i));
			mRoomUsers.add(ru);
			if(ru.user.isMe()) {
				mMeInRoom = true;
			}
		}
	}
	private void addUsersFromJson(ArrayList<Object>  users) {
		mMeInRoom = false;
		mRoomUsers.clear();
        for (LinkedTreeMap<String, Object> user : (ArrayList<LinkedTreeMap<String, Object>>)(ArrayList) users) {
			RoomUser ru = RoomUser.fromJson(user);
			mRoomUsers.add(ru);
			if(ru.user.isMe()) {
				mMeInRoom = true;
			}
		}
	}

	/**
	 * Builds a resource-style flag name from the lowercased country, with spaces turned into
	 * underscores and brackets and apostrophes removed. For example, "Cote d'Ivoire" becomes
	 * "flag_cote_divoire". Without a country it returns "flag_".
	 */
	public String getFlagName() {
		//flag_united_kingdom
		String flag = "flag_";
		if(GeolocationData != null && GeolocationData.Country != null) {
			try {
				flag += GeolocationData.Country.toLowerCase();
				flag = flag.replace(" ", "_");
				flag = flag.replace("(", "");
				flag = flag.replace(")", "");
				flag = flag.replace("'", "");
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		return flag;
	}
}
