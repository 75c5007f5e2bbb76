/*
 * Counts app launches in a private SharedPreferences file and offers a rating dialog once there
 * have been at least 10 launches and 7 days have passed since the first recorded one. "Rate" and
 * "No, thanks" set a flag that stops all further counting and prompts. "Later" clears the counters
 * so both thresholds start over. Dismissing the dialog any other way changes nothing, so it
 * appears again on the next launch. getMarketUri chooses between the Amazon and Google store link
 * formats.
 */
package com.dalveria.PureChat.util;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.dalveria.PureChat.PcConsts;
import com.dalveria.PureChat.PureChat;
import com.dalveria.PureChat.R;

public class AppRater {
    private static final String TAG = "AppRater";
    private static final String PREFS_NAME = "apprater";
    private static final String PREF_DONT_SHOW_AGAIN = "dontshowagain";
    private static final String PREF_LAUNCH_COUNT = "launch_count";
    private static final String PREF_FIRST_LAUNCH = "date_firstlaunch";
    private static final int DAYS_UNTIL_PROMPT = 7;
    private static final int LAUNCHES_UNTIL_PROMPT = 10;

    public static void app_launched(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs.getBoolean(PREF_DONT_SHOW_AGAIN, false)) {
            return;
        }
        // The count is incremented before the check, so the 10th call is the first one that can
        // prompt.
        long launchCount = prefs.getLong(PREF_LAUNCH_COUNT, 0) + 1;
        long firstLaunch = prefs.getLong(PREF_FIRST_LAUNCH, 0);
        SharedPreferences.Editor editor = prefs.edit().putLong(PREF_LAUNCH_COUNT, launchCount);
        // Zero means no start time is stored, either on a fresh install or after "Later" cleared
        // it.
        if (firstLaunch == 0) {
            firstLaunch = System.currentTimeMillis();
            editor.putLong(PREF_FIRST_LAUNCH, firstLaunch);
        }
        editor.apply();

        if (launchCount >= LAUNCHES_UNTIL_PROMPT
                && System.currentTimeMillis() >= firstLaunch + DAYS_UNTIL_PROMPT * 24L * 60 * 60 * 1000) {
            showRateDialog(context, prefs);
        }
    }

    private static void showRateDialog(final Context context, final SharedPreferences prefs) {
        String appName = context.getString(R.string.app_name);
        new AlertDialog.Builder(context)
                .setTitle("Rate " + appName)
                .setMessage("If you enjoy using " + appName + ", please take a moment to rate it. Thanks for your support!")
                .setPositiveButton("Rate", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The flag is saved before the store is opened, so prompting stops even if
                        // no store app can handle the intent.
                        prefs.edit().putBoolean(PREF_DONT_SHOW_AGAIN, true).apply();
                        try {
                            context.startActivity(new Intent(Intent.ACTION_VIEW, getMarketUri(context)));
                        } catch (ActivityNotFoundException e) {
                            // A missing store app is only logged; the user sees no error.
                            PureChat.log(TAG, "Market Intent not found");
                        }
                    }
                })
                .setNeutralButton("Later", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // With both keys removed, the next launch counts as 1 and records a new
                        // start time.
                        prefs.edit().remove(PREF_LAUNCH_COUNT).remove(PREF_FIRST_LAUNCH).apply();
                    }
                })
                .setNegativeButton("No, thanks", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putBoolean(PREF_DONT_SHOW_AGAIN, true).apply();
                    }
                })
                .show();
    }

    public static Uri getMarketUri(Context context) {
        // A device type of 3 selects the Amazon link, and any other value selects the Google one.
        Market market = PcConsts.DeviceType.DEVICE_TYPE == 3 ? new AmazonMarket() : new GoogleMarket();
        return market.getMarketURI(context);
    }

    private static class GoogleMarket implements Market {
        @Override
        public Uri getMarketURI(Context context) {
            return Uri.parse("market://details?id=" + context.getPackageName());
        }
    }

    private static class AmazonMarket implements Market {
        @Override
        public Uri getMarketURI(Context context) {
            return Uri.parse("amzn://apps/android?p=" + context.getPackageName());
        }
    }
}
