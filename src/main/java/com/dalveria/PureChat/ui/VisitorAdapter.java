/*
 * Shows transcript ChatRecord entries, each as one line of text in the form "[date] Name text".
 * getView reuses or inflates a TextView and builds the line in a StringBuilder, noting where the
 * name starts and ends. It then wraps the line in a SpannableString that bolds only that range.
 * The record's Type decides which text follows the name.
 */
package com.dalveria.PureChat.ui;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.format.DateUtils;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalveria.PureChat.R;
import com.dalveria.PureChat.api.models.ChatRecord;
import com.dalveria.PureChat.util.ArrayAdapterCompat;

public class VisitorAdapter extends ArrayAdapterCompat<ChatRecord>{

    private static final String TAG = "TranscriptAdapter";
    private LayoutInflater mInflater;
    /**
     * The date is shown with time, month and day but no year, all abbreviated. DateCreatedJsTicks
     * is passed to formatDateTime, which reads it as milliseconds since the epoch.
     */
    int dateFormatFlags = DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL;

    public VisitorAdapter(Context context) {
        super(context, 0);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The layout's root view must itself be a TextView, because both new and recycled views
        // are cast to it directly.
        TextView itemView = (TextView) (convertView != null ? convertView : mInflater.inflate(R.layout.transcript_record_item, parent, false));

        ChatRecord record = getItem(position);

        StringBuilder msgString = new StringBuilder();

        msgString.append('[')
                .append(DateUtils.formatDateTime(getContext(), record.DateCreatedJsTicks, dateFormatFlags))
                .append(']').append(' ');

        // Only the sender's name is shown in bold
        int boldStart = msgString.length(), boldEnd;
        // The trailing space falls inside the bold range, so boldEnd lands right before the event
        // text.
        msgString.append(record.Name).append(' ');
        boldEnd = msgString.length();

        // A Type that matches none of the cases leaves only the date and the bold name.
        switch (record.Type) {
            case ChatRecord.TYPE_JOIN:
            case ChatRecord.TYPE_LEAVE:
                // Join and leave share one branch. The string resource is formatted with an empty
                // argument because the name has already been written, in bold, before it.
                int id = record.Type == ChatRecord.TYPE_JOIN ? R.string.roster_update_join : R.string.roster_update_left;
                msgString.append(getContext().getString(id, ""));
                break;
            case ChatRecord.TYPE_MESSAGE:
                msgString.append(record.Message);
                break;
            case ChatRecord.TYPE_CLOSE:
                msgString.append(record.Message);
                break;
        }

        SpannableString msgSpan = new SpannableString(msgString.toString());
        msgSpan.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), boldStart, boldEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        itemView.setText(msgSpan);

        return itemView;
    }
}
