/*
 * Robolectric tests that drive ContactsActivity against the test backend, covering paging, search,
 * sorting, deletion and the details, history and transcript screens. Each test seeds
 * backend.state, then logs in and builds the activity through openContacts. It then waits for the
 * list adapter to reach an expected state, because pages arrive asynchronously. Rows are read back
 * as full names through names. scrollToEnd feeds the contacts fragment the same scroll report the
 * ListView gives at its last row, which is what asks for the next page. Sort choices go through
 * sortOptions, which opens the sort screen in the container and pops it again.
 */
package com.dalveria.PureChat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.dalveria.PureChat.api.RestClient;
import com.dalveria.PureChat.api.models.Contact;
import com.dalveria.PureChat.api.models.History;
import com.dalveria.PureChat.ui.ContactDetailsFragment;
import com.dalveria.PureChat.ui.ContactsActivity;
import com.dalveria.PureChat.ui.ContactsFragment;
import com.dalveria.PureChat.ui.TranscriptChatFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import standin.State;

public class ContactJobsTest extends BackendTest {

	private ContactsActivity openContacts() throws Exception {
		// a returning user: the drawer, which hides the screens' menus while open, stays shut
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("navigation_drawer_learned", true).commit();
		login(ADA, ADA_PW);
		return Robolectric.buildActivity(ContactsActivity.class).setup().get();
	}

	/** Adds contacts named Contact 01..n, each created and seen a minute after the one before. */
	private void addContacts(int count) {
		long now = System.currentTimeMillis();
		for (int i = 1; i <= count; i++) {
			State.Visitor contact = new State.Visitor();
			contact.Uid = "c-" + i;
			contact.FirstName = "Contact";
			contact.LastName = String.format("%02d", i);
			contact.Contact = true;
			// Contact i is (count - i + 60) minutes old, so with count 18 Contact 01 is 77 minutes
			// old and Contact 18 is 60. The newest added contact is an hour back, and in
			// newest-first order the added contacts come ahead of the two seeded ones, as the
			// paging assertions expect.
			contact.Created = contact.LastSeen = now - (count - i + 60) * 60000L;
			backend.state.visitors.add(contact);
		}
	}

	private static ListView list(ContactsActivity activity) {
		// The list sits inside the fragment in R.id.list_container, so the lookup goes through
		// that container to its android.R.id.list.
		return activity.findViewById(R.id.list_container).findViewById(android.R.id.list);
	}

	private static List<String> names(ContactsActivity activity) {
		List<String> names = new ArrayList<>();
		// Reads the adapter rather than the visible rows, so rows that are loaded but not laid out
		// still count.
		for (int i = 0; i < list(activity).getAdapter().getCount(); i++) {
			names.add(((Contact) list(activity).getAdapter().getItem(i)).getFullName());
		}
		return names;
	}

	private static void waitForNames(ContactsActivity activity, String... expected) throws InterruptedException {
		// Compares the whole ordered list, so an extra row or a wrong order keeps it waiting until
		// the 10000 limit.
		Wait.until(() -> names(activity).equals(Arrays.asList(expected)), 10000);
	}

	private static void waitForCount(ContactsActivity activity, int count) throws InterruptedException {
		Wait.until(() -> list(activity).getAdapter().getCount() == count, 10000);
	}

	private static Fragment content(ContactsActivity activity) {
		// Runs pending fragment transactions first, so a screen committed by a click just made is
		// already in R.id.container when looked up. Once the sort screen is popped, this returns
		// null.
		activity.getSupportFragmentManager().executePendingTransactions();
		return activity.getSupportFragmentManager().findFragmentById(R.id.container);
	}

	/** The ListView's own scroll report, as it gives it when the user scrolls to the last row. */
	private static void scrollToEnd(ContactsActivity activity) {
		ListView list = list(activity);
		// With 15 rows the report is first visible 10 and 5 visible out of 15, so first plus
		// visible reaches the total, exactly as at the last row.
		int total = list.getAdapter().getCount();
		((ContactsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.list_container)).onScroll(list, total - 5, 5, total);
	}

	@Test
	public void listsFifteenContactsAPageAndMoreOnScroll() throws Exception {
		// The 18 added contacts plus the two seeded ones make 20: a first page of 15 and a second
		// of 5.
		addContacts(18);
		ContactsActivity activity = openContacts();
		// newest first by default
		waitForCount(activity, 15);
		assertEquals("Contact 18", names(activity).get(0));
		// the row shows the creation time on the left and its date on the right
		View row = list(activity).getAdapter().getView(0, null, list(activity));
		// The dot between the minutes and AM or PM matches any one character, so the check does
		// not depend on which space the time format puts there.
		assertTrue(((TextView) row.findViewById(R.id.left_label)).getText().toString().matches("\\d{1,2}:\\d{2}.[AP]M"));
		assertTrue(((TextView) row.findViewById(R.id.right_label)).getText().toString().matches("\\d{1,2}/\\d{1,2}/\\d{4}"));
		// the next page fails first: a later scroll asks for it again
		RestClient.Urls.PURE_SERVER_URL = "http://127.0.0.1:1/";
		scrollToEnd(activity);
		ContactsFragment contacts = (ContactsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.list_container);
		// mIsLoading going back to false marks the failed request as finished. Only then is the
		// backend URL restored, so the retry is a fresh request rather than the failed one still
		// running.
		Wait.until(() -> !ReflectionHelpers.<Boolean>getField(contacts, "mIsLoading"), 20000);
		RestClient.Urls.PURE_SERVER_URL = backend.apiUrl();
		scrollToEnd(activity);
		waitForCount(activity, 20);
		// Rows 18 to 20 of 20 are the oldest added contact followed by the two seeded ones, so the
		// retried page holds the remaining 5.
		assertEquals(Arrays.asList("Contact 01", "Dan Ruiz", "Carol Baker"), names(activity).subList(17, 20));
	}

	@Test
	public void searchFindsMatchesAndShowsEmptyListForNone() throws Exception {
		ContactsActivity activity = openContacts();
		waitForNames(activity, "Dan Ruiz", "Carol Baker");
		shadowOf(activity).clickMenuItem(R.id.search);
		SearchView search = activity.findViewById(R.id.searchBar);
		assertEquals(View.VISIBLE, search.getVisibility());
		// Passing true submits the query. The query is not part of either full name, yet it still
		// matches one contact.
		search.setQuery("bakers.example", true);
		waitForNames(activity, "Carol Baker");
		// The search bar hides itself once a query is submitted.
		assertEquals(View.GONE, search.getVisibility());
		shadowOf(activity).clickMenuItem(R.id.search);
		search.setQuery("nobody", true);
		waitForCount(activity, 0);

		// a search sent while the one before still loads shows only its own matches
		ContactsFragment contacts = (ContactsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.list_container);
		// Calls the listener directly twice in a row, so the second search starts while the first
		// is still loading.
		contacts.onQueryTextSubmit("");
		contacts.onQueryTextSubmit("bakers.example");
		waitForNames(activity, "Carol Baker");
		// The pause gives the earlier search's late reply time to land. Afterwards the list must
		// still hold only the later search's match.
		Thread.sleep(500);
		Wait.until(() -> true, 0);
		assertEquals(Arrays.asList("Carol Baker"), names(activity));
	}

	@Test
	public void sortByFieldDirectionAndDateRange() throws Exception {
		ContactsActivity activity = openContacts();
		waitForNames(activity, "Dan Ruiz", "Carol Baker");
		// Each step is the option label, then the spinner position passed as the direction, then
		// the two names in the order the list must show.
		String[][] steps = {{"Visitor Name", "0", "Carol Baker", "Dan Ruiz"}, {"Company", "1", "Dan Ruiz", "Carol Baker"},
				{"Last Seen", "0", "Dan Ruiz", "Carol Baker"}, {"Date Added", "0", "Carol Baker", "Dan Ruiz"}};
		for (String[] step : steps) {
			sortOptions(activity, step[0], Integer.parseInt(step[1]));
			waitForNames(activity, step[2], step[3]);
		}
		// Dan was last seen yesterday
		sortOptions(activity, "Yesterday", 0);
		waitForNames(activity, "Dan Ruiz");
		// getInt returns 5 only when the key is missing, so reading 1 shows the date range pick
		// was saved to preferences.
		assertEquals(1, PreferenceManager.getDefaultSharedPreferences(app).getInt("contact_date_range", 5));
	}

	/** Opens the sort screen, checks the named option, picks the order and goes back to the list. */
	private void sortOptions(ContactsActivity activity, String option, int order) throws InterruptedException {
		shadowOf(activity).clickMenuItem(R.id.visitorsOptionsButton);
		ViewGroup options = content(activity).getView().findViewById(R.id.sort_layout);
		Wait.until(() -> true, 0);
		// Every RadioGroup in sort_layout is scanned and any radio whose label equals option is
		// clicked, so one call can set either the sort field or the date range.
		for (int i = 0; i < options.getChildCount(); i++) {
			if (options.getChildAt(i) instanceof RadioGroup) {
				RadioGroup group = (RadioGroup) options.getChildAt(i);
				for (int j = 0; j < group.getChildCount(); j++) {
					if (option.equals(((TextView) group.getChildAt(j)).getText().toString())) group.getChildAt(j).performClick();
				}
			}
		}
		Toolbar toolbar = activity.findViewById(R.id.toolbar);
		Spinner direction = (Spinner) toolbar.getMenu().findItem(R.id.action_filter_status).getActionView();
		// Calls the spinner's listener directly with position and id both set to order, the same
		// report a user's selection produces.
		direction.getOnItemSelectedListener().onItemSelected(direction, null, order, order);
		activity.onBackPressed();
		// Waits until the container is empty, meaning the sort screen is gone, before the caller
		// waits for the reordered names.
		Wait.until(() -> content(activity) == null, 5000);
	}

	@Test
	public void longPressDeletesContact() throws Exception {
		ContactsActivity activity = openContacts();
		waitForNames(activity, "Dan Ruiz", "Carol Baker");
		ListView list = list(activity);
		// Long-presses row 0, the first contact in newest-first order.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Delete Contact?", shadowOf(confirm).getMessage().toString());
		// In this dialog the negative button is the one that goes ahead with the deletion.
		confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// The result comes as a new dialog, so the wait is for the latest dialog to be a different
		// one.
		Wait.until(() -> ShadowAlertDialog.getLatestAlertDialog() != confirm, 10000);
		assertEquals("Contact Successfully Deleted", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		waitForNames(activity, "Carol Baker");
		// Deleting clears the visitor's Contact flag on the backend; the visitor itself is still
		// there to look up.
		assertFalse(backend.state.visitor("v-dan").Contact);

		// already gone on the backend: the app says so and keeps its list
		backend.state.visitor("v-carol").Contact = false;
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
		again.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Wait.until(() -> ShadowAlertDialog.getLatestAlertDialog() != again, 10000);
		// The app reports the failure and leaves its list unchanged.
		assertEquals("Unable to Delete Contact", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(Arrays.asList("Carol Baker"), names(activity));
	}

	@Test
	public void pagingLoadsEachPageOnceAndStopsAfterTheLast() throws Exception {
		// The 33 added plus 2 seeded contacts make 35 rows, loaded as pages of 15, 15 and 5.
		addContacts(33);
		ContactsActivity activity = openContacts();
		waitForCount(activity, 15);
		// a second report while the page is on its way asks for nothing more
		scrollToEnd(activity);
		scrollToEnd(activity);
		// The wait is for exactly 30, one more page, even though two scroll reports came in.
		waitForCount(activity, 30);
		scrollToEnd(activity);
		waitForCount(activity, 35);
		scrollToEnd(activity);
		// After the last page a further report must ask for nothing, and the pause leaves time for
		// any stray page to arrive before counting.
		Thread.sleep(500);
		Wait.until(() -> true, 0);
		// 35 distinct names together with 35 rows show that no page was loaded twice.
		assertEquals(35, new HashSet<>(names(activity)).size());
		assertEquals(35, list(activity).getAdapter().getCount());
		// a new search starts again at the first page
		shadowOf(activity).clickMenuItem(R.id.search);
		((SearchView) activity.findViewById(R.id.searchBar)).setQuery("contact", true);
		waitForCount(activity, 15);
		// The new search starts over at page one, newest first, so the newest added contact leads.
		assertEquals("Contact 33", names(activity).get(0));
	}

	@Test
	public void detailsShowFieldsTagsHistoryAndTranscript() throws Exception {
		ContactsActivity activity = openContacts();
		waitForNames(activity, "Dan Ruiz", "Carol Baker");
		// Clicks the second row, the older of the two seeded contacts.
		shadowOf(list(activity)).performItemClick(1);
		ContactDetailsFragment details = (ContactDetailsFragment) content(activity);
		View view = details.getView();
		assertEquals("Carol Baker", ((TextView) view.findViewById(R.id.name)).getText().toString());
		assertEquals("555-0101", ((TextView) view.findViewById(R.id.phone)).getText().toString());
		assertEquals("Baker & Daughters", ((TextView) view.findViewById(R.id.company)).getText().toString());
		ViewGroup tags = view.findViewById(R.id.tag_group);
		assertEquals(1, tags.getChildCount());
		assertEquals("vip", ((TextView) tags.getChildAt(0).findViewById(R.id.tag_name)).getText().toString());
		ListView history = view.findViewById(android.R.id.list);
		// Waits for two history entries, the first with HistoryClass 0, before clicking, because
		// the clicks below depend on those rows.
		Wait.until(() -> history.getAdapter().getCount() == 2
				&& ((History) history.getAdapter().getItem(0)).HistoryClass == 0, 10000);
		// the earlier visit unfolds its referrer, two pages and the closed chat 2001
		shadowOf(history).performItemClick(1);
		// Clicking row 1 unfolds that visit into four rows below it: the referrer at 2, the pages
		// at 3 and 4, and the chat at 5.
		shadowOf(history).performItemClick(5);
		TranscriptChatFragment transcript = (TranscriptChatFragment) content(activity);
		// mChatId is read directly off the fragment that the click opened.
		assertEquals("2001", transcript.mChatId);
		ListView messages = transcript.getView().findViewById(android.R.id.list);
		Wait.until(() -> messages.getAdapter() != null && messages.getAdapter().getCount() > 0, 10000);
		assertTrue(backend.state.transcript("2001").Records.size() > 0);
	}
}
