/*
 * Tests the connection's life across screens, the delayed freeze after the service is unbound, and
 * the push channel kept while frozen. They also cover reconnecting on rebind or through the
 * connection job, and logging out. Each test starts from a new ConnectionManager singleton, and
 * checks count hub connections and push channels on the backend and record the
 * SOCKET_STATUS_CHANGED broadcasts. Scheduled delays are passed by advancing the main looper's
 * clock, while settle waits in real time for socket threads.
 */
package com.dalveria.PureChat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.widget.ExpandableListView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dalveria.PureChat.api.PcClient;
import com.dalveria.PureChat.ui.ChatActivity;
import com.dalveria.PureChat.ui.NavigationDrawerFragment;
import com.dalveria.PureChat.ui.VisitorsActivity;
import com.dalveria.PureChat.util.ConnectionJobService;
import com.dalveria.PureChat.util.ConnectionManager;
import com.dalveria.PureChat.util.ConnectionServiceReceiver;
import com.dalveria.PureChat.util.NotificationJobService;
import com.dalveria.PureChat.util.PrefsHelper;
import com.microsoft.signalr.HubConnection;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Screens bind ConnectionService; Robolectric leaves its onUnbind/onRebind/onDestroy to the test, called as Android would. */
public class ConnectionJobsTest extends BackendTest {
	/**
	 * Main looper time advanced to pass the freeze delay after an unbind; the rebind test advances
	 * half of it to land before the freeze.
	 */
	private static final long FREEZE_MS = 10000;

	@Before
	public void freshConnectionManager() {
		// A new singleton keeps the previous test's connection state from carrying over.
		ConnectionManager.sInstance = new ConnectionManager();
	}

	private ActivityController<ChatActivity> openMain() throws InterruptedException {
		login(ADA, ADA_PW);
		ActivityController<ChatActivity> main = Robolectric.buildActivity(ChatActivity.class).setup();
		ExpandableListView rooms = main.get().findViewById(R.id.rooms_fragment);
		// One room in the queue group shows the room list has loaded over the live connection.
		Wait.until(() -> rooms.getExpandableListAdapter().getChildrenCount(0) == 1, 10000);
		return main;
	}

	private List<Boolean> socketStates() {
		// A copy-on-write list lets the test read the states while broadcasts add to them, and
		// keeps the states in arrival order.
		List<Boolean> states = new CopyOnWriteArrayList<>();
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// A broadcast without the extra counts as disconnected.
				states.add(intent.getBooleanExtra("connected", false));
			}
		}, new IntentFilter("SOCKET_STATUS_CHANGED"));
		return states;
	}

	private static void idleFor(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Lets the sockets and the main looper answer for a moment, with the clock standing. */
	private static void settle() throws InterruptedException {
		// The 5000 ms bound is longer than the one second wanted, so it is the condition that ends
		// the wait.
		long end = System.currentTimeMillis() + 1000;
		Wait.until(() -> System.currentTimeMillis() > end, 5000);
	}

	private String channelKey() {
		// The push channel key is the client's connection id followed by "_101".
		return PcClient.getInstance().mConnectionId + "_101";
	}

	@Test
	public void drawerRoundTripKeepsOneConnection() throws Exception {
		ActivityController<ChatActivity> main = openMain();
		HubConnection hub = PcClient.getInstance().hubConnection;
		NavigationDrawerFragment drawer = (NavigationDrawerFragment) main.get().getSupportFragmentManager()
				.findFragmentById(R.id.navigation_drawer);
		// The steps follow Android's order for opening another screen and coming back: pause main,
		// create visitors, stop main, back, pause visitors, restart main, then stop and destroy
		// visitors.
		shadowOf(drawer.getListView()).performItemClick(NavigationDrawerFragment.POS_VISITORS);
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(VisitorsActivity.class.getName(), next.getComponent().getClassName());
		main.pause();
		ActivityController<VisitorsActivity> visitors = Robolectric.buildActivity(VisitorsActivity.class, next).setup();
		main.stop();
		visitors.get().onBackPressed();
		visitors.pause();
		main.restart().resume();
		visitors.stop().destroy();
		settle();
		// The same hub instance and a single backend connection show the round trip never
		// reconnected.
		assertSame(hub, PcClient.getInstance().hubConnection);
		assertTrue(PcClient.getInstance().isConnected());
		assertEquals(1, backend.hubConnections());
		assertEquals(ConnectionJobService.class.getName(), app.getSystemService(JobScheduler.class)
				.getPendingJob(ConnectionJobService.JOB_ID).getService().getClassName());
	}

	@Test
	public void leavingEveryScreenFreezesAndComingBackReconnects() throws Exception {
		// a start whose id file an interrupted write left empty makes a new id
		new java.io.FileOutputStream(new java.io.File(app.getFilesDir(), "uniqueId.txt")).close();
		PcClient.init(app);
		assertFalse(PcClient.getInstance().mConnectionId.isEmpty());
		PrefsHelper.getInstance().setDeviceToken("device-token-1");
		ActivityController<ChatActivity> main = openMain();
		List<Boolean> states = socketStates();
		main.pause().stop();
		// The test delivers the unbind itself, after the screen has stopped.
		service.onUnbind(null);
		idleFor(FREEZE_MS);
		// Past the freeze delay, the hub is closed, a disconnected broadcast is sent and a push
		// channel is registered with the stored device token.
		Wait.until(() -> backend.pushChannels().containsKey(channelKey()) && backend.hubConnections() == 0
				&& states.contains(false), 10000);
		assertEquals("device-token-1", backend.pushChannels().get(channelKey())
				.getAsJsonObject("channelDetails").get("deviceToken").getAsString());
		settle();
		// The count is still zero after settling, so nothing reconnected on its own while frozen.
		assertEquals(0, backend.hubConnections());

		main.restart().resume();
		// Rebinding reconnects and removes the push channel.
		service.onRebind(null);
		Wait.until(() -> PcClient.getInstance().isConnected() && backend.pushChannels().isEmpty(), 10000);
		assertEquals(1, backend.hubConnections());
	}

	@Test
	public void droppedHubReconnectsAndChatListIsCurrent() throws Exception {
		ActivityController<ChatActivity> main = openMain();
		ExpandableListView rooms = main.get().findViewById(R.id.rooms_fragment);
		List<Boolean> states = socketStates();
		backend.dropHubConnections();
		// Polls up to 500 times at 20 ms, about 10 s, for the backend to see the drop.
		for (int i = 0; i < 500 && backend.hubConnections() > 0; i++) Thread.sleep(20);
		backend.visitorStartsChat(backend.visitorArrives("widget-shop", null, "https://shop.example/tea"), "Dora");
		Wait.until(() -> PcClient.getInstance().isConnected() && rooms.getExpandableListAdapter().getChildrenCount(0) == 2,
				15000);
		assertEquals(1, backend.hubConnections());
		// Exactly one disconnected broadcast and then one connected broadcast.
		assertEquals(List.of(false, true), states);
	}

	@Test
	public void connectionJobReconnectsOnlyALoggedInUser() throws Exception {
		login(ADA, ADA_PW);
		List<Boolean> states = socketStates();
		service.onUnbind(null);
		idleFor(FREEZE_MS);
		Wait.until(() -> backend.hubConnections() == 0 && states.contains(false), 10000);
		// the notification job has no work left once it returns, and schedules its next run
		assertFalse(Robolectric.buildService(NotificationJobService.class).create().get().onStartJob(null));
		runConnectionJob();
		// Job id 0 is then pending for the notification job service.
		assertEquals(NotificationJobService.class.getName(), app.getSystemService(JobScheduler.class)
				.getPendingJob(0).getService().getClassName());
		// the channel is gone once the new connection's identify has been handled; a handler still
		// queued at logout would start the stopped hub again
		Wait.until(() -> PcClient.getInstance().isConnected() && backend.hubConnections() == 1
				&& backend.pushChannels().isEmpty(), 10000);

		PcClient.getInstance().logout();
		Wait.until(() -> backend.hubConnections() == 0, 10000);
		// After logout, running the connection job must not start a hub again.
		runConnectionJob();
		settle();
		assertEquals(0, backend.hubConnections());
		assertFalse(PcClient.getInstance().isConnected());
	}

	private void runConnectionJob() {
		// The receiver schedules the connection job, and the test then starts that job itself and
		// does not wait for the scheduler.
		new ConnectionServiceReceiver().onReceive(app, new Intent());
		assertEquals(ConnectionJobService.class.getName(), app.getSystemService(JobScheduler.class)
				.getPendingJob(ConnectionJobService.JOB_ID).getService().getClassName());
		Robolectric.buildService(ConnectionJobService.class).create().get().onStartJob(null);
	}

	@Test
	public void rebindCancelsThePendingFreezeOrReconnects() throws Exception {
		login(ADA, ADA_PW);
		service.onUnbind(null);
		// Rebinding halfway through the delay, then advancing a whole delay, shows the pending
		// freeze was cancelled: no channel and still one connection.
		idleFor(FREEZE_MS / 2);
		service.onRebind(null);
		idleFor(FREEZE_MS);
		settle();
		assertTrue(backend.pushChannels().isEmpty());
		assertEquals(1, backend.hubConnections());

		List<Boolean> states = socketStates();
		service.onUnbind(null);
		idleFor(FREEZE_MS);
		Wait.until(() -> backend.pushChannels().containsKey(channelKey()) && states.contains(false), 10000);
		// A rebind after the freeze has completed reconnects and removes the channel.
		service.onRebind(null);
		Wait.until(() -> PcClient.getInstance().isConnected() && backend.pushChannels().isEmpty(), 10000);
	}

	@Test
	public void logoutDuringTheTimeoutLeavesNothingRunning() throws Exception {
		login(ADA, ADA_PW);
		service.onUnbind(null);
		PcClient.getInstance().logout();
		// Logging out stops the connection service.
		assertEquals(ConnectionService.class.getName(),
				shadowOf(app).getNextStoppedService().getComponent().getClassName());
		// The service's destruction is delivered by hand, as Android would after the stop.
		service.onDestroy();
		idleFor(FREEZE_MS);
		settle();
		assertTrue(backend.pushChannels().isEmpty());
		assertEquals(0, backend.hubConnections());
		// Even once the freeze delay has passed, the backend logs show no channel creation.
		assertFalse(backend.state.logs.toString().contains("Create Channel"));
	}
}
