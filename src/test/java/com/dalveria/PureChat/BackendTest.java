package com.dalveria.PureChat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.preference.PreferenceManager;

import com.dalveria.PureChat.api.BaseChatServerResult;
import com.dalveria.PureChat.api.PcClient;
import com.dalveria.PureChat.util.ConnectionManager;
import com.dalveria.PureChat.util.PrefsHelper;
import com.google.firebase.provider.FirebaseInitProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import standin.StandIn;

/** Starts the stand-in backend on a loopback port and points the app's debug URL settings at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class BackendTest {
	protected static final String ADA = "ada@harbortea.example", ADA_PW = "tea-admin-1";
	protected static final String BEN = "ben@harbortea.example", BEN_PW = "tea-ops-2";
	protected StandIn backend;
	protected Application app;
	protected ConnectionService service;

	@Before
	public void pointAppAtBackend() throws Exception {
		backend = StandIn.start(0);
		// Each test is a fresh start of the app: no connection attempt carried over from the last.
		ConnectionManager.sInstance = new ConnectionManager();
		app = RuntimeEnvironment.getApplication();
		// Android starts the manifest's providers before the app; Robolectric leaves that to the test.
		Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.dalveria.PureChat.firebaseinitprovider");
		// Robolectric hands bound screens no binder of its own: the host binds them to the real service.
		service = Robolectric.buildService(ConnectionService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, ConnectionService.class), service.onBind(null));
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putBoolean("debug", true)
				.putString("debugUrl", backend.apiUrl())
				.putString("debugTrackingUrl", backend.trackingUrl())
				.putString("debugFileUrl", backend.fileUrl())
				.commit();
		PrefsHelper.init(app);
	}

	@After
	public void stopBackend() throws Exception {
		if (PcClient.getInstance() != null) PcClient.getInstance().logout();
		backend.shutdown();
	}

	/** Like Wait.until, but reads the stand-in's state under its lock, as its request threads write it. */
	protected void until(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
		Wait.until(() -> {
			synchronized (backend.state) {
				return condition.getAsBoolean();
			}
		}, timeoutMs);
	}

	/** Logs in as EntryActivity does once its form is filled, and waits for the hub. */
	protected void login(String user, String password) throws InterruptedException {
		final AtomicBoolean done = new AtomicBoolean();
		PcClient.getInstance().login(user, password, new BaseChatServerResult<String>() {
			@Override
			public void success(String result) {
				done.set(true);
			}
		});
		Wait.until(() -> done.get() && PcClient.getInstance().isConnected(), 15000);
	}
}
