/*
 * Static helpers for the UI: turning URL spans and string pairs into lists and spinner items,
 * formatting strings, showing alert dialogs, hiding the soft keyboard and reading the package
 * version. Error alerts take either a message or a numeric code, which GetErrorMsg turns into
 * text; code 408 also offers a store link. The maintenance flow asks RestClient for the system
 * status. When maintenance is on, it shows a non-cancelable dialog whose buttons both log the user
 * out and restart EntryActivity, and Check Status also opens a status page in the browser.
 */
package com.dalveria.PureChat.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.dalveria.PureChat.PureChat;
import com.dalveria.PureChat.R;
import com.dalveria.PureChat.api.ApiResult;
import com.dalveria.PureChat.api.RestClient;
import com.dalveria.PureChat.ui.EntryActivity;
import com.dalveria.PureChat.util.AppRater;
import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class Utilities {
    private static final String TAG = "Utilities";

    /**
     * Returns the URLs in the same order as the spans; an empty array gives an empty list.
     */
    public static ArrayList<String> extractUris(URLSpan[] spans) {
        final int spanCount = spans.length;
        final ArrayList<String> contents = new ArrayList<String>();


        for (int i = 0; i < spanCount; i++) {
            contents.add(spans[i].getURL());
        }
        return contents;
    }

    /**
     * Lowercases everything, then uppercases the first letter of each run of letters, because any
     * non-letter resets found. So "hELLO wORLD-foo" becomes "Hello World-Foo" and "3rd" becomes
     * "3Rd".
     */
    public static String capitalizeString(String string) {
        char[] chars = string.toLowerCase().toCharArray();
        boolean found = false;
        for (int i = 0; i < chars.length; i++) {
            if (!found && Character.isLetter(chars[i])) {
                chars[i] = Character.toUpperCase(chars[i]);
                found = true;
            } else if (!Character.isLetter(chars[i])) {
                found = false;
            }
        }
        return String.valueOf(chars);
    }

    /**
     * Puts the separator only between elements, so ("-", "a", "b", "c") gives "a-b-c", a single
     * element gives itself, and no elements give an empty string.
     */
    public static String joinWithSeparator(String separator, String... sequence) {
        StringBuilder sb = new StringBuilder();

        int len = sequence.length;
        if (len > 0) {
            sb.append(sequence[0]);
            for (int i = 1; i < len; i++)
                sb.append(separator).append(sequence[i]);
        }

        return sb.toString();
    }

    /**
     * Converts a 2d array of { value, key } pairs into KeyValueWrappers, each holding
     * the key from index 1 and the value from index 0, and returning the value
     * when "KeyValueWrapper.toString()" is called.
     */
    public static KeyValueWrapper[] ToSpinnerArray(String[][] array) {
        List<KeyValueWrapper> ret = new LinkedList<KeyValueWrapper>();

        for (String[] pair : array) {
            ret.add(new KeyValueWrapper(pair[1], pair[0]));
        }

        return ret.toArray(new KeyValueWrapper[0]);
    }


    /**
     * Helper class pairing a key with a human-friendly display value.
     */
    public static class KeyValueWrapper {
        private String key;
        private String value;

        public String getValue() { return value; }
        public String getKey() { return key; }

        public KeyValueWrapper(String k, String v) {
            key = k;
            value = v;
        }

        /**
         * Returning the display value means adapters that render items through toString, such as
         * ArrayAdapter, show the value rather than the key.
         */
        @Override
        public String toString() {
            return value.toString();
        }
    }

    /**
     * Compares keys with equals in array order and returns the first match. When no key matches,
     * or the array is empty, it returns 0, so callers get the first entry's index rather than a
     * not-found marker.
     */
    public static int getIndexOf(KeyValueWrapper[] arr, String targetKey) {
        for (int i = 0; i < arr.length; i++) {
            if (arr[i].getKey().equals(targetKey))
                return i;
        }

        return 0;
    }


    /**
     * Shows a fixed maintenance message whose only button dismisses the dialog.
     */
    public static void ShowMaintenanceAlert(Context ACTIVITY_CONTEXT) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ACTIVITY_CONTEXT);
        builder.setMessage("Pure Chat is down for maintenance and should be back soon.")
                .setTitle("Pure Chat Maintenance")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();
    }


    /**
     * This overload and the next one both use a single OK negative button that only dismisses the
     * dialog. This one takes its title from the caller; the next one fixes the title to "Error".
     */
    public static void ShowErrorAlert(Context ACTIVITY_CONTEXT, String title, String error) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ACTIVITY_CONTEXT);
        builder.setMessage(error)
                .setTitle(title);

        builder.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public static void ShowErrorAlert(Context ACTIVITY_CONTEXT, String error) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ACTIVITY_CONTEXT);
        builder.setMessage(error)
                .setTitle("Error");

        builder.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }


    /**
     * The message comes from GetErrorMsg, so 406, 401 and 408 get their own text and any other
     * code gets the generic text.
     */
    public static void ShowErrorAlert(final Context ACTIVITY_CONTEXT, int error_code) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ACTIVITY_CONTEXT);
        builder.setMessage(GetErrorMsg(error_code))
                .setTitle("Error");

        builder.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // 408 is the code that GetErrorMsg words as an out-of-date app, so only that code adds an
        // Update button next to OK.
        if (error_code == 408) {
            builder.setPositiveButton("Update", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // Open the app's store page so the user can update
                    try {
                        // Starts from the application context, which is not an Activity, so
                        // FLAG_ACTIVITY_NEW_TASK is needed to launch the store page.
                        Intent i = new Intent(Intent.ACTION_VIEW, AppRater.getMarketUri(PureChat.getApplication()));
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        PureChat.getApplication().startActivity(i);
                    } catch (ActivityNotFoundException activityNotFound) {
                        PureChat.log(TAG, "Market Intent not found");
                    }
                }
            });
        }

        AlertDialog dialog = builder.create();
        dialog.show();
    }


    /**
     * A main-looper handler that, for every message it handles, builds the non-cancelable
     * maintenance dialog on the application context, with the same two buttons as
     * showMaintenanceDialog.
     */
    private static Handler mHandler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message message) {
            final Context AC = PureChat.getApplication();
            boolean is_maintanence = true;
            if(is_maintanence){
                new AlertDialog.Builder(AC)
                        .setTitle("Maintenance")
                        .setMessage("We are currently in maintenance mode.  The app may not be functioning properly.  Press 'Check Status' to check the status of the maintenance.")
                        .setCancelable(false)
                        .setPositiveButton("Check Status", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Logs out before relaunching EntryActivity. CLEAR_TOP removes
                                // activities above an existing EntryActivity in the task, and
                                // NEW_TASK allows the start from the application context.
                                PureChat.onLogout();
                                Intent i = new Intent(AC, EntryActivity.class);
                                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                PureChat.log(TAG, "EntryActivity from self activity result");
                                AC.startActivity(i);

                                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://app.chatservice.example/maintenance"));
                                AC.startActivity(browserIntent);
                            }
                        })
                        .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                PureChat.onLogout();
                                Intent i = new Intent(AC, EntryActivity.class);
                                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                PureChat.log(TAG, "EntryActivity from self activity result");
                                AC.startActivity(i);
                            }
                        })
                        .create()
                        .show();
            }
        }
    };

    /**
     * Puts the version name into the about_message format string, parses the result as HTML, and
     * shows it inside the dialog_about layout.
     */
    public static void showAboutDialog(Activity activity) {
        String version = getAppVersionName(activity);
        String message = String.format(activity.getResources().getString(R.string.about_message), version);
        final Spanned span = Html.fromHtml(message);

        LayoutInflater inflater = activity.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_about, null);

        AlertDialog dialog = new AlertDialog.Builder(activity).setView(dialogView).create();

        dialog.show();

        // Looked up after show(), once the dialog has installed its custom view.
        TextView messageView = dialog.findViewById(R.id.message);

        messageView.setText(span);
        messageView.setClickable(true);
        messageView.setGravity(Gravity.CENTER);
        // LinkMovementMethod makes the links in the parsed HTML respond to taps.
        messageView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * The dialog is built only in the success callback and only when the server reports
     * maintenance. A failed request, or maintenance being off, shows nothing.
     */
    public static void showMaintenanceDialog(final Context AC) {
        RestClient.getMaintenanceCheck(new ApiResult<Object>() {
            @Override
            public void success(Object obj) {
                // Gson turns an untyped JSON object into a LinkedTreeMap, hence the cast. The
                // response must contain a boolean systemMaintenanceEnabled, because unboxing a
                // missing value throws NullPointerException.
                Map<String, Object> response = (LinkedTreeMap<String, Object>)obj;
                boolean is_maintanence = (Boolean)response.get("systemMaintenanceEnabled");
                if(is_maintanence){
                    new AlertDialog.Builder(AC)
                            .setTitle("Maintenance")
                            .setMessage("We are currently in maintenance mode.  The app may not be functioning properly.  Press 'Check Status' to check the status of the maintenance.")
                            .setCancelable(false)
                            .setPositiveButton("Check Status", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Both buttons log out and return the user to EntryActivity;
                                    // Check Status then also opens the maintenance page in a
                                    // browser.
                                    PureChat.onLogout();
                                    Intent i = new Intent(AC, EntryActivity.class);
                                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    PureChat.log(TAG, "EntryActivity from self activity result");
                                    AC.startActivity(i);

                                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://app.chatservice.example/maintenance"));
                                    AC.startActivity(browserIntent);
                                }
                            })
                            .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    PureChat.onLogout();
                                    Intent i = new Intent(AC, EntryActivity.class);
                                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    PureChat.log(TAG, "EntryActivity from self activity result");
                                    AC.startActivity(i);
                                }
                            })
                            .create()
                            .show();
                }
            }

            @Override
            public void error(Throwable e) {
                // A failed check is only printed to the log; the user is not told.
                e.printStackTrace();
            }
        });
    }

    /**
     * Shows the same maintenance dialog and buttons unconditionally, without asking the server.
     */
    public static void testMaintenanceDialog(final Context AC) {
        AlertDialog.Builder builder = new AlertDialog.Builder(AC);
        builder.setTitle("Maintenance")
                .setMessage("We are currently in maintenance mode.  The app may not be functioning properly.  Press 'Check Status' to check the status of the maintenance.")
                .setCancelable(false)
                .setPositiveButton("Check Status", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PureChat.onLogout();
                        Intent i = new Intent(AC, EntryActivity.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        PureChat.log(TAG, "EntryActivity from self activity result");
                        AC.startActivity(i);

                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://app.chatservice.example/maintenance"));
                        AC.startActivity(browserIntent);
                    }
                })
                .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PureChat.onLogout();
                        Intent i = new Intent(AC, EntryActivity.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        PureChat.log(TAG, "EntryActivity from self activity result");
                        AC.startActivity(i);
                    }
                })
                .create();
        builder.show();
    }





    /**
     * Hiding needs a window token, so when no view in the activity has focus the method returns
     * without doing anything.
     */
    public static void hideKb(Activity a) {
        InputMethodManager imm = (InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE);
        View v = a.getCurrentFocus();
        if (v == null)
            return;

        // HIDE_NOT_ALWAYS leaves the keyboard showing if the user opened it explicitly.
        imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Reads versionName of the app's own package. The checked NameNotFoundException is rethrown as
     * a RuntimeException, so callers need no try block.
     */
    public static String getAppVersionName(Context ctx){
        try{
            return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
        }catch(PackageManager.NameNotFoundException e){
            throw new RuntimeException("Could not getOrCreate package name: " + e);
        }
    }

    /**
     * Same lookup as getAppVersionName, but it returns the integer versionCode.
     */
    public static int getAppVersion(Context ctx){
        try{
            return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
        }catch(PackageManager.NameNotFoundException e){
            throw new RuntimeException("Could not getOrCreate package name: " + e);
        }
    }


    /**
     * 406, 401 and 408 each map to their own message, with 408 being the update notice. Any other
     * code, including 0 or a negative one, gets the generic try-again text.
     */
    public static String GetErrorMsg(int error_code){
        String msg = "";

        if (error_code == 406){
            msg = "Uh oh! It looks like we've encountered a \"406\" error connecting to Pure Chat. Please try to login again or contact us for more information.";
        } else if (error_code == 401){
            msg = "Uh oh! It looks like we've encountered an issue connecting to Pure Chat. Please try to login again.";
        } else if (error_code == 408){
            msg = "Uh oh! It looks like your app needs to be updated! Please update to the latest version to continue.";
        } else msg = "Uh oh! It looks like we've run into a little problem. Please try to login again or contact us for more information.";

        return msg;
    }

}
