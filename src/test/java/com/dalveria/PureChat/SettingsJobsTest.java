/*
 * Robolectric tests that drive the app's settings, account settings, affiliate dashboard and
 * reports screens against the backend inherited from BackendTest, checking what each screen shows
 * and what ends up in shared preferences or in the backend's state. The helpers stand in for user
 * actions: click taps a preference by key, started takes the next launched intent and builds that
 * activity from it, and row reads one reports row as text. Server answers arrive asynchronously,
 * so each assertion on loaded data first polls with Wait.until or until.
 */
package com.dalveria.PureChat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.RingtonePreference;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dalveria.PureChat.api.PcClient;
import com.dalveria.PureChat.api.RestClient;
import com.dalveria.PureChat.ui.AffiliateActivity;
import com.dalveria.PureChat.ui.AffiliatesAboutFragment;
import com.dalveria.PureChat.ui.EntryActivity;
import com.dalveria.PureChat.ui.MasterActivity;
import com.dalveria.PureChat.ui.PcSettingsActivity;
import com.dalveria.PureChat.ui.ReportsActivity;
import com.dalveria.PureChat.ui.SettingsActivity;
import com.dalveria.PureChat.util.PrefsHelper;
import com.dalveria.PureChat.view.SettingsSummary;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Map;

import standin.StandIn;

public class SettingsJobsTest extends BackendTest {

	/**
	 * Walks the root adapter by position because PreferenceScreen.onItemClick needs the adapter
	 * position, not the Preference. A key that matches no item throws AssertionError, so a renamed
	 * key fails the test instead of passing silently.
	 */
	private static void click(SettingsActivity settings, String key) {
		PreferenceScreen screen = settings.getScreen();
		for (int i = 0; i < screen.getRootAdapter().getCount(); i++) {
			Object item = screen.getRootAdapter().getItem(i);
			if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
				screen.onItemClick(settings.getListView(), null, i, 0);
				return;
			}
		}
		throw new AssertionError("no " + key);
	}

	/**
	 * Builds a fresh row view with a null convertView, so this works even for rows that are not on
	 * screen. It joins the name, chat count, positive and negative fields with single spaces,
	 * giving for example "Ada Marsh 1 1 0".
	 */
	private static String row(ListView list, int position) {
		View row = list.getAdapter().getView(position, null, list);
		StringBuilder text = new StringBuilder();
		for (int id : new int[] { R.id.name, R.id.chat_count, R.id.positive, R.id.negative }) {
			// The space goes in only once text is non-empty, so the result has no leading space.
			text.append(text.length() > 0 ? " " : "").append(((TextView) row.findViewById(id)).getText());
		}
		return text.toString();
	}

	/**
	 * Takes the next intent from the application's shadow queue, asserts that it targets cls, and
	 * builds the activity from that same intent so its extras carry through. Each call consumes
	 * one intent, so a second call sees the one after it.
	 */
	private <T extends android.app.Activity> T started(Class<T> cls) {
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(cls.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(cls, next).setup().get();
	}

	/**
	 * On the login screen the settings list has no logout entry and no debug URL. After this exact
	 * series of seven taps on entersend and notifications_new_message, the test expects debug mode
	 * to be unhidden, with debugUrl showing backend.apiUrl().
	 */
	@Test
	public void appSettingsFromLoginShowSoundsVibrateAboutAndRevealDebugUrls() throws Exception {
		EntryActivity entry = Robolectric.buildActivity(EntryActivity.class).setup().get();
		// The password field appearing shows that the login form is laid out before its menu is
		// used.
		Wait.until(() -> entry.findViewById(R.id.password) != null, 10000);
		assertTrue(shadowOf(entry).clickMenuItem(R.id.action_settings));
		SettingsActivity settings = started(SettingsActivity.class);
		PreferenceScreen screen = settings.getScreen();
		assertTrue(screen.findPreference("notifications_new_message_ringtone") instanceof RingtonePreference);
		assertTrue(screen.findPreference("notifications_new_chat_ringtone") instanceof RingtonePreference);
		assertEquals("Only when silent", screen.findPreference("notifications_new_message_vibrate").getSummary().toString());
		assertEquals("Version 1.0", screen.findPreference("goto_about").getSummary().toString());
		assertNull(screen.findPreference("goto_logout"));
		assertNull(screen.findPreference("debugUrl"));

		for (String key : new String[] { "entersend", "notifications_new_message", "entersend", "entersend",
				"notifications_new_message", "notifications_new_message", "notifications_new_message" }) {
			click(settings, key);
		}
		assertEquals(backend.apiUrl(), screen.findPreference("debugUrl").getSummary().toString());
		assertFalse(PrefsHelper.sPrefsHelper.getDebugModeHidden());
	}

	/**
	 * Committing debugUrl is expected to change RestClient.Urls.PURE_SERVER_URL at once, so login
	 * then issues its token on the other backend and none on the default one. Turning debug off
	 * sets both the server URL and the tracking URL back to their fixed addresses.
	 */
	@Test
	public void debugUrlsRepointRestAndHubAndDebugOffRestoresDefaults() throws Exception {
		// A second backend lets the test tell which server the app really calls. It is shut down
		// in finally, so it stops even when an assertion fails.
		StandIn other = StandIn.start(0);
		try {
			SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
					new Intent(app, SettingsActivity.class).putExtra(SettingsActivity.EXTRA_SHOW_SCHEDULE, false)).setup().get();
			PreferenceManager.getDefaultSharedPreferences(app).edit().putString("debugUrl", other.apiUrl()).commit();
			assertEquals(other.apiUrl(), RestClient.Urls.PURE_SERVER_URL);
			login(ADA, ADA_PW);
			assertFalse(other.state.apiTokens.isEmpty());
			assertTrue(backend.state.apiTokens.isEmpty());
			// Logs out while the other backend is still the target, before debug is turned off.
			PcClient.getInstance().logout();

			PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("debug", false).commit();
			assertEquals("https://api.chatservice.example/", RestClient.Urls.PURE_SERVER_URL);
			assertEquals("https://visitors.chatservice.example/", RestClient.Urls.PURE_TRACKING_URL);
			settings.finish();
		} finally {
			other.shutdown();
		}
	}

	/**
	 * With every preference cleared, both notification getters still return true. They do so again
	 * after PrefsHelper.init reads the preferences afresh, while enter-to-send reads false.
	 */
	@Test
	public void notificationSwitchesTakeThePreferenceScreensDefaults() {
		PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
		assertTrue(PrefsHelper.sPrefsHelper.getNewMessageNotification());
		assertTrue(PrefsHelper.sPrefsHelper.getAvailabiltyNotification());
		PrefsHelper.init(app);
		assertTrue(PrefsHelper.sPrefsHelper.getNewMessageNotification());
		assertTrue(PrefsHelper.sPrefsHelper.getAvailabiltyNotification());
		assertFalse(PrefsHelper.sPrefsHelper.getEnterSend());
	}

	@Test
	public void accountSettingsShowPlanQuotaScheduleAndKeepSwitches() throws Exception {
		login(ADA, ADA_PW);
		// Navigation item 7, chosen from a reports screen, is expected to launch
		// PcSettingsActivity.
		MasterActivity.navigationItemSelectedHelper(Robolectric.buildActivity(ReportsActivity.class).setup().get(), 7);
		PcSettingsActivity account = started(PcSettingsActivity.class);
		TextView chatsUsed = account.findViewById(R.id.chatsUsed);
		// The counter text is built from the backend's period count: with 4 chats it must read "4
		// of 500 chats used".
		int used = backend.state.chatsThisPeriod();
		Wait.until(() -> chatsUsed.getText().toString().equals(used + " of 500 chats used"), 10000);
		assertEquals("Pro", ((TextView) ((SettingsSummary) account.findViewById(R.id.plan)).findViewById(R.id.title)).getText().toString());
		SettingsSummary schedule = account.findViewById(R.id.schedule);
		Wait.until(() -> ((TextView) schedule.findViewById(R.id.summary)).getText().length() > 0, 10000);

		SwitchCompat newMessage = account.findViewById(R.id.new_message_switch);
		SwitchCompat available = account.findViewById(R.id.availibility_switch);
		assertTrue(newMessage.isChecked() && available.isChecked());
		// Switches new-message off and enter-to-send on. Re-running PrefsHelper.init and then
		// opening a fresh activity shows that both changes were stored and that availability
		// stayed on.
		newMessage.performClick();
		((SwitchCompat) account.findViewById(R.id.enter_switch)).performClick();
		PrefsHelper.init(app);
		ActivityController<PcSettingsActivity> controller = Robolectric.buildActivity(PcSettingsActivity.class).setup();
		PcSettingsActivity again = controller.get();
		assertFalse(((SwitchCompat) again.findViewById(R.id.new_message_switch)).isChecked());
		assertTrue(((SwitchCompat) again.findViewById(R.id.enter_switch)).isChecked());
		assertTrue(((SwitchCompat) again.findViewById(R.id.availibility_switch)).isChecked());

		// a dialog-like screen on top pauses it without stopping it: its receivers are not doubled
		int socket = receivers("SOCKET_STATUS_CHANGED"), plan = receivers("ACCOUNT_CHANGED");
		controller.pause().resume();
		assertEquals(socket, receivers("SOCKET_STATUS_CHANGED"));
		assertEquals(plan, receivers("ACCOUNT_CHANGED"));
		// left before the plan answers: the late answer is dropped
		Robolectric.buildActivity(PcSettingsActivity.class).setup().pause().stop().destroy();
		// The second of sleep gives the late plan answer time to arrive after its activity was
		// destroyed, so any crash on that answer would surface before the next step.
		Thread.sleep(1000);
		Wait.until(() -> true, 0);

		// A new chat on the backend must raise the still-open activity's counter by one, for
		// example from "4 of 500" to "5 of 500", without reopening it.
		backend.visitorStartsChat(backend.visitorArrives("widget-shop", null, "https://shop.example/"), "Dora");
		TextView againUsed = again.findViewById(R.id.chatsUsed);
		Wait.until(() -> againUsed.getText().toString().equals((used + 1) + " of 500 chats used"), 10000);
	}

	/**
	 * Reads LocalBroadcastManager's private mActions map, which maps each action to its list of
	 * registrations. An action with no entry counts as 0 rather than throwing.
	 */
	private int receivers(String action) {
		Map<String, List<?>> actions = ReflectionHelpers.getField(LocalBroadcastManager.getInstance(app), "mActions");
		return actions.containsKey(action) ? actions.get(action).size() : 0;
	}

	@Test
	public void affiliateDashboardShowsEarningsLinkCopiesAndAbout() throws Exception {
		login(ADA, ADA_PW);
		// Stored before the activity is built, so the value is already present when the activity
		// starts.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("navigation_drawer_learned", true).commit();
		AffiliateActivity affiliates = Robolectric.buildActivity(AffiliateActivity.class).setup().get();
		TextView signups = affiliates.findViewById(R.id.accounts_value);
		// The sign-up count is the last value waited for; the other dashboard fields are read
		// directly once it shows 3.
		Wait.until(() -> signups.getText().toString().equals("3"), 10000);
		assertEquals("$1440.00", ((TextView) affiliates.findViewById(R.id.income_value)).getText().toString());
		assertEquals("or $120.00 per month", ((TextView) affiliates.findViewById(R.id.income_month_title)).getText().toString());
		assertEquals("$45.50", ((TextView) affiliates.findViewById(R.id.balance_value)).getText().toString());
		assertEquals("20%", ((TextView) affiliates.findViewById(R.id.commission_value)).getText().toString());
		String link = ((EditText) affiliates.findViewById(R.id.url_link)).getText().toString();
		assertTrue(link, link.endsWith("?aid=HARBORTEA&cid=spring-leaf"));

		affiliates.findViewById(R.id.copy_btn).performClick();
		ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(link, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		// Share launches a chooser whose wrapped intent carries the link at the end of EXTRA_TEXT,
		// so other text may come before it.
		affiliates.findViewById(R.id.share_btn).performClick();
		Intent chooser = shadowOf(app).getNextStartedActivity();
		assertTrue(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).endsWith(link));

		Menu menu = ((Toolbar) affiliates.findViewById(R.id.toolbar)).getMenu();
		// The About item appears in the toolbar menu only later, so the test waits for it before
		// reading its title and performing it.
		Wait.until(() -> menu.findItem(R.id.visitorsOptionsButton) != null, 5000);
		assertEquals("About", menu.findItem(R.id.visitorsOptionsButton).getTitle().toString());
		menu.performIdentifierAction(R.id.visitorsOptionsButton, 0);
		Wait.until(() -> affiliates.getSupportFragmentManager().getFragments().stream()
				.anyMatch(f -> f instanceof AffiliatesAboutFragment && f.getView() != null), 5000);
	}

	@Test
	public void reportsListOneRowPerOperatorWithTheirTotals() throws Exception {
		login(ADA, ADA_PW);
		ReportsActivity reports = Robolectric.buildActivity(ReportsActivity.class, new Intent(app, ReportsActivity.class)).setup().get();
		ListView list = reports.findViewById(android.R.id.list);
		// Waiting for the count to equal the number of operators gives one row per operator; each
		// row reads as name, chats, positive, negative.
		until(() -> list.getAdapter() != null && list.getAdapter().getCount() == backend.state.operators.size(), 10000);
		assertEquals("Ada Marsh 1 1 0", row(list, 0));
		assertEquals("Ben Okafor 1 0 0", row(list, 1));
	}
}
