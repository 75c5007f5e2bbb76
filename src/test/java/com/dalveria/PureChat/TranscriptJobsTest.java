/*
 * Robolectric tests for the transcript screens: list paging and filters, deleting, reading a
 * transcript with its files and details tab, tags and visitor edits, copying messages, IP bans and
 * ban history, and the cached history transcript opened from the visitors screen. open logs in,
 * builds TranscriptsActivity and stores it in screen, which content, filter and read then use, so
 * open must run first. The list fragment sits in list_container and the opened chat, details or
 * ban screen sits in container. Tests change the backend directly inside
 * synchronized(backend.state) blocks, and they remove its sessions to make requests fail on
 * purpose.
 */
package com.dalveria.PureChat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;

import com.dalveria.PureChat.api.models.ChatDetails;
import com.dalveria.PureChat.ui.BanIPFragment;
import com.dalveria.PureChat.ui.ChatDetailsFragment;
import com.dalveria.PureChat.ui.HistoryTranscriptFragment;
import com.dalveria.PureChat.ui.TranscriptChatFragment;
import com.dalveria.PureChat.ui.TranscriptInfoActivity;
import com.dalveria.PureChat.ui.TranscriptsActivity;
import com.dalveria.PureChat.ui.VisitorsActivity;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import standin.State;

public class TranscriptJobsTest extends BackendTest {

	/**
	 * Null until open runs; it is reassigned on each open.
	 */
	private TranscriptsActivity screen;

	/** Opens the transcripts screen once its filter spinners are in the menu and its first page shows. */
	private ListView open() throws InterruptedException {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("navigation_drawer_learned", true).commit();
		login(ADA, ADA_PW);
		screen = Robolectric.buildActivity(TranscriptsActivity.class).setup().get();
		ListView list = ((ListFragment) screen.getSupportFragmentManager().findFragmentById(R.id.list_container)).getListView();
		// The type filter appearing in the menu is the sign that the toolbar is ready; the
		// returned spinner is not used here.
		filter(R.id.action_filter_type);
		Wait.until(() -> list.getCount() > 0, 10000);
		settle();
		return list;
	}

	private Fragment content() {
		return screen.getSupportFragmentManager().findFragmentById(R.id.container);
	}

	/**
	 * Each chat gets a fresh id from nextId and a name carrying that id, such as "Chat 2042", so
	 * names stay unique and HashSet counts are exact. Creation times step back one minute per
	 * chat: with minutesAgo 60, chat 0 is 60 minutes old and chat 29 is 89.
	 */
	private void addChats(int count, boolean proactive, long minutesAgo) {
		// Uses the same lock on backend.state as dropSession and restoreSession while it edits the
		// transcript list.
		synchronized (backend.state) {
			for (int i = 0; i < count; i++) {
				State.Transcript chat = new State.Transcript();
				chat.Id = backend.state.nextId();
				chat.Status = 2;
				chat.Proactive = proactive;
				chat.WidgetId = "widget-shop";
				chat.CustomerId = "v-carol";
				chat.VisitorName = (proactive ? "Proactive " : "Chat ") + chat.Id;
				chat.VisitorIPAddress = "203.0.113.7";
				chat.DateCreatedTicks = System.currentTimeMillis() - (minutesAgo + i) * 60000L;
				backend.state.transcripts.add(chat);
			}
		}
	}

	/**
	 * Expects every list item to be a ChatDetails; any other item type throws ClassCastException.
	 */
	private List<String> names(ListView list) {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getCount(); i++) {
			names.add(((ChatDetails) list.getItemAtPosition(i)).VisitorName);
		}
		return names;
	}

	/**
	 * Returns -1 while the chat is not loaded, which the waits treat as "not yet".
	 */
	private int position(ListView list, int chatId) {
		for (int i = 0; i < list.getCount(); i++) {
			if (((ChatDetails) list.getItemAtPosition(i)).Id == chatId) return i;
		}
		return -1;
	}

	/**
	 * Selecting the last row is the scroll to the bottom that asks for the next page.
	 */
	private void scrollToEnd(ListView list) throws InterruptedException {
		list.setSelection(list.getCount() - 1);
		Wait.until(() -> true, 0);
	}

	/** The backend forgets the app's login, so its requests fail, until the returned sessions are put back. */
	@SuppressWarnings("unchecked")
	private Map<String, Integer>[] dropSession() {
		// Both maps are copied before clearing so that restoreSession can put them back: index 0
		// holds the API tokens and index 1 the cookies, the order restoreSession reads. A generic
		// array needs the raw Map[], hence the unchecked warning.
		synchronized (backend.state) {
			Map<String, Integer>[] sessions = new Map[]{new HashMap<>(backend.state.apiTokens), new HashMap<>(backend.state.cookies)};
			backend.state.apiTokens.clear();
			backend.state.cookies.clear();
			return sessions;
		}
	}

	private void restoreSession(Map<String, Integer>[] sessions) {
		synchronized (backend.state) {
			// putAll merges the saved sessions back and keeps any session created in the meantime.
			backend.state.apiTokens.putAll(sessions[0]);
			backend.state.cookies.putAll(sessions[1]);
		}
	}

	/** Long-presses each row on screen and copies those that offer the message menu. */
	private List<String> copyEachRow(ListView messages) throws InterruptedException {
		Wait.until(() -> messages.getChildCount() > 0, 5000);
		ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		List<String> copied = new ArrayList<>();
		for (int i = 0; i < messages.getChildCount(); i++) {
			// ShadowAlertDialog keeps only the latest dialog, so an unchanged or null one after
			// the long press means the row offered no menu.
			AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
			messages.getChildAt(i).performLongClick();
			AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
			if (menu == null || menu == before) continue;
			// Item 1 of the message menu is the one these tests expect to copy the text.
			shadowOf(menu.getListView()).performItemClick(1);
			copied.add(clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		}
		return copied;
	}

	private void settle() throws InterruptedException {
		// A fixed pause for replies that have no visible condition to wait on, such as a request
		// expected to fail or to ask for nothing.
		Thread.sleep(800);
		Wait.until(() -> true, 0);
	}

	private Spinner filter(int itemId) throws InterruptedException {
		Toolbar toolbar = screen.findViewById(R.id.toolbar);
		// Spinners are action views of toolbar menu items, which are added after the activity
		// starts, so the item is waited for first.
		Wait.until(() -> toolbar.getMenu().findItem(itemId) != null, 5000);
		return (Spinner) toolbar.getMenu().findItem(itemId).getActionView();
	}

	private static void collect(View view, StringBuilder out) {
		// Depth-first over the view tree; only visible TextViews count, each followed by '|', so a
		// phrase hidden in a gone view does not match.
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE) out.append(((TextView) view).getText()).append('|');
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
		}
	}

	private static String text(ListView list) {
		StringBuilder out = new StringBuilder();
		// Inflates every adapter row, including rows that are off screen.
		for (int i = 0; i < list.getAdapter().getCount(); i++) collect(list.getAdapter().getView(i, null, list), out);
		return out.toString();
	}

	/** Opens a transcript from the list as a row tap does and waits for its messages. */
	private TranscriptChatFragment read(ListView list, int chatId) throws InterruptedException {
		Wait.until(() -> position(list, chatId) >= 0, 10000);
		shadowOf(list).performItemClick(position(list, chatId));
		// Matching mChatId, compared as a string, guards against a previously opened chat's
		// fragment still sitting in container, and the row-count check waits until its messages
		// have loaded.
		Wait.until(() -> content() instanceof TranscriptChatFragment && ((TranscriptChatFragment) content()).mChatId.equals(Integer.toString(chatId))
				&& ((ListFragment) content()).getListView().getCount() > 0, 10000);
		return (TranscriptChatFragment) content();
	}

	private ListView detailsTab(TranscriptChatFragment chat, String until) throws InterruptedException {
		TabLayout tabs = chat.getView().findViewById(R.id.tab_layout);
		ListView details = chat.getListView();
		// Tabs 0 and 1 are selected again on every poll because choosing the details tab before
		// details load leaves the transcript tab selected. The details rows then show in the same
		// ListView, until the until text appears.
		Wait.until(() -> {
			tabs.getTabAt(0).select();
			tabs.getTabAt(1).select();
			return text(details).contains(until);
		}, 10000);
		return details;
	}

	@Test
	public void listPagesOlderTranscriptsWithinThePlanHistoryLimit() throws Exception {
		// With a one-day limit, the 30 added chats, which are 60 to 89 minutes old, all qualify;
		// the first page holds 25 rows.
		backend.state.plan.TranscriptHistoryDays = 1;
		addChats(30, false, 60);
		ListView list = open();
		Wait.until(() -> list.getCount() == 25, 10000);
		scrollToEnd(list);
		// 35 in all; the three seeded chats older than a day stay out and raise the upgrade note.
		Wait.until(() -> list.getCount() == 32, 10000);
		// 32 distinct names among 32 rows means paging added no duplicate rows.
		assertEquals(32, new HashSet<>(names(list)).size());
		assertFalse(names(list).contains("Dan Ruiz"));
		assertNotNull(ShadowAlertDialog.getLatestAlertDialog());

		// A short page was the last: scrolling on asks for nothing more.
		addChats(30, false, 90);
		scrollToEnd(list);
		settle();
		assertEquals(32, list.getCount());
	}

	@Test
	public void typeFilterHoldsWhilePaging() throws Exception {
		// 30 proactive chats plus the five seeded ones make the 35 expected once the session is
		// back.
		addChats(30, true, 60);
		ListView list = open();
		Wait.until(() -> list.getCount() == 25, 10000);
		// a page whose request fails is asked for again by the next scroll
		Map<String, Integer>[] sessions = dropSession();
		scrollToEnd(list);
		// The failing request finishes before the sessions come back, so the next scroll is the
		// retry.
		settle();
		restoreSession(sessions);
		scrollToEnd(list);
		Wait.until(() -> list.getCount() == 35, 10000);

		// so is the first page of a filter whose request fails
		sessions = dropSession();
		filter(R.id.action_filter_type).setSelection(2);
		settle();
		restoreSession(sessions);
		scrollToEnd(list);
		// Checking that the 25th name is proactive tells the filtered first page apart from a
		// 25-row page that mixes types.
		Wait.until(() -> list.getCount() == 25 && names(list).get(24).startsWith("Proactive"), 10000);
		scrollToEnd(list);
		Wait.until(() -> list.getCount() >= 30, 10000);
		settle();
		// After settling, exactly 30 rows, all proactive, means paging under the filter stopped at
		// the last short page of 5.
		assertEquals(30, list.getCount());
		for (String name : names(list)) assertTrue(name, name.startsWith("Proactive"));
	}

	@Test
	public void statusAndTypeSpinnersSendTheirCodes() throws Exception {
		// Five seeded chats show before any filter is set.
		ListView list = open();
		Wait.until(() -> list.getCount() == 5, 10000);
		Spinner status = filter(R.id.action_filter_status);
		// Status positions 2, 3 and 1 each match a single seeded chat (2002, 2005 and 2001), and
		// position 0 shows all five again.
		status.setSelection(2);
		Wait.until(() -> list.getCount() == 1 && ((ChatDetails) list.getItemAtPosition(0)).Id == 2002, 10000);
		status.setSelection(3);
		Wait.until(() -> list.getCount() == 1 && ((ChatDetails) list.getItemAtPosition(0)).Id == 2005, 10000);
		status.setSelection(1);
		Wait.until(() -> list.getCount() == 1 && ((ChatDetails) list.getItemAtPosition(0)).Id == 2001, 10000);
		status.setSelection(0);
		Wait.until(() -> list.getCount() == 5, 10000);
		// a type with status All lists that type's chats of every status
		filter(R.id.action_filter_type).setSelection(1);
		Wait.until(() -> list.getCount() == 4 && position(list, 2002) >= 0 && position(list, 2005) >= 0, 10000);
		// Type position 3 leaves only chat 2003, whose row shows the e-mail status text.
		filter(R.id.action_filter_type).setSelection(3);
		Wait.until(() -> list.getCount() == 1 && ((ChatDetails) list.getItemAtPosition(0)).Id == 2003, 10000);
		assertTrue(text(list).contains(app.getString(R.string.status_email)));

		// A closed e-mail shows with the e-mail status; deleting its row deletes that chat.
		status.setSelection(1);
		settle();
		Wait.until(() -> list.getCount() == 1 && ((ChatDetails) list.getItemAtPosition(0)).Id == 2003, 10000);
		// Invokes the long-press listener directly with a null view; the negative button is the
		// one these tests use to confirm a delete.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		until(() -> backend.state.transcript("2003") == null, 10000);
	}

	@Test
	public void longPressDeletesATranscript() throws Exception {
		// After the confirmed delete the row goes, a success dialog replaces the confirmation, and
		// 4 of the 5 seeded rows remain.
		ListView list = open();
		Wait.until(() -> position(list, 2001) >= 0, 10000);
		int row = position(list, 2001);
		list.getOnItemLongClickListener().onItemLongClick(list, null, row, row);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Wait.until(() -> position(list, 2001) < 0, 10000);
		assertEquals("Transcript Successfully Deleted", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertNull(backend.state.transcript("2001"));
		assertEquals(4, list.getCount());
	}

	@Test
	public void readMessagesFilesAndTheDetailsTab() throws Exception {
		State.StoredFile file = new State.StoredFile();
		file.Id = "f1";
		file.Name = "price-list.pdf";
		file.ContentType = "application/pdf";
		// "tea prices" is 10 bytes, which matches the "10 B" in the file message.
		file.Bytes = "tea prices".getBytes();
		file.Finalized = true;
		backend.state.files.put(file.Id, file);
		State.Record record = new State.Record();
		// Timed 1000 ticks after the transcript's third record.
		record.DateCreatedJsTicks = backend.state.transcript("2001").Records.get(2).DateCreatedJsTicks + 1000;
		record.Type = 4;
		record.Name = "Ada Marsh";
		record.UserId = "101";
		record.Message = "price-list.pdf(" + backend.fileUrl() + "download/f1/price-list.pdf)\n10 B \u2022 application/pdf";
		backend.state.transcript("2001").Records.add(record);

		TranscriptChatFragment chat = read(open(), 2001);
		ListView messages = chat.getListView();
		Wait.until(() -> text(messages).contains("price-list.pdf"), 10000);
		assertTrue(text(messages).contains("Do you ship oolong to Duluth?"));
		assertTrue(text(messages).contains("We do, it arrives in three days."));
		for (int i = 0; i < messages.getAdapter().getCount(); i++) {
			View row = messages.getAdapter().getView(i, null, messages);
			// The row that has a title view is taken as the file row, and its download button is
			// pressed.
			if (row.findViewById(R.id.title) != null) row.findViewById(R.id.download).performClick();
		}
		// The download is expected under the external files directory with the file's own name.
		File saved = new File(app.getExternalFilesDir("/"), "price-list.pdf");
		Wait.until(saved::exists, 10000);

		ListView details = detailsTab(chat, "Thumbs up");
		String shown = text(details);
		for (String part : new String[] {"Carol", "Baker", "https://search.example/?q=oolong", "Duluth", "203.0.113.7", "Quick and friendly", "follow-up"}) {
			assertTrue(part + " in " + shown, shown.contains(part));
		}
		View row = details.getAdapter().getView(0, null, details);
		ViewGroup tags = row.findViewById(R.id.tags);
		// Closing the first tag of the details row is expected to remove applied tag
		// t-2001-follow-up from the backend.
		tags.getChildAt(0).findViewById(R.id.tag_close).performClick();
		until(() -> backend.state.appliedTags.stream().noneMatch(tag -> "t-2001-follow-up".equals(tag.Id)), 10000);
	}

	@Test
	public void detailsEditTheVisitorAndTagTheTranscript() throws Exception {
		read(open(), 2001);
		shadowOf(screen).clickMenuItem(R.id.action_chatinfo);
		// TranscriptDetailsFragment.newInstance is ChatDetailsFragment's.
		Wait.until(() -> content() instanceof ChatDetailsFragment, 10000);
		View view = content().getView();
		Wait.until(() -> view.findViewById(R.id.tag_edit) != null, 5000);
		((CheckedTextView) view.findViewById(R.id.transcript_tag_check)).setChecked(true);
		((TextView) view.findViewById(R.id.tag_edit)).setText("priority");
		view.findViewById(R.id.add_tag).performClick();
		// The checked transcript box gives a TagType 1 tag on transcript 2001, matched here
		// through the tag's name.
		until(() -> backend.state.appliedTags.stream().anyMatch(tag -> tag.TagType == 1 && tag.TranscriptId == 2001
				&& backend.state.tag(tag.TagId).Name.equals("priority")), 10000);

		// The same menu item is pressed before and after the phone is typed; the backend is
		// expected to hold the new number after the second press.
		shadowOf(screen).clickMenuItem(R.id.editDetailsButton);
		((EditText) view.findViewById(R.id.phone_edit)).setText("555-0199");
		shadowOf(screen).clickMenuItem(R.id.editDetailsButton);
		until(() -> "555-0199".equals(backend.state.visitor("v-carol").Phone), 10000);
	}

	@Test
	public void copyAMessageToTheClipboard() throws Exception {
		TranscriptChatFragment chat = read(open(), 2001);
		// Waits until the details are loaded before switching back to the messages tab.
		detailsTab(chat, "Quick and friendly");
		((TabLayout) chat.getView().findViewById(R.id.tab_layout)).getTabAt(0).select();
		// each text row copies its own message; the other rows offer no menu
		assertEquals(Arrays.asList("Do you ship oolong to Duluth?", "We do, it arrives in three days."), copyEachRow(chat.getListView()));
	}

	@Test
	public void detailsTabAndLeavingBeforeTheTranscriptAnswers() throws Exception {
		ListView list = open();
		Wait.until(() -> position(list, 2001) >= 0, 10000);
		// The tap, the tab check and the back press all run while this test holds the
		// backend.state lock.
		synchronized (backend.state) {
			shadowOf(list).performItemClick(position(list, 2001));
			Wait.until(() -> content() instanceof TranscriptChatFragment && content().getView() != null, 5000);
			TabLayout tabs = content().getView().findViewById(R.id.tab_layout);
			// with no details yet the transcript tab stays selected
			tabs.getTabAt(1).select();
			Wait.until(() -> true, 0);
			assertEquals(0, tabs.getSelectedTabPosition());
			screen.getSupportFragmentManager().popBackStackImmediate();
		}
		// Once the lock is released, the transcript still lands in the chats cache file even
		// though its screen is gone.
		Wait.until(new File(new File(app.getFilesDir(), "chats"), "chat-2001-101")::exists, 10000);
		settle();
		// Nothing is left in container after the back press.
		assertNull(content());
	}

	@Test
	public void banTheVisitorsIpForOneWebsite() throws Exception {
		TranscriptChatFragment chat = read(open(), 2001);
		ListView details = detailsTab(chat, "203.0.113.7");
		details.getAdapter().getView(0, null, details).findViewById(R.id.ban_button).performClick();
		Wait.until(() -> content() instanceof BanIPFragment && ((ListFragment) content()).getListView().getChildCount() > 0, 10000);
		View form = ((ListFragment) content()).getListView().getChildAt(0);
		((Spinner) form.findViewById(R.id.type_spinner)).setSelection(1);
		((Spinner) form.findViewById(R.id.duration_spinner)).setSelection(3);
		EditText notes = form.findViewById(R.id.notes);
		notes.setText("Abusive");
		notes.onEditorAction(EditorInfo.IME_ACTION_DONE);
		Wait.until(() -> true, 0);
		// the second website, and notes typed on without Done, outlast a look at the history tab
		((Spinner) form.findViewById(R.id.widget_spinner)).setSelection(1);
		notes.append(", twice");
		Wait.until(() -> true, 0);
		TabLayout tabs = content().getView().findViewById(R.id.tab_layout);
		tabs.getTabAt(1).select();
		Wait.until(() -> true, 0);
		tabs.getTabAt(0).select();
		// Getting the very same row view back at position 0 shows that the form survived the tab
		// switch, spinners and unsaved notes included.
		Wait.until(() -> ((ListFragment) content()).getListView().getChildAt(0) == form, 10000);
		form.findViewById(R.id.btn_save).performClick();
		Wait.until(() -> "IP has been banned".equals(ShadowToast.getTextOfLatestToast()), 10000);
		// The new ban is expected last in the backend's list.
		State.Ban ban = backend.state.bans.get(backend.state.bans.size() - 1);
		assertEquals("203.0.113.7", ban.Address);
		assertEquals(604800, ban.DurationSeconds);
		assertEquals("Abusive, twice", ban.Notes);
		assertEquals("widget-help", ban.WidgetId);
		assertEquals(2001, ban.ChatId);
	}

	@Test
	public void banHistoryNewestFirstWithDurationsThenUnbanAndOpenItsChat() throws Exception {
		State.Ban older = new State.Ban();
		// A one-day ban made three days ago: ExpiresAt is CreateDate plus 86400000 ms, and it
		// shows as "1 day".
		older.Id = 602; older.ChatId = 2003; older.BannedIpId = 502; older.DurationSeconds = 86400;
		older.CreateDate = System.currentTimeMillis() - 3 * 86400000L; older.ExpiresAt = older.CreateDate + 86400000L;
		older.Address = "198.51.100.23"; older.Notes = "Old spam";
		backend.state.bans.add(older);
		TranscriptChatFragment chat = read(open(), 2002);
		ListView details = detailsTab(chat, "198.51.100.23");
		details.getAdapter().getView(0, null, details).findViewById(R.id.ban_button).performClick();
		Wait.until(() -> content() instanceof BanIPFragment, 10000);
		BanIPFragment ban = (BanIPFragment) content();
		ListView history = ban.getListView();
		TabLayout tabs = ban.getView().findViewById(R.id.tab_layout);
		Wait.until(() -> { tabs.getTabAt(0).select(); tabs.getTabAt(1).select(); return history.getCount() == 2; }, 10000);
		String rows = text(history);
		// Newest first, so the seeded "Spam links" row comes before "Old spam".
		assertTrue(rows, rows.indexOf("Spam links") < rows.indexOf("Old spam"));
		assertTrue(rows, rows.contains("Permanent") && rows.contains("1 day"));

		history.getOnItemLongClickListener().onItemLongClick(history, null, 0, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// Display row 0 is the newest ban, while backend index 0 is the seeded ban, because the
		// older one was appended after it.
		until(() -> !backend.state.bans.get(0).Banned, 15000);
		Wait.until(() -> "Unban Successful".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())), 15000);

		// Row 1 is the older ban, whose chat is 2003.
		shadowOf(history).performItemClick(1);
		Wait.until(() -> content() instanceof TranscriptChatFragment && ((TranscriptChatFragment) content()).mChatId.equals("2003"), 10000);
	}

	@Test
	public void historyTranscriptReadsTheCacheAndTogglesTheBan() throws Exception {
		read(open(), 2001);
		read(((ListFragment) screen.getSupportFragmentManager().findFragmentById(R.id.list_container)).getListView(), 2005);
		File chats = new File(app.getFilesDir(), "chats");
		// Reading 2001 wrote its cache file, while 2005 is expected to leave none.
		assertTrue(new File(chats, "chat-2001-101").exists());
		assertFalse(new File(chats, "chat-2005-101").exists());
		// The rename happens after 2001 was cached, and the info dialog later still shows "Carol
		// Baker".
		backend.state.transcript("2001").VisitorName = "Renamed Since";

		VisitorsActivity visitors = Robolectric.buildActivity(VisitorsActivity.class).setup().get();
		visitors.onTranscript("2001");
		Wait.until(() -> visitors.getSupportFragmentManager().findFragmentById(R.id.container) instanceof HistoryTranscriptFragment, 10000);
		HistoryTranscriptFragment history = (HistoryTranscriptFragment) visitors.getSupportFragmentManager().findFragmentById(R.id.container);
		Wait.until(() -> history.getChildFragmentManager().getFragments().size() > 0, 5000);
		ListView messages = ((ListFragment) history.getChildFragmentManager().getFragments().get(0)).getListView();
		Wait.until(() -> text(messages).contains("Do you ship oolong to Duluth?"), 10000);
		assertEquals(Arrays.asList("Do you ship oolong to Duluth?", "We do, it arrives in three days."), copyEachRow(messages));
		shadowOf(visitors).clickMenuItem(R.id.action_chatinfo);
		Wait.until(() -> history.getChildFragmentManager().findFragmentByTag("HistoryTranscriptFragment") != null, 5000);
		View info = ((DialogFragment) history.getChildFragmentManager().findFragmentByTag("HistoryTranscriptFragment")).getView();
		Wait.until(() -> info != null, 5000);
		// The dialog shows the name read before the backend rename.
		assertEquals("Carol Baker", ((TextView) info.findViewById(R.id.visitor)).getText().toString());
		Button toggle = info.findViewById(R.id.banButton);
		assertEquals("Ban", toggle.getText().toString());
		toggle.performClick();
		Wait.until(() -> "Unban".equals(toggle.getText().toString()), 10000);
		// Toggling from the history dialog bans the transcript's IP address on the backend.
		assertTrue(backend.state.ipAddress("203.0.113.7").Banned);
		// the transcript info screen unbans it
		TranscriptInfoActivity infoScreen = Robolectric.buildActivity(TranscriptInfoActivity.class,
				new Intent(app, TranscriptInfoActivity.class).putExtra(TranscriptInfoActivity.ARG_CHAT_ID, "2001")).setup().get();
		Button unban = infoScreen.findViewById(R.id.banButton);
		Wait.until(() -> unban.getVisibility() == View.VISIBLE, 10000);
		assertEquals("Unban", unban.getText().toString());
		unban.performClick();
		Wait.until(() -> "Ban".equals(unban.getText().toString()), 10000);
		assertFalse(backend.state.ipAddress("203.0.113.7").Banned);

		// a transcript left before it answers crashes nothing and is still cached
		synchronized (backend.state) {
			visitors.onTranscript("2002");
			Wait.until(() -> visitors.getSupportFragmentManager().findFragmentById(R.id.container) != history, 5000);
			visitors.getSupportFragmentManager().popBackStackImmediate();
		}
		// Chat 2002 is expected to be cached even though its screen was left while the lock was
		// held.
		Wait.until(new File(chats, "chat-2002-101")::exists, 10000);
		settle();
	}
}
