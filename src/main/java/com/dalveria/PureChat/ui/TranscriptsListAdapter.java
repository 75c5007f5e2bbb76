/*
 * Binds each ChatDetails to a transcript_item row, reusing recycled rows. Each row shows the
 * visitor name, creation time, widget, referrer and a status label, with one of two emoji before
 * the label when the chat is rated and a check mark when feedback exists.
 */
package com.dalveria.PureChat.ui;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalveria.PureChat.R;
import com.dalveria.PureChat.api.models.ChatDetails;
import com.dalveria.PureChat.util.ArrayAdapterCompat;

import java.util.ArrayList;

public class TranscriptsListAdapter extends ArrayAdapterCompat<ChatDetails> {

    private LayoutInflater mInflater;
    /**
     * Formats the creation time with date and time but no year, with month and weekday names
     * abbreviated.
     */
    int dateFormatFlags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_ALL;

    public TranscriptsListAdapter(Context context, ArrayList<ChatDetails> chats) {
        super(context, 0, chats);
        mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public TranscriptsListAdapter(Context context) {
        // Starts with an empty list, which the list fragment fills through clear and addAll.
        this(context, new ArrayList<ChatDetails>());

    }

    public String getEmojiByUnicode(int unicode){
        // Character.toChars returns two chars for code points above 0xFFFF, so the emoji used
        // below become surrogate pairs.
        return new String(Character.toChars(unicode));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ChatDetails item = getItem(position);

        if(convertView == null) {
            convertView = mInflater.inflate(R.layout.transcript_item, parent, false);
        }

        TextView name = convertView.findViewById(R.id.name);
        TextView date = convertView.findViewById(R.id.date);
        TextView widget = convertView.findViewById(R.id.widget);
        TextView initReferrer = convertView.findViewById(R.id.site);
        TextView status = convertView.findViewById(R.id.status);
        ImageView rating = convertView.findViewById(R.id.img_rating);
        name.setText(item.VisitorName);
        date.setText(DateUtils.formatDateTime(getContext(), item.DateCreatedTicks, dateFormatFlags));
        widget.setText(item.WidgetName);
        initReferrer.setText(item.InitialVisitorReferer);
        item.setRating(item.Rating);
        // The label is looked up by Status, so email chats show whatever sStatusMap holds for the
        // STATUS_EMAIL that the list fragment assigned.
        status.setText(ChatDetails.sStatusMap.get(item.Status));

        // -1 means the chat was not rated
        if(item.Rating != ChatDetails.RATING_NONE){
            int emojiUnicode;
            // Any rating other than RATING_GOOD, once rated, gets the second emoji.
            if(item.Rating == ChatDetails.RATING_GOOD){
                emojiUnicode = 0x1F44D;
            } else {
                emojiUnicode = 0x1F44E;
            }

            String emoji = getEmojiByUnicode(emojiUnicode);

            status.setText(emoji +" "+ status.getText());
        }

        // The image is cleared explicitly because a recycled row may still show the check mark
        // from an earlier chat.
        if(item.Feedback == null){
            rating.setImageDrawable(null);
        }
        else{
            rating.setImageResource(R.drawable.check);
        }

        return convertView;
    }
}
