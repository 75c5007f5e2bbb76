/*
 * Settings screen built on a PreferenceFragment: it inflates its own layout of switches, plan and
 * schedule summaries, then appends ringtone and vibrate preferences from XML whose summaries
 * follow their stored values. Switch changes are written straight to PrefsHelper, and each change
 * also feeds a switch sequence that reveals a debug section where the server, tracking and file
 * URLs can be edited in place. Plan and schedule data come from asynchronous RestClient calls made
 * on view creation and again on each resume, each call toggling one shared loading view. While the
 * fragment is resumed, a local broadcast receiver refreshes the chat quota from account-change
 * events. The host activity must implement PcSettingsFragmentListener.
 */
package com.dalveria.PureChat.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.RingtonePreference;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dalveria.PureChat.AppTracker;
import com.dalveria.PureChat.PureChat;
import com.dalveria.PureChat.R;
import com.dalveria.PureChat.api.ApiResult;
import com.dalveria.PureChat.api.RestClient;
import com.dalveria.PureChat.api.models.AvailabilitySettings;
import com.dalveria.PureChat.api.models.EventType;
import com.dalveria.PureChat.api.models.GetPlanWithLimitsDto;
import com.dalveria.PureChat.api.models.MobileUserSettings;
import com.dalveria.PureChat.api.models.Widget;
import com.dalveria.PureChat.util.PrefsHelper;
import com.dalveria.PureChat.view.SettingsSummary;
import com.dalveria.PureChat.view.SmsView;

public class PcSettingsFragment extends PreferenceFragment implements View.OnClickListener {
	private static final String TAG = "PcSettingsFragment";

	/**
	 * Request code that onActivityResult matches to recognise a confirmed logout.
	 */
	private static final int DIALOG_LOGOUT = 10;

	/**
	 * Host activity, set by the cast in onAttach and cleared to null in onDetach.
	 */
	private PcSettingsFragmentListener mListener;

	/**
	 * Parallel to mEasterPrefs: step i needs mEasterCounts[i] consecutive changes of the switch
	 * keyed mEasterPrefs[i]. Unlocking therefore takes enter-send once, new-message once,
	 * enter-send twice, then new-message three times, seven changes in all.
	 */
	private static final int[] mEasterCounts = { 1, 1, 2, 3 };
	private static final String[] mEasterPrefs = { "entersend", "notifications_new_message", "entersend", "notifications_new_message" };
	/**
	 * Progress through the unlock sequence; static, so it carries over between fragment instances
	 * in the same process.
	 */
	private static int easterStep = 0;
	private static int easterClickCount = 0;

	private SwitchCompat mDebugSwitch;
	private SwitchCompat mEnterSwitch;
	private SwitchCompat mNewMessageSwitch;
	private SwitchCompat mAvailabilitySwitch;
	private TextView mDebugUrl;
	private TextView mDebugFileUrl;
	private TextView mDebugTrackingUrl;
	private LinearLayout mDebugLayout;
	private View mLoadingView;
	private SettingsSummary mPlan;
	private SettingsSummary mSchedule;
	private View mChatsQuotaView;
	private TextView mChatsUsed;
	private ProgressBar mChatQuotaProgress;
	/**
	 * Last plan received, cached so an account-change broadcast can update the used-chat count
	 * without another request.
	 */
	private GetPlanWithLimitsDto mPlanInfo;
	private SmsView mSmsView;

	private TextView mVibrateText;

	private TextView mVibrate;

	private TextView mChatRingtone;
	private TextView mChatRingtoneText;

	private TextView mMessageRingtone;

	private TextView mMessageRingtoneText;

	/**
	 * Created anew on each resume and unregistered on each pause.
	 */
	private BroadcastReceiver mUserReceiver;

	/**
	 * The arguments bundle is empty; nothing in this fragment reads it.
	 */
	public static PcSettingsFragment newInstance() {
		PcSettingsFragment fragment = new PcSettingsFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// This makes sure that the container activity has implemented
		// the callback interface. If not, it throws an exception
		try {
			mListener = (PcSettingsFragmentListener)activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement PcSettingsFragmentListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mListener = null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			final Bundle savedInstanceState) {
		View view = inflater
				.inflate(R.layout.fragment_pc_settings, container, false);

		mPlan = view.findViewById(R.id.plan);
		mSchedule = view.findViewById(R.id.schedule);

		view.findViewById(R.id.schedule_root).setOnClickListener(this);
		view.findViewById(R.id.edit_scheds).setOnClickListener(this);

		mChatsQuotaView = view.findViewById(R.id.chatsQuotaView);
		mChatQuotaProgress = view
				.findViewById(R.id.chatQuotaProgressBar);
		mChatsUsed = view.findViewById(R.id.chatsUsed);
		mLoadingView = view.findViewById(R.id.progressContainer);

		view.findViewById(R.id.logout).setOnClickListener(this);

		mDebugLayout = view.findViewById(R.id.debug);
		// The debug section starts visible only when the stored preference says it is not hidden.
		showDebug(!PrefsHelper.sPrefsHelper.getDebugModeHidden());

		mEnterSwitch = view.findViewById(R.id.enter_switch);
		mEnterSwitch.setChecked(PrefsHelper.sPrefsHelper.getEnterSend());
		mEnterSwitch
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						mEnterSwitch.setChecked(isChecked);
						// Each switch reports its key to the unlock sequence before the new value
						// is saved.
						unlockEasterEgg("entersend");
						PrefsHelper.sPrefsHelper.setEnterSend(isChecked);
					}
				});

		mAvailabilitySwitch = view
				.findViewById(R.id.availibility_switch);
		mAvailabilitySwitch.setChecked(PrefsHelper.sPrefsHelper
				.getAvailabiltyNotification());
		mAvailabilitySwitch
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						mAvailabilitySwitch.setChecked(isChecked);
						// This key is not part of the sequence, so toggling availability resets
						// any unlock progress.
						unlockEasterEgg("notifications_available");
						PrefsHelper.sPrefsHelper
								.setAvailabiltyNotification(isChecked);

					}
				});

		mNewMessageSwitch = view
				.findViewById(R.id.new_message_switch);
		mNewMessageSwitch.setChecked(PrefsHelper.sPrefsHelper
				.getNewMessageNotification());
		mNewMessageSwitch
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						mNewMessageSwitch.setChecked(isChecked);
						unlockEasterEgg("notifications_new_message");
						PrefsHelper.sPrefsHelper
								.setNewMessageNotification(isChecked);
						enableMessageNotifications(isChecked);
					}
				});

		mDebugSwitch = view.findViewById(R.id.debug_switch);
		mDebugSwitch.setChecked(PrefsHelper.sPrefsHelper.getDebugModeEnabled());
		mDebugSwitch
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						mDebugSwitch.setChecked(isChecked);
						// The debug key is not in the sequence either, so this toggle also resets
						// unlock progress.
						unlockEasterEgg("debug");
						PrefsHelper.sPrefsHelper.setDebugEnabled(isChecked);
					}
				});

		mDebugUrl = view.findViewById(R.id.debug_url);
		// The label starts from the static URL RestClient currently holds.
		mDebugUrl.setText(RestClient.Urls.PURE_SERVER_URL);
		mDebugUrl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				final EditText input = new EditText(getActivity());
				input.setLayoutParams(new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT));
				input.setText(mDebugUrl.getText());

				AlertDialog.Builder builder = new AlertDialog.Builder(
						getActivity()).setTitle("Debug URL");

				// OK copies the text to both the label and the static RestClient field for the
				// rest of the process; nothing here persists it, and dismissing the dialog leaves
				// both unchanged.
				builder.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
												int whichButton) {
								mDebugUrl.setText(input.getText());
								RestClient.Urls.PURE_SERVER_URL = input.getText().toString();
							}
						});

				builder.setView(input);

				AlertDialog d = builder.create();
				d.show();

			}
		});

		mDebugTrackingUrl = view.findViewById(R.id.tracking_url);
		mDebugTrackingUrl.setText(RestClient.Urls.PURE_TRACKING_URL);
		mDebugTrackingUrl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				final EditText input = new EditText(getActivity());
				input.setLayoutParams(new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT));
				input.setText(mDebugTrackingUrl.getText());

				AlertDialog.Builder builder = new AlertDialog.Builder(
						getActivity()).setTitle("Debug URL");

				// Same dialog as the server URL, applied to the tracking URL field.
				builder.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
												int whichButton) {
								mDebugTrackingUrl.setText(input.getText());
								RestClient.Urls.PURE_TRACKING_URL = input.getText().toString();
							}
						});

				builder.setView(input);

				AlertDialog d = builder.create();
				d.show();

			}
		});

		mDebugFileUrl = view.findViewById(R.id.file_url);
		mDebugFileUrl.setText(RestClient.Urls.PURE_FILE_URL);
		mDebugFileUrl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				final EditText input = new EditText(getActivity());
				input.setLayoutParams(new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT));
				input.setText(mDebugFileUrl.getText());

				AlertDialog.Builder builder = new AlertDialog.Builder(
						getActivity()).setTitle("Debug URL");

				// Same dialog again, applied to the file URL field.
				builder.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
												int whichButton) {
								mDebugFileUrl.setText(input.getText());
								RestClient.Urls.PURE_FILE_URL = input.getText().toString();
							}
						});

				builder.setView(input);

				AlertDialog d = builder.create();
				d.show();

			}
		});

		enableMessageNotifications(mNewMessageSwitch.isChecked());
		PreferenceScreen pref;
		// These preferences come from XML and are attached to the fragment's preference screen,
		// separate from the inflated switch layout; each binding below fills its summary from the
		// stored value at once.
		addPreferencesFromResource(R.xml.pref_ringtone);
		pref = this.getPreferenceScreen();
		bindPreferenceSummaryToValue(pref,
				"notifications_new_message_ringtone");
		bindPreferenceSummaryToValue(pref, "notifications_new_chat_ringtone");
		bindPreferenceSummaryToValue(pref, "notifications_new_message_vibrate");

		// Both requests run here and again from onResume, so on first display each is sent twice.
		getSettings();
		getPlanInfo();

		return view;
	}

	/**
	 * The schedule row goes INVISIBLE rather than GONE so it keeps its space and the layout does
	 * not shift. Each request shows the loading view when it starts and hides it in its own
	 * callback, so the first response to arrive hides it even if another request is still pending.
	 */
	private void showLoadingScreen(final boolean loading) {
		int loadingVis = loading ? View.VISIBLE : View.GONE;
		int mainVis = loading ? View.INVISIBLE : View.VISIBLE;
		mLoadingView.setVisibility(loadingVis);
		mSchedule.setVisibility(mainVis);
	}

	@Override
	public void onResume() {
		super.onResume();

		// The receiver lives only between onResume and onPause, so broadcasts sent while paused
		// are not seen.
		registerReceivers();

		PureChat.log(TAG, "onResume()");
		getSettings();
		getPlanInfo();
	}

	@Override
	public void onPause() {
		super.onPause();

		unregisterReceivers();

	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode,
								 final Intent data) {
		// Only a confirmed result for this request code notifies the host; every result is still
		// passed to the superclass.
		if ((requestCode == DIALOG_LOGOUT) && (resultCode == Activity.RESULT_OK)) {
			mListener.onLogout();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(final View view) {
		switch (view.getId()) {
		case R.id.edit_scheds: {
			// Opens the schedule editor for the basic widget type, the same type
			// updateScheduleSettingsValues looks for.
			final Intent intent = new Intent(getActivity(),
					ScheduleActivity.class);
			intent.putExtra("widgetType", Widget.WIDGET_TYPE_BASIC);
			startActivity(intent);
		}
			break;
		case R.id.logout: {
			// Logout asks for confirmation first; the dialog's result is aimed at the navigation
			// drawer fragment, and the host must be a DrawerActvity or the cast throws.
			ConfirmDialogFragment dialog = ConfirmDialogFragment.newInstance(ConfirmDialogFragment.DIALOG_LOGOUT,
					R.string.dialog_logout_title, R.string.dialog_logout_message);
			dialog.setTargetFragment(((DrawerActvity) getActivity()).mNavigationDrawerFragment, ConfirmDialogFragment.DIALOG_LOGOUT);
			dialog.show(((DrawerActvity) getActivity()).getSupportFragmentManager(), "ConfirmLogout");
		}
			break;
		}

	}

	// Walking the switches through the expected sequence reveals the debug section
	private void unlockEasterEgg(final String pref) {
		// Runs only while the debug section is hidden. A change matching the current step's key
		// counts toward it; reaching the step's target starts the next step, and finishing the
		// last step enables debug mode, shows the section and restarts at step 0. Any other key
		// resets to step 0 without counting as a new first step, so starting with new-message
		// leaves progress at 0.
		if (PrefsHelper.sPrefsHelper.getDebugModeHidden()) {
			if (mEasterPrefs[easterStep].equals(pref)) {
				if (easterClickCount < mEasterCounts[easterStep]) {
					easterClickCount++;
					if (easterClickCount == mEasterCounts[easterStep]) {
						easterClickCount = 0;
						easterStep++;
						if (easterStep == mEasterCounts.length) {
							PrefsHelper.sPrefsHelper.setDebugEnabled(true);
							showDebug(true);
							easterStep = 0;
						}
					}
					return;
				}
			}
			easterStep = easterClickCount = 0;
		}
	}

	private void showDebug(final boolean show) {
		if (show) {
			mDebugLayout.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE keeps the section's layout space while hiding it.
			mDebugLayout.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Takes the entry at index 0 when it is the basic widget type, otherwise the entry at index 1;
	 * a list too short for the chosen index throws. For example, if list[0] belongs to another
	 * widget type, list[1] is summarised.
	 */
	private void updateScheduleSettingsValues(final AvailabilitySettings[] list) {
		int devicePos = 0;
		if (list[0].WidgetType != Widget.WIDGET_TYPE_BASIC) {
			devicePos = 1;
		}
		mSchedule.setSummary(getScheduleSummary(list[devicePos]));
	}

	/**
	 * Returns "Inactive" when the setting is disabled or no day bits are set. Otherwise the day
	 * line is "Mon - Fri" when all weekday bits are set and neither weekend bit is, or else the
	 * names of each set bit in sDayNames order, where day d is bit 1 << d; with bits 0 and 2 set
	 * it reads name0, name2.
	 */
	static String getScheduleSummary(final AvailabilitySettings setting) {
		if ((setting.AvailableDays == 0) || !setting.Enabled) {
            return "Inactive";
        } else {
			final StringBuilder builder = new StringBuilder();

			if (((setting.AvailableDays & AvailabilitySettings.WEEKDAYS) == AvailabilitySettings.WEEKDAYS)
					&& ((setting.AvailableDays & AvailabilitySettings.SUNDAY) == 0)
					&& ((setting.AvailableDays & AvailabilitySettings.SATURDAY) == 0)) {
				builder.append("Mon - Fri");
			} else {
				for (int day = 0; day < AvailabilitySettings.sDayNames.length; day++) {
					final int value = 1 << day;
					if ((setting.AvailableDays & value) != 0) {
						if (builder.length() > 0) {
                            builder.append(',').append(' ');
                        }
                        builder.append(AvailabilitySettings.sDayNames[day]);
					}
				}
			}
			// Each insert goes to index 0, so the parts land in reverse order of the calls: start
			// time, " - ", stop time, a line separator, then the day line.
			builder.insert(0, System.getProperty("line.separator"))
			.insert(0, AvailabilitySettings
			.getTimeString(setting.AvailableStopMinutes))
					.insert(0, " - ").insert(
							0,
							AvailabilitySettings
									.getTimeString(setting.AvailableStartMinutes));
			return builder.toString();
		}
	}

	private void updateUserSettings(final MobileUserSettings userSettings) {
		updateScheduleSettingsValues(userSettings.AvailabilitySettings);
	}

	protected void getScheduleSettings() {
		showLoadingScreen(true);

		RestClient.getDeviceAvailabilitySettings(
				new ApiResult<AvailabilitySettings[]>() {
					@Override
					public void success(final AvailabilitySettings[] list) {
                        updateScheduleSettingsValues(list);
                        showLoadingScreen(false);
					}

					@Override
					public void error(final Throwable e) {
						Log.e("Error", "Error getDeviceAvailabilitySettings", e);
						showLoadingScreen(false);
					}
				});

	}

	/**
	 * A quota of Integer.MAX_VALUE counts as unlimited and hides the quota row. Otherwise the text
	 * gets the real count while the bar draws at least 1, so 0 chats of a 50-chat quota draws as
	 * 1/50. The plan is cached for the account-change receiver.
	 */
	void updatePlanInfo(final GetPlanWithLimitsDto details) {
		mPlanInfo = details;
		mPlan.setTitle(details.PlanName);
		if (details.ChatsQuota < Integer.MAX_VALUE) {
			mChatsUsed.setText(getString(R.string.chats_used,
					details.ChatsThisPeriod, details.ChatsQuota));
			mChatsQuotaView.setVisibility(View.VISIBLE);
			mChatQuotaProgress.setMax(details.ChatsQuota);
			mChatQuotaProgress.setProgress(Math.max(details.ChatsThisPeriod, 1));
			mChatQuotaProgress.setVisibility(View.VISIBLE);
		} else {
            mChatsQuotaView.setVisibility(View.GONE);
        }
	}

	/**
	 * Also called by the account-change receiver when a broadcast carries no count.
	 */
	void getPlanInfo() {
		showLoadingScreen(true);
		RestClient.getCurrentPlan(new ApiResult<GetPlanWithLimitsDto>() {
			@Override
			public void success(final GetPlanWithLimitsDto details) {
                // updatePlanInfo reads strings, which a fragment left before the answer cannot.
                if (isAdded()) updatePlanInfo(details);
                showLoadingScreen(false);
			}

			@Override
			public void error(final Throwable e) {
				Log.e("Error", "Error getting current plan info", e);
				showLoadingScreen(false);
			}
		});

	}

	/**
	 * Of the returned settings, only the schedule summary is used.
	 */
	void getSettings() {
		showLoadingScreen(true);
		RestClient.getMobileUserSettings(new ApiResult<MobileUserSettings>() {
			@Override
			public void success(final MobileUserSettings settings) {
                updateUserSettings(settings);
                showLoadingScreen(false);
			}

			@Override
			public void error(final Throwable e) {
				Log.e("Error", "Error getting current plan info", e);
				showLoadingScreen(false);
			}
		});
	}

	/**
	 * A preference value change listener that updates the preference's summary
	 * to reflect its new value.
	 */
	private static Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = new Preference.OnPreferenceChangeListener() {
		// Returns true in every branch, so each new value is kept. The listener holds no fragment
		// reference, so one static instance serves every binding.
		@Override
		public boolean onPreferenceChange(final Preference preference,
				final Object value) {
			final String stringValue = value.toString();

			if (preference instanceof ListPreference) {
				AppTracker.trackEvent(EventType.UIInteraction,
						"List preference setting changed: " + value.toString());
				// For list preferences, look up the correct display value in
				// the preference's 'entries' list.
				ListPreference listPreference = (ListPreference)preference;
				// findIndexOfValue gives -1 for a value not among the entries, which clears the
				// summary.
				int index = listPreference.findIndexOfValue(stringValue);

				// Set the summary to reflect the new value.
				preference
						.setSummary(index >= 0 ? listPreference.getEntries()[index]
								: null);

			} else if (preference instanceof RingtonePreference) {
				AppTracker.trackEvent(EventType.UIInteraction,
						"Notification sound changed");
				// For ringtone preferences, look up the correct display value
				// using RingtoneManager.
				if (TextUtils.isEmpty(stringValue)) {
					// Empty values correspond to 'silent' (no ringtone).
					preference.setSummary(R.string.pref_ringtone_silent);

				} else {
					Ringtone ringtone = RingtoneManager.getRingtone(
							preference.getContext(), Uri.parse(stringValue));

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
			return true;
		}
	};

	/**
	 * Binds a preference's summary to its value. More specifically, when the
	 * preference's value is changed, its summary (line of text below the
	 * preference title) is updated to reflect the value. The summary is also
	 * immediately updated upon calling this method. The exact display format is
	 * dependent on the type of preference.
	 * 
	 * @see #sBindPreferenceSummaryToValueListener
	 */
	private static void bindPreferenceSummaryToValue(
			final PreferenceScreen pref, final String key) {
		// Keys missing from the screen are skipped without error.
		Preference preference = pref.findPreference(key);

		// The initial call reads the stored value as a string with an empty default, so an unset
		// ringtone shows as silent.
		if (preference != null) {
			// Set the listener to watch for value changes.
			preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);

			// Trigger the listener immediately with the preference's
			// current value.
			sBindPreferenceSummaryToValueListener.onPreferenceChange(
					preference,
					PreferenceManager.getDefaultSharedPreferences(
							preference.getContext()).getString(
							preference.getKey(), ""));
		}
	}

	private void registerReceivers() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("ACCOUNT_CHANGED");

		mUserReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(final Context context, final Intent intent) {
                if ("ACCOUNT_CHANGED".equals(intent.getAction())) {
                    // -100 marks a missing extra. With a count and a cached plan the quota updates
                    // locally; with a count but no plan yet nothing changes; without a count the
                    // plan is fetched again.
                    int chatsUsed = intent.getIntExtra("chatsUsed", -100);
                    if (chatsUsed != -100) {
                        if (mPlanInfo != null) {
                            mPlanInfo.ChatsThisPeriod = chatsUsed;
                            updatePlanInfo(mPlanInfo);
                        }
                    } else {
                        getPlanInfo();
                    }
                }

			}
		};
		// LocalBroadcastManager delivers only broadcasts sent through it within this app's
		// process.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
				mUserReceiver, intentFilter);
	}

	private void unregisterReceivers() {
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
				mUserReceiver);
	}

	private void enableMessageNotifications(final boolean on) {
	}

	/**
	 * Implemented by the host activity; onLogout runs after a confirmed logout result.
	 */
	public interface PcSettingsFragmentListener {
		public void onLogout();

	}
}
