/*
 * Chat message row that shows sender, text and time on a background chosen by direction, and opens
 * links found in the message text on demand. init fills the child views bound in onFinishInflate
 * and turns off the row's own click handling. onMessageItemClick reads the URL spans from the text
 * view and launches a single link directly, or lists several in a dialog whose rows show the
 * handling app's icon. The constructor's context, kept in mContext, launches the activities and
 * builds the dialog.
 */
package com.dalveria.PureChat.view;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.Browser;
import android.telephony.PhoneNumberUtils;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalveria.PureChat.R;
import com.dalveria.PureChat.ui.ChatMessage;

import java.util.ArrayList;

public class MessageItemView extends RelativeLayout{
    private TextView mNameView, mTextView, mDateView;
    private Context mContext;

    public MessageItemView (Context context) {
        super(context);
        mContext = context;
    }

    public MessageItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    public MessageItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mNameView = findViewById(R.id.msg_name);
        mTextView = findViewById(R.id.msg_txt);
        mDateView = findViewById(R.id.msg_date);
    }

    public void init(final ChatMessage message) {
        // Sent messages use the send color; every other type uses the received color.
        setBackgroundColor(getResources().getColor(message.type == ChatMessage.TYPE_SEND ?
                R.color.msg_bg_send :R.color.msg_bg_recv));
        mNameView.setText(message.getUserDisplayName());
        mTextView.setText(message.getMessage());
        mDateView.setText(message.getFormattedTimeString(getContext()));
        // The row does not handle clicks itself; links open only through onMessageItemClick.
        setLongClickable(false);
        setClickable(false);
    }

    public void onMessageItemClick() {
        // getUrls returns the URL spans present in the displayed text; with none, nothing happens.
        final URLSpan[] links = mTextView.getUrls();
        if (links.length != 0) {
            if (links.length == 1) {
                final Uri currUri = Uri.parse(links[0].getURL());
                Intent browse = new Intent(Intent.ACTION_VIEW, currUri);
                // Tags the intent with this app's package so the browser can tell which app opened
                // the link; the new-document flag opens it as its own task in recents.
                browse.putExtra(Browser.EXTRA_APPLICATION_ID, mContext.getPackageName());
                browse.setFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                try {
                    mContext.startActivity(browse);
                } catch (ActivityNotFoundException e) {
                    // No installed app handles this link's scheme
                }
            } else {
                // The same list feeds the adapter and the click handler, so the dialog index which
                // maps to the same URL.
                final ArrayList<String> urls = Utilities.extractUris(links);
                ArrayAdapter<String> adapter =
                        new ArrayAdapter<String>(mContext, android.R.layout.select_dialog_item, urls) {
                            @Override
                            public View getView(final int position,final View convertView,  ViewGroup parent)
                            {
                                View v = super.getView(position, convertView, parent);
                                try {
                                    String url = getItem(position).toString();
                                    // select_dialog_item is a single TextView, so the row can be
                                    // cast and decorated directly.
                                    TextView tv = (TextView) v;
                                    PackageManager pm = mContext.getPackageManager();
                                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                    // Asks which app would handle the link and shows its icon,
                                    // sized square at the icon's intrinsic height with 10 px
                                    // padding before the text.
                                    Drawable d = pm.getActivityIcon(browserIntent);
                                    if (d != null) {
                                        d.setBounds(0, 0, d.getIntrinsicHeight(), d.getIntrinsicHeight());
                                        tv.setCompoundDrawablePadding(10);
                                        tv.setCompoundDrawables(d, null, null, null);
                                    }

                                    // For phone links the four-character "tel:" prefix is dropped
                                    // and the rest is formatted as a phone number instead of shown
                                    // as a raw URI.
                                    if(url.startsWith("tel:"))
                                        url = PhoneNumberUtils.formatNumber(url.substring(4));

                                    tv.setText(url);
                                } catch (PackageManager.NameNotFoundException e) {
                                    // No activity handles this link; keep the default item view
                                }
                                return v;
                            }
                        };

                DialogInterface.OnClickListener clickHandler = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // List rows give indices from 0; negative values are button codes, which
                        // only dismiss.
                        if (which >= 0) {
                            final Uri currUri = Uri.parse(urls.get(which));
                            Intent browse = new Intent(Intent.ACTION_VIEW, currUri);
                            browse.putExtra(Browser.EXTRA_APPLICATION_ID, mContext.getPackageName());
                            browse.setFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                            try {
                                mContext.startActivity(browse);
                            } catch (ActivityNotFoundException e) {
                                // No installed app handles this link's scheme
                            }
                        }
                        dialog.dismiss();
                    }
                };
                AlertDialog.Builder b = new AlertDialog.Builder(mContext);
                b.setTitle(R.string.select_link_title);
                // Back, an outside tap or Cancel all close the dialog without opening anything.
                b.setCancelable(true);
                b.setAdapter(adapter, clickHandler);
                b.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                b.show();
            }
        }
    }
}
