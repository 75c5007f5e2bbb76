/*
 * Starts the app as Android would, with no saved login, and checks the first screens. The
 * Application must be PureChat, and EntryActivity must first put its intro fragment in the
 * container. Once the activity is resumed and visible, the email and password login form follows.
 */
package com.dalveria.PureChat;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.dalveria.PureChat.ui.EntryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The app starts as Android starts it: PureChat, then the launcher, with nothing saved. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void startsAtIntroThenLoginForm() throws Exception {
		assertTrue(RuntimeEnvironment.getApplication() instanceof PureChat);
		ActivityController<EntryActivity> controller = Robolectric.buildActivity(EntryActivity.class).create().start();
		EntryActivity activity = controller.get();
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container)
				instanceof EntryActivity.IntroFragment);
		// The login form only appears after resume, so resume and visible come before the wait.
		// The wait gives it up to ten seconds to replace the intro.
		controller.resume().visible();

		Wait.until(() -> activity.findViewById(R.id.password) != null, 10000);
		assertNotNull(activity.findViewById(R.id.email));
		View login = activity.findViewById(R.id.btn_login);
		assertTrue(login.isShown());
	}
}
