/*
 * Robolectric tests that drive the Visitors screen against a test backend, changing its state
 * (plan, visitor arrivals and departures, tags, chats) and polling the UI until it shows the
 * result. Each test starts with openVisitors: it sets the plan, logs in, builds the main
 * ChatActivity, waits for a session, and then calls restartVisitors, which opens Visitors from the
 * drawer and builds VisitorsActivity from the intent that the drawer started. The field main is
 * set by openVisitors and used by restartVisitors, so openVisitors has to run first. The rows,
 * waitForRows, content and openDetails helpers read the visitor list, the fragment in the
 * container and the details view that the tests assert on.
 */
package com.dalveria.PureChat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;

import com.dalveria.PureChat.api.PcClient;
import com.dalveria.PureChat.api.models.History;
import com.dalveria.PureChat.api.models.VisitorSession;
import com.dalveria.PureChat.ui.AutocompleteTagAdapter;
import com.dalveria.PureChat.ui.ChatActivity;
import com.dalveria.PureChat.ui.ChatFragment;
import com.dalveria.PureChat.ui.HistoryTranscriptFragment;
import com.dalveria.PureChat.ui.VisitorEditFragment;
import com.dalveria.PureChat.ui.VisitorListFragment;
import com.dalveria.PureChat.ui.VisitorOptionsFragment;
import com.dalveria.PureChat.ui.VisitorsActivity;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import standin.State;

public class VisitorJobsTest extends BackendTest {
	/**
	 * Set by openVisitors; restartVisitors navigates through its drawer, so a test may restart
	 * Visitors only after openVisitors has run.
	 */
	private ChatActivity main;

	/** Logs in, lets the main screen check the plan a second after it connects, then opens Visitors from the drawer. */
	private ActivityController<VisitorsActivity> openVisitors(boolean tracking) throws Exception {
		// Set before login so that the plan the main screen checks after connecting already has
		// these values.
		backend.state.plan.AccountPlanStatus = 0;
		backend.state.plan.VisitorTrackingEnabled = tracking;
		// a returning user: the drawer, which hides the screens' menus while open, stays shut
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("navigation_drawer_learned", true).commit();
		login(ADA, ADA_PW);
		main = Robolectric.buildActivity(ChatActivity.class).setup().get();
		// Uses advanceUntil rather than Wait.until because the plan check runs on a timer a second
		// after connecting, and that timer only fires when the looper clock is advanced.
		advanceUntil(() -> PcClient.getInstance().mSession != null, 10000);
		return restartVisitors();
	}

	private ActivityController<VisitorsActivity> restartVisitors() {
		// Robolectric records the started activity instead of launching it; getNextStartedActivity
		// takes that intent, so the built VisitorsActivity receives exactly what the drawer sent.
		main.navigateToPosition(1);
		return Robolectric.buildActivity(VisitorsActivity.class, shadowOf(app).getNextStartedActivity()).setup();
	}

	/** Like Wait.until, but moves the main looper's clock so the app's timers fire. */
	private static void advanceUntil(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
		Wait.until(() -> {
			// Each poll moves the looper's clock 200 ms forward before checking, so time-based
			// work advances even when no real time passes.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			return condition.getAsBoolean();
		}, timeoutMs);
	}

	private static List<String> rows(VisitorsActivity activity) {
		// The visitor list is the ListView with android.R.id.list inside list_container; the
		// details view has its own list with the same id, so the lookup is scoped to the
		// container.
		ListView list = activity.findViewById(R.id.list_container).findViewById(android.R.id.list);
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			VisitorSession session = (VisitorSession) list.getAdapter().getItem(i);
			names.add(session.Visitor.getFullName() + " " + session.getCurrentPageText());
		}
		return names;
	}

	private static void waitForRows(VisitorsActivity activity, String... expected) throws InterruptedException {
		// Compares whole lists, so order matters; with no expected names it waits for an empty
		// list.
		Wait.until(() -> rows(activity).equals(Arrays.asList(expected)), 10000);
	}

	private Fragment content(VisitorsActivity activity) {
		// Menu and row clicks commit fragment transactions that have not run yet; running them
		// first makes findFragmentById return the new fragment instead of the old one.
		activity.getSupportFragmentManager().executePendingTransactions();
		return activity.getSupportFragmentManager().findFragmentById(R.id.container);
	}

	/** Taps a visitor row and waits for its details and visit history. */
	private View openDetails(VisitorsActivity activity, int row) throws InterruptedException {
		ListView list = activity.findViewById(R.id.list_container).findViewById(android.R.id.list);
		shadowOf(list).performItemClick(row);
		View details = content(activity).getView();
		ListView history = details.findViewById(android.R.id.list);
		// Waits for the history to load: at least one row, with the first row's HistoryClass equal
		// to 0.
		Wait.until(() -> history.getAdapter().getCount() > 0
				&& ((History) history.getAdapter().getItem(0)).HistoryClass == 0, 10000);
		return details;
	}

	@Test
	public void liveVisitorsArriveUpdateAndLeave() throws Exception {
		VisitorsActivity activity = openVisitors(true).get();
		// The backend starts with these two visitors, in this order.
		waitForRows(activity, "Visitor 3 /green", "Carol Baker /cart");
		// A null visitor id makes a new visitor, numbered next as Visitor 4, who is added to the
		// end of the list.
		String uid = backend.visitorArrives("widget-help", null, "https://help.harbortea.example/faq");
		waitForRows(activity, "Visitor 3 /green", "Carol Baker /cart", "Visitor 4 /faq");
		// Passing the existing id v-three updates Visitor 3's row in place, keeping its position,
		// rather than adding a row.
		backend.visitorArrives("widget-shop", "v-three", "https://shop.harbortea.example/black");
		waitForRows(activity, "Visitor 3 /black", "Carol Baker /cart", "Visitor 4 /faq");
		backend.visitorLeavesSite(uid);
		waitForRows(activity, "Visitor 3 /black", "Carol Baker /cart");
		// The count follows the list: 3 rows minus the one that left gives 2.
		assertEquals("2", ((TextView) activity.findViewById(R.id.visitor_count)).getText().toString());
	}

	@Test
	public void planWithoutTrackingGetsUpgradeDialog() throws Exception {
		VisitorsActivity activity = openVisitors(false).get();
		// the main screen's admin notice may show after it, so every shown dialog is searched
		Wait.until(() -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.findViewById(R.id.limit_text_view) != null), 10000);
		TextView text = ShadowDialog.getShownDialogs().stream().map(d -> (TextView) d.findViewById(R.id.limit_text_view))
				.filter(v -> v != null).findFirst().get();
		assertTrue(text.getText().toString().startsWith("Upgrade today"));
		// The pause gives a list load time to arrive; the count still reads Loading, so without
		// tracking no visitors were listed.
		Thread.sleep(500);
		Wait.until(() -> true, 0);
		assertEquals("Loading", ((TextView) activity.findViewById(R.id.visitor_count)).getText().toString());
	}

	@Test
	public void hiddenWebsiteLeavesListAndStaysHidden() throws Exception {
		// The controller is kept so that the screen can be paused and stopped later.
		ActivityController<VisitorsActivity> screen = openVisitors(true);
		VisitorsActivity activity = screen.get();
		waitForRows(activity, "Visitor 3 /green", "Carol Baker /cart");
		shadowOf(activity).clickMenuItem(R.id.visitorsOptionsButton);
		VisitorOptionsFragment options = (VisitorOptionsFragment) content(activity);
		ListView websites = options.getView().findViewById(android.R.id.list);
		// Row 1 of the websites list is the shop; clicking it toggles it to inactive and records
		// widget-shop as hidden on the client.
		assertEquals("Harbor Tea Shop", ((TextView) websites.getAdapter().getView(1, null, websites).findViewById(R.id.name)).getText().toString());
		shadowOf(websites).performItemClick(1);
		assertEquals("No", ((TextView) websites.getAdapter().getView(1, null, websites).findViewById(R.id.active)).getText().toString());
		assertTrue(PcClient.getInstance().mUserInfo.hiddenTrackingWidgets.contains("widget-shop"));
		activity.onBackPressed();
		// Both starting visitors were on the shop website, so hiding it empties the list.
		waitForRows(activity);
		backend.visitorArrives("widget-help", "v-dan", "https://help.harbortea.example/faq");
		waitForRows(activity, "Dan Ruiz /faq");

		// leaving the screen stops the live list
		screen.pause().stop();
		// The live list is static; stopping the screen clears it.
		Wait.until(() -> VisitorListFragment.sessions.isEmpty(), 5000);
		Thread.sleep(1000); // the socket closes after stop() returns
		backend.visitorArrives("widget-help", null, "https://help.harbortea.example/new");
		Thread.sleep(500);
		Wait.until(() -> true, 0);
		// An arrival after stop does not reach the static list, which shows the live updates have
		// ended.
		assertTrue(VisitorListFragment.sessions.isEmpty());
		VisitorsActivity again = restartVisitors().get();
		// The restarted screen loads current visitors: Dan and the new visitor are listed, while
		// the shop website stays hidden.
		waitForRows(again, "Dan Ruiz /faq", "Visitor 4 /new");

		// shown again, its visitors are back as soon as the options close
		shadowOf(again).clickMenuItem(R.id.visitorsOptionsButton);
		ListView shown = content(again).getView().findViewById(android.R.id.list);
		// Clicking the same row again toggles the shop website back to shown.
		shadowOf(shown).performItemClick(1);
		again.onBackPressed();
		waitForRows(again, "Visitor 3 /green", "Carol Baker /cart", "Dan Ruiz /faq", "Visitor 4 /new");

		// before the operator's websites are known, the options list none and Select All changes nothing
		PcClient.getInstance().mUserInfo = null;
		shadowOf(again).clickMenuItem(R.id.visitorsOptionsButton);
		assertEquals(0, ((ListFragment) content(again)).getListAdapter().getCount());
		// No assertion follows: the click only has to finish without throwing when the websites
		// are unknown.
		shadowOf(again).clickMenuItem(R.id.visitorsSelectAllButton);
	}

	@Test
	public void detailsShowContactTagsHistoryAndTabs() throws Exception {
		VisitorsActivity activity = openVisitors(true).get();
		waitForRows(activity, "Visitor 3 /green", "Carol Baker /cart");
		// Row 1 is Carol Baker, who is in an active chat.
		View details = openDetails(activity, 1);
		assertEquals("Carol Baker", ((TextView) details.findViewById(R.id.name)).getText().toString());
		assertEquals("carol@bakers.example", ((TextView) details.findViewById(R.id.email)).getText().toString());
		assertEquals("203.0.113.7", ((TextView) details.findViewById(R.id.ip_address)).getText().toString());
		// Carol is in a chat with Ben, so no second chat can be started
		Button start = details.findViewById(R.id.start_chat);
		assertEquals("ACTIVE CHAT", start.getText().toString());
		assertFalse(start.isEnabled());
		ListView history = details.findViewById(android.R.id.list);
		// Two history rows: Carol's current visit and her earlier one.
		assertEquals(2, history.getAdapter().getCount());
		ViewGroup tags = details.findViewById(R.id.tag_group);
		// her contact tag and the tag on her closed chat 2001
		Wait.until(() -> tags.getChildCount() == 2, 10000);
		Set<String> names = new HashSet<>();
		for (int i = 0; i < 2; i++) names.add(((TextView) tags.getChildAt(i).findViewById(R.id.tag_name)).getText().toString());
		assertEquals(new HashSet<>(Arrays.asList("vip", "follow-up")), names);

		TabLayout tabs = details.findViewById(R.id.tab_layout);
		// Tabs also load asynchronously; tab 1 shows the backend's first tab, so tab 0 is a
		// different tab.
		Wait.until(() -> tabs.getTabCount() == 2, 10000);
		assertEquals(View.VISIBLE, tabs.getVisibility());
		assertEquals("Orders", tabs.getTabAt(1).getText().toString());
		tabs.getTabAt(1).select();
		WebView web = details.findViewById(R.id.web_view);
		assertEquals(View.VISIBLE, web.getVisibility());
		// Selecting the tab shows the web view and loads that tab's URL.
		assertEquals(backend.state.tabs.get(0).Url, shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void startChatOpensTheNewChat() throws Exception {
		VisitorsActivity activity = openVisitors(true).get();
		String uid = backend.visitorArrives("widget-shop", null, "https://shop.harbortea.example/white");
		waitForRows(activity, "Visitor 3 /green", "Carol Baker /cart", "Visitor 4 /white");
		View details = openDetails(activity, 2);
		// Clearing the queue ensures the intent read below can only come from Start Chat.
		shadowOf(app).clearNextStartedActivities();
		details.findViewById(R.id.start_chat).performClick();
		// Advances the looper clock while waiting, because the app waits for the new chat on
		// timers.
		advanceUntil(() -> shadowOf(app).peekNextStartedActivity() != null, 15000);
		Intent chat = shadowOf(app).getNextStartedActivity();
		assertEquals("com.dalveria.PureChat.intent.action.joinchat", chat.getAction());
		String roomId = chat.getStringExtra("extra_roomid");
		// The intent's room id names a transcript whose customer is the visitor Start Chat was
		// pressed for.
		assertEquals(uid, backend.state.transcript(roomId).CustomerId);
		assertEquals("ACTIVE CHAT", ((Button) details.findViewById(R.id.start_chat)).getText().toString());
		// The join-chat intent must be one that ChatActivity can open into a ChatFragment.
		ChatActivity room = Robolectric.buildActivity(ChatActivity.class, chat).setup().get();
		Wait.until(() -> room.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ChatFragment, 10000);

		// details left right after Start Chat: their wait for the chat ends with them
		String other = backend.visitorArrives("widget-shop", null, "https://shop.harbortea.example/green");
		waitForRows(activity, "Visitor 3 /green", "Carol Baker /cart", "Visitor 4 /white", "Visitor 5 /green");
		details = openDetails(activity, 3);
		shadowOf(app).clearNextStartedActivities();
		details.findViewById(R.id.start_chat).performClick();
		// Leaves the details at once, while the app is still waiting for the chat that Start Chat
		// requested.
		activity.getSupportFragmentManager().popBackStackImmediate();
		until(() -> backend.state.transcripts.stream().anyMatch(t -> other.equals(t.CustomerId)), 10000);
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
		// Even though the chat exists and 7 s of looper time pass, nothing is started, because the
		// details that were waiting are gone.
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void startChatWithoutChatInTimeResetsButton() throws Exception {
		VisitorsActivity activity = openVisitors(true).get();
		String uid = backend.visitorArrives("widget-shop", null, "https://shop.harbortea.example/white");
		waitForRows(activity, "Visitor 3 /green", "Carol Baker /cart", "Visitor 4 /white");
		View details = openDetails(activity, 2);
		// The visitor leaves before Start Chat is pressed, so no chat can appear for them.
		backend.visitorLeavesSite(uid);
		Button start = details.findViewById(R.id.start_chat);
		start.performClick();
		// The button is disabled while the app waits for the chat.
		assertFalse(start.isEnabled());
		shadowOf(app).clearNextStartedActivities();
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		// After 6 s of looper time the wait has given up, and the button is back to its starting
		// text and state.
		assertEquals("START CHAT", start.getText().toString());
		assertTrue(start.isEnabled());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void editDetailsAndTags() throws Exception {
		VisitorsActivity activity = openVisitors(true).get();
		waitForRows(activity, "Visitor 3 /green", "Carol Baker /cart");
		View details = openDetails(activity, 0);
		// each view of the details asks once for all known tags; the first answer is in before Edit
		AutoCompleteTextView firstTagEdit = details.findViewById(R.id.tag_edit);
		// Waits for the first view's tag answer so that it cannot arrive after Edit replaces the
		// view.
		Wait.until(() -> firstTagEdit.getAdapter() != null, 30000);
		shadowOf(activity).clickMenuItem(R.id.editDetailsButton);
		VisitorEditFragment edit = (VisitorEditFragment) content(activity);
		((EditText) edit.getView().findViewById(R.id.first_name)).setText("Vera");
		((EditText) edit.getView().findViewById(R.id.email_address)).setText("vera@leeds.example");
		// The menu item with id 0 saves; the Saved dialog and the backend's visitor below confirm
		// this.
		shadowOf(activity).clickMenuItem(0);
		Wait.until(() -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof AlertDialog
				&& "Visitor Details Saved".equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))), 10000);
		State.Visitor saved = backend.state.visitor("v-three");
		assertEquals("Vera", saved.FirstName);
		assertEquals("vera@leeds.example", saved.Email);
		// Saving the details also turns the visitor into a contact.
		assertTrue(saved.Contact);
		activity.getSupportFragmentManager().popBackStackImmediate();
		// Popping back rebuilds the details, so the view is looked up again and shows the saved
		// name.
		details = content(activity).getView();
		assertEquals("Vera", ((TextView) details.findViewById(R.id.name)).getText().toString());

		ViewGroup tags = details.findViewById(R.id.tag_group);
		AutoCompleteTextView tagEdit = details.findViewById(R.id.tag_edit);
		tagEdit.setText("oolong");
		details.findViewById(R.id.add_tag).performClick();
		Wait.until(() -> tags.getChildCount() == 1, 10000);
		// The added tag is applied to v-three with TagType 0.
		assertTrue(backend.state.appliedTags.stream().anyMatch(t -> "v-three".equals(t.ContactUid) && t.TagType == 0));
		tags.getChildAt(0).findViewById(R.id.tag_close).performClick();
		Wait.until(() -> tags.getChildCount() == 0, 10000);
		assertFalse(backend.state.appliedTags.stream().anyMatch(t -> "v-three".equals(t.ContactUid)));

		// the view shown again asked when it was made; its answer may take the app's whole 10 s HTTP timeout
		Wait.until(() -> tagEdit.getAdapter() != null, 30000);
		AutocompleteTagAdapter known = (AutocompleteTagAdapter) tagEdit.getAdapter();
		// the view shown again after Edit suggests each known tag once
		Set<Integer> suggested = new HashSet<>();
		// Set.add returns false for a TagId already seen, so any repeated suggestion fails the
		// assertion.
		for (int i = 0; i < known.getCount(); i++) assertTrue(suggested.add(known.getItem(i).TagId));
		int vip = 0;
		while (known.getItem(vip).TagId != 301) vip++;
		View deleteVip = known.getView(vip, null, tags).findViewById(R.id.tag_close);
		// Robolectric filters at once, which would re-enter the adapter's change listener; Android filters later
		tagEdit.setAdapter(null);
		deleteVip.performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Deleting the tag removes it from the backend, and with it every place it was applied.
		until(() -> backend.state.tag(301) == null, 10000);
		assertTrue(backend.state.appliedTags.stream().noneMatch(t -> t.TagId == 301));
	}

	@Test
	public void historyRowsOpenPagesAndTranscripts() throws Exception {
		VisitorsActivity activity = openVisitors(true).get();
		waitForRows(activity, "Visitor 3 /green", "Carol Baker /cart");
		View details = openDetails(activity, 1);
		ListView history = details.findViewById(android.R.id.list);
		// Carol's earlier visit: its referrer, two pages and the closed chat 2001 unfold under it
		shadowOf(history).performItemClick(1);
		// Row 1's earlier visit unfolds into 4 more rows, so 2 visits plus 4 gives 6.
		assertEquals(6, history.getAdapter().getCount());
		shadowOf(history).performItemClick(2);
		// Row 2 is the referrer and opens its URL.
		assertEquals("https://search.example/?q=oolong", shadowOf(app).getNextStartedActivity().getDataString());
		shadowOf(history).performItemClick(4);
		Intent page = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals("https://shop.harbortea.example/oolong", page.getDataString());
		// Row 5 is the closed chat and opens its transcript in the container.
		shadowOf(history).performItemClick(5);
		HistoryTranscriptFragment transcript = (HistoryTranscriptFragment) content(activity);
		assertEquals("2001", transcript.mChatId);
		Wait.until(() -> transcript.mChatDetails != null, 10000);
		assertEquals("Carol Baker", transcript.mChatDetails.VisitorName);
		shadowOf(activity).clickMenuItem(R.id.action_chatinfo);
		transcript.getChildFragmentManager().executePendingTransactions();
		// The chat info dialog is a child fragment of the transcript, found by this tag after
		// pending transactions run.
		DialogFragment info = (DialogFragment) transcript.getChildFragmentManager().findFragmentByTag("HistoryTranscriptFragment");
		assertTrue(info.getDialog().isShowing());
	}

	@Test
	public void historyShowsFiveVisitsThenLoadsMore() throws Exception {
		// One visitor who arrives, then leaves and returns six times, ending on page 7: seven
		// visits in all.
		String uid = backend.visitorArrives("widget-help", null, "https://help.harbortea.example/1");
		for (int visit = 2; visit <= 7; visit++) {
			backend.visitorLeavesSite(uid);
			backend.visitorArrives("widget-help", uid, "https://help.harbortea.example/" + visit);
		}
		VisitorsActivity activity = openVisitors(true).get();
		waitForRows(activity, "Visitor 3 /green", "Carol Baker /cart", "Visitor 4 /7");
		ListView history = openDetails(activity, 2).findViewById(android.R.id.list);
		// Five visits plus a row with HistoryClass 2 at index 5 give 6 rows.
		assertEquals(6, history.getAdapter().getCount());
		assertEquals(2, ((History) history.getAdapter().getItem(5)).HistoryClass);
		shadowOf(history).performItemClick(5);
		// Clicking that row loads the remaining visits: the HistoryClass 2 row is replaced, giving
		// 7 visit rows.
		assertEquals(7, history.getAdapter().getCount());
		assertEquals(0, ((History) history.getAdapter().getItem(6)).HistoryClass);
		// with the first visit open, the one under it opens in its place: its page follows it
		shadowOf(history).performItemClick(0);
		// Opening the first visit adds its one page row.
		assertEquals(8, history.getAdapter().getCount());
		shadowOf(history).performItemClick(2);
		assertEquals(8, history.getAdapter().getCount());
		// The first visit closes and the second opens, so the count stays at 8 and row 2 is now
		// the second visit's page.
		assertEquals(1, ((History) history.getAdapter().getItem(2)).HistoryClass);
	}
}
