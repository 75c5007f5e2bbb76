package com.dalveria.PureChat.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.RingtonePreference;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;

import com.dalveria.PureChat.AppTracker;
import com.dalveria.PureChat.ConnectionService;
import com.dalveria.PureChat.PcConsts;
import com.dalveria.PureChat.PreferenceScreenHolder;
import com.dalveria.PureChat.PureChat;
import com.dalveria.PureChat.R;
import com.dalveria.PureChat.api.PcClient;
import com.dalveria.PureChat.api.RestClient;
import com.dalveria.PureChat.api.models.EventType;
import com.dalveria.PureChat.util.PrefsHelper;
import com.dalveria.PureChat.view.Utilities;

import java.util.List;

/**
 * Settings screen. It uses a single list built in onPostCreate unless the device is an extra-large
 * tablet on Honeycomb or later, where headers and GeneralPreferenceFragment are used. Either way
 * it serves as the PreferenceScreenHolder passed to initialize.
 */
public class SettingsActivity extends PreferenceActivity
		implements PreferenceScreenHolder, SharedPreferences.OnSharedPreferenceChangeListener {
	private static final String TAG = "Settings";

	public static final int ICON_SIZE = 100;

	// intent extra; when false, the logout and account settings are hidden and the service is not bound
	public static final String EXTRA_SHOW_SCHEDULE = "showSchedule";

	// private variable for pulling up debug mode
	private static int easterStep = 0;
	/**
	 * The easter-egg progress is static, so all instances and both listeners share it. onCreate
	 * resets it.
	 */
	private static int easterClickCount = 0;
	private static final String[] mEasterPrefs =
			{ "entersend", "notifications_new_message", "entersend", "notifications_new_message" };
	/**
	 * Step i needs mEasterCounts[i] clicks on mEasterPrefs[i]: entersend 1,
	 * notifications_new_message 1, entersend 2, notifications_new_message 3, which is 7 clicks.
	 * Both arrays must stay the same length because the end test uses mEasterCounts.length.
	 */
	private static final int[] mEasterCounts = { 1, 1, 2, 3 };

	// logout functions
	private static final String PREF_KEY_LOGOUT = "goto_logout";
	private static final int DIALOG_LOGOUT = 1;

	// connection service
	ConnectionService mService;
	boolean mBound = false;
	/**
	 * Read from EXTRA_SHOW_SCHEDULE in onCreate. It is false when the screen is opened from login.
	 */
	private boolean mShouldBind = true; // bind to service or not?

	private Toolbar mToolbar;

	@Override
	protected boolean isValidFragment(String fragmentName) {
		// Only GeneralPreferenceFragment may be loaded from a header.
		return GeneralPreferenceFragment.class.getName().equals(fragmentName);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// This must be set before super.onCreate, because PreferenceActivity builds headers there
		// and onBuildHeaders reads mShouldBind.
		mShouldBind = getIntent().getBooleanExtra(EXTRA_SHOW_SCHEDULE, true);
		super.onCreate(savedInstanceState);
		// restart sequence for pulling up debug
		easterStep = easterClickCount = 0;
		// mToolbar is assigned by the setContentView override that PreferenceActivity calls inside
		// super.onCreate, so it is only non-null after that call.
		mToolbar.setTitle(getTitle());
	}

	/**
	 * Wraps whatever layout PreferenceActivity asks for inside settings_activity, below the
	 * toolbar, by inflating it into content_wrapper.
	 */
	@Override
	public void setContentView(int layoutResID) {
		LayoutInflater inflater = LayoutInflater.from(this);
		// The throwaway LinearLayout parent lets the root's layout params resolve without
		// attaching it to anything.
		ViewGroup root = (ViewGroup) inflater.inflate(R.layout.settings_activity, new LinearLayout(this), false);

		mToolbar = root.findViewById(R.id.toolbar);
		// The navigation button closes the screen rather than opening a drawer.
		Drawable d = sizeIcon(R.drawable.hamburger);
		mToolbar.setNavigationIcon(d);
		mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		ViewGroup parent = root.findViewById(R.id.content_wrapper);
		inflater.inflate(layoutResID, parent, true);
		getWindow().setContentView(root);
	}

	@SuppressWarnings("deprecation")
	private Drawable sizeIcon(int res) {
		Bitmap bitmap = ((BitmapDrawable) (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? getResources().getDrawable(res, null)
				: getResources().getDrawable(res))).getBitmap();
		// Scale it to our icon size
		bitmap = Bitmap.createScaledBitmap(bitmap, ICON_SIZE, ICON_SIZE, true);
		return new BitmapDrawable(getResources(), bitmap);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Runs after super.onCreate has set up the list, so the simple screen can be filled in.
		setupSimplePreferencesScreen();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// CALLBACK FOR SHARPEDPREFERENCE CHANGES
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefs.registerOnSharedPreferenceChangeListener(this);

		if (mShouldBind) {
			bindToService();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		AppTracker.start(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		AppTracker.stop(this);
		// CALLBACK FOR SHARPEDPREFERENCE CHANGES
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefs.unregisterOnSharedPreferenceChangeListener(this);

		unBindService();
	}

	/**
	 * Access the service through a {@link ServiceConnection}.
	 * 
	 * @return True if access is successful
	 */
	public boolean bindToService() {
		// bind to service, and start service initially if needed
		Intent service = ConnectionService.getStartIntent(this);
		// Starting the service as well as binding keeps it alive after this screen unbinds in
		// onStop.
		startService(service); // start initially if needed
		return bindService(service, mConnection, Context.BIND_AUTO_CREATE);
	}

	protected void unBindService() {
		if (isBound() == true) {
			unbindService(mConnection);
			mBound = false;
			mService = null;
		}
	}

	protected boolean isBound() {
		return mBound;
	}

	/** Defines callbacks for service binding, passed to bindService() */
	private ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {

			// We've bound to LocalService, cast the IBinder and get LocalService instance
			ConnectionService.LocalBinder binder = (ConnectionService.LocalBinder) service;
			// mService is only usable while mBound is true. Disconnect and unBindService clear
			// both.
			mService = binder.getService();
			mBound = true;
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			mBound = false;
			mService = null;
		}

	};

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Shows the simplified settings UI if the device configuration (any form factor other than a tablet) dictates that
	 * it should be shown.
	 */
	@SuppressWarnings("deprecation")
	private void setupSimplePreferencesScreen() {
		// In two-pane mode the fragments build their own screens from the headers.
		if (!isSimplePreferences(this)) {
			return;
		}
		PreferenceCategory catNotification = new PreferenceCategory(this);
		catNotification.setTitle(R.string.pref_header_chat);
		PreferenceCategory catAbout = null;

		// In the simplified UI, fragments are not used at all and we instead
		// use the older PreferenceActivity APIs.

		addPreferencesFromResource(R.xml.pref_notification);

		// Notification prefs come first, then About, then Account. Each category is added to the
		// screen before its resource, so the resource's prefs appear under it.
		catAbout = new PreferenceCategory(this);
		catAbout.setTitle(R.string.about);
		getPreferenceScreen().addPreference(catAbout);
		addPreferencesFromResource(R.xml.pref_about);

		// The account category, including logout, is only shown when not opened from login.
		if (mShouldBind) {
			PreferenceCategory catAccount = new PreferenceCategory(this);
			catAccount.setTitle(R.string.pref_header_account);
			getPreferenceScreen().addPreference(catAccount);
			addPreferencesFromResource(R.xml.pref_account);
		}

		// Must run after every resource is loaded so findPreference can see the keys.
		initialize(this, getIntent());
	}

	/**
	 * Does all of the initialization we need for all the preferences for both the headers ui and the simple ui
	 */
	protected static void initialize(final PreferenceScreenHolder preferenceHolder, Intent intent) {
		// Shared by the simple screen and each fragment. Every lookup tolerates a missing key,
		// because a fragment's screen holds only its own resource.
		PreferenceScreen screen = preferenceHolder.getScreen();
		// remove logout on login activity
		if (!intent.getBooleanExtra(EXTRA_SHOW_SCHEDULE, true)) {
			// Same extra and default as mShouldBind.
			removePreference(screen, PREF_KEY_LOGOUT);
		}

		// add logout click listener
		Preference.OnPreferenceClickListener listener = new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference pref) {
				if (PREF_KEY_LOGOUT.equals(pref.getKey())) {
					// A managed dialog, built by onCreateDialog for DIALOG_LOGOUT.
					preferenceHolder.getContext().showDialog(DIALOG_LOGOUT);
					return true;
				}
				return false;
			}
		};
		Preference logoutPref = screen.findPreference(PREF_KEY_LOGOUT);
		if (logoutPref != null) {
			logoutPref.setOnPreferenceClickListener(listener);
		}

		// add about version number click listener
		Preference aboutPref = screen.findPreference("goto_about");
		if (aboutPref != null) {
			final Activity activity = preferenceHolder.getContext();
			String versionName = Utilities.getAppVersionName(activity);
			aboutPref.setSummary(String.format(activity.getResources().getString(R.string.version_versionname),
					versionName));
			aboutPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					Utilities.showAboutDialog(activity);
					// Returning false lets normal preference click handling still run.
					return false;
				}
			});
		}

		// remove vibrate for device type 3
		if (PcConsts.DeviceType.DEVICE_TYPE == 3) {
			// Removed before the summaries are bound below, so binding then finds nothing for this
			// key.
			Preference vibratePref = screen.findPreference("notifications_new_message_vibrate");
			if (vibratePref != null) {
				screen.removePreference(vibratePref);
			}
		}

		// setup easter egg
		setupEasterEgg(preferenceHolder);

		// Bind the summaries of EditText/List/Dialog/Ringtone preferences to
		// their values. When their values change, their summaries are
		// updated to reflect the new value, per the Android Design
		// guidelines.
		bindPreferenceSummaryToValue(screen, "notifications_new_message_ringtone");
		// The easter egg is set up before these, so the debug prefs it may append get their own
		// summaries in revealEasterEgg.
		bindPreferenceSummaryToValue(screen, "notifications_new_chat_ringtone");
		bindPreferenceSummaryToValue(screen, "notifications_new_message_vibrate");
	}

	/**
	 * Sets up the easter egg listening method for different devices and if debugging was already turned on or not
	 */
	protected static void setupEasterEgg(final PreferenceScreenHolder preferenceHolder) {
		// check if debug mode is hidden
		if (PrefsHelper.sPrefsHelper.getDebugModeHidden()) {
			// Attaching these listeners replaces any other click listener on the two prefs. When
			// debug mode is not hidden, the debug category is appended at once.
			PreferenceScreen screen = preferenceHolder.getScreen();
			EasterClickListener listener = new EasterClickListener(preferenceHolder);
			Preference pref;
			pref = screen.findPreference("entersend");
			if (pref != null) {
				pref.setOnPreferenceClickListener(listener);
			}
			pref = screen.findPreference("notifications_new_message");
			if (pref != null) {
				pref.setOnPreferenceClickListener(listener);
			}
		} else {
			// if not hidden, show right now
			revealEasterEgg(preferenceHolder);
		}
	}

	/**
	 * A missing key is ignored.
	 */
	protected static void removePreference(PreferenceScreen screen, String key) {
		Preference pref = screen.findPreference(key);
		if (pref != null) {
			screen.removePreference(pref);
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public boolean onIsMultiPane() {
		// With ALWAYS_SIMPLE_PREFS false this is true only for an extra-large screen on Honeycomb
		// or later.
		return isXLargeTablet(this) && !isSimplePreferences(this);
	}

	/**
	 * Check to see if we are using a tablet component or a phone
	 */
	private static boolean isXLargeTablet(Context context) {
		// The size bits of screenLayout; XLARGE is the largest size class.
		return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
	}

	/**
	 * Determines whether the simplified settings UI should be shown. This is true if we are not looking at an
	 * extra-large tablet.
	 */
	private static boolean isSimplePreferences(Context context) {
		// Pre-Honeycomb has no preference fragments, so it always gets the simple screen.
		return ALWAYS_SIMPLE_PREFS || Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB || !isXLargeTablet(context);
	}

	/**
	 * Setting this true forces the simple screen on every device.
	 */
	private static final boolean ALWAYS_SIMPLE_PREFS = false;

	@SuppressWarnings("deprecation")
	@Override
	public void onBuildHeaders(List<Header> target) {
		// In simple mode no headers are loaded and onPostCreate builds the list instead.
		if (!isSimplePreferences(this)) {
			loadHeadersFromResource(R.xml.pref_headers, target);
			if (mShouldBind) {
				// Mirrors the account category rule in setupSimplePreferencesScreen.
				loadHeadersFromResource(R.xml.pref_header_account, target);
			}
		}
	}

	/**
	 * Helper to bind preference change listener to existing preference values.
	 */
	private static void bindPreferenceSummaryToValue(PreferenceScreen screen, String key) {
		// Reads the stored value as a String with "" as default. For a ringtone, "" shows the
		// silent summary.
		Preference preference = screen.findPreference(key);
		if (preference != null) {
			// Set the listener to watch for value changes.
			preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);

			// Trigger the listener immediately with the preference's
			// current value.
			sBindPreferenceSummaryToValueListener.onPreferenceChange(preference, PreferenceManager
					.getDefaultSharedPreferences(preference.getContext()).getString(preference.getKey(), ""));
		}
	}

	/**
	 * A preference value change listener that updates the preference's summary to reflect its new value.
	 */
	private static Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = new Preference.OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(Preference preference, Object value) {
			// value must be non-null. Both callers pass a stored or defaulted string.
			String stringValue = value.toString();

			if (preference instanceof ListPreference) {
				AppTracker.trackEvent(EventType.UIInteraction, "List preference setting changed: " + value.toString());
				// For list preferences, look up the correct display value in
				// the preference's 'entries' list.
				ListPreference listPreference = (ListPreference) preference;
				// This is -1 when the value is not among the entry values, which clears the
				// summary.
				int index = listPreference.findIndexOfValue(stringValue);

				// Set the summary to reflect the new value.
				preference.setSummary(index >= 0 ? listPreference.getEntries()[index] : null);

			} else if (preference instanceof RingtonePreference) {
				AppTracker.trackEvent(EventType.UIInteraction, "Notification sound changed");
				// For ringtone preferences, look up the correct display value
				// using RingtoneManager.
				if (TextUtils.isEmpty(stringValue)) {
					// Empty values correspond to 'silent' (no ringtone).
					preference.setSummary(R.string.pref_ringtone_silent);

				} else {
					Ringtone ringtone = RingtoneManager.getRingtone(preference.getContext(), Uri.parse(stringValue));

					if (ringtone == null) {
						// Clear the summary if there was a lookup error.
						preference.setSummary(null);
					} else {
						// Set the summary to reflect the new ringtone display
						// name.
						String name = ringtone.getTitle(preference.getContext());
						preference.setSummary(name);
					}
				}

			} else {
				// For all other preferences, set the summary to the value's
				// simple string representation.
				preference.setSummary(stringValue);
			}
			// Returning true accepts the change so it is persisted.
			return true;
		}
	};

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		AppTracker.trackEvent(EventType.UIInteraction, "Preference changed: " + key);
		// The debug toggle switches between the beta and default URL sets.
		if ("debug".equals(key)) {
			// set debug URL stuff here
			if (PrefsHelper.sPrefsHelper.getDebugModeEnabled()) {
				RestClient.Urls.setBetaUrl();
			} else {
				RestClient.Urls.setDefaultUrl();
			}

		} else if ("debugUrl".equals(key) || "debugTrackingUrl".equals(key) || "debugFileUrl".equals(key)) {

			// Each non-empty override is applied, whichever of the three keys changed, and the
			// others keep their current values. The defaults are restored only if debug is off or
			// all three overrides are empty.
			PureChat.DEBUG = PrefsHelper.sPrefsHelper.getDebugModeEnabled();
			if (PureChat.DEBUG) {
				// debug mode on

				// set urls
				boolean changedUrl = false;
				String url = PrefsHelper.sPrefsHelper.getDebugUrl();
				if (!TextUtils.isEmpty(url)) {
					RestClient.Urls.PURE_SERVER_URL = url;
					changedUrl = true;
				}
				url = PrefsHelper.sPrefsHelper.getDebugTrackingUrl();
				if (!TextUtils.isEmpty(url)) {
					RestClient.Urls.PURE_TRACKING_URL = url;
					changedUrl = true;
				}
				url = PrefsHelper.sPrefsHelper.getDebugFileUrl();
				if (!TextUtils.isEmpty(url)) {
					RestClient.Urls.PURE_FILE_URL = url;
					changedUrl = true;
				}
				// don't do the below calculations if set those
				if (changedUrl) {
					return;
				}
			}

			// fall back to the default URLs
			RestClient.Urls.setDefaultUrl();
		} else if ("debugMockVer".equals(key)) {

			// Read straight from preferences with false as default.
			PureChat.DEBUG_MOCK_VER = PrefsHelper.getPreferences().getBoolean("debugMockVer", false);
		}
	}

	/**
	 * Turns on Easter Egg mode, in which debug options are visible within the settings screen.
	 * 
	 * @param preferenceHolder
	 */
	private static void revealEasterEgg(PreferenceScreenHolder preferenceHolder) {
		// The debug category is always appended at the bottom of the holder's current screen.
		AppTracker.trackEvent(EventType.UIInteraction, "Easter Egg revealed");
		PrefsHelper.sPrefsHelper.showDebugMode();
		PreferenceScreen screen = preferenceHolder.getScreen();
		PreferenceCategory catDebug = new PreferenceCategory(preferenceHolder.getContext());
		// The category is added before pref_debug so the debug prefs appear under it.
		catDebug.setTitle("Debug");
		// easter eggs always add categories to the bottom
		screen.addPreference(catDebug);
		// add debug settings
		preferenceHolder.addPreferences(R.xml.pref_debug);
		// Bound after adding the resource so the keys exist.
		bindPreferenceSummaryToValue(screen, "debugUrl");
		bindPreferenceSummaryToValue(screen, "debugTrackingUrl");
		bindPreferenceSummaryToValue(screen, "debugFileUrl");
		bindPreferenceSummaryToValue(screen, "debugFreezeTimeout");
		bindPreferenceSummaryToValue(screen, "debugApiVer");
		bindPreferenceSummaryToValue(screen, "debugProtVer");
		bindPreferenceSummaryToValue(screen, "debugServerVer");
	}

	@Override
	public PreferenceScreen getScreen() {
		return getPreferenceScreen();
	}

	@Override
	public void addPreferences(int resourceId) {
		addPreferencesFromResource(resourceId);
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle bundle) {
		// Only DIALOG_LOGOUT is known. Any other id yields null.
		Dialog dialog;
		switch (id) {
			case DIALOG_LOGOUT:
				PcAlertDialogBuilder builder = new PcAlertDialogBuilder(this);
				builder.setTitle(R.string.dialog_logout_title).setMessage(R.string.dialog_logout_message)
						.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// delete the stored credentials and any parameters set
								PcClient.getInstance().logout();

								// reset service if bound
								if (mBound && mService != null) {
									// Only set while bound. When opened from login nothing was
									// bound, so this is skipped.
									mService.onLogout();
								}

								// restart entry activity
								Intent intent = new Intent(SettingsActivity.this, EntryActivity.class);
								// CLEAR_TOP drops activities above an existing EntryActivity, so
								// the app restarts at entry after logout.
								intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								// Logout of the client and the service both happen before the
								// screen closes and entry restarts.
								finish();
								startActivity(intent);
							}
						})
						.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
				dialog = builder.create();
				break;
			default:
				dialog = null;
		}
		return dialog;
	}

	@Override
	public Activity getContext() {
		return this;
	}

	/**
	 * Base fragment that exposes its preference screen through {@link PreferenceScreenHolder}.
	 */
	private abstract static class PreferenceHolderFragment extends PreferenceFragment implements PreferenceScreenHolder {

		/**
		 * Lets initialize and the easter egg work on a fragment's screen exactly as on the
		 * activity's.
		 */
		@Override
		public PreferenceScreen getScreen() {
			return getPreferenceScreen();
		}

		@Override
		public void addPreferences(int resourceId) {
			addPreferencesFromResource(resourceId);
		}

		@Override
		public Activity getContext() {
			return getActivity();
		}
	}

	/**
	 * This fragment shows general preferences only. It is used when the activity is showing a two-pane settings UI.
	 */
	public static class GeneralPreferenceFragment extends PreferenceHolderFragment {

		/**
		 * Fragment for one header. Its "content" argument selects the about, notifications or
		 * account resource.
		 */
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			Bundle args = getArguments();
			String type = args.getString("content");
			int resourceId = 0;
			if ("about".equals(type)) {
				resourceId = R.xml.pref_about;
			} else if ("notifications".equals(type)) {
				resourceId = R.xml.pref_notification;
			} else if ("account".equals(type)) {
				resourceId = R.xml.pref_account;
			}
			addPreferencesFromResource(resourceId);
			// Uses the host activity's intent so the login rule for logout applies here too.
			initialize(this, getActivity().getIntent());
		}
	}

	/**
	 * Steps through the static easter-egg sequence. Each listener holds the holder that the debug
	 * prefs get appended to.
	 */
	static class EasterClickListener implements Preference.OnPreferenceClickListener {

		/**
		 * We add a preference click listener to a preference that will reveal the debug mode in the settings activity.
		 * This starts up a part of the easter egg. When the last easter egg button is pressed the debug result will show
		 **/
		PreferenceScreenHolder preferenceHolder;

		EasterClickListener(PreferenceScreenHolder holder) {
			preferenceHolder = holder;
		}

		@Override
		public boolean onPreferenceClick(Preference preference) {
			String key = preference.getKey();
			// Any click on the wrong key resets to step 0. At step 1, clicking entersend resets
			// and is not counted as the first click.
			if (mEasterPrefs[easterStep].equals(key)) {
				// The count never reaches the target here, because it is reset to 0 as soon as it
				// does.
				if (easterClickCount < mEasterCounts[easterStep]) {
					easterClickCount++;
					if (easterClickCount == mEasterCounts[easterStep]) {
						// move to next step
						easterClickCount = 0;
						easterStep++;
						// After the reveal the sequence restarts at 0, and the listeners stay
						// attached.
						if (easterStep == mEasterCounts.length) {
							// reached end
							revealEasterEgg(preferenceHolder);
							easterStep = 0;
						}
					}
				}
			} else {
				// missed it, start all over again
				easterStep = easterClickCount = 0;
			}
			// Returning false keeps the normal click behaviour, such as toggling, of the
			// preference.
			return false;
		}
	}

}
