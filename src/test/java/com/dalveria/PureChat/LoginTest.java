/*
 * Robolectric tests of the login form in EntryActivity against the test backend. loginForm builds
 * the activity and waits for the form, and submit fills in email and password and clicks the login
 * button. Each test then checks what follows on the app and backend side: the next activity, an
 * error dialog, or no token issued.
 */
package com.dalveria.PureChat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ExpandableListView;

import com.dalveria.PureChat.api.PcClient;
import com.dalveria.PureChat.ui.ChatActivity;
import com.dalveria.PureChat.ui.EntryActivity;
import com.dalveria.PureChat.ui.YeahActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class LoginTest extends BackendTest {

	private EntryActivity loginForm() throws InterruptedException {
		EntryActivity activity = Robolectric.buildActivity(EntryActivity.class).setup().get();
		// Returns only once the password field is found, so submit can fill in the form straight
		// away.
		Wait.until(() -> activity.findViewById(R.id.password) != null, 10000);
		return activity;
	}

	private void submit(EntryActivity activity, String user, String password) {
		((EditText) activity.findViewById(R.id.email)).setText(user);
		((EditText) activity.findViewById(R.id.password)).setText(password);
		activity.findViewById(R.id.btn_login).performClick();
	}

	@Test
	public void seededOperatorReachesMainScreenWithSeededChats() throws Exception {
		EntryActivity entry = loginForm();
		submit(entry, ADA, ADA_PW);
		// peekNextStartedActivity leaves the intent in place, so getNextStartedActivity below
		// still returns it.
		Wait.until(() -> shadowOf(app).peekNextStartedActivity() != null, 15000);
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(YeahActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(PcClient.getInstance().isConnected());

		ChatActivity main = Robolectric.buildActivity(ChatActivity.class).setup().get();
		ExpandableListView rooms = main.findViewById(R.id.rooms_fragment);
		// The first and third groups of the rooms list must each hold one chat from the backend's
		// seeded state.
		Wait.until(() -> rooms.getExpandableListAdapter().getChildrenCount(0) == 1
				&& rooms.getExpandableListAdapter().getChildrenCount(2) == 1, 10000);
	}

	@Test
	public void wrongPasswordShowsInvalidCredentials() throws Exception {
		EntryActivity entry = loginForm();
		submit(entry, ADA, "wrong");
		Wait.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 15000);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Invalid username or password", shadowOf(dialog).getMessage().toString());
		// A failed login leaves the client disconnected and without an API token.
		assertFalse(PcClient.getInstance().isConnected());
		assertNull(PcClient.getInstance().getApiToken());
	}

	@Test
	public void emptyPasswordIsNotSent() throws Exception {
		EntryActivity entry = loginForm();
		submit(entry, ADA, "");
		// Nothing marks a request that is never sent, so the test waits a fixed second before
		// checking that no API token was issued and the form is still shown.
		Thread.sleep(1000);
		Wait.until(() -> true, 0);
		assertTrue(backend.state.apiTokens.isEmpty());
		assertNotNull(entry.findViewById(R.id.password));
	}
}
