package com.dalveria.PureChat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalveria.PureChat.api.PcClient;
import com.dalveria.PureChat.api.models.HistoryActivity;
import com.dalveria.PureChat.api.models.HistorySession;
import com.dalveria.PureChat.api.models.VisitorSession;
import com.dalveria.PureChat.ui.VisitorListFragment;
import com.dalveria.PureChat.util.PrefsHelper;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class VisitorRulesTest extends BackendTest {

	/** A hub session map as Gson hands it to the visitor list. */
	private static ArrayList<LinkedTreeMap> batch(String uid, String widgetId, String page, boolean active) {
		return new Gson().fromJson("[{i:'1', a:'7', s:'s', p:'" + page + "', e:" + active + ", at:{widgetId:'" + widgetId
				+ "', widgetName:'w'}, b:{n:1, i:'" + uid + "', v:1}}]", ArrayList.class);
	}

	private static List<String> listed() {
		List<String> rows = new ArrayList<>();
		for (VisitorSession session : VisitorListFragment.sessions) {
			rows.add(session.Visitor.VisitorUID + session.getCurrentPageText());
		}
		return rows;
	}

	@Test
	public void sessionsMergeByVisitorAndSkipInaccessibleWidgets() throws Exception {
		login(ADA, ADA_PW);
		// the operator's websites come with the hub's operator status, after the login
		Wait.until(() -> PcClient.getInstance().mUserInfo != null, 10000);
		VisitorListFragment.sessions.clear();
		// a visitor to open, asked for by a notice after the list was closed
		VisitorListFragment.visitorId = "b";
		VisitorListFragment.updateVisitorSessions(batch("a", "widget-shop", "http://x/1", true));
		VisitorListFragment.updateVisitorSessions(batch("b", "widget-help", "http://x/2", true));
		VisitorListFragment.updateVisitorSessions(batch("a", "widget-shop", "http://x/3", true));
		assertEquals(List.of("a/3", "b/2"), listed());
		// an active visitor on a website the operator can't see is not listed
		VisitorListFragment.updateVisitorSessions(batch("c", "widget-other", "http://x/4", true));
		assertEquals(List.of("a/3", "b/2"), listed());
		// but a departure there still removes the visitor
		VisitorListFragment.updateVisitorSessions(batch("a", "widget-other", "http://x/5", false));
		assertEquals(List.of("b/2"), listed());
		// no screen is there to open it; it waits for one
		Wait.until(() -> true, 0);
		assertEquals("b", VisitorListFragment.visitorId);
		VisitorListFragment.visitorId = null;
		// a session on no website is not listed, and later changes still are
		ArrayList<LinkedTreeMap> noWebsite = batch("d", "widget-shop", "http://x/6", true);
		noWebsite.get(0).remove("at");
		VisitorListFragment.updateVisitorSessions(noWebsite);
		assertEquals(List.of("b/2"), listed());
		VisitorListFragment.updateVisitorSessions(batch("b", "widget-help", "http://x/2", false));
		assertTrue(listed().isEmpty());
	}

	@Test
	public void cleanListKeepsFirstSessionPerVisitorAndDropsHiddenWebsites() {
		VisitorListFragment.sessions.clear();
		for (String[] s : new String[][]{{"a", "widget-shop", "1"}, {"b", "widget-help", "2"}, {"a", "widget-help", "3"}, {"c", "widget-shop", "4"}}) {
			VisitorListFragment.sessions.add(new VisitorSession(batch(s[0], s[1], "http://x/" + s[2], true).get(0)));
		}
		VisitorListFragment.cleanList();
		assertEquals(List.of("a/1", "b/2", "c/4"), listed());
		PrefsHelper.sPrefsHelper.setVisitorWidgetEnabled("widget-shop", false);
		VisitorListFragment.cleanList();
		assertEquals(List.of("b/2"), listed());
	}

	@Test
	public void historyParsing() {
		LinkedTreeMap map = new Gson().fromJson("{sessionId:'s-9', startTimeTicks:1000, lastCheckinTimeTicks:2000, referer:'https://www.search.example/q', activity:["
				+ "{id:'1', url:'https://www.shop.example/tea/', timeStamp:'2026-01-01T10:00:00.000Z', lastCheckinTime:'2026-01-01T10:02:05.000Z', type:0},"
				+ "{id:'2', url:'https://api.example/transcripts/view/2001', timeStamp:'x', lastCheckinTime:'y', type:3},"
				+ "{id:'3', url:'https://api.example/transcripts/view/2002', timeStamp:'x', lastCheckinTime:'y', type:2}]}", LinkedTreeMap.class);
		HistorySession session = new HistorySession(map);
		// the session takes the type of its last chat or e-mail
		assertEquals(2, session.HistoryType);
		assertEquals("Conversation", session.getHistoryTitle());
		assertEquals(2000, session.LastCheckinTimeTicks);
		assertFalse(session.isDirect());
		assertEquals("Referral", session.getRefererString());
		assertEquals("search.example/q", session.getFormattedRefererString());
		HistoryActivity page = session.Activity.get(0);
		assertEquals("/tea/", page.getCurrentPageText());
		assertEquals("02:05", page.getFormattedTime());
		HistoryActivity chat = session.Activity.get(2);
		assertEquals("Chat Transcript", chat.getCurrentPageText());
		assertEquals("2002", chat.TranscriptID);
		assertEquals("", chat.getFormattedTime());
	}
}
