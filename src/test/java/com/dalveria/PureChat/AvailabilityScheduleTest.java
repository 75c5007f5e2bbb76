/*
 * Drives the operator availability switch and the schedule editor against the test backend and
 * checks both what the screens show and what the backend stores. Each test logs in first, because
 * the screens load from the connected client. The schedule screen loads once on resume and again
 * on connect, so the schedule helper waits out both loads before the view readers and pickTime
 * touch it. Backend state is written by request threads, so direct edits to it are made under its
 * lock.
 */
package com.dalveria.PureChat;

import static com.dalveria.PureChat.OperatorsJobsTest.frame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.dalveria.PureChat.api.PcClient;
import com.dalveria.PureChat.api.RestClient;
import com.dalveria.PureChat.ui.ChatActivity;
import com.dalveria.PureChat.ui.PcSettingsActivity;
import com.dalveria.PureChat.ui.ScheduleActivity;
import com.dalveria.PureChat.view.DayOfWeekSelector;
import com.dalveria.PureChat.view.Utilities;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

import standin.State;

public class AvailabilityScheduleTest extends BackendTest {

	@Test
	public void ownSwitchInTheDrawerReachesTheBackendAndTheOtherOperators() throws Exception {
		// Unlike the unpaid-account test below, the plan status is set to 0 here so the account
		// check leaves the switch usable.
		backend.state.plan.AccountPlanStatus = 0;
		// A second operator, id 102, joins the hub so the test can see what the other operators
		// receive.
		OperatorsJobsTest.HubPeer ben = new OperatorsJobsTest.HubPeer(this, 102);
		login(ADA, ADA_PW);
		ChatActivity main = Robolectric.buildActivity(ChatActivity.class).setup().get();
		CompoundButton toggle = main.findViewById(R.id.toggle_switch);
		// The switch starts checked once the app has learned that Ada (id 101) is available.
		Wait.until(toggle::isChecked, 5000);

		// One click must reach three places: the backend's record, a hub message to the other
		// operator naming id 101, and the drawer label with the client's user info.
		toggle.performClick();
		until(() -> !backend.state.operators.get(0).Available, 5000);
		Wait.until(() -> ben.got("availability:status", "\"id\":101", "\"available\":false"), 5000);
		Wait.until(() -> "Unavailable".equals(((TextView) main.findViewById(R.id.availabilityToggleLabel)).getText().toString()), 5000);
		assertFalse(PcClient.getInstance().mUserInfo.available);
		// Closes the extra peer's socket with the normal-closure code 1000.
		ben.socket.close(1000, null);
	}

	@Test
	public void unpaidAccountsSwitchStaysDisabled() throws Exception {
		login(ADA, ADA_PW);
		ChatActivity main = Robolectric.buildActivity(ChatActivity.class).setup().get();
		// The account check runs a second after connecting.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		// Leaves the plan status as the backend starts it, so the account check marks Ada
		// delinquent and unavailable.
		until(() -> PcClient.getInstance().mUserInfo.isDelinquent && !backend.state.operators.get(0).Available, 5000);
		CompoundButton toggle = main.findViewById(R.id.toggle_switch);
		toggle.performClick();
		// The sleep gives any request the click might have sent time to reach the backend before
		// its state is read.
		Thread.sleep(300);
		Wait.until(() -> true, 0);
		assertFalse(backend.state.operators.get(0).Available);
		assertFalse(main.findViewById(R.id.availability_item).isEnabled());
		DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
		// The drawer gets an exact 480 by 800 size and a layout so closing and opening it act as
		// on a device.
		drawer.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		drawer.layout(0, 0, 480, 800);
		// A first-time user's drawer starts open; the user closes it and opens it again.
		drawer.closeDrawer(GravityCompat.START, false);
		drawer.openDrawer(GravityCompat.START, false);
		// Reopening the drawer must not re-enable the switch for a delinquent account.
		assertFalse(toggle.isEnabled());
	}

	private ScheduleActivity schedule(Intent intent) throws Exception {
		ScheduleActivity screen = Robolectric.buildActivity(ScheduleActivity.class, intent).setup().get();
		// Both the resume and the connect load the schedule; wait for the two answers.
		Wait.until(() -> screen.findViewById(R.id.schedule_loading).getVisibility() == View.GONE, 5000);
		// This gap lets the second load start, so the next wait covers the second answer and not
		// just the first.
		Thread.sleep(300);
		Wait.until(() -> screen.findViewById(R.id.schedule_loading).getVisibility() == View.GONE, 5000);
		frame();
		return screen;
	}

	private ScheduleActivity schedule() throws Exception {
		// widgetType 1 selects which widget's schedule entry the screen edits.
		return schedule(new Intent(app, ScheduleActivity.class).putExtra("widgetType", 1));
	}

	/**
	 * Each time field is an included view; its text_time child holds the formatted time, such as
	 * "9:00 AM".
	 */
	private static String time(View screen, int id) {
		return ((TextView) screen.findViewById(id).findViewById(R.id.text_time)).getText().toString();
	}

	/**
	 * Returns the key of the selected time zone entry, the name the backend stores, such as
	 * "Central Standard Time".
	 */
	private static String zone(View screen) {
		return ((Utilities.KeyValueWrapper) ((Spinner) screen.findViewById(R.id.spinner_timezone)).getSelectedItem()).getKey();
	}

	/**
	 * Returns the day bit mask, with Sunday as 1 and Saturday as 64.
	 */
	private static int days(View screen) {
		return ((DayOfWeekSelector) screen.findViewById(R.id.dayOfWeekSelector)).getDays();
	}

	/**
	 * Clicking the time field opens a TimePickerDialog; the time is set on that dialog and its OK
	 * button confirms it.
	 */
	private static void pickTime(View screen, int id, int hour, int minute) {
		screen.findViewById(id).performClick();
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateTime(hour, minute);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		frame();
	}

	/**
	 * Ada is the first operator in the backend, and her first schedule is the one the screen edits
	 * here.
	 */
	private State.Schedule adasSchedule() {
		return backend.state.operators.get(0).Schedules.get(0);
	}

	@Test
	public void scheduleIsEditedSavedAndSeenOnReopening() throws Exception {
		login(ADA, ADA_PW);
		PcSettingsActivity settings = Robolectric.buildActivity(PcSettingsActivity.class).setup().get();
		Wait.until(() -> settings.findViewById(R.id.edit_scheds) != null, 5000);
		settings.findViewById(R.id.edit_scheds).performClick();
		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals(ScheduleActivity.class.getName(), open.getComponent().getClassName());
		View screen = schedule(open).findViewById(R.id.settings_parent);
		// 62 is 2+4+8+16+32, Monday through Friday.
		assertEquals(62, days(screen));
		assertEquals("9:00 AM", time(screen, R.id.schedule_from));
		assertEquals("5:00 PM", time(screen, R.id.schedule_to));
		assertEquals("Central Standard Time", zone(screen));

		// Adding Saturday's 64 turns the mask 62 into 126.
		screen.findViewById(R.id.satToggleButton).performClick();
		pickTime(screen, R.id.schedule_from, 8, 30);
		((Spinner) screen.findViewById(R.id.spinner_timezone)).setSelection(Utilities.getIndexOf(
				Utilities.ToSpinnerArray(PcConsts.timezones), "Eastern Standard Time"));
		frame();
		screen.findViewById(R.id.btn_save).performClick();
		Wait.until(() -> "Schedule saved".equals(ShadowToast.getTextOfLatestToast()), 5000);
		State.Schedule saved = adasSchedule();
		// 8:30 AM is 8×60+30 = 510 minutes, and the untouched 5:00 PM end is 17×60 = 1020.
		assertEquals(Arrays.asList(126, 510, 1020, "Eastern Standard Time"),
				Arrays.asList(saved.AvailableDays, saved.AvailableStartMinutes, saved.AvailableStopMinutes, saved.AvailableTimeZone));

		View again = schedule().findViewById(R.id.settings_parent);
		assertEquals(126, days(again));
		assertEquals("8:30 AM", time(again, R.id.schedule_from));
		assertEquals("Eastern Standard Time", zone(again));

		// opened for the other widget type, the screen shows that type's entry
		View other = schedule(new Intent(app, ScheduleActivity.class).putExtra("widgetType", 2)).findViewById(R.id.settings_parent);
		// That entry has no days set and an 8:00 AM start.
		assertEquals(0, days(other));
		assertEquals("8:00 AM", time(other, R.id.schedule_from));
	}

	@Test
	public void backendValidationErrorsAreShownAndCancellingChangesAsksFirst() throws Exception {
		login(ADA, ADA_PW);
		ScheduleActivity first = schedule();
		// An 18:00 start lies after the 5:00 PM end, which the backend rejects.
		pickTime(first.findViewById(R.id.settings_parent), R.id.schedule_from, 18, 0);
		first.findViewById(R.id.btn_save).performClick();
		Wait.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "Errors".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()), 5000);
		AlertDialog errors = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("The end time must come after the start time.", shadowOf(errors).getMessage().toString());
		// 540 minutes, or 9:00 AM, is still stored, because a rejected save changes nothing.
		assertEquals(540, adasSchedule().AvailableStartMinutes);
		assertFalse(first.isFinishing());
		assertFalse("Schedule saved".equals(ShadowToast.getTextOfLatestToast()));
		// The form keeps the rejected time so the user can correct it rather than re-enter
		// everything.
		assertEquals("6:00 PM", time(first.findViewById(R.id.settings_parent), R.id.schedule_from));

		ScheduleActivity unchanged = schedule();
		// With nothing changed, cancel finishes at once without asking.
		unchanged.findViewById(R.id.btn_cancel).performClick();
		frame();
		assertTrue(unchanged.isFinishing());

		ScheduleActivity changed = schedule();
		// Toggling Sunday counts as a change, so cancel opens the "cancelEditor" dialog instead of
		// finishing.
		changed.findViewById(R.id.sunToggleButton).performClick();
		changed.findViewById(R.id.btn_cancel).performClick();
		frame();
		assertFalse(changed.isFinishing());
		androidx.fragment.app.DialogFragment ask = (androidx.fragment.app.DialogFragment)
				changed.getSupportFragmentManager().findFragmentByTag("cancelEditor");
		((AlertDialog) ask.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		frame();
		assertTrue(changed.isFinishing());
		// Confirming the cancel discards the change, and the backend mask stays 62.
		assertEquals(62, adasSchedule().AvailableDays);
	}

	/** The days bit mask (Sunday 1 to Saturday 64), minutes after midnight, the time zone fallback and the reload on connect. */
	@Test
	public void scheduleShowsTheDaysMaskMinutesAndFallsBackToTheFirstZone() throws Exception {
		// The lock is taken because the backend's request threads also write this state.
		synchronized (backend.state) {
			State.Schedule stored = adasSchedule();
			// The mask is 162, and 128 is no day bit, so the screen shows only Monday 2 plus
			// Friday 32, which is 34.
			stored.AvailableDays = 2 | 32 | 128;
			// 5 minutes shows as 12:05 AM, and 750 = 12×60+30 shows as 12:30 PM.
			stored.AvailableStartMinutes = 5;
			stored.AvailableStopMinutes = 750;
			// The screen does not know this zone, so it falls back to the first entry of
			// PcConsts.timezones.
			stored.AvailableTimeZone = "Mars Standard Time";
		}
		login(ADA, ADA_PW);
		ScheduleActivity activity = schedule();
		View screen = activity.findViewById(R.id.settings_parent);
		assertTrue(((CompoundButton) screen.findViewById(R.id.monToggleButton)).isChecked());
		assertTrue(((CompoundButton) screen.findViewById(R.id.friToggleButton)).isChecked());
		assertFalse(((CompoundButton) screen.findViewById(R.id.sunToggleButton)).isChecked());
		assertFalse(((CompoundButton) screen.findViewById(R.id.satToggleButton)).isChecked());
		assertEquals(34, days(screen));
		assertEquals("12:05 AM", time(screen, R.id.schedule_from));
		assertEquals("12:30 PM", time(screen, R.id.schedule_to));
		assertEquals(PcConsts.timezones[0][1], zone(screen));

		synchronized (backend.state) {
			adasSchedule().AvailableDays = 64;
		}
		// Calling onConnect reloads the schedule, so the Saturday-only mask set just above appears
		// without reopening the screen.
		activity.onConnect();
		Wait.until(() -> days(screen) == 64, 5000);

		// a load that fails keeps the settings hidden, so no default schedule can be saved
		RestClient.Urls.PURE_SERVER_URL = "http://127.0.0.1:1/";
		ScheduleActivity unloaded = Robolectric.buildActivity(ScheduleActivity.class, new Intent(app, ScheduleActivity.class)).setup().get();
		Wait.until(() -> "An error occurred. Please retry.".equals(ShadowToast.getTextOfLatestToast()), 20000);
		assertEquals(View.INVISIBLE, unloaded.findViewById(R.id.settings_parent).getVisibility());
		// Restores the backend URL so later calls, such as the logout after the test, reach the
		// backend again.
		RestClient.Urls.PURE_SERVER_URL = backend.apiUrl();
	}
}
