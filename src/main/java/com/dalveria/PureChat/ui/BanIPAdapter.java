/*
 * Serves two kinds of views for an IP ban screen, chosen by isBanHistory. In history mode each
 * BanHistory item becomes a row: position 0 uses a layout that shows the latest ban as active or
 * past, and later positions use a plain row. Otherwise every position returns one ban form,
 * inflated once, holding a ban-level spinner, a website spinner, a duration spinner, a notes field
 * and a save button. saveBan combines the remembered spinner positions with the static widget
 * lists, the notes text, and the ipAddress and chatId fields, and posts the ban through
 * RestClient.postBan. The form must have been built by getView before saveBan runs, because
 * saveBan reads the notes field.
 */
package com.dalveria.PureChat.ui;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.dalveria.PureChat.R;
import com.dalveria.PureChat.api.ApiResult;
import com.dalveria.PureChat.api.RestClient;
import com.dalveria.PureChat.api.models.BanHistory;
import com.dalveria.PureChat.api.models.ChatDetails;
import com.dalveria.PureChat.api.models.Widget;
import com.dalveria.PureChat.api.models.WidgetResources;
import com.dalveria.PureChat.util.ArrayAdapterCompat;

import java.util.ArrayList;

public class BanIPAdapter extends ArrayAdapterCompat<BanHistory> {
    private static final String TAG = "TranscriptAdapter";

    private LayoutInflater mInflater;
    /**
     * Static, so every instance shares these lists. widgetNames supplies the website spinner
     * labels, and widgets must be in the same order because getWidgetId indexes it by spinner
     * position.
     */
    public static ArrayList<Widget> widgets = new ArrayList<Widget>();
    public static ArrayList<String> widgetNames = new ArrayList<String>();
    Context mContext;
    /**
     * Dates in every history row use the numeric date format.
     */
    int dateFormatFlags = DateUtils.FORMAT_NUMERIC_DATE;

    /**
     * False by default, so getView builds the ban form unless history mode is switched on.
     */
    boolean isBanHistory = false;
    ChatDetails chatDetails = null;
    WidgetResources widgetResources = null;

    View.OnClickListener banClickListener = null;

    //variables to store the user selection of the three spinners
    int currentBanPosition = 0;
    int currentWebsitePosition = 0;
    int currentDurationPosition = 0;

    /**
     * Kept across getView calls so that the spinner choices and typed notes survive list
     * refreshes.
     */
    View banView = null;
    EditText notes;

    Spinner websites;
    Spinner banLevel;
    Spinner durationSpiner;

    // used for API calls
    String ipAddress;
    String notesString;
    int chatId;

    /**
     * Durations in seconds, paired by index with durationStrings: 7200 is 2 hours, 86400 is 1 day,
     * 604800 is 1 week, 2592000 is 30 days, and 0 stands for permanent. The duration spinner
     * position indexes this array directly.
     */
    long[] durationArray = {7200, 43200, 86400, 604800, 2592000, 0};
    String[] durationStrings = {"2 Hours", "12 Hours", "1 day", "1 Week", "1 Month", "Permanently"};

    public BanIPAdapter(Context context) {
        super(context, 0);
        mContext = context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }



    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (isBanHistory) {
            //the actual data from the server
            final BanHistory ban = getItem(position);

            // The first item is the most recent ban and gets the two-section layout. An item with
            // a null Address means the chat has no bans, so both sections are hidden.
            if (position == 0) {
                String duration;

                //this is the most recent ban, shown in its own layout
                View row = mInflater.inflate(R.layout.ban_first_item, parent, false);

                //handle edge case if no bans issued for this chat
                if (ban.Address == null) {
                    RelativeLayout activeItem = row.findViewById(R.id.active_item);
                    RelativeLayout pastItem = row.findViewById(R.id.past_item);
                    activeItem.setVisibility(View.GONE);
                    pastItem.setVisibility(View.GONE);
                } else {
                    long currentTime = System.currentTimeMillis() / 1000;

                    // A ban that is no longer in force fills the past section and hides the active
                    // one. A ban that is still in force fills the active section and hides the
                    // past one. Both branches hide their "none" placeholders.
                    if (ban.Banned == false) {

                        TextView date = row.findViewById(R.id.past_date);
                        TextView noteText = row.findViewById(R.id.past_site);
                        TextView dur = row.findViewById(R.id.past_duration);
                        RelativeLayout activeItem = row.findViewById(R.id.active_item);
                        TextView pastNone = row.findViewById(R.id.past_none);

                        // A DurationSeconds of 0 means permanent. Any other value goes through
                        // getDuration, so 86400 becomes "1 day".
                        if (ban.DurationSeconds != 0) {
                            duration = getDuration(ban.DurationSeconds);
                        } else {
                            duration = "Permanent";
                        }

                        dur.setText(duration);
                        // formatDateTime reads CreateDate as milliseconds since the epoch.
                        date.setText(DateUtils.formatDateTime(getContext(), ban.CreateDate, dateFormatFlags));
                        noteText.setText(ban.Notes);

                        activeItem.setVisibility(View.GONE);
                        pastNone.setVisibility(View.GONE);
                    } else {

                        TextView date = row.findViewById(R.id.active_date);
                        TextView noteText = row.findViewById(R.id.active_site);
                        TextView dur = row.findViewById(R.id.active_duration);
                        TextView active_none = row.findViewById(R.id.active_none);
                        TextView past_none = row.findViewById(R.id.past_none);

                        RelativeLayout pastItem = row.findViewById(R.id.past_item);

                        if (ban.DurationSeconds != 0) {
                            duration = getDuration(ban.DurationSeconds);
                        } else {
                            duration = "Permanent";
                        }

                        dur.setText(duration);
                        date.setText(DateUtils.formatDateTime(getContext(), ban.CreateDate, dateFormatFlags));
                        noteText.setText(ban.Notes);

                        active_none.setVisibility(View.GONE);
                        past_none.setVisibility(View.GONE);

                        pastItem.setVisibility(View.GONE);
                    }
                }

                return row;
                //this code block deals with the rest of the bans
            } else {
                // Rows after the first are inflated fresh on every call and are not taken from
                // convertView.
                View row = mInflater.inflate(R.layout.ban_item, parent, false);
                TextView date = row.findViewById(R.id.date);
                TextView noteText = row.findViewById(R.id.site);
                TextView dur = row.findViewById(R.id.duration);
                String duration;
                if (ban.DurationSeconds != 0) {
                    duration = getDuration(ban.DurationSeconds);
                } else {
                    duration = "Permanent";
                }

                dur.setText(duration);
                date.setText(DateUtils.formatDateTime(getContext(), ban.CreateDate, dateFormatFlags));
                noteText.setText(ban.Notes);

                return row;
            }
            //the following code is for the initiate ban stuff
        } else {
            if(banView == null){
                // Only the first call inflates the form. Later calls look up the same views and
                // rebind their adapter and listeners.
                banView = mInflater.inflate(R.layout.ban_details, parent, false);
            }

            final TextView websiteTitle = banView.findViewById(R.id.website_title);
            websites = banView.findViewById(R.id.widget_spinner);
            // A new adapter over the static widgetNames list is built on each call, so names added
            // since the last call show up in the spinner.
            ArrayAdapter<String> spinnerNames = new ArrayAdapter<String>(mContext, android.R.layout.simple_list_item_1, widgetNames);
            spinnerNames.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            websites.setAdapter(spinnerNames);
            // A new adapter moves the spinner back to the first entry; the stored choice is shown again.
            websites.setSelection(currentWebsitePosition);
            websites.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (currentWebsitePosition != position) {
                        currentWebsitePosition = position;
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
            durationSpiner = banView.findViewById(R.id.duration_spinner);
            durationSpiner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                    // This position is used later by getDurationSeconds as an index into
                    // durationArray.
                    if (currentDurationPosition != position) {
                        currentDurationPosition = position;
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            banLevel = banView.findViewById(R.id.type_spinner);
            banLevel.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Ban level 0 means a ban without a website: the website picker is hidden and
                    // saveBan sends a null widget id. Any other level shows the picker. The change
                    // check makes the automatic first selection of position 0 a no-op.
                    if (currentBanPosition != position) {
                        if (position == 0) {
                            websiteTitle.setVisibility(View.GONE);
                            websites.setVisibility(View.GONE);

                        } else {
                            websiteTitle.setVisibility(View.VISIBLE);
                            websites.setVisibility(View.VISIBLE);
                        }
                        currentBanPosition = position;
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });


            // The form is reused, so text typed since the last editor action is kept first.
            if (notes != null) {
                notesString = notes.getText().toString();
            }
            notes = banView.findViewById(R.id.notes);
            notes.setText(notesString);

            // notesString also changes on an editor action such as Done, and saveBan reads the field.
            notes.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView view, int i, KeyEvent keyEvent) {
                    notesString = view.getText().toString();
                    return false;
                }
            });

            Button banBtn = banView.findViewById(R.id.btn_save);
            banBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    saveBan();
                }
            });

            // Applies the website picker visibility again from the stored ban level, because the
            // listener above only reacts to changes.
            if(currentBanPosition == 0){
                websiteTitle.setVisibility(View.GONE);
                websites.setVisibility(View.GONE);
            } else {

                websiteTitle.setVisibility(View.VISIBLE);
                websites.setVisibility(View.VISIBLE);
            }

            return banView;
        }
    }


    /**
     * Linear lookup in durationArray. A value with no match, such as 3600, returns "Duration".
     * Callers handle 0 before calling, so "Permanently" is never returned to them.
     */
    String getDuration(long duration) {
        for (int i = 0; i < durationArray.length; i++) {
            if (durationArray[i] == duration) {
                return durationStrings[i];
            }
        }

        return "Duration";
    }

    String getWidgetId(){
        // Needs widgets to hold an entry at the website spinner position, so widgets must be
        // filled in step with widgetNames.
        return widgets.get(currentWebsitePosition).widgetId;
    }

    long getDurationSeconds(){

        // For example, duration position 3 gives 604800 seconds, one week.
        return durationArray[currentDurationPosition];
    }

    void saveBan(){
        String widgetActual;
        // Level 0 sends no widget id; any other level sends the id of the selected website.
        if(currentBanPosition == 0){
            widgetActual = null;
        } else {
            widgetActual = getWidgetId();
        }
        // The notes typed without an editor action count too.
        notesString = notes.getText().toString();
        // ipAddress and chatId must already be set on the adapter. Success shows a toast, while
        // failure is only logged.
        RestClient.postBan(ipAddress, widgetActual, notesString, getDurationSeconds(), chatId, new ApiResult<Object>() {
            @Override
            public void success(Object result) {
                Log.i("Ban", "Ban Successful");
                Toast.makeText(mContext, "IP has been banned", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void error(Throwable error) {
                Log.e("Error", "Error ban saving", error);
            }
        });
    }
}
