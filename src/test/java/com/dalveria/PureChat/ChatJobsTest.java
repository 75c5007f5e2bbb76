/*
 * Runs the chat screen end to end against the backend held by the base class. Each test logs in,
 * builds the main activity and waits until a room and the session are known. It then drives the UI
 * through taps in the rooms list, the compose box, menu items and dialogs. Results are checked on
 * both sides: on screen through the list adapters, and on the backend through its state, which is
 * read while holding that state object's lock. Replies arrive asynchronously, so most steps poll
 * with Wait.until or idle the main looper before asserting.
 */
package com.dalveria.PureChat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.EditText;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.dalveria.PureChat.api.BaseChatServerResult;
import com.dalveria.PureChat.api.PcClient;
import com.dalveria.PureChat.api.models.PCMessageFile;
import com.dalveria.PureChat.api.models.PCMessageFull;
import com.dalveria.PureChat.api.models.PCMessageUnfurl;
import com.dalveria.PureChat.api.models.Room;
import com.dalveria.PureChat.api.models.StartOperatorChat;
import com.dalveria.PureChat.ui.ChatActivity;
import com.dalveria.PureChat.ui.ChatDetailsFragment;
import com.dalveria.PureChat.ui.ChatFragment;
import com.dalveria.PureChat.ui.ChatInfoActivity;
import com.dalveria.PureChat.ui.NavigationDrawerFragment;
import com.dalveria.PureChat.ui.OpInviteActivity;
import com.dalveria.PureChat.ui.ReportsActivity;
import com.dalveria.PureChat.ui.TranscriptChatFragment;
import com.dalveria.PureChat.util.CannedResponse;
import com.dalveria.PureChat.util.RoomStore;
import com.dalveria.PureChat.view.AutoCompleteCannedResponseView;
import com.dalveria.PureChat.view.TypingStatusView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.State;

public class ChatJobsTest extends BackendTest {
	/**
	 * Set by start(); the invite test replaces it with the activity that an accepted invite
	 * launches.
	 */
	private ChatActivity main;

	private ChatActivity start() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("navigation_drawer_learned", true).commit();
		backend.state.plan.AccountPlanStatus = 0;
		login(ADA, ADA_PW);
		// Focus is delivered after setup, and the wait for room 2005 shows that the first room
		// list has reached the store.
		main = Robolectric.buildActivity(ChatActivity.class).setup().windowFocusChanged(true).get();
		Wait.until(() -> RoomStore.get("2005") != null, 10000);
		// The account check that loads the session runs a second after connecting.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// Tests that use the session depend on this wait, because the client fills it in only
		// after the delayed account check has answered.
		Wait.until(() -> PcClient.getInstance().mSession != null, 5000);
		return main;
	}

	private ExpandableListView rooms() {
		return main.findViewById(R.id.rooms_fragment);
	}

	/** Ids of the rooms shown in a group of the list (0 queue, 1 active, 2 other, 3 team). */
	private List<String> group(int group) {
		// The list holds 4 groups, in the order given in the comment above.
		ExpandableListAdapter adapter = rooms().getExpandableListAdapter();
		List<String> ids = new ArrayList<>();
		for (int i = 0; i < adapter.getChildrenCount(group); i++) {
			Object child = adapter.getChild(group, i);
			// Children that come back null are skipped, so the result holds only room ids.
			if (child != null) ids.add(((Room) child).id);
		}
		return ids;
	}

	private void tap(String roomId) {
		// Searches the groups in order and clicks the first match, so a room listed in two groups
		// is clicked in the lower-numbered one.
		for (int group = 0; group < 4; group++) {
			int child = group(group).indexOf(roomId);
			if (child >= 0) {
				// performItemClick works on the flattened list, so the group and child pair is
				// packed and turned into a flat position that counts the headers and expanded
				// children above it.
				int flat = rooms().getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
				rooms().performItemClick(null, flat, 0);
				return;
			}
		}
		// Fails at once instead of timing out later in a wait for a chat that never opens.
		throw new AssertionError("room " + roomId + " not listed");
	}

	private ChatFragment chat() {
		Fragment fragment = main.getSupportFragmentManager().findFragmentById(R.id.container);
		// Gives null while another kind of fragment, or none, fills the container, so waits can
		// poll it without a cast failure.
		return fragment instanceof ChatFragment ? (ChatFragment) fragment : null;
	}

	private ChatFragment open(String roomId) throws Exception {
		tap(roomId);
		// The tap replaces the fragment asynchronously and an earlier room's fragment may still be
		// resumed, so the wait requires both the right room id and the resumed state.
		Wait.until(() -> chat() != null && roomId.equals(chat().getRoomId()) && chat().isResumed(), 5000);
		return chat();
	}

	private State.Room room(String id) {
		// The lookup is made while holding the state object's lock, so it cannot overlap other
		// code that holds that lock.
		synchronized (backend.state) {
			return backend.state.room(id);
		}
	}

	private State.Participant participant(String roomId, int operatorId) {
		synchronized (backend.state) {
			State.Room room = backend.state.room(roomId);
			// Gives null once the room is gone, for example after the chat ends. Participants are
			// keyed by the operator id as a string, so 101 is looked up as "101".
			return room == null ? null : room.participant(Integer.toString(operatorId));
		}
	}

	/** The texts on the chat screen, in order. */
	private List<String> shown() {
		ListView list = chat().getView().findViewById(android.R.id.list);
		List<String> texts = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			// A full message item can carry several texts, all added in order. File items add
			// their title, and any other item type adds nothing.
			if (item instanceof PCMessageFull) texts.addAll(((PCMessageFull) item).messages);
			if (item instanceof PCMessageFile) texts.add(((PCMessageFile) item).title);
		}
		return texts;
	}

	private AutoCompleteCannedResponseView compose() {
		return chat().getView().findViewById(R.id.compose);
	}

	private void send(String text) {
		compose().setText(text);
		// Goes through the send button, so whatever the button does with blank text applies here
		// too.
		chat().getView().findViewById(R.id.btn_send).performClick();
	}

	private void menu(int id) {
		shadowOf(main).clickMenuItem(id);
		// Idling runs the handlers that the click posted, such as dialogs and fragment changes,
		// before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void press(Dialog dialog, int button) {
		// Idling after the click lets the dialog's result reach its listener before the next
		// check.
		dialog.findViewById(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void groupsFollowRoomsAsTheyComeAreJoinedAndClose() throws Exception {
		start();
		// The initial rooms must be sorted first: 2004 waiting in the queue and 2005 in the other
		// group.
		Wait.until(() -> group(0).contains("2004") && group(2).contains("2005"), 5000);
		// The header text starts after the group indicator the list draws over it.
		View header = rooms().getExpandableListAdapter().getGroupView(0, true, null, rooms());
		// Takes the larger of the indicator's right bound and its drawable's width, so the padding
		// check holds whichever of the two the list uses.
		int indicatorEnd = Math.max(ReflectionHelpers.<Integer>getField(rooms(), "mIndicatorRight"),
				ReflectionHelpers.<Drawable>getField(rooms(), "mGroupIndicator").getIntrinsicWidth());
		assertTrue(header.getPaddingStart() >= indicatorEnd);
		// A newly arrived visitor who starts a chat must show up in the queue group.
		String uid = backend.visitorArrives("widget-shop", null, "https://shop.example/");
		String newChat = backend.visitorStartsChat(uid, "Dora");
		Wait.until(() -> group(0).contains(newChat), 5000);
		open("2004");
		// Opening a queued chat joins it, which moves it from the queue group to the active group.
		Wait.until(() -> group(1).contains("2004") && !group(0).contains("2004"), 5000);
		backend.visitorClosesChat(newChat);
		Wait.until(() -> !group(0).contains(newChat), 5000);
		// After the new chat closes, the other group still holds exactly room 2005.
		assertEquals(List.of("2005"), group(2));
	}

	@Test
	public void queuedChatIsJoinedAndOthersChatWatchedThenJoined() throws Exception {
		start();
		open("2004");
		Wait.until(() -> participant("2004", 101) != null, 5000);
		// Joining from the queue makes the operator a visible participant.
		assertTrue(participant("2004", 101).visibleInRoom);

		tap("2005");
		shadowOf(Looper.getMainLooper()).idle();
		DialogFragment choice = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("JoinChatChoiceDialogFragment");
		// Tapping a room held by another operator brings up a choice dialog. The first button
		// leads to a hidden participant and eavesdrop mode.
		press(choice.getDialog(), R.id.button1);
		Wait.until(() -> chat().getRoomId().equals("2005") && participant("2005", 101) != null, 5000);
		assertFalse(participant("2005", 101).visibleInRoom);
		assertTrue(chat().getEavesdrop());

		// Sending while watching asks again with the same dialog. Its third button joins the room
		// visibly and ends eavesdrop mode.
		send("Hello Carol");
		shadowOf(Looper.getMainLooper()).idle();
		DialogFragment join = (DialogFragment) chat().getFragmentManager().findFragmentByTag("JoinChatChoiceDialogFragment");
		press(join.getDialog(), R.id.button3);
		Wait.until(() -> participant("2005", 101).visibleInRoom, 5000);
		assertFalse(chat().getEavesdrop());
	}

	@Test
	public void conversationShowsHistoryThenLiveMessagesAndArrowsSwitchChats() throws Exception {
		start();
		backend.visitorWrites("2004", "Is the green tea in stock?");
		open("2004");
		Wait.until(() -> shown().contains("Is the green tea in stock?"), 5000);
		backend.visitorWrites("2004", "Also oolong?");
		Wait.until(() -> shown().contains("Also oolong?"), 5000);
		// The first text comes from the room's existing history, followed by the two new visitor
		// messages in arrival order.
		assertEquals(List.of("Is the sencha in stock?", "Is the green tea in stock?", "Also oolong?"), shown());

		String other = backend.visitorStartsChat(backend.visitorArrives("widget-help", null, "https://help.example/"), "Eli");
		Wait.until(() -> RoomStore.get(other) != null, 5000);
		open(other);
		// The right arrow moves from the new chat back to 2004.
		main.findViewById(R.id.btn_nav_right).performClick();
		Wait.until(() -> chat().getRoomId().equals("2004") && chat().isResumed(), 5000);
		// Coming back replays the history, which must not repeat what is already shown.
		Thread.sleep(500);
		Wait.until(() -> true, 0);
		assertEquals(List.of("Is the sencha in stock?", "Is the green tea in stock?", "Also oolong?"), shown());
		main.findViewById(R.id.btn_nav_left).performClick();
		Wait.until(() -> chat().getRoomId().equals(other), 5000);
		// a notification's intent for another chat reaches the screen already open
		main.onNewIntent(new Intent("com.dalveria.PureChat.intent.action.joinchat").putExtra(ChatActivity.EXTRA_ROOMID, "2004"));
		Wait.until(() -> chat().getRoomId().equals("2004"), 5000);
	}

	@Test
	public void messagesReachTheVisitorAndEmptyOnesAreNot() throws Exception {
		start();
		open("2004");
		// Whitespace-only text is never delivered; the exact list checked below holds only the two
		// real messages.
		send("   ");
		send("We have it in stock.");
		Wait.until(() -> backend.visitorReceived("2004").contains("We have it in stock."), 5000);
		Wait.until(() -> shown().contains("We have it in stock."), 5000);
		// A successful send empties the compose box.
		assertEquals("", compose().getText().toString());

		shadowOf(Looper.getMainLooper()).idle();
		// With the enter-to-send preference on, the keyboard's send action sends the text as the
		// button does.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("entersend", true).commit();
		compose().setText("Sent by Enter");
		compose().onEditorAction(EditorInfo.IME_ACTION_SEND);
		Wait.until(() -> backend.visitorReceived("2004").contains("Sent by Enter"), 5000);
		assertEquals(List.of("We have it in stock.", "Sent by Enter"), backend.visitorReceived("2004"));

		// a loaded preview of a link without a scheme opens it over http
		backend.visitorWrites("2004", "Menu: harbortea.example/menu");
		ListView list = chat().getView().findViewById(android.R.id.list);
		// The preview is appended after the visitor's message, so the wait watches the list's last
		// item.
		Wait.until(() -> list.getAdapter().getItem(list.getAdapter().getCount() - 1) instanceof PCMessageUnfurl, 5000);
		PCMessageUnfurl preview = (PCMessageUnfurl) list.getAdapter().getItem(list.getAdapter().getCount() - 1);
		// The row is bound once before waiting, then bound again, so the title that gets clicked
		// belongs to a view made from the loaded preview.
		list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
		Wait.until(() -> preview.isLoaded, 5000);
		list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).findViewById(R.id.title).performClick();
		assertEquals(Uri.parse("http://harbortea.example/menu"), shadowOf(main).getNextStartedActivity().getData());
	}

	@Test
	public void typingIsSeenOnBothSides() throws Exception {
		start();
		open("2004");
		// Any text in the box marks the operator as typing for the visitor, and clearing the box
		// withdraws that.
		compose().setText("Let me");
		Wait.until(() -> backend.visitorSeesTyping("2004"), 5000);
		compose().setText("");
		Wait.until(() -> !backend.visitorSeesTyping("2004"), 5000);

		TypingStatusView status = chat().getView().findViewById(R.id.typing_status);
		backend.visitorTypes("2004", true);
		// The typing indicator appears with a non-empty label while the visitor types, and is
		// removed from the layout when the visitor stops.
		Wait.until(() -> status.getVisibility() == View.VISIBLE, 5000);
		assertTrue(((TextView) status.findViewById(R.id.txt_typing_status)).getText().length() > 0);
		backend.visitorTypes("2004", false);
		Wait.until(() -> status.getVisibility() == View.GONE, 5000);
	}

	@Test
	public void cannedResponseFillsTheBoxAndItsPlaceholdersAreFilledOnSend() throws Exception {
		start();
		// The suggestions come from the store, so the fetch must have landed before the box is
		// filtered.
		Wait.until(() -> !CannedResponse.getAll().isEmpty(), 5000);
		open("2004");
		compose().requestFocus();
		compose().setText("#hi");
		// "#hi" must narrow the suggestions to exactly one entry before the drop-down is used.
		Wait.until(() -> compose().getAdapter().getCount() == 1, 5000);
		compose().showDropDown();
		// The drop-down popup is a private field, so reflection is used to click its first row.
		ListPopupWindow popup = ReflectionHelpers.getField(compose(), "mPopup");
		popup.performItemClick(0);
		// The placeholder stays literal in the box and is replaced with the visitor's name only in
		// the sent text.
		assertEquals("Hi {visitorName}, how can I help?", compose().getText().toString());
		chat().getView().findViewById(R.id.btn_send).performClick();
		Wait.until(() -> backend.visitorReceived("2004").contains("Hi Visitor 3, how can I help?"), 5000);
	}

	@Test
	public void fileIsUploadedLinkedAndDeleted() throws Exception {
		start();
		open("2004");
		// The read permission is granted first, so the attach button goes straight to the file
		// picker.
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		chat().getView().findViewById(R.id.btn_attach).performClick();
		Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		File file = new File(app.getFilesDir(), "menu.txt");
		Files.write(file.toPath(), "Green, oolong".getBytes());
		// The picked file is handed back as the picker's result, which starts the upload.
		shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		Wait.until(() -> backend.visitorReceived("2004").size() == 1, 10000);
		// The visitor receives the file name followed by a link under the backend's file address.
		assertTrue(backend.visitorReceived("2004").get(0).startsWith("menu.txt(" + backend.fileUrl()));
		Wait.until(() -> shown().contains("menu.txt"), 5000);

		ListView list = chat().getView().findViewById(android.R.id.list);
		int index = 0;
		while (!(list.getAdapter().getItem(index) instanceof PCMessageFile)) index++;
		View row = list.getAdapter().getView(index, null, list);
		row.findViewById(R.id.download).performClick();
		// The delete asks for confirmation, and the first button confirms it.
		press(ShadowDialog.getLatestDialog(), R.id.button1);
		// Deletion removes the file message from both the visitor's side and the screen.
		Wait.until(() -> backend.visitorReceived("2004").isEmpty() && !shown().contains("menu.txt"), 5000);
	}

	@Test
	public void leavingAndEndingChats() throws Exception {
		start();
		open("2004");
		Wait.until(() -> participant("2004", 101) != null, 5000);
		// Leaving removes the operator from the room and puts the chat back in the queue group.
		menu(R.id.menu_leave);
		Wait.until(() -> participant("2004", 101) == null && group(0).contains("2004"), 5000);

		String uid = backend.visitorArrives("widget-shop", null, "https://shop.example/");
		String chatId = backend.visitorStartsChat(uid, "Finn");
		Wait.until(() -> RoomStore.get(chatId) != null, 5000);
		open(chatId);
		Wait.until(() -> participant(chatId, 101) != null, 5000);
		menu(R.id.menu_end_chat);
		DialogFragment confirm = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("ConfirmEndChatDialogFragment");
		// The first button of the end-chat confirmation ends the chat. The backend then drops the
		// room, the store marks it closed, and the compose box is disabled.
		press(confirm.getDialog(), R.id.button1);
		Wait.until(() -> room(chatId) == null && RoomStore.get(chatId).isClosed(), 5000);
		assertFalse(compose().isEnabled());
	}

	@Test
	public void transcriptByMailIpBanDetailsAndCannedFromMessage() throws Exception {
		start();
		open("2004");
		menu(R.id.menu_send_email);
		AlertDialog mail = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) mail.findViewById(R.id.emails_to_send)).setText("boss@harbortea.example");
		mail.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		until(() -> backend.state.emails.size() == 1, 5000);
		// The mailed transcript is identified by the open room's id.
		assertEquals("2004", backend.state.emails.get(0).get("transcriptId"));

		menu(R.id.menu_ban_ip);
		// Banning records a ban for the room's visitor address on the backend.
		until(() -> backend.state.bans.stream().anyMatch(ban -> "192.0.2.44".equals(ban.Address)), 5000);

		Wait.until(() -> shown().contains("Is the sencha in stock?"), 5000);
		ListView list = chat().getView().findViewById(android.R.id.list);
		int index = 0;
		while (!(list.getAdapter().getItem(index) instanceof PCMessageFull)) index++;
		// Stands in for a long press: the context menu info points at the first full message, and
		// dispatching the item through the context menu feature opens the new-response screen with
		// that message as its content.
		AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, index, 0);
		main.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, new RoboMenuItem(R.id.menu_new_response) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return info;
			}
		});
		assertEquals("Is the sencha in stock?", shadowOf(app).getNextStartedActivity().getStringExtra("extra_content"));

		menu(R.id.action_chatinfo);
		Wait.until(() -> main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ChatDetailsFragment, 5000);
		// A transcript picked from the ban history opens in the same host, which serves its details listener.
		main.onTranscriptSelected("2001");
		Wait.until(() -> main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof TranscriptChatFragment, 5000);
		// mailing from a screen that holds no chat sends the transcript it names
		main.onSendEmail("2001");
		AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) again.findViewById(R.id.emails_to_send)).setText("boss@harbortea.example");
		again.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		until(() -> backend.state.emails.size() == 2, 5000);
		// The second mail names transcript 2001, the one the transcript screen was opened with.
		assertEquals("2001", backend.state.emails.get(1).get("transcriptId"));
	}

	@Test
	public void editVisitorFromTheChat() throws Exception {
		start();
		open("2004");
		menu(R.id.menu_edit_visitor);
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(ChatInfoActivity.class.getName(), intent.getComponent().getClassName());
		ChatInfoActivity info = Robolectric.buildActivity(ChatInfoActivity.class, intent).setup().get();
		// The same menu item toggles editing: the first click opens the fields and the second
		// click saves them.
		shadowOf(info).clickMenuItem(R.id.editDetailsButton);
		((EditText) info.findViewById(R.id.first_name_edit)).setText("Vera");
		((EditText) info.findViewById(R.id.last_name_edit)).setText("Lind");
		shadowOf(info).clickMenuItem(R.id.editDetailsButton);
		until(() -> "Vera".equals(backend.state.transcript("2004").VisitorFirstName), 5000);
		Wait.until(() -> info.findViewById(R.id.name).getVisibility() == View.VISIBLE, 5000);
		// Once saved, the screen shows the first and last name joined by a space.
		assertEquals("Vera Lind", ((TextView) info.findViewById(R.id.name)).getText().toString());
	}

	@Test
	public void inviteReachesTheOtherOperatorAndAnAcceptedInviteOpensTheChat() throws Exception {
		start();
		open("2004");
		// The invite list leaves out the room's members, which the app knows once the join answers.
		Wait.until(() -> RoomStore.get("2004").getMeInRoom() != null, 5000);
		menu(R.id.menu_invite);
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals("2004", intent.getStringExtra(OpInviteActivity.EXTRA_ROOMID));
		OpInviteActivity invite = Robolectric.buildActivity(OpInviteActivity.class, intent).setup().get();
		ListView operators = invite.findViewById(android.R.id.list);
		Wait.until(() -> operators.getAdapter().getCount() > 0, 5000);
		// Picking the first listed operator sends an invite, which the backend records with room
		// 2004 and user 102.
		operators.performItemClick(null, 0, 0);
		until(() -> backend.state.invites.size() == 1, 5000);
		assertEquals("2004", backend.state.invites.get(0).get("roomId").getAsString());
		assertEquals("102", backend.state.invites.get(0).get("userId").getAsString());

		// Ben invites Ada into his chat with Carol; Ada says yes.
		backend.operatorInvites(102, 101, "2005");
		Wait.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "Ben Okafor invited you to join the chat Carol Baker".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())), 5000);
		// Accepting joins the operator visibly and starts a new chat activity, which is built from
		// that intent and must open room 2005.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Wait.until(() -> participant("2005", 101) != null && shadowOf(app).peekNextStartedActivity() != null, 5000);
		assertTrue(participant("2005", 101).visibleInRoom);
		main = Robolectric.buildActivity(ChatActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
		Wait.until(() -> chat() != null && "2005".equals(chat().getRoomId()), 5000);
	}

	@Test
	public void inviteWhileDisconnectedIsDroppedQuietly() throws Exception {
		start();
		open("2004");
		menu(R.id.menu_invite);
		OpInviteActivity invite = Robolectric.buildActivity(OpInviteActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
		ListView operators = invite.findViewById(android.R.id.list);
		Wait.until(() -> operators.getAdapter().getCount() > 0, 5000);
		// The connection is dropped only after the operator list has loaded, so the click below
		// happens while disconnected.
		PcClient.getInstance().disconnectChatServer(false);
		Wait.until(() -> !PcClient.getInstance().isConnected(), 5000);
		operators.performItemClick(null, 0, 0);
		// In a visitor chat the invite screen finishes without sending anything.
		assertTrue(invite.isFinishing());
		assertTrue(backend.state.invites.isEmpty());
	}

	@Test
	public void operatorRoomsGoToTeamAndCarryMessages() throws Exception {
		// The extra operator is added to the backend before login, so it exists once the session
		// is loaded.
		State.Operator cy = new State.Operator();
		cy.Id = 103;
		cy.FirstName = "Cy";
		cy.LastName = "Lund";
		cy.Roles.add("Operator");
		backend.state.operators.add(cy);
		start();
		// The result callback is left empty; the test watches the team group for the room instead.
		PcClient.getInstance().createOperatorRoom(new StartOperatorChat("Ben and Ada", new String[]{"102"}), new BaseChatServerResult<Room>() {
			@Override
			public void success(Room room) {
			}
		});
		// The room with operator 102 appears in the team group under id "101_102".
		Wait.until(() -> group(3).contains("101_102"), 5000);
		open("101_102");
		send("Can you take the Leeds chat?");
		// The backend room records exactly one message, the one sent from the box.
		Wait.until(() -> room("101_102").records().size() == 1, 5000);
		assertEquals("Can you take the Leeds chat?", room("101_102").records().get(0).Message);
		Wait.until(() -> shown().contains("Can you take the Leeds chat?"), 5000);

		// adding an operator while disconnected makes no room and says so
		OpInviteActivity invite = Robolectric.buildActivity(OpInviteActivity.class,
				new Intent(app, OpInviteActivity.class).putExtra(OpInviteActivity.EXTRA_ROOMID, "101_102")).setup().get();
		ListView operators = invite.findViewById(android.R.id.list);
		Wait.until(() -> operators.getAdapter().getCount() > 0, 5000);
		PcClient.getInstance().disconnectChatServer(false);
		Wait.until(() -> !PcClient.getInstance().isConnected(), 5000);
		operators.performItemClick(null, 0, 0);
		// Unlike a visitor chat, adding to an operator room while disconnected keeps the screen
		// open and shows the connection error toast.
		assertFalse(invite.isFinishing());
		assertEquals(app.getString(R.string.unable_to_connect), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void helpAboutAndFeedback() throws Exception {
		// The account is marked as not an affiliate before login, so the session carries that
		// flag.
		backend.state.account.Affiliate.addProperty("IsAffiliate", false);
		start();
		menu(R.id.menu_help);
		// Help opens a browser on the help address.
		assertEquals(Uri.parse("http://help.vendor.example/"), shadowOf(app).getNextStartedActivity().getData());
		menu(R.id.menu_about);
		// the main screen's admin notice may show after it, so every shown dialog is searched
		assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.isShowing() && d.findViewById(R.id.message) != null
				&& ((TextView) d.findViewById(R.id.message)).getText().toString().startsWith("Version 1.0")));

		ListView drawer = ((NavigationDrawerFragment) main.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer)).getListView();
		int row = 0;
		while (!main.getString(R.string.feedback).equals(drawer.getAdapter().getItem(row))) row++;
		drawer.performItemClick(null, row, 0);
		Intent chooser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

		// a screen opened once the session is known lists no affiliates row for an account that is no affiliate
		ListView next = ((NavigationDrawerFragment) Robolectric.buildActivity(ReportsActivity.class).setup().get()
				.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer)).getListView();
		for (int i = 0; i < next.getAdapter().getCount(); i++) {
			assertFalse(main.getString(R.string.affiliates).equals(next.getAdapter().getItem(i)));
		}

		// with no chat open, the screen still saves its views' state
		Bundle saved = new Bundle();
		// onSaveInstanceState is protected, so it is called through reflection with a fresh
		// bundle.
		ReflectionHelpers.callInstanceMethod(main, "onSaveInstanceState", ReflectionHelpers.ClassParameter.from(Bundle.class, saved));
		assertTrue(saved.containsKey("android:viewHierarchyState"));
	}
}
