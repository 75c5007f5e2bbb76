/*
 * Renders the rows of a chat list in one of two modes chosen by isTranscript. In transcript mode
 * each ChatRecord becomes a single TextView holding a bracketed timestamp, the sender's name in
 * bold and the message or roster text. In details mode the one row inflates a details layout
 * filled from chatDetails and widgetResources, which the owning fragment sets before switching
 * modes. loadTags lays out tag bubbles in wrapped rows by measuring their text. A bubble's close
 * button deletes its tag through RestClient, then removeTag updates chatDetails and the cache, and
 * notifyDataSetChanged redraws the row.
 */
package com.dalveria.PureChat.ui;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.format.DateUtils;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalveria.PureChat.R;
import com.dalveria.PureChat.api.ApiResult;
import com.dalveria.PureChat.api.RestClient;
import com.dalveria.PureChat.api.models.ChatDetails;
import com.dalveria.PureChat.api.models.ChatRecord;
import com.dalveria.PureChat.api.models.PCTag;
import com.dalveria.PureChat.api.models.WidgetResources;
import com.dalveria.PureChat.util.ArrayAdapterCompat;
import com.dalveria.PureChat.util.TranscriptCacheManager;

public class TranscriptAdapter extends ArrayAdapterCompat<ChatRecord>
{
    private static final String TAG = "TranscriptAdapter";

    private LayoutInflater mInflater;

    /**
     * Time plus abbreviated date without the year; every transcript row's bracketed timestamp uses
     * these flags.
     */
    int dateFormatFlags =
                DateUtils.FORMAT_SHOW_TIME
                | DateUtils.FORMAT_NO_YEAR
                | DateUtils.FORMAT_SHOW_DATE
                | DateUtils.FORMAT_ABBREV_ALL;

    /**
     * Selects the layout getView builds; the owning fragment flips it together with chatDetails
     * and widgetResources and swaps the list items, because one adapter instance serves both
     * modes.
     */
    boolean isTranscript = true;
    /**
     * Must be set before details mode renders, as getView reads its fields without a null check.
     */
    ChatDetails chatDetails = null;
    /**
     * May stay null, in which case the rating and feedback views keep their inflated contents.
     */
    WidgetResources widgetResources = null;

    Context mContext;

    /**
     * Attached to the details ban button only when non-null.
     */
    View.OnClickListener banClickListener = null;


    /**
     * Passes 0 as the resource id because getView inflates its own layouts.
     */
    public TranscriptAdapter(Context context) {
        super(context, 0);

        mContext = context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View v, ViewGroup parent)
    {
        if (isTranscript)
        {
            TextView tv = null;

            // The transcript layout's root is a TextView, so a recycled row can be cast and reused
            // directly.
            if (v == null) {
                tv = (TextView) mInflater.inflate(R.layout.transcript_record_item, parent, false);
            } else {
                tv = (TextView) v;
            }

            ChatRecord record = getItem(position);

            StringBuilder sb = new StringBuilder();
            sb.append('[');


            // DateCreatedJsTicks is passed as epoch milliseconds to formatDateTime.
            sb.append(DateUtils.formatDateTime(getContext(),
                    record.DateCreatedJsTicks,
                    dateFormatFlags)).append(']').append(' ');

            // Start of the bold span, recorded right after the "[time] " prefix.
            int userNamePos = sb.length();

            sb.append(record.Name).append(' ');

            // End index of the bold span, taken after the trailing space, so the bold covers the
            // name and that space: with a 17-character prefix and Name "abc", the span runs from
            // 17 to 21.
            int userNameLen = sb.length();

            // Any other record type shows only the timestamp and the name.
            switch (record.Type)
            {
                // message records
                case ChatRecord.TYPE_MESSAGE:
                case ChatRecord.TYPE_CLOSE:
                    sb.append(record.Message);
                    break;

                // roster updates: 1 = joined, 2 = left
                case ChatRecord.TYPE_JOIN:
                case ChatRecord.TYPE_LEAVE:
                {
                    int stringId;

                    if (record.Type == ChatRecord.TYPE_JOIN) {
                        stringId = R.string.roster_update_join;
                    } else {
                        stringId = R.string.roster_update_left;
                    }

                    sb.append(getContext().getString(stringId, ""));
                    break;
                }

                default:
                    break;
            }

            // The span can only be set on the finished text, so the string is built first and the
            // indexes are recorded along the way.
            Spannable descr = new SpannableString(sb.toString());
            descr.setSpan(new StyleSpan(android.graphics.Typeface.BOLD),
                    userNamePos, userNameLen,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            tv.setText(descr);

            return tv;
        }
        else
        {
            // Details mode always inflates a fresh row, and the position is ignored because the
            // only item is a placeholder record; all data comes from chatDetails.
            View row = mInflater.inflate(R.layout.details_item, parent, false);
            ((TextView)row.findViewById(R.id.first_name)).setText(chatDetails.VisitorFirstName);
            ((TextView)row.findViewById(R.id.last_name)).setText(chatDetails.VisitorLastName);
            ((TextView)row.findViewById(R.id.email)).setText(chatDetails.VisitorEmail);
            ((TextView)row.findViewById(R.id.company)).setText(chatDetails.VisitorCompany);
            ((TextView)row.findViewById(R.id.website)).setText(chatDetails.InitialVisitorReferer);
            ((TextView)row.findViewById(R.id.source)).setText(chatDetails.AcquisitionSource);
            ((TextView)row.findViewById(R.id.phone)).setText(chatDetails.VisitorPhoneNumber);
            ((TextView)row.findViewById(R.id.location)).setText(chatDetails.GeolocationData.getFormattedString());
            ((TextView)row.findViewById(R.id.ip_address)).setText(chatDetails.IPAddress.Address);

            TextView ban_button = row.findViewById(R.id.ban_button);
            if (banClickListener != null) {
                ban_button.setOnClickListener(banClickListener);
            }

            // setTags runs before loadTags lays out the bubbles; with no tags the tags container
            // keeps its inflated contents.
            if (chatDetails.Tags.size() > 0) {
                chatDetails.setTags();
                RelativeLayout layout = row.findViewById(R.id.tags);
                loadTags(layout);
            }

            // Without widget resources the rating and feedback rows are left unfilled.
            if (widgetResources != null)
            {
                ((TextView)row.findViewById(R.id.rating_question)).setText(widgetResources.RatingQuestion);
                // -1 means the chat was not rated
                if (chatDetails.Rating.intValue() != ChatDetails.RATING_NONE) {
                    ((TextView)row.findViewById(R.id.rating))
                            .setText(chatDetails.Rating == ChatDetails.RATING_GOOD ?
                                    widgetResources.PositiveRating: widgetResources.NegativeRating);
                }
                ((TextView)row.findViewById(R.id.feedback_question)).setText(widgetResources.FeedbackQuestion);
                ((TextView)row.findViewById(R.id.feedback_answer)).setText(chatDetails.Feedback);
            }

            return row;
        }
    }

    /**
     * Rebuilds the tag bubbles inside layout, placing each by translation at a running x and y and
     * starting a new row when the running width reaches the screen width.
     */
    public void loadTags(RelativeLayout layout) {
        // Cleared first so that a redraw does not stack a second set of bubbles.
        layout.removeAllViews();

        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm;
        wm = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
        // The density converts the dp sizes used below into pixels.
        final float scale = (getContext().getResources().getDisplayMetrics().density);

        if ( null == wm || !(chatDetails.Tags.size() > 0)) return; // no window manager or no tags

        wm.getDefaultDisplay().getMetrics(metrics);
        // Wrapping is measured against the full screen width, not against the layout's own width.
        int maxWidth = metrics.widthPixels;
        String tags = "";
        int x = 0;
        int y = 0;
        for (PCTag t: chatDetails.Tags) {

            tags = tags + t.TagName + " ";
            View v = mInflater.inflate(R.layout.tag_item, null );

            TextView tagName = v.findViewById(R.id.tag_name);
            TextView tagCount = v.findViewById(R.id.tag_count);
            ImageButton tagClose = v.findViewById(R.id.tag_close);
            ImageView bubbleImage = v.findViewById(R.id.transcript_bubble);
            RelativeLayout spacing = v.findViewById(R.id.tag_spacing);

            // A tag applied more than once shows its count, and its close button is hidden but
            // keeps its space; a single tag hides the count and can be deleted.
            if (t.TagCount > 1) {
                tagCount.setVisibility(View.VISIBLE);
                tagClose.setVisibility(View.INVISIBLE);
                tagCount.setText(Integer.toString(t.TagCount));
            } else {
                tagCount.setVisibility(View.GONE);
                tagClose.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Delete the tag from the tag list
                        RestClient.deleteTranscriptTag(t.Uid, new ApiResult<Object>() {
                            @Override
                            public void success(Object o) {
                                // removeTag drops the tag from chatDetails, and
                                // notifyDataSetChanged then redraws the details row, which calls
                                // loadTags again.
                                removeTag(t);
                                TranscriptAdapter.this.notifyDataSetChanged();

                            }

                            @Override
                            public void error(Throwable e) {
                                e.printStackTrace();
                            }
                        });
                    }
                });

            }



            tagName.setText(t.TagName);
            // Translation places each bubble inside the RelativeLayout; below API 11 this
            // placement is skipped.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // The bubble is placed at the x reached before its own width is added.
                v.setTranslationX(x);
                v.setTranslationY(y);
            }

            Rect bounds = new Rect();
            Paint textPaint = tagName.getPaint();
            textPaint.getTextBounds(t.TagName,0,t.TagName.length(),bounds);
            int width = bounds.width();

            // The fixed extra width covers the rest of the bubble. At density 2, a contact tag
            // adds 140 px and any other tag adds 184 px, so a 60 px name in a non-contact tag
            // takes 244 px.
            int thirdCellWidth = t.TagType == PCTag.TAGTYPE_CONTACT ? (int) (70 * scale) : (int) (92 * scale);
            width += thirdCellWidth;
            x += width;

            // wrap to the next row when the tag does not fit
            if (x >= maxWidth) {
                // At density 2 each new row starts 70 px lower.
                y += 35 * scale;

                // The wrapped tag takes the start of the new row, so the next tag begins right
                // after it.
                x = width;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    v.setTranslationX(0);
                    v.setTranslationY(y);
                }
            }

            layout.addView(v);
        }

        // Reserves one row height below the last row's top so that the last row is not clipped.
        layout.setMinimumHeight(y + (int)(35 * scale));
    }

    /**
     * Removes the first tag with the same Uid (ignoring case) and TagType, then passes the updated
     * details to the cache through deleteChat and saveChat; nothing changes when no tag matches.
     */
    public void removeTag(PCTag tag) {
        for (PCTag t : chatDetails.Tags) {
            if (t.Uid.equalsIgnoreCase(tag.Uid) && t.TagType == tag.TagType) {
                chatDetails.removeTag(t);
                TranscriptCacheManager.deleteChat(chatDetails);
                TranscriptCacheManager.saveChat(chatDetails);
                break;
            }
        }
    }
}
