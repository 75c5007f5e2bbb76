/*
 * Exercises the static canned response store through JSON refresh payloads that the helpers build.
 * It checks that a refresh replaces the public and private lists and that the combined list puts
 * public entries first. It also checks that local ids are assigned and resolve back to the same
 * entry, and that add, privacy switch and delete keep positions in the combined list consistent.
 * Each test starts from a reset because the store is static and outlives a single test.
 */
package com.dalveria.PureChat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.dalveria.PureChat.ui.CannedAdapter;
import com.dalveria.PureChat.util.CannedResponse;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The in-memory store the canned response screens and the chat compose box read. */
@RunWith(RobolectricTestRunner.class)
public class CannedResponseStoreTest {

	@Before
	public void empty() {
		// The store is static, so clearing it here keeps one test's lists and fetched flag from
		// leaking into the next.
		CannedResponse.reset();
	}

	private static void refresh(boolean admin, String publicIds, String privateIds) throws Exception {
		// For admin true, "1,2" and "3" this yields {"IsAdmin":true,"Public":[item 1,item
		// 2],"Private":[item 3]}.
		CannedResponse.refreshCannedResponses(new JSONObject("{\"IsAdmin\":" + admin + ",\"Public\":[" + items(publicIds)
				+ "],\"Private\":[" + items(privateIds) + "]}"));
	}

	private static String items(String ids) {
		StringBuilder json = new StringBuilder();
		// Splitting an empty string would give one empty element, so an empty id string maps to no
		// items and an empty JSON array.
		for (String id : ids.isEmpty() ? new String[0] : ids.split(",")) {
			// The comma is added only once the builder already holds an item. Each item gets name
			// "n" plus its id and content "c" plus its id, so id 3 gets content "c3".
			json.append(json.length() == 0 ? "" : ",").append("{\"Id\":").append(id)
					.append(",\"Name\":\"n").append(id).append("\",\"Content\":\"c").append(id).append("\",\"WidgetId\":null}");
		}
		return json.toString();
	}

	private static int id(int position) {
		// Reads the server id at a position of the combined list, where public entries come before
		// private ones.
		return CannedResponse.getAll().get(position).Id;
	}

	@Test
	public void refreshReplacesListsKeepsAllOrderedPublicFirstAndMarksFetched() throws Exception {
		assertTrue(CannedResponse.shouldFetch());
		// Two public entries and one private one give the combined order 1, 2, 3.
		refresh(true, "1,2", "3");
		assertFalse(CannedResponse.shouldFetch());
		assertTrue(CannedResponse.sIsAdmin);
		assertEquals(3, CannedResponse.getAll().size());
		// isPublic takes a position in the combined list: position 1 holds public id 2 and
		// position 2 holds private id 3.
		assertTrue(CannedResponse.isPublic(1));
		assertFalse(CannedResponse.isPublic(2));
		assertEquals(3, CannedResponse.getPrivate().get(0).Id);
		// An entry's string form is its content, "c3" for id 3.
		assertEquals("c3", CannedResponse.getAll().get(2).toString());

		CannedResponse second = CannedResponse.getAll().get(1);
		// Local ids are non-zero and differ between entries, and a lookup by local id returns the
		// same instance.
		assertNotEquals(0, second.getLocalId());
		assertNotEquals(CannedResponse.getAll().get(0).getLocalId(), second.getLocalId());
		assertSame(second, CannedResponse.get(second.getLocalId()));
		// A local id that matches nothing, such as 0, yields an entry whose server id is 0 rather
		// than null.
		assertEquals(0, CannedResponse.get(0).Id);

		// The chat compose box's adapter is made on the list before a later fetch lands.
		CannedAdapter compose = new CannedAdapter(RuntimeEnvironment.getApplication(), android.R.layout.simple_dropdown_item_1line, true, CannedResponse.getAll());
		// The adapter was made over the list returned before this refresh, yet it sees the single
		// new private entry, so that list instance is updated rather than swapped out.
		refresh(false, "", "4");
		assertFalse(CannedResponse.sIsAdmin);
		assertEquals(1, compose.getCount());
		assertEquals(4, compose.getItem(0).Id);
		assertTrue(CannedResponse.getPublic().isEmpty());
		// Local ids from before a refresh no longer resolve and fall back to the id-0 entry.
		assertEquals(0, CannedResponse.get(second.getLocalId()).Id);

		// Reset clears both the lists and the fetched flag, so the next check asks for a fetch
		// again.
		CannedResponse.reset();
		assertTrue(CannedResponse.shouldFetch());
		assertTrue(CannedResponse.getAll().isEmpty());
	}

	@Test
	public void addSwitchAndDeleteKeepPositionsUnderAll() throws Exception {
		refresh(false, "1", "2");
		CannedResponse added = new CannedResponse();
		// Added as private, the entry goes to the end of the combined list, at position 2 after
		// ids 1 and 2.
		CannedResponse.add(added, false);
		assertNotEquals(0, added.getLocalId());
		assertSame(added, CannedResponse.getAll().get(2));
		assertFalse(CannedResponse.isPublic(2));

		added.Id = 5;
		// Going public moves the entry to the end of the public part, position 1 after id 1, and
		// pushes id 2 to position 2.
		CannedResponse.switchPrivacy(added, true);
		assertTrue(added.isPublic());
		assertEquals(5, id(1));
		assertTrue(CannedResponse.isPublic(1));
		assertEquals(2, id(2));
		assertEquals(1, CannedResponse.getPrivate().size());

		// Deletion is by server id; removing 5 and then 2 leaves only id 1, in the public list.
		CannedResponse.deleteByServerId(5);
		CannedResponse.deleteByServerId(2);
		assertEquals(1, CannedResponse.getAll().size());
		assertEquals(1, CannedResponse.getPublic().size());
		assertTrue(CannedResponse.getPrivate().isEmpty());
	}
}
