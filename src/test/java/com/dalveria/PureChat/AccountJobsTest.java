/*
 * Robolectric tests that drive the account screens against the fake backend inherited from
 * BackendTest. They cover login, forgotten password, signup through onboarding, version checks,
 * failed reconnects, logout from four places, billing and admin notices, and the first-login
 * screen. Each test checks both what the UI shows and what backend.state records. Activities are
 * opened through controllers that closeScreens tears down, and slow results are awaited with
 * Wait.until up to a timeout in milliseconds.
 */
package com.dalveria.PureChat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.dalveria.PureChat.api.PcClient;
import com.dalveria.PureChat.ui.ChatActivity;
import com.dalveria.PureChat.ui.EntryActivity;
import com.dalveria.PureChat.ui.NavigationDrawerFragment;
import com.dalveria.PureChat.ui.PcSettingsActivity;
import com.dalveria.PureChat.ui.SettingsActivity;
import com.dalveria.PureChat.ui.YeahActivity;
import com.dalveria.PureChat.util.ConnectionManager;
import com.dalveria.PureChat.util.OperatorStore;
import com.dalveria.PureChat.util.RoomStore;
import com.dalveria.PureChat.view.ThankYou;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public class AccountJobsTest extends BackendTest {

	/**
	 * Collects every controller that open creates, so closeScreens can take each one through
	 * pause, stop and destroy.
	 */
	private final List<ActivityController<?>> screens = new ArrayList<>();

	@After
	public void closeScreens() {
		for (ActivityController<?> screen : screens) screen.pause().stop().destroy();
		// A failed reconnect stays in the shared instance, which outlives the test.
		ConnectionManager.sInstance = new ConnectionManager();
	}

	/**
	 * Robolectric's setup takes the activity through create, start and resume, and the controller
	 * is recorded for teardown.
	 */
	private <T extends Activity> T open(Class<T> screen, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(screen, intent);
		screens.add(controller);
		return controller.setup().get();
	}

	/**
	 * Advances the main looper clock by ms, running posted and delayed work that falls due in that
	 * time.
	 */
	private static void idleFor(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private Intent started(Class<?> screen) throws InterruptedException {
		// Matches only intents with an explicit component of that class name.
		return started(next -> next.getComponent() != null && next.getComponent().getClassName().equals(screen.getName()));
	}

	/**
	 * Drains the shared started-activity queue until a match turns up. Non-matching intents are
	 * consumed and gone for later calls. The one-slot array lets the lambda store its result.
	 */
	private Intent started(Predicate<Intent> wanted) throws InterruptedException {
		Intent[] found = new Intent[1];
		Wait.until(() -> {
			for (Intent next; found[0] == null && (next = shadowOf(app).getNextStartedActivity()) != null; ) {
				if (wanted.test(next)) found[0] = next;
			}
			return found[0] != null;
		}, 15000);
		return found[0];
	}

	private static Fragment shown(FragmentActivity activity) {
		return activity.getSupportFragmentManager().findFragmentById(R.id.container);
	}

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/**
	 * Waits for a dialog other than before, compared by identity. Passing null accepts the first
	 * dialog shown; passing the previous dialog waits for the next one.
	 */
	private static AlertDialog newDialog(AlertDialog before) throws InterruptedException {
		Wait.until(() -> ShadowAlertDialog.getLatestAlertDialog() != before, 15000);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** The latest dialog shown on this screen: screens left open by other tests still answer the hub. */
	private static AlertDialog dialogOf(Activity owner) throws InterruptedException {
		// Walks the dialog's context wrappers down toward the activity, accepting the dialog only
		// if owner is reached.
		Wait.until(() -> {
			AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
			Context context = latest == null ? null : latest.getContext();
			while (context instanceof ContextWrapper && context != owner) context = ((ContextWrapper) context).getBaseContext();
			return context == owner;
		}, 15000);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void confirmLogout(FragmentActivity activity) throws InterruptedException {
		Wait.until(() -> activity.getSupportFragmentManager().findFragmentByTag("ConfirmLogout") != null, 5000);
		// button1 is the dialog's positive button, which confirms the logout.
		Dialog dialog = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("ConfirmLogout")).getDialog();
		dialog.findViewById(R.id.button1).performClick();
	}

	private EntryActivity loginForm() throws InterruptedException {
		EntryActivity entry = open(EntryActivity.class, null);
		Wait.until(() -> entry.findViewById(R.id.password) != null, 10000);
		return entry;
	}

	private void submit(EntryActivity entry, String user, String password) {
		type(entry, R.id.email, user);
		type(entry, R.id.password, password);
		entry.findViewById(R.id.btn_login).performClick();
	}

	/**
	 * Logs in through BackendTest, then waits until operators have loaded before opening the main
	 * screen.
	 */
	private ChatActivity mainScreen() throws InterruptedException {
		login(ADA, ADA_PW);
		Wait.until(() -> !OperatorStore.getAll().isEmpty(), 10000);
		return open(ChatActivity.class, null);
	}

	private void clickDrawerRow(FragmentActivity activity, int text) {
		ListView rows = ((NavigationDrawerFragment) activity.getSupportFragmentManager()
				.findFragmentById(R.id.navigation_drawer)).getListView();
		// Clicks each row whose item equals the string; the row view is made fresh from the
		// adapter.
		for (int i = 0; i < rows.getCount(); i++) {
			if (activity.getString(text).equals(rows.getItemAtPosition(i))) {
				rows.performItemClick(rows.getAdapter().getView(i, null, rows), i, i);
			}
		}
	}

	private void assertBackAtLoginWithNothingSaved() throws InterruptedException {
		// Logging out must start EntryActivity and clear rooms, operators, notifications and the
		// API token. Reopening entry then shows the intro again.
		Intent entryIntent = started(EntryActivity.class);
		assertTrue(RoomStore.getActiveRooms().isEmpty());
		assertTrue(OperatorStore.getAll().isEmpty());
		assertTrue(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
		assertNull(PcClient.getInstance().getApiToken());
		EntryActivity entry = open(EntryActivity.class, entryIntent);
		assertTrue(shown(entry) instanceof EntryActivity.IntroFragment);
	}

	/** The app restarts with its saved login while the backend refuses it: the reconnect fails. */
	private Map<String, Integer>[] failReconnect() throws InterruptedException {
		login(ADA, ADA_PW);
		@SuppressWarnings("unchecked")
		Map<String, Integer>[] sessions = new Map[]{new HashMap<>(backend.state.apiTokens), new HashMap<>(backend.state.cookies)};
		synchronized (backend.state) {
			// Clearing every token and cookie makes the backend refuse the saved login.
			backend.state.apiTokens.clear();
			backend.state.cookies.clear();
		}
		// Client set-up runs again, as on an app restart, before the entry screen tries the saved
		// login.
		PcClient.init(app);
		open(EntryActivity.class, null);
		Wait.until(() -> {
			// Each poll advances the looper 100 ms so the reconnect attempt can run and fail.
			idleFor(100);
			return ConnectionManager.sInstance.error();
		}, 15000);
		return sessions;
	}

	private EntryActivity openSignupForm() throws InterruptedException {
		EntryActivity entry = open(EntryActivity.class, null);
		long introShown = System.currentTimeMillis();
		entry.findViewById(R.id.btn_signup).performClick();
		// Waits at least six seconds of real time after tapping sign up before expecting
		// CreateFragment.
		Wait.until(() -> System.currentTimeMillis() > introShown + 6000, 10000);
		assertTrue(shown(entry) instanceof EntryActivity.CreateFragment);
		((ViewPager) entry.findViewById(R.id.onboardingSlides)).setCurrentItem(3);
		Wait.until(() -> entry.findViewById(R.id.start_sign_up) != null, 5000);
		entry.findViewById(R.id.start_sign_up).performClick();
		Wait.until(() -> entry.findViewById(R.id.btn_create) != null, 5000);
		return entry;
	}

	@Test
	public void forgotPasswordShowsTheBackendsAnswer() throws Exception {
		EntryActivity entry = loginForm();
		entry.findViewById(R.id.btn_forgot).performClick();
		Wait.until(() -> entry.findViewById(R.id.btn_submit) != null, 5000);
		type(entry, R.id.email, ADA);
		entry.findViewById(R.id.btn_submit).performClick();
		AlertDialog sent = newDialog(null);
		assertEquals("We have emailed " + ADA + " and you should get instructions shortly via email.",
				shadowOf(sent).getMessage().toString());

		type(entry, R.id.email, "nobody@harbortea.example");
		entry.findViewById(R.id.btn_submit).performClick();
		// Passes the earlier dialog so only the new refusal dialog is accepted.
		AlertDialog refused = newDialog(sent);
		assertEquals("Error", shadowOf(refused).getTitle().toString());
		assertEquals("No user has that e-mail address.", shadowOf(refused).getMessage().toString());
	}

	@Test
	public void signUpThroughOnboardingLogsInAndShowsSignupComplete() throws Exception {
		EntryActivity entry = openSignupForm();
		type(entry, R.id.name, "Lena Park");
		type(entry, R.id.email, "lena@parkfarm.example");
		type(entry, R.id.company, "Park Farm");
		type(entry, R.id.password, "farm-pw-9");
		entry.findViewById(R.id.policy_check).performClick();
		entry.findViewById(R.id.btn_create).performClick();
		Wait.until(() -> shown(entry) instanceof ThankYou, 15000);
		assertEquals("Park Farm", backend.state.createdAccounts.get(0).get("Company"));

		shown(entry).getView().findViewById(R.id.finish_btn).performClick();
		started(YeahActivity.class);
		assertTrue(PcClient.getInstance().isConnected());
		// A token mapped to the Id of operators index 2 shows the client is logged in as the new
		// account.
		assertTrue(backend.state.apiTokens.containsValue(backend.state.operators.get(2).Id));

		ChatActivity main = open(ChatActivity.class, null);
		main.findViewById(R.id.btn_finish).performClick();
		Wait.until(() -> main.findViewById(R.id.btn_finish) == null, 5000);
		// Finishing onboarding on the main screen removes the onboard preference.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains("onboard"));
	}

	@Test
	public void signUpWithAnEmptyFieldIsRefused() throws Exception {
		EntryActivity entry = openSignupForm();
		type(entry, R.id.name, "Lena Park");
		type(entry, R.id.email, "lena@parkfarm.example");
		type(entry, R.id.password, "farm-pw-9");
		entry.findViewById(R.id.policy_check).performClick();
		entry.findViewById(R.id.btn_create).performClick();
		AlertDialog refused = newDialog(null);
		assertEquals("Complete All Fields", shadowOf(refused).getTitle().toString());
		assertTrue(backend.state.createdAccounts.isEmpty());
	}

	@Test
	public void outdatedVersionShowsUpdateDialogAndDoesNotLogIn() throws Exception {
		// Integer.MAX_VALUE makes any installed version fall below the minimum.
		backend.state.account.MinimumAppVersion = Integer.MAX_VALUE;
		EntryActivity entry = loginForm();
		submit(entry, ADA, ADA_PW);
		AlertDialog update = newDialog(null);
		assertTrue(shadowOf(update).getMessage().toString().contains("needs to be updated"));
		assertEquals("Update", update.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		assertTrue(backend.state.apiTokens.isEmpty());
		// The queue is empty, so no activity was started after the refusal.
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void unreachableMaintenanceCheckIsIgnored() throws Exception {
		PrintStream err = System.err;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Captures System.err so the test can wait for the maintenance check's failure text;
		// finally restores the original stream.
		System.setErr(new PrintStream(printed, true));
		try {
			EntryActivity entry = loginForm();
			Wait.until(() -> printed.toString().contains("chatservice.example"), 20000);
			// The failed check must show no dialog, and login must still go ahead.
			assertNull(ShadowAlertDialog.getLatestAlertDialog());
			submit(entry, ADA, ADA_PW);
			started(YeahActivity.class);
		} finally {
			System.setErr(err);
		}
	}

	@Test
	public void errorScreenReconnectsOnceTheBackendAnswers() throws Exception {
		Map<String, Integer>[] sessions = failReconnect();
		// After a failed reconnect the entry screen is started and shows ErrorFragment.
		EntryActivity entry = open(EntryActivity.class, started(EntryActivity.class));
		assertTrue(shown(entry) instanceof EntryActivity.ErrorFragment);

		synchronized (backend.state) {
			// Restoring the copied sessions lets the retry succeed.
			backend.state.apiTokens.putAll(sessions[0]);
			backend.state.cookies.putAll(sessions[1]);
		}
		entry.findViewById(R.id.btn_connect).performClick();
		started(ChatActivity.class);
		open(ChatActivity.class, null);
		Wait.until(() -> PcClient.getInstance().isConnected(), 15000);
	}

	@Test
	public void errorScreenLogsOut() throws Exception {
		failReconnect();
		EntryActivity entry = open(EntryActivity.class, started(EntryActivity.class));
		entry.findViewById(R.id.btn_logout).performClick();
		confirmLogout(entry);
		assertBackAtLoginWithNothingSaved();
	}

	@Test
	public void logOutFromDrawerRow() throws Exception {
		ChatActivity main = mainScreen();
		clickDrawerRow(main, R.string.menu_logout);
		confirmLogout(main);
		assertBackAtLoginWithNothingSaved();
	}

	@Test
	public void logOutFromMenu() throws Exception {
		ChatActivity main = mainScreen();
		shadowOf(main).clickMenuItem(R.id.menu_logout);
		confirmLogout(main);
		assertBackAtLoginWithNothingSaved();
	}

	@Test
	public void logOutFromSettings() throws Exception {
		ChatActivity main = mainScreen();
		shadowOf(main).clickMenuItem(R.id.action_settings);
		SettingsActivity settings = open(SettingsActivity.class, started(SettingsActivity.class));
		Preference logout = settings.findPreference("goto_logout");
		ListView rows = settings.getListView();
		for (int i = 0; i < rows.getCount(); i++) {
			// The logout preference row is found by identity, with no view passed to the click.
			if (rows.getItemAtPosition(i) == logout) rows.performItemClick(null, i, i);
		}
		// Robolectric's showDialog asks onCreateDialog(int) alone; Android asks onCreateDialog(int, Bundle), which this screen overrides.
		Method create = Activity.class.getDeclaredMethod("onCreateDialog", int.class, Bundle.class);
		create.setAccessible(true);
		Dialog confirm = (Dialog) create.invoke(settings, shadowOf(settings).getLastShownDialogId(), null);
		confirm.show();
		confirm.findViewById(R.id.button1).performClick();
		assertBackAtLoginWithNothingSaved();
	}

	@Test
	public void logOutFromAccountSettings() throws Exception {
		ChatActivity main = mainScreen();
		clickDrawerRow(main, R.string.account_settings);
		PcSettingsActivity settings = open(PcSettingsActivity.class, started(PcSettingsActivity.class));
		Wait.until(() -> settings.findViewById(R.id.logout) != null, 5000);
		settings.findViewById(R.id.logout).performClick();
		confirmLogout(settings);
		assertBackAtLoginWithNothingSaved();
	}

	@Test
	public void unpaidAccountShowsBillingAndTurnsAvailabilityOff() throws Exception {
		ChatActivity main = mainScreen();
		// One second of looper time lets the delayed dialog appear on the main screen.
		idleFor(1000);
		AlertDialog billing = dialogOf(main);
		assertTrue(shadowOf(billing).getMessage().toString().contains("delinquent"));
		// Operator 101's availability must be switched off at the backend.
		until(() -> !backend.state.operator(101).Available, 10000);
		billing.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		// The neutral button starts an ACTION_VIEW intent for the account summary page.
		assertEquals("http://app.vendor.example/account/summary/", started(next -> Intent.ACTION_VIEW.equals(next.getAction())).getDataString());
	}

	@Test
	public void paidAccountShowsAdminNotificationAndOkDismissesIt() throws Exception {
		// AccountPlanStatus 0 is the setting under which this test expects the admin notice rather
		// than the billing dialog.
		backend.state.plan.AccountPlanStatus = 0;
		ChatActivity main = mainScreen();
		idleFor(1000);
		AlertDialog notice = dialogOf(main);
		assertEquals("Welcome to the new app", ((TextView) notice.findViewById(R.id.alertTitle)).getText().toString());
		notice.findViewById(R.id.button1).performClick();
		// OK must record operator 101's dismissal and leave availability on.
		until(() -> backend.state.notifications.get(0).DismissedBy.contains(101), 10000);
		assertTrue(backend.state.operator(101).Available);
	}

	@Test
	public void yeahShowsOnceAfterFirstLoginThenChats() throws Exception {
		submit(loginForm(), ADA, ADA_PW);
		YeahActivity yeah = open(YeahActivity.class, started(YeahActivity.class));
		// After four seconds of looper time, YeahActivity finishes and the main screen starts.
		idleFor(4000);
		assertTrue(yeah.isFinishing());
		started(ChatActivity.class);

		// On a second launch, entry goes straight to the main screen, skipping YeahActivity.
		open(EntryActivity.class, null);
		started(ChatActivity.class);
	}

	@Test
	public void bindingScreenWithNothingSavedGoesToEntry() throws Exception {
		// With no saved login, the main screen finishes at once and sends the user to entry with
		// no dialog. A normal login still works afterwards.
		ChatActivity main = open(ChatActivity.class, null);
		assertTrue(main.isFinishing());
		started(EntryActivity.class);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		login(ADA, ADA_PW);
	}

	@Test
	public void bindingScreenAfterFailedReconnectShowsLoginError() throws Exception {
		failReconnect();
		// After a failed reconnect, the main screen stays open and shows the unable-to-connect
		// message.
		ChatActivity main = open(ChatActivity.class, null);
		assertEquals(app.getString(R.string.unable_to_connect), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(main.isFinishing());
	}
}
