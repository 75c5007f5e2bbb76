/*
 * Sends in-process broadcasts through LocalBroadcastManager so app screens learn of account,
 * message, typing, room, user, operator and socket changes, using the action names and extra keys
 * declared here. Each notify method builds one Intent and sends it at once; receivers filter on
 * the action constant and read the matching extras. The message, room, user and operator notices
 * also post a diagnostic entry to the server through RestClient describing the device and
 * signed-in user, while typing, account and socket notices do not.
 */
package com.dalveria.PureChat.util;

import android.content.Intent;
import android.os.Build;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dalveria.PureChat.PureChat;
import com.dalveria.PureChat.api.ApiResult;
import com.dalveria.PureChat.api.PcClient;
import com.dalveria.PureChat.api.RestClient;
import com.dalveria.PureChat.api.models.TypingNotification;
import com.google.gson.internal.LinkedTreeMap;

import java.util.Map;

public class LocalNotifHelper {
	/**
	 * Extra keys read by receivers; EXTRA_CONNECTED and EXTRA_ERROR carry booleans and
	 * EXTRA_CHATS_USED an int.
	 */
	public static final String EXTRA_USER_ID   = "userId";
	public static final String EXTRA_USER_NAME = "userDisplayName";
	public static final String EXTRA_CHATS_USED = "chatsUsed";
	public static final String EXTRA_ROOM_ID = "roomId";
	public static final String EXTRA_CONNECTED = "connected";
	public static final String EXTRA_ERROR = "error";
	public static final String EXTRA_IS_TYPING = "typing";

	/**
	 * Broadcast action names; ACCOUNT_STATUS_CHANGED's value differs from its constant name, so
	 * receivers must filter on the constant.
	 */
	public static final String TYPING_STATUS_CHANGED = "TYPING_STATUS_CHANGED";
	public static final String OPERATOR_STATUS_CHANGED = "OPERATOR_STATUS_CHANGED";
	public static final String ACCOUNT_STATUS_CHANGED = "ACCOUNT_CHANGED";
	public static final String ROOMS_CHANGED = "ROOMS_CHANGED";
	public static final String CURRENT_USER_CHANGED = "CURRENT_USER_CHANGED";
	public static final String SOCKET_STATUS_CHANGED = "SOCKET_STATUS_CHANGED";
	public static final String NEW_MESSAGE = "NEW_MESSAGE";
	private static final String TAG = "LocalNotifHelper";

	/**
	 * Only static helpers; the private constructor blocks instances.
	 */
	private LocalNotifHelper() {}

	public static void notifyAccountStatusChanged(int chatsUsedThisMonth) {
		LocalBroadcastManager.getInstance(PureChat.getApplication())
		.sendBroadcast(new Intent(ACCOUNT_STATUS_CHANGED)
		               .putExtra(EXTRA_CHATS_USED, chatsUsedThisMonth));
	}

	public static void notifyNewMessage(String roomId) {
		LocalBroadcastManager.getInstance(PureChat.getApplication())
		.sendBroadcast(new Intent(NEW_MESSAGE).putExtra(EXTRA_ROOM_ID, roomId));
		notifyLog("New Message");
	}

	/**
	 * Skips typing events from the signed-in user, so one's own typing never shows as another
	 * participant's.
	 */
	public static void notifyTyping(TypingNotification note) {
		if (!OperatorStore.isUserMe(note.userId)) {
			Intent intent = new Intent(TYPING_STATUS_CHANGED)
			                .putExtra(EXTRA_ROOM_ID, note.roomId)
			                .putExtra(EXTRA_USER_ID, note.userId)
			                .putExtra(EXTRA_USER_NAME, note.userDisplayName)
			                .putExtra(EXTRA_IS_TYPING, note.isTyping);
			LocalBroadcastManager.getInstance(PureChat.getApplication())
			.sendBroadcast(intent);
		}
	}

	public static void notifyRoomsChanged() {
		Intent intent = new Intent(ROOMS_CHANGED);
		LocalBroadcastManager.getInstance(PureChat.getApplication()).sendBroadcast(intent);
		notifyLog("Room Change");
	}

	public static void notifyUserChanged() {
		Intent intent = new Intent(CURRENT_USER_CHANGED);
		LocalBroadcastManager.getInstance(PureChat.getApplication()).sendBroadcast(intent);
		notifyLog("User Change");
	}

	public static void notifyOperatorStatusChanged() {
		Intent intent = new Intent(OPERATOR_STATUS_CHANGED);
		LocalBroadcastManager.getInstance(PureChat.getApplication()).sendBroadcast(intent);
		notifyLog("Status Change");
	}

	public static void notifySocketStatusChanged(boolean connected, boolean error) {
		Intent intent = new Intent(SOCKET_STATUS_CHANGED)
		                .putExtra(EXTRA_CONNECTED, connected)
		                .putExtra(EXTRA_ERROR, error);
		LocalBroadcastManager.getInstance(PureChat.getApplication()).sendBroadcast(intent);
	}

	/**
	 * Plain status change with the error extra set to false.
	 */
	public static void notifySocketStatusChanged(boolean connected) {
		notifySocketStatusChanged(connected, false);
	}

	/**
	 * Builds nested maps of device and user details; Gson's LinkedTreeMap keeps insertion order,
	 * so toString lists keys in the order they were put.
	 */
	private static void notifyLog(String label) {
		Map<String, Object> logItem = new LinkedTreeMap<>();
		Map<String, Object> channelDetail = new LinkedTreeMap<>();
		channelDetail.put("deviceToken", PrefsHelper.sPrefsHelper.getDeviceToken());
		channelDetail.put("userId", PcClient.getInstance().mChatServerCredentials.mUserId);
		channelDetail.put("deviceId", PcClient.getInstance().mConnectionId);
		channelDetail.put("deviceName", Build.MODEL);
		logItem.put("remoteParticipantKey",
		            "participant:purechat:userid:" + PcClient.getInstance().mChatServerCredentials.mUserId);
		logItem.put("channelDetails", channelDetail);
		String toWhere="pushMessage";
		String logLevel="3";
		// Label and map are flattened into one text line, e.g. "Foreground Notification - + Room
		// Change :  {remoteParticipantKey=..., channelDetails={...}}".
		String messageText = "Foreground Notification - + " + label+" :  "+logItem.toString();
		// Success is ignored and a failed post only prints its stack trace, so logging never
		// affects the broadcast already sent.
		RestClient.postLog(messageText, logLevel, toWhere, new ApiResult<Object>() {
			@Override
			public void success(Object response) {

			}

			@Override
			public void error(Throwable ex) {
				ex.printStackTrace();
			}
		});
	}
}
