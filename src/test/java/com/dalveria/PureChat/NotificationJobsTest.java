/*
 * Tests of how the app turns pushes and live chat events into Android notifications. connect logs
 * in, waits for the rooms to load, clears notification state and builds PureChatMessagingService.
 * Its onMessageReceived gets the RemoteMessage that push builds from key and value pairs.
 * Notifications are looked up by id through Robolectric's shadow of NotificationManager and read
 * back as "title | text". tap returns the intent a click on a notification would send. Preferences
 * written by set or directly decide the sound channels and which kinds get posted.
 */
package com.dalveria.PureChat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.dalveria.PureChat.api.IChatServerResult;
import com.dalveria.PureChat.api.PcClient;
import com.dalveria.PureChat.api.models.Room;
import com.dalveria.PureChat.ui.ChatActivity;
import com.dalveria.PureChat.ui.VisitorsActivity;
import com.dalveria.PureChat.util.NotifHelper;
import com.dalveria.PureChat.util.RoomStore;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Map;

public class NotificationJobsTest extends BackendTest {
	/**
	 * Base id of the notification channels; channels with a sound add "/" and a suffix, as in
	 * CHANNEL + "/42".
	 */
	private static final String CHANNEL = "pc_notify_channel";
	private NotificationManager notifications;
	private PureChatMessagingService messaging;

	@Before
	public void connect() throws Exception {
		notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		login(ADA, ADA_PW);
		// Room 2004 showing up in RoomStore marks that the login's room list has loaded.
		Wait.until(() -> RoomStore.get("2004") != null, 10000);
		NotifHelper.clear();
		Thread.sleep(200);
		// Clears the helper's state and then, after a short pause, every posted notification, so
		// nothing raised during login reaches a test's assertions.
		notifications.cancelAll();
		messaging = Robolectric.buildService(PureChatMessagingService.class).create().get();
	}

	private void push(String... pairs) {
		RemoteMessage.Builder message = new RemoteMessage.Builder("sender@fcm.googleapis.com");
		// Arguments are key and value pairs; an odd count makes pairs[i + 1] run past the end of
		// the array.
		for (int i = 0; i < pairs.length; i += 2) {
			message.addData(pairs[i], pairs[i + 1]);
		}
		messaging.onMessageReceived(message.build());
	}

	private Notification shown(int id) {
		// Returns null when nothing is posted under that id, which the tests use to check that a
		// notification was held back.
		return shadowOf(notifications).getNotification(id);
	}

	private static String text(Notification notification) {
		// A missing title or text comes out as "null", since string concatenation turns a null
		// CharSequence into that word.
		return notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " | "
				+ notification.extras.getCharSequence(Notification.EXTRA_TEXT);
	}

	private static Intent tap(Notification notification) {
		// Reads the intent saved in the PendingIntent, which is what a tap on the notification
		// would launch.
		return shadowOf(notification.contentIntent).getSavedIntent();
	}

	private void set(String key, String value) {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString(key, value).commit();
	}

	@Test
	public void pushOfEachTypePostsItsNotificationAndTapOpensItsScreen() throws Exception {
		push("type", "0", "roomId", "2005", "roomName", "Carol Baker", "message", "Is the oolong back?");
		// As the assertions show, each kind has its own id: messages 1, chats 2, invitations 3,
		// availability 4, and visitor and other pushes 5. A later push on an id replaces what that
		// id showed.
		Notification message = shown(1);
		assertEquals("New message | Is the oolong back?", text(message));
		assertEquals(CHANNEL + "/notification_sound", message.getChannelId());
		assertEquals(Intent.ACTION_VIEW, tap(message).getAction());
		assertEquals("2005", tap(message).getStringExtra(ChatActivity.EXTRA_ROOMID));
		assertEquals(ChatActivity.class.getName(), tap(message).getComponent().getClassName());

		push("type", "3", "roomId", "2006", "roomName", "Dora");
		assertEquals("New chat | Dora is waiting to chat", text(shown(2)));
		push("type", "5", "roomId", "2007", "roomName", "Eve");
		// The second chat push merges with the first on id 2, so one new and one missed chat give
		// a combined count and both names.
		assertEquals("1 New, 1 Missed | Dora, Eve", text(shown(2)));
		assertEquals(ChatActivity.class.getName(), tap(shown(2)).getComponent().getClassName());

		push("type", "4", "roomId", "2005", "roomName", "Carol Baker", "user", "Ben Okafor");
		assertEquals("Invitation from Ben Okafor | Ben Okafor invited you to join the chat Carol Baker", text(shown(3)));
		assertEquals(NotifHelper.ACTION_JOIN_CHAT, tap(shown(3)).getAction());
		assertEquals("2005", tap(shown(3)).getStringExtra(ChatActivity.EXTRA_ROOMID));
		push("type", "4", "roomId", "2006", "roomName", "Dora", "user", "Ben Okafor");
		// A second invitation replaces the first on id 3, and its tap now opens the newer room.
		assertEquals("2006", tap(shown(3)).getStringExtra(ChatActivity.EXTRA_ROOMID));

		push("type", "6", "user", "Ben Okafor");
		assertEquals("Available | Ben Okafor is now available", text(shown(4)));
		push("type", "7", "user", "Ben Okafor");
		assertEquals("Unavailable | Ben Okafor is now unavailable", text(shown(4)));

		push("type", "8", "title", "Carol Baker", "message", "Thanks again!", "user", "v-carol");
		assertEquals("Carol Baker | Thanks again!", text(shown(5)));
		assertEquals(VisitorsActivity.class.getName(), tap(shown(5)).getComponent().getClassName());
		assertEquals("v-carol", tap(shown(5)).getStringExtra(VisitorsActivity.EXTRA_VISITORID));
		push("type", "visitor.tracking", "message", "Visitor 3 is on the pricing page");
		// These pushes land on id 5 with "Notification" as the title, and the last of them uses
		// the base channel with no sound suffix.
		assertEquals("Notification | Visitor 3 is on the pricing page", text(shown(5)));
		push("type", "visitor", "message", "Visitor 4 left");
		assertEquals("Notification | Visitor 4 left", text(shown(5)));
		push("type", "1", "title", "Ben Okafor joined");
		assertEquals("Notification | Ben Okafor joined", text(shown(5)));
		assertEquals(CHANNEL, shown(5).getChannelId());
		// Eleven pushes were sent above, and each is expected to leave one backend log entry
		// mentioning Background Message.
		until(() -> backend.state.logs.stream().filter(log -> log.get("message").contains("Background Message")).count() >= 11, 30000);

	}

	@Test
	public void severalRoomsShareOneMessageNotificationUntilDismissed() throws Exception {
		push("type", "0", "roomId", "2005", "roomName", "Carol Baker", "message", "one");
		push("type", "0", "roomId", "2005", "roomName", "Carol Baker", "message", "two");
		// Two messages from one room fold into one notification titled with the room's name and a
		// count, and its tap carries no room id.
		assertEquals("Carol Baker | 2 new messages", text(shown(1)));
		assertEquals(ChatActivity.class.getName(), tap(shown(1)).getComponent().getClassName());
		assertNull(tap(shown(1)).getStringExtra(ChatActivity.EXTRA_ROOMID));

		// Sending the delete intent acts as the user dismissing the notification, which resets the
		// count, so the next message shows on its own.
		shown(1).deleteIntent.send();
		Wait.until(() -> true, 0);
		Thread.sleep(200);
		push("type", "0", "roomId", "2005", "roomName", "Carol Baker", "message", "three");
		assertEquals("New message | three", text(shown(1)));
		push("type", "0", "roomId", "2006", "roomName", "Dora", "message", "four");
		// With messages from two rooms, the title is the count and the text lists the room names.
		assertEquals("2 new messages | Carol Baker, Dora", text(shown(1)));
	}

	@Test
	public void newTokenIsSavedReportedAndReachesThePushChannelOnFreeze() throws Exception {
		messaging.onNewToken("fcm-token-7");
		// The new token is stored first and then reported to the backend log at level "2".
		assertEquals("fcm-token-7", com.dalveria.PureChat.util.PrefsHelper.getInstance().getDeviceToken());
		until(() -> backend.state.logs.stream().anyMatch(log -> log.get("message").contains("fcm-token-7")
				&& "2".equals(log.get("level"))), 5000);

		set("debugFreezeTimeout", "0");
		// Unbinding the service with debugFreezeTimeout at "0" must lead to a push channel that
		// carries the saved token.
		service.onUnbind(null);
		Wait.until(() -> backend.pushChannels().values().stream().anyMatch(channel ->
				channel.getAsJsonObject("channelDetails").get("deviceToken").getAsString().equals("fcm-token-7")), 10000);
		Map.Entry<String, com.google.gson.JsonObject> channel = backend.pushChannels().entrySet().iterator().next();
		// The channel key ends with the logged-in operator's id, 101.
		assertTrue(channel.getKey().endsWith("_101"));
		assertEquals("purechat:googlepush:notification", channel.getValue().get("communicationChannelType").getAsString());
	}

	@Test
	public void whileConnectedChatsMessagesInvitesAndAlertsNotifyButNotTheRoomOnScreen() throws Exception {
		Robolectric.buildActivity(ChatActivity.class).setup();
		String dora = backend.visitorArrives("widget-shop", null, "https://shop.example/tea");
		String room = backend.visitorStartsChat(dora, "Dora");
		// The seeded waiting visitor and the new one share id 2 as two new chats.
		Wait.until(() -> shown(2) != null && text(shown(2)).equals("2 new chats | Visitor 3, Dora"), 10000);

		final boolean[] joined = new boolean[1];
		PcClient.getInstance().joinRoom(room, false, new IChatServerResult<Room>() {
			public void success(Room result) { joined[0] = true; }
			public void error(int errorCode) { }
			public void exception(Throwable t) { }
		});
		// Waits for both the join callback and RoomStore knowing the operator is in the room
		// before the visitor writes.
		Wait.until(() -> joined[0] && RoomStore.get(room).getMeInRoom() != null, 10000);
		backend.visitorWrites(room, "Do you ship to Leeds?");
		// Messages from a live chat prefix the text with the sender's name.
		Wait.until(() -> shown(1) != null && text(shown(1)).equals("New message | Dora: Do you ship to Leeds?"), 10000);

		Intent tapped = tap(shown(1));
		notifications.cancel(1);
		// Opening the chat from the tapped intent makes that room the displayed thread, as the
		// wait below confirms. Messages for that room must then post nothing.
		ChatActivity onScreen = Robolectric.buildActivity(ChatActivity.class, tapped).setup().get();
		Wait.until(() -> room.equals(NotifHelper.getCurrentlyDisplayedThreadId()), 10000);
		backend.visitorWrites(room, "Hello?");
		// Waits until the message is in the transcript and the client is still connected, then
		// pauses so any notification that was posted would show up.
		until(() -> backend.state.transcript(room).Records.size() > 0 && PcClient.getInstance().isConnected(), 2000);
		Thread.sleep(1000);
		Wait.until(() -> true, 0);
		assertNull(shown(1));
		onScreen.finish();

		// The operator invites user 101, the logged-in operator, so the invitation names that same
		// operator.
		PcClient.getInstance().sendOpInvite("101", room, "Dora", null);
		Wait.until(() -> shown(3) != null, 10000);
		assertEquals("Invitation from Ada Marsh | Ada Marsh invited you to join the chat Dora", text(shown(3)));

		backend.visitorAlerts(dora, "Dora is back on the site");
		Wait.until(() -> shown(5) != null, 10000);
		// Visitor alerts post on id 5, titled with the visitor's name as the backend keeps it.
		assertEquals(backend.state.visitor(dora).name() + " | Dora is back on the site", text(shown(5)));
	}

	@Test
	public void notificationSoundAndOnOffSettingsAreObeyed() throws Exception {
		set("notifications_new_chat_ringtone", "content://media/internal/audio/media/42");
		push("type", "3", "roomId", "2006", "roomName", "Dora");
		// The channel id takes the ringtone URI's last segment, so each chosen sound gets its own
		// channel with that sound set.
		assertEquals(CHANNEL + "/42", shown(2).getChannelId());
		assertEquals("content://media/internal/audio/media/42", notifications.getNotificationChannel(CHANNEL + "/42").getSound().toString());
		push("type", "0", "roomId", "2005", "roomName", "Carol Baker", "message", "hi");
		// Messages still use their default sound channel, because only the new chat ringtone was
		// changed.
		assertEquals(CHANNEL + "/notification_sound", shown(1).getChannelId());

		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putBoolean("notifications_new_message", false).putBoolean("notifications_available", false).commit();
		// Clears earlier posts so the null checks below see only what the pushes after the switch
		// post.
		notifications.cancelAll();
		push("type", "3", "roomId", "2008", "roomName", "Finn");
		push("type", "0", "roomId", "2005", "roomName", "Carol Baker", "message", "hi");
		push("type", "6", "user", "Ben Okafor");
		// With these two switches off, the chat, message and availability pushes post nothing.
		assertNull(shown(2));
		assertNull(shown(1));
		assertNull(shown(4));
		push("type", "4", "roomId", "2005", "roomName", "Carol Baker", "user", "Ben Okafor");
		// An invitation still posts with both switches off.
		assertTrue(shown(3) != null);
	}
}
