/*
 * Tests of the operators screens and OperatorStore against the test backend. HubPeer plays a
 * second operator's device on the chat hub over an OkHttp WebSocket. This lets tests bring
 * operator 102 online and see which hub frames reach that device. Helpers find dialogs, popup
 * menus, list rows and the operator screen's header and footer, and let the main looper run a
 * frame so rows exist before clicks. Most tests log in, open OperatorsActivity, act through menus
 * or screens, and then wait on both the backend state and the lists. The last test drives
 * OperatorStore directly with status maps built by entry and status.
 */
package com.dalveria.PureChat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.dalveria.PureChat.api.PcClient;
import com.dalveria.PureChat.api.models.Operator;
import com.dalveria.PureChat.api.models.Room;
import com.dalveria.PureChat.api.models.Widget;
import com.dalveria.PureChat.ui.ChatActivity;
import com.dalveria.PureChat.ui.ChatFragment;
import com.dalveria.PureChat.ui.OperatorsActivity;
import com.dalveria.PureChat.util.OperatorStore;
import com.google.gson.internal.LinkedTreeMap;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

public class OperatorsJobsTest extends BackendTest {

	/** Another operator's device on the chat hub: identifies as that operator and keeps what it receives. */
	static class HubPeer extends WebSocketListener {
		/**
		 * Frames are added on OkHttp's socket thread and read on the test thread, so the list has
		 * to allow both at once.
		 */
		final List<String> received = new CopyOnWriteArrayList<>();
		final WebSocket socket;

		HubPeer(BackendTest test, int userId) {
			String token = "peer-" + userId;
			// The token is registered under the backend state's lock before connecting, so the hub
			// can match it when the identify message arrives.
			synchronized (test.backend.state) {
				test.backend.state.chatTokens.put(token, userId);
			}
			socket = new OkHttpClient().newWebSocket(new Request.Builder().url(test.backend.apiUrl() + "chatHub/").build(), this);
			// The handshake and each hub message end with the 0x1E record separator of the SignalR
			// JSON protocol.
			socket.send("{\"protocol\":\"json\",\"version\":1}\u001e");
			// Identifies with this operator's remote key and the token registered above.
			socket.send("{\"type\":1,\"target\":\"action\",\"arguments\":[{\"actionName\":\"identify\",\"actionMessage\":{\"remoteKey\":"
					+ "\"participant:purechat:userid:" + userId + "\",\"authType\":0,\"authCredentials\":\"" + token + "\"}}]}\u001e");
		}

		@Override
		public void onMessage(WebSocket webSocket, String text) {
			received.add(text);
		}

		long count(String... parts) {
			// Counts frames that contain every given part, so got("a", "b") needs a single frame
			// holding both.
			return received.stream().filter(message -> Arrays.stream(parts).allMatch(message::contains)).count();
		}

		boolean got(String... parts) {
			return count(parts) > 0;
		}
	}

	static void confirm(FragmentActivity activity, String tag) throws InterruptedException {
		// Waits for the dialog fragment with the given tag, then clicks R.id.button1 in its
		// dialog.
		Wait.until(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null, 5000);
		DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
		dialog.getDialog().findViewById(R.id.button1).performClick();
		Wait.until(() -> true, 0);
	}

	/** Picks an entry of the popup menu on screen, as a tap on it does. */
	static void pickPopupItem(String title) throws Exception {
		// Popups live in their own window outside the activity's view tree, so the root views are
		// read from WindowManagerGlobal's mViews field by reflection.
		Object global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null);
		java.lang.reflect.Field views = global.getClass().getDeclaredField("mViews");
		views.setAccessible(true);
		// Iterates over a copy, since the click can change the window list while the loop is
		// running.
		for (View root : new ArrayList<View>((List<View>) views.get(global))) {
			ListView list = find(root, ListView.class);
			if (list == null) continue;
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				// Items are matched by their string value, so the adapter's items must print as
				// their titles.
				if (title.equals(String.valueOf(list.getAdapter().getItem(i)))) {
					list.performItemClick(null, i, i);
					Wait.until(() -> true, 0);
					return;
				}
			}
		}
		// If no popup on screen holds the title, the test fails.
		throw new AssertionError("no popup item " + title);
	}

	static <T> T find(View view, Class<T> type) {
		// Depth-first: the view itself is checked before its children, and the first match is
		// returned, or null if there is none.
		if (type.isInstance(view)) return type.cast(view);
		if (view instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
				T found = find(((android.view.ViewGroup) view).getChildAt(i), type);
				if (found != null) return found;
			}
		}
		return null;
	}

	static List<String> names(ExpandableListAdapter adapter, int group) {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < adapter.getChildrenCount(group); i++) {
			Object child = adapter.getChild(group, i);
			// Operators and rooms are named by id and widgets by name; any other child is skipped.
			if (child instanceof Operator) names.add(((Operator) child).id);
			if (child instanceof Room) names.add(((Room) child).id);
			if (child instanceof Widget) names.add(((Widget) child).name);
		}
		return names;
	}

	private ExpandableListView operatorsList(OperatorsActivity activity) {
		return activity.findViewById(android.R.id.list);
	}

	/** Lets the main looper draw a frame, so lists lay out their rows. */
	static void frame() {
		// Advances the main looper 100 ms so that posted layout work runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/** Taps the menu button on the operator's row, as the list draws it. */
	private void openRowMenu(ExpandableListView list, String operatorId) {
		// The list has child views only for laid-out rows, so a frame runs before the search.
		frame();
		for (int i = 0; i < list.getChildCount(); i++) {
			View button = list.getChildAt(i).findViewById(R.id.btn_menu);
			// Rows are found by the operator id set as the menu button's tag.
			if (button != null && operatorId.equals(button.getTag())) {
				button.performClick();
				frame();
				return;
			}
		}
		throw new AssertionError("no row for " + operatorId);
	}

	/** The operator screen's header (0) or stats footer (-1), which its list holds. */
	static View listExtra(ExpandableListView list, int position) {
		ListAdapter adapter = list.getAdapter();
		// The header is adapter position 0 and the stats footer is the last position; with 7
		// positions, -1 maps to 6.
		return adapter.getView(position < 0 ? adapter.getCount() - 1 : position, null, list);
	}

	static View screen(FragmentActivity activity) {
		return activity.getSupportFragmentManager().findFragmentById(R.id.container).getView();
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	static void showsOperator(FragmentActivity activity, String name) throws InterruptedException {
		// Waits for the container fragment, its view and a matching R.id.name, since the screen
		// can still be loading.
		Wait.until(() -> activity.getSupportFragmentManager().findFragmentById(R.id.container) != null
				&& screen(activity) != null && name.equals(text(screen(activity), R.id.name)), 5000);
	}

	private OperatorsActivity operators() throws InterruptedException {
		OperatorsActivity activity = Robolectric.buildActivity(OperatorsActivity.class).setup().get();
		// Waits until the list and its adapter exist before tests read the groups.
		Wait.until(() -> operatorsList(activity) != null && operatorsList(activity).getExpandableListAdapter() != null, 5000);
		return activity;
	}

	@Test
	public void operatorsAreListedByStatusSearchedByNameAndMovedAsTheirStatusArrives() throws Exception {
		login(ADA, ADA_PW);
		OperatorsActivity activity = operators();
		ExpandableListAdapter adapter = operatorsList(activity).getExpandableListAdapter();
		// Before anyone else connects, operator 101 is in group 0 and 102 is in group 2.
		Wait.until(() -> names(adapter, 0).contains("101") && names(adapter, 2).contains("102"), 5000);

		((SearchView) activity.findViewById(R.id.searchBar)).setQuery("BEN", false);
		// The search keeps only matching operators in each group.
		assertEquals(Arrays.asList(), names(adapter, 0));
		assertEquals(Arrays.asList("102"), names(adapter, 2));

		HubPeer ben = new HubPeer(this, 102);
		// Once the peer identifies on the hub, 102 moves to group 0 even while the search is
		// active.
		Wait.until(() -> names(adapter, 0).equals(Arrays.asList("102")), 5000);
		assertEquals(Arrays.asList(), names(adapter, 2));
		// Closes with the normal closure code 1000.
		ben.socket.close(1000, null);
	}

	@Test
	public void anotherOperatorsAvailabilityIsToggledFromTheRowMenuAndTheirScreen() throws Exception {
		// The peer connects before login, so 102 is already in group 0 when the list first loads.
		HubPeer ben = new HubPeer(this, 102);
		login(ADA, ADA_PW);
		OperatorsActivity activity = operators();
		ExpandableListView list = operatorsList(activity);
		Wait.until(() -> names(list.getExpandableListAdapter(), 0).contains("102"), 5000);

		openRowMenu(list, "102");
		pickPopupItem("Change Availability");
		confirm(activity, "ToggleAvailable");
		// The change is checked on the backend's second operator entry.
		until(() -> !backend.state.operators.get(1).Available, 5000);
		// The toggle reaches 102's own device as an availability:status frame.
		Wait.until(() -> ben.got("availability:status", "\"id\":102", "\"available\":false"), 5000);
		// Once unavailable, 102 moves to group 1.
		Wait.until(() -> names(list.getExpandableListAdapter(), 1).contains("102"), 5000);

		openRowMenu(list, "102");
		pickPopupItem("Info");
		showsOperator(activity, "Ben Okafor");
		// The availability button lives in the header, position 0 of the screen's list.
		TextView availability = listExtra(screen(activity).findViewById(R.id.list), 0).findViewById(R.id.btn_availability);
		assertEquals("Unavailable", availability.getText().toString());
		availability.performClick();
		confirm(activity, "ToggleAvailable");
		until(() -> backend.state.operators.get(1).Available, 5000);
		// The same TextView updates in place after the second toggle.
		Wait.until(() -> "Available".equals(availability.getText().toString()), 5000);
		ben.socket.close(1000, null);
	}

	@Test
	public void operatorScreenShowsInfoStatsRoomsWebsitesAndMailLink() throws Exception {
		login(ADA, ADA_PW);
		OperatorsActivity activity = operators();
		ExpandableListView list = operatorsList(activity);
		Wait.until(() -> names(list.getExpandableListAdapter(), 2).contains("102"), 5000);
		// Converts group 2, child 0 into the flat position that performItemClick needs.
		list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(2, 0)), 0);
		showsOperator(activity, "Ben Okafor");
		assertEquals("Operator", text(screen(activity), R.id.roles));
		ExpandableListView info = screen(activity).findViewById(R.id.list);
		View header = listExtra(info, 0), stats = listExtra(info, -1);
		assertEquals("Offline", text(header, R.id.btn_availability));
		assertEquals("ben@harbortea.example", text(header, R.id.email));
		// Stats arrive after the screen shows, so the wait comes before the remaining rows are
		// read.
		Wait.until(() -> "1".equals(text(stats.findViewById(R.id.row_summary), R.id.stat_col_1)), 5000);
		assertEquals("1", text(stats.findViewById(R.id.row_today), R.id.stat_col_1));
		assertEquals("0", text(stats.findViewById(R.id.row_yesterday), R.id.stat_col_1));
		assertEquals("1", text(stats.findViewById(R.id.row_week), R.id.stat_col_1));
		assertEquals(Arrays.asList("2005"), names(info.getExpandableListAdapter(), 0));
		assertEquals(Arrays.asList("Harbor Tea Shop", "Harbor Tea Help"), names(info.getExpandableListAdapter(), 1));

		header.findViewById(R.id.email).performClick();
		// The started activity carries the mail intent inside EXTRA_INTENT.
		Intent mail = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("ben@harbortea.example", mail.getData().getSchemeSpecificPart());

		// Selecting 101, the logged-in operator, marks the name with (Me) and lists the same
		// websites.
		activity.onOperatorSelected(OperatorStore.get("101"));
		showsOperator(activity, "Ada Marsh (Me)");
		ExpandableListView mine = screen(activity).findViewById(R.id.list);
		assertEquals(Arrays.asList("Harbor Tea Shop", "Harbor Tea Help"), names(mine.getExpandableListAdapter(), 1));
	}

	@Test
	public void operatorChatIsCreatedOnTheBackendAndOpensFromTheirRoomsInChatActivity() throws Exception {
		HubPeer ben = new HubPeer(this, 102);
		login(ADA, ADA_PW);
		OperatorsActivity activity = operators();
		ExpandableListView list = operatorsList(activity);
		Wait.until(() -> names(list.getExpandableListAdapter(), 0).contains("102"), 5000);
		openRowMenu(list, "102");
		pickPopupItem("Chat");
		confirm(activity, "ConfirmChat");
		// The new room's id joins the two operator ids with an underscore.
		until(() -> backend.state.rooms.stream().anyMatch(room -> "101_102".equals(room.id)), 5000);
		// The peer must see exactly one room:created frame for that room.
		Wait.until(() -> ben.count("room:created", "101_102") == 1, 5000);

		activity.onOperatorSelected(OperatorStore.get("102"));
		showsOperator(activity, "Ben Okafor");
		ExpandableListView info = screen(activity).findViewById(R.id.list);
		info.getExpandableListAdapter().getGroupView(0, true, null, info).findViewById(R.id.btn_chat).performClick();
		confirm(activity, "ConfirmChat");
		// Confirming a chat again sends a second room:created for the same id.
		Wait.until(() -> ben.count("room:created", "101_102") == 2, 5000);
		Wait.until(() -> names(info.getExpandableListAdapter(), 0).contains("101_102"), 5000);

		int child = names(info.getExpandableListAdapter(), 0).indexOf("101_102");
		// Finds the room's row in group 0 and clicks it through its flat position.
		info.performItemClick(null, info.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, child)), 0);
		confirm(activity, "ConfirmChat");
		// Confirming starts ChatActivity for that room, and building the activity with the same
		// intent shows ChatFragment.
		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("101_102", open.getStringExtra(ChatActivity.EXTRA_ROOMID));
		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, open).setup().get();
		Wait.until(() -> chat.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ChatFragment, 5000);
		ben.socket.close(1000, null);
	}

	/** The availability state OperatorStore keeps from operator:status (whole list) and availability:status (changes). */
	@Test
	public void operatorStoreKeepsAvailabilityFromFullAndPartialStatus() throws Exception {
		// Setting the user id lets the store link operator 101's entry to PcClient's mUserInfo, as
		// assertSame checks.
		PcClient.getInstance().mChatServerCredentials.mUserId = "101";
		OperatorStore.deleteAll();
		OperatorStore.updateOperators(status(entry(101, "Ada Marsh", true, true), entry(102, "Ben Okafor", true, false),
				entry(103, "Cy Tam", false, true)), true);
		assertSame(OperatorStore.get("101"), PcClient.getInstance().mUserInfo);

		List<Operator> online = new ArrayList<>(), busy = new ArrayList<>(), offline = new ArrayList<>();
		// With these entries, an operator that is available and can receive notifications is
		// online, one that is not available but can is busy, and one that is available but cannot
		// is offline.
		OperatorStore.getOperators(online, busy, offline, true, null);
		assertEquals(Arrays.asList("Ada Marsh"), names(online));
		assertEquals(Arrays.asList("Cy Tam"), names(busy));
		assertEquals(Arrays.asList("Ben Okafor"), names(offline));
		// The same lists are passed again and come back without the first pass's entries, so the
		// method empties them before filling them. With false and "M", only 103 is left.
		OperatorStore.getOperators(online, busy, offline, false, "M");
		assertEquals(Arrays.asList("Cy Tam"), names(busy));
		assertTrue(online.isEmpty() && offline.isEmpty());

		LinkedTreeMap<String, Object> change = new LinkedTreeMap<>();
		change.put("id", 103d);
		change.put("available", true);
		// Passing false applies a partial change: 103 takes the new flag and keeps its other
		// fields, and the other operators stay.
		OperatorStore.updateOperators(status(change), false);
		assertTrue(OperatorStore.get("103").available);
		assertTrue(OperatorStore.get("103").canReceiveNotifications);
		assertEquals("Cy Tam", OperatorStore.get("103").name);
		assertNotNull(OperatorStore.get("102"));

		// Passing true replaces the whole list: operators missing from it are removed, and 101's
		// new state shows through mUserInfo.
		OperatorStore.updateOperators(status(entry(101, "Ada Marsh", false, true)), true);
		assertNull(OperatorStore.get("102"));
		assertNull(OperatorStore.get("103"));
		assertFalse(PcClient.getInstance().mUserInfo.available);
	}

	private static List<String> names(List<Operator> operators) {
		List<String> names = new ArrayList<>();
		for (Operator operator : operators) names.add(operator.name);
		return names;
	}

	private static LinkedTreeMap<String, Object> entry(int id, String name, boolean available, boolean online) {
		LinkedTreeMap<String, Object> entry = new LinkedTreeMap<>();
		// Ids are doubles because Gson reads JSON numbers into a map of Object as Double, so the
		// store gets the same shape here.
		entry.put("id", (double) id);
		entry.put("name", name);
		entry.put("available", available);
		entry.put("canReceiveNotifications", online);
		return entry;
	}

	@SafeVarargs
	private static LinkedTreeMap<String, Object> status(LinkedTreeMap<String, Object>... operators) {
		LinkedTreeMap<String, Object> data = new LinkedTreeMap<>();
		// Wraps the entries under "operators" in a mutable list.
		data.put("operators", new ArrayList<>(Arrays.asList(operators)));
		return data;
	}
}
