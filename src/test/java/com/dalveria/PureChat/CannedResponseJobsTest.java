/*
 * Exercises canned responses through the app's screens against the test backend: listing with the
 * type filter, creating, editing, copying, deleting, owner rights, and making responses from
 * transcript, visitor, contact and chat messages. Each test goes through main(), which logs in and
 * waits until the session and all three responses the user can see have loaded. Only then does it
 * open CannedResponseActivity from drawer item 5 or use a screen's message menu. Helpers find the
 * list or editor fragment in the container, act on rows by name, and compare the backend's stored
 * entries with the app's CannedResponse cache.
 */
package com.dalveria.PureChat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.dalveria.PureChat.api.PcClient;
import com.dalveria.PureChat.ui.CannedResponseActivity;
import com.dalveria.PureChat.ui.CannedResponsesListFragment;
import com.dalveria.PureChat.ui.ChatActivity;
import com.dalveria.PureChat.ui.ContactsActivity;
import com.dalveria.PureChat.ui.EditCannedResponseFragment;
import com.dalveria.PureChat.ui.TranscriptsActivity;
import com.dalveria.PureChat.ui.VisitorsActivity;
import com.dalveria.PureChat.util.CannedResponse;
import com.dalveria.PureChat.view.AutoCompleteCannedResponseView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;

import standin.State;

/** Canned responses: listed, created, edited, deleted and used through the app's screens. */
public class CannedResponseJobsTest extends BackendTest {

	/** Logs in and opens the main screen, which loads the session, as a user who knows the drawer. */
	private ChatActivity main(String user, String password) throws InterruptedException {
		// Plan status 0 keeps the account check from marking the user delinquent.
		backend.state.plan.AccountPlanStatus = 0;
		// Marking the drawer as learned keeps it from starting open over the screen.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("navigation_drawer_learned", true).commit();
		login(user, password);
		ChatActivity main = Robolectric.buildActivity(ChatActivity.class).setup().get();
		// The main screen checks the account a second after it connects, so the clock moves on while waiting.
		Wait.until(() -> {
			// Each poll advances the main looper clock by 100 ms, so the account check due one
			// second after connecting can run.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return PcClient.getInstance().mSession != null && PcClient.getInstance().mUserInfo != null
					&& CannedResponse.getAll().size() == 3;
		}, 10000);
		return main;
	}

	/**
	 * Picks drawer item 5 and then builds the started CannedResponseActivity, because Robolectric
	 * records started intents without launching them.
	 */
	private CannedResponseActivity openList(String user, String password, int count) throws InterruptedException {
		main(user, password).onNavigationDrawerItemSelected(5);
		Intent next;
		// Earlier screens may have queued other intents, so the loop skips past them to the canned
		// responses one.
		do {
			next = shadowOf(app).getNextStartedActivity();
		} while (!next.getComponent().getClassName().equals(CannedResponseActivity.class.getName()));
		CannedResponseActivity activity = Robolectric.buildActivity(CannedResponseActivity.class, next).setup().get();
		// Returns only once the list shows count rows, so callers can index it at once.
		Wait.until(() -> rows(activity) != null && rows(activity).getCount() == count, 10000);
		return activity;
	}

	/** The responses list, or null while the editor is shown (the drawer's list shares its id). */
	private static ListView rows(Activity activity) {
		Fragment list = ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.container);
		return list instanceof CannedResponsesListFragment && list.getView() != null ? list.getView().findViewById(android.R.id.list) : null;
	}

	/**
	 * Finds a row by exact Name with a linear scan, returning -1 when no row has that name.
	 */
	private static int row(ListView list, String name) {
		for (int i = 0; i < list.getCount(); i++) {
			if (name.equals(((CannedResponse) list.getItemAtPosition(i)).Name)) return i;
		}
		return -1;
	}

	/**
	 * Waits until the container holds the editor fragment and its view exists, since both appear
	 * asynchronously.
	 */
	private static EditCannedResponseFragment editor(FragmentActivity activity) throws InterruptedException {
		Wait.until(() -> activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof EditCannedResponseFragment
				&& activity.getSupportFragmentManager().findFragmentById(R.id.container).getView() != null, 10000);
		return (EditCannedResponseFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
	}

	/**
	 * Clicking a row by name replaces the list with the editor for that response.
	 */
	private static EditCannedResponseFragment tap(CannedResponseActivity activity, String name) throws InterruptedException {
		ListView list = rows(activity);
		int position = row(list, name);
		// The row position is passed as both position and id.
		list.performItemClick(null, position, position);
		return editor(activity);
	}

	/**
	 * A null argument leaves that field as it is, while an empty string clears it, as the
	 * empty-field checks need.
	 */
	private static void save(EditCannedResponseFragment editor, String name, String content) {
		if (name != null) ((EditText) editor.getView().findViewById(R.id.name)).setText(name);
		if (content != null) ((EditText) editor.getView().findViewById(R.id.edit_response)).setText(content);
		editor.getView().findViewById(R.id.btn_save).performClick();
	}

	private static Spinner spinner(EditCannedResponseFragment editor, int id) {
		return editor.getView().findViewById(id);
	}

	/** Long-presses a row and picks an action of the action mode it starts. */
	private static void longPress(CannedResponseActivity activity, String name, int action) throws Exception {
		// The action must be visible in the menu, or the test fails, before it is triggered.
		ActionMode mode = actionMode(activity, name);
		assertTrue(mode.getMenu().findItem(action).isVisible());
		mode.getMenu().performIdentifierAction(action, 0);
	}

	private static ActionMode actionMode(CannedResponseActivity activity, String name) throws Exception {
		ListView list = rows(activity);
		int position = row(list, name);
		// The long-click listener is called directly with the row found by name.
		list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
		// The list fragment keeps the started mode in its private mActionMode field, so reflection
		// reads it back.
		Field field = CannedResponsesListFragment.class.getDeclaredField("mActionMode");
		field.setAccessible(true);
		return (ActionMode) field.get(activity.getSupportFragmentManager().findFragmentById(R.id.container));
	}

	/**
	 * Clicks the dialog's button1 view, which these confirmation dialogs use for yes.
	 */
	private static void yes(Dialog dialog) {
		dialog.findViewById(R.id.button1).performClick();
	}

	/**
	 * Deleting from the list asks twice: first the ConfirmDelete fragment, then a second dialog
	 * that must show before it can be confirmed.
	 */
	private void deleteFromList(CannedResponseActivity activity, String name) throws Exception {
		longPress(activity, name, R.id.action_delete);
		Wait.until(() -> activity.getSupportFragmentManager().findFragmentByTag("ConfirmDelete") != null, 5000);
		Dialog confirm = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("ConfirmDelete")).getDialog();
		yes(confirm);
		// Waits for a dialog that is not the first one and is showing before confirming it.
		Wait.until(() -> ShadowDialog.getLatestDialog() != confirm && ShadowDialog.getLatestDialog().isShowing(), 5000);
		yes(ShadowDialog.getLatestDialog());
	}

	/**
	 * Returns the backend's entry with this name, or null once it is gone.
	 */
	private State.CannedResponse stored(String name) {
		return State.find(backend.state.cannedResponses, response -> name.equals(response.Name));
	}

	private static CannedResponse local(String name) {
		// Reads the app's local cache; get() throws if no response has the name.
		return CannedResponse.getAll().stream().filter(response -> name.equals(response.Name)).findFirst().get();
	}

	private static String name(ListView list, int position) {
		return ((CannedResponse) list.getItemAtPosition(position)).Name;
	}

	@Test
	public void listShowsAllThenPublicThenPrivate() throws Exception {
		CannedResponseActivity activity = openList(ADA, ADA_PW, 3);
		ListView list = rows(activity);
		// Ada's three rows list Greeting first and Sign-off last.
		assertEquals("Greeting", name(list, 0));
		assertEquals("Sign-off", name(list, 2));

		Wait.until(() -> ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_filter_type) != null, 5000);
		Spinner filter = (Spinner) ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_filter_type).getActionView();
		// Filter 1 shows public responses only (Greeting and Shipping); filter 2 shows private
		// ones only (Sign-off).
		filter.setSelection(1);
		Wait.until(() -> list.getCount() == 2 && "Shipping".equals(name(list, 1)), 5000);
		filter.setSelection(2);
		Wait.until(() -> list.getCount() == 1 && "Sign-off".equals(name(list, 0)), 5000);
	}

	@Test
	public void createRefusesMissingFieldsOrTakenNameThenSaves() throws Exception {
		CannedResponseActivity activity = openList(ADA, ADA_PW, 3);
		shadowOf(activity).clickMenuItem(R.id.action_new);
		EditCannedResponseFragment editor = editor(activity);

		// A missing name or a missing response is refused with the same toast.
		save(editor, "Refund", "");
		assertEquals("Name and response must be nonempty", ShadowToast.getTextOfLatestToast());
		save(editor, "", "Refunds take a week.");
		assertEquals("Name and response must be nonempty", ShadowToast.getTextOfLatestToast());
		// "greeting" clashes with "Greeting", so the name check ignores case.
		save(editor, "greeting", "Refunds take a week.");
		assertEquals("Name is already used by another canned response", ShadowToast.getTextOfLatestToast());
		// None of the refused saves added a response.
		assertEquals(3, CannedResponse.getAll().size());

		// Type 1 makes the response private; the widget spinner picks the first widget the user
		// can access.
		spinner(editor, R.id.type_spinner).setSelection(1);
		spinner(editor, R.id.widget_spinner).setSelection(1);
		// Passing null for the content keeps "Refunds take a week." from the last refused attempt.
		save(editor, "Refund", null);
		Wait.until(() -> stored("Refund") != null && rows(activity) != null && row(rows(activity), "Refund") >= 0, 10000);
		State.CannedResponse refund = stored("Refund");
		assertEquals("Refunds take a week.", refund.Content);
		assertFalse(refund.Public);
		assertEquals(101, refund.OwnerId);
		assertEquals(PcClient.getInstance().mUserInfo.getAccessibleWidgets().get(0).widgetId, refund.WidgetId);
		// The new response follows Sign-off as the second private one in the cache.
		assertEquals(refund.Id, CannedResponse.getPrivate().get(1).Id);
	}

	@Test
	public void editSwitchPrivacyAndCopy() throws Exception {
		CannedResponseActivity activity = openList(ADA, ADA_PW, 3);
		EditCannedResponseFragment editor = tap(activity, "Sign-off");
		assertEquals("Thanks for chatting with Harbor Tea!", ((EditText) editor.getView().findViewById(R.id.edit_response)).getText().toString());
		// Ada is an admin, so the type can be changed.
		assertTrue(spinner(editor, R.id.type_spinner).isEnabled());
		// Selection 0 turns Sign-off public.
		spinner(editor, R.id.type_spinner).setSelection(0);
		save(editor, null, "Thanks, come back soon!");
		Wait.until(() -> stored("Sign-off").Public && rows(activity) != null, 10000);
		assertEquals("Thanks, come back soon!", stored("Sign-off").Content);
		// The id stays 403, so saving updated the existing entry rather than adding one.
		assertEquals(403, stored("Sign-off").Id);
		// With Sign-off now public, all three responses are public and none are private.
		assertEquals(3, CannedResponse.getPublic().size());
		assertTrue(CannedResponse.getPrivate().isEmpty());

		// Copy opens the editor filled with Shipping's text; saving under a new name adds a
		// response.
		longPress(activity, "Shipping", R.id.action_copy);
		editor = editor(activity);
		assertEquals("Orders ship within two business days.", ((EditText) editor.getView().findViewById(R.id.edit_response)).getText().toString());
		save(editor, "Shipping again", null);
		Wait.until(() -> stored("Shipping again") != null && rows(activity) != null && rows(activity).getCount() == 4, 10000);
		assertEquals("Orders ship within two business days.", stored("Shipping again").Content);
		// The backend holds five, one more than Ada's four rows, because it also stores a response
		// Ada's list never shows.
		assertEquals(5, backend.state.cannedResponses.size());

		// gone on the backend: the app says so, keeps the editor open and the stored response as it was
		synchronized (backend.state) {
			backend.state.cannedResponses.remove(stored("Greeting"));
		}
		String greeting = local("Greeting").Content;
		EditCannedResponseFragment refused = tap(activity, "Greeting");
		save(refused, null, "Hello there");
		Wait.until(() -> "An error occurred. Please retry.".equals(ShadowToast.getTextOfLatestToast()), 10000);
		// The editor stays resumed, so the user's edit is not lost.
		assertTrue(refused.isResumed());
		assertEquals(greeting, local("Greeting").Content);
	}

	@Test
	public void deleteFromEditorAndFromList() throws Exception {
		CannedResponseActivity activity = openList(ADA, ADA_PW, 3);
		// The editor's delete button asks only once before deleting.
		tap(activity, "Sign-off").getView().findViewById(R.id.btn_delete).performClick();
		yes(ShadowDialog.getLatestDialog());
		Wait.until(() -> stored("Sign-off") == null && rows(activity) != null && rows(activity).getCount() == 2, 10000);

		deleteFromList(activity, "Greeting");
		Wait.until(() -> stored("Greeting") == null && rows(activity).getCount() == 1, 10000);
		deleteFromList(activity, "Shipping");
		Wait.until(() -> stored("Shipping") == null && rows(activity).getCount() == 0, 10000);
		// The one left is the response Ada's list never showed.
		assertEquals(1, backend.state.cannedResponses.size());
	}

	@Test
	public void operatorNeitherEditsNorDeletesPublicOnes() throws Exception {
		CannedResponseActivity activity = openList(BEN, BEN_PW, 3);
		// Ben is not an admin.
		assertFalse(CannedResponse.sIsAdmin);
		EditCannedResponseFragment editor = tap(activity, "Greeting");
		// For a public response, Ben's editor locks both the name and the type.
		assertFalse(editor.getView().findViewById(R.id.name).isEnabled());
		assertFalse(spinner(editor, R.id.type_spinner).isEnabled());
		editor.getView().findViewById(R.id.btn_cancel).performClick();
		// Cancelling an unchanged editor returns to the list without asking.
		Wait.until(() -> rows(activity) != null && rows(activity).getCount() == 3, 5000);

		ActionMode mode = actionMode(activity, "Greeting");
		// Delete is hidden for the public Greeting.
		assertFalse(mode.getMenu().findItem(R.id.action_delete).isVisible());
		// The mode is finished before another row's mode is started.
		mode.finish();
		// Delete is shown for Hold on, one of Ben's three visible rows and not one of Ada's.
		assertTrue(actionMode(activity, "Hold on").getMenu().findItem(R.id.action_delete).isVisible());
	}

	/** Long-presses the first row of the screen's message list that offers the message menu and picks "New Response". */
	private static void newResponseFromMessage(FragmentActivity activity) throws InterruptedException {
		// Waits until a message list with rows is present in the container.
		Wait.until(() -> messages(activity.findViewById(R.id.container)) != null, 10000);
		ListView list = messages(activity.findViewById(R.id.container));
		// Rows whose long press shows no menu are skipped, and the first menu found is used.
		for (int i = 0; i < list.getChildCount(); i++) {
			list.showContextMenuForChild(list.getChildAt(i));
			Dialog menu = ShadowDialog.getLatestDialog();
			if (menu != null && menu.isShowing()) {
				// Item 0 of the message menu is New Response.
				shadowOf((android.app.AlertDialog) menu).clickOnItem(0);
				return;
			}
		}
		// Fails when no row offered the menu.
		throw new AssertionError("no message menu");
	}

	/**
	 * Searches depth first and returns the first ListView that has children, so empty lists are
	 * passed over.
	 */
	private static ListView messages(View view) {
		if (view instanceof ListView && ((ListView) view).getChildCount() > 0) return (ListView) view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				ListView found = messages(((ViewGroup) view).getChildAt(i));
				if (found != null) return found;
			}
		}
		return null;
	}

	private static String content(FragmentActivity activity) throws InterruptedException {
		return ((EditText) editor(activity).getView().findViewById(R.id.edit_response)).getText().toString();
	}

	@Test
	public void newResponseFromTranscriptMessages() throws Exception {
		main(ADA, ADA_PW);
		TranscriptsActivity transcripts = Robolectric.buildActivity(TranscriptsActivity.class).setup().get();
		// Transcript 2001 holds the visitor's question, which the editor is filled with.
		transcripts.onTranscriptSelected("2001");
		newResponseFromMessage(transcripts);
		assertEquals("Do you ship oolong to Duluth?", content(transcripts));

		ContactsActivity contacts = Robolectric.buildActivity(ContactsActivity.class).setup().get();
		contacts.onTranscript("2001");
		newResponseFromMessage(contacts);
		assertEquals("Do you ship oolong to Duluth?", content(contacts));
		// Cancelling an editor filled from a message asks first, and the positive button discards
		// it and removes the editor from the container.
		editor(contacts).getView().findViewById(R.id.btn_cancel).performClick();
		Wait.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 5000);
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		Wait.until(() -> !(contacts.getSupportFragmentManager().findFragmentById(R.id.container) instanceof EditCannedResponseFragment), 5000);

		VisitorsActivity visitors = Robolectric.buildActivity(VisitorsActivity.class).setup().get();
		visitors.onTranscript("2001");
		newResponseFromMessage(visitors);
		// Saving with a name stores the message text and closes the editor.
		save(editor(visitors), "Oolong", null);
		Wait.until(() -> stored("Oolong") != null && !(visitors.getSupportFragmentManager().findFragmentById(R.id.container) instanceof EditCannedResponseFragment), 10000);
		assertEquals("Do you ship oolong to Duluth?", stored("Oolong").Content);
	}

	@Test
	public void newResponseFromChatMessageAndUseByTrigger() throws Exception {
		ChatActivity chat = main(BEN, BEN_PW);
		ExpandableListView rooms = chat.findViewById(R.id.rooms_fragment);
		// Group 1 holds one room, which Ben opens.
		Wait.until(() -> rooms.getExpandableListAdapter().getChildrenCount(1) == 1 && rooms.getExpandableListAdapter().getChild(1, 0) != null, 10000);
		// The child's packed position is turned into the flat position the click needs.
		rooms.performItemClick(null, rooms.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 0)), 0);
		Wait.until(() -> chat.findViewById(R.id.compose) != null, 10000);
		AutoCompleteCannedResponseView compose = chat.findViewById(R.id.compose);
		compose.requestFocus();
		// The "#ship" trigger matches the Shipping response only.
		compose.setText("Sure, order #42 #ship");
		Wait.until(() -> compose.getAdapter().getCount() == 1, 5000);
		assertEquals("Shipping", ((CannedResponse) compose.getAdapter().getItem(0)).Name);
		// Robolectric's window focus does not follow a device's, so the offer is shown here as the filter shows it there.
		compose.showDropDown();
		Wait.until(compose::isPopupShowing, 5000);
		compose.setListSelection(0);
		compose.performCompletion();
		// Completion replaces only the "#ship" trigger with the response text and keeps the
		// earlier words.
		assertEquals("Sure, order #42 Orders ship within two business days.", compose.getText().toString());

		newResponseFromMessage(chat);
		// In the chat screen the message menu starts CannedResponseActivity instead of opening an
		// in-screen editor.
		Intent editor = shadowOf(app).getNextStartedActivity();
		assertEquals(CannedResponseActivity.class.getName(), editor.getComponent().getClassName());
		ActivityController<CannedResponseActivity> controller = Robolectric.buildActivity(CannedResponseActivity.class, editor).setup();
		CannedResponseActivity canned = controller.get();
		// Either message of that chat may be the first row with a menu.
		assertTrue(Arrays.asList("Can I change my order?", "Sure, what would you like to change?").contains(content(canned)));

		// turned while open, the editor still closes the screen it alone fills
		CannedResponseActivity turned = controller.recreate().get();
		editor(turned).getView().findViewById(R.id.btn_cancel).performClick();
		Wait.until(() -> turned.getSupportFragmentManager().findFragmentByTag("cancelEditor") != null, 5000);
		DialogFragment ask = (DialogFragment) turned.getSupportFragmentManager().findFragmentByTag("cancelEditor");
		((android.app.AlertDialog) ask.getDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper lets the dialog's confirm run so the activity finishes.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(turned.isFinishing());
	}
}
