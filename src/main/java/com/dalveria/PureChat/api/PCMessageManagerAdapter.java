/*
 * Backs a chat transcript list by turning each entry of a PCMessageManager into a row view.
 * getView picks a layout by the entry's runtime type (note, link preview, status, image or other
 * file, or a full message with several lines) and keeps the looked-up child views in a
 * ChatViewHolder tagged on the row. Link previews fetch their metadata through RestClient once and
 * cache it on the entry. File rows either offer deletion through PcClient or download the file,
 * with the session's auth cookie, into the app's external files directory. Every method that
 * changes the manager calls notifyDataSetChanged afterwards so the list redraws.
 */
package com.dalveria.PureChat.api;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalveria.PureChat.R;
import com.dalveria.PureChat.api.models.PCMessageFile;
import com.dalveria.PureChat.api.models.PCMessageFull;
import com.dalveria.PureChat.api.models.PCMessageManager;
import com.dalveria.PureChat.api.models.PCMessageNote;
import com.dalveria.PureChat.api.models.PCMessageStatus;
import com.dalveria.PureChat.api.models.PCMessageUnfurl;
import com.dalveria.PureChat.api.models.Unfurl;
import com.dalveria.PureChat.ui.PcAlertDialogBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.impl.cookie.BasicClientCookie;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Locale;

public class PCMessageManagerAdapter extends BaseAdapter {
    /**
     * Guards closeChat: it is set once and no method here resets it, so each adapter adds at most
     * one close message.
     */
    private boolean isClosed = false;
    /**
     * Source of all rows. getCount, getItem and getView read it directly, so it must be non-null
     * before the list asks for rows.
     */
    private PCMessageManager manager;
    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * Room the transcript belongs to. An empty value turns off the delete option on the user's own
     * files, because getView requires a non-empty room id before it shows the delete icon.
     */
    public String mRoomId = "";

    /**
     * The inflater is kept and used for every row layout. The immediate notify makes an attached
     * list pick up the manager's current contents.
     */
    public PCMessageManagerAdapter(Context context, LayoutInflater layoutInflater, PCMessageManager recordManager) {
        this.mContext = context;
        this.mInflater = layoutInflater;
        this.manager = recordManager;
        notifyDataSetChanged();
    }

    /**
     * Swaps in a whole new message set, for example after a reload, and redraws with it.
     */
    public void setManager(PCMessageManager recordManager) {
        this.manager = recordManager;
        notifyDataSetChanged();
    }

    /**
     * Merges older messages in front of the current ones inside the existing manager, so positions
     * of current rows shift by the size of the prepended set. A null argument changes nothing but
     * still triggers a redraw.
     */
    public void prependManager(PCMessageManager recordManager) {
        if (recordManager != null) {
            this.manager.prependManager(recordManager);
        }
        notifyDataSetChanged();
    }

    /**
     * Appends the manager's close message and redraws. Repeated calls are ignored through
     * isClosed.
     */
    public void closeChat() {
        if (!this.isClosed) {
            this.manager.addCloseMessage();
            this.isClosed = true;
            notifyDataSetChanged();
        }
    }

    /**
     * True only when the whole string is one or more digits. For example, "4821" gives true, while
     * "48a1" and "" give false. A null argument throws, since matches is called on it. Rows use
     * this on an entry's id to choose between the tinted and the white background.
     */
    public static boolean isNumeric(String str) {
        return str.matches("\\d+");
    }

    public int getCount() {
        return this.manager.count();
    }

    /**
     * Returns the manager's entry as is. getView tests its runtime type to choose a layout.
     */
    public Object getItem(int position) {
        return this.manager.get(position);
    }

    /**
     * Ids are just positions, so they change when prependManager shifts the rows.
     */
    public long getItemId(int position) {
        return position;
    }

    /**
     * Builds one row. Branches are tested in order: note, unfurl, status, then the PCMessageFull
     * family, where files come before plain messages. Each branch inflates its layout into a new
     * ChatViewHolder or reuses the holder from the tag.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        PCMessageUnfurl unfurl;
        PCMessageNote note;
        String message = "";
        // Positions at or past the end can be requested while the manager shrinks. The given view
        // is then handed back untouched.
        if (this.manager.count() <= position) {
            return convertView;
        }
        View view = convertView;
        final ChatViewHolder holder;
        if (this.manager.get(position) instanceof PCMessageNote) {
            note = (PCMessageNote) this.manager.get(position);
            if (convertView == null || convertView != this.mInflater.inflate(R.layout.transcript_note_view, null)) {
                view = this.mInflater.inflate(R.layout.transcript_note_view, null);
                holder = new ChatViewHolder();
                holder.noteTextView = view.findViewById(R.id.noteTextView);
                view.setTag(holder);
            } else {
                holder = (ChatViewHolder) convertView.getTag();
            }
            // Note actions: -1 joined, -2 left, -3 keeps an empty text when there is no message
            if (note.action == -1) {
                message = note.name + " joined the chat on " + note.echoShortDate();
            } else if (note.action == -2) {
                message = note.name + " left the chat on " + note.echoShortDate();
            } else {
                if (note.messages.size() > 0) {
                    message = note.messages.get(0);
                } else if (note.action != -3) {
                    message = null;
                }
            }
            // A null message leaves whatever text the note view already had.
            if (message != null) {
                holder.noteTextView.setText(message);
            }
        } else if (this.manager.get(position) instanceof PCMessageUnfurl) {
            unfurl = (PCMessageUnfurl) this.manager.get(position);
            if (convertView == null || convertView != this.mInflater.inflate(R.layout.transcript_unfurl_view, null)) {
                view = this.mInflater.inflate(R.layout.transcript_unfurl_view, null);
                holder = new ChatViewHolder();
                holder.previewImageView = view.findViewById(R.id.thumbnail);
                holder.iconImageView = view.findViewById(R.id.favicon);
                holder.gifImageView = view.findViewById(R.id.gifView);
                holder.titleTextView = view.findViewById(R.id.title);
                holder.descriptionTextView = view.findViewById(R.id.description);
                holder.loadingView = view.findViewById(R.id.loading);
                holder.mainView = view.findViewById(R.id.chat_layout);
                view.setTag(holder);
            } else {
                holder = (ChatViewHolder) convertView.getTag();
            }
            // Same background rule as every other row type: digit-only ids get the tinted colour,
            // all other ids get white.
            if (isNumeric(unfurl.id)) {
                holder.mainView.setBackgroundColor(Color.parseColor("#E9E5E0"));
            } else {
                holder.mainView.setBackgroundColor(Color.parseColor("#ffffff"));
            }
            // GIF links are shown as the animation itself instead of a fetched preview. An http
            // scheme is switched to https, disk caching is turned off, and the entry is marked
            // loaded so no metadata request follows.
            if (unfurl.url.endsWith(".gif")) {
                if (unfurl.url.startsWith("http://")) {
                    unfurl.url = unfurl.url.replace("http://", "https://");
                }
                Glide.with(mContext).asGif().load(unfurl.url).apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE)).into(holder.gifImageView);
                unfurl.isLoaded = true;
            }
            // First display of a preview: metadata is fetched asynchronously. The success callback
            // fills the holder captured at request time and then stores the result and isLoaded on
            // the entry, so later calls for this entry take the cached branch below without a new
            // request.
            if (!unfurl.isLoaded) {
                final PCMessageUnfurl messageUnfurl = unfurl;
                RestClient.getUnfurlInfo(unfurl.url, new ApiResult<Object>() {
                    public void success(Object object) {
                        Unfurl unfurlInfo = new Unfurl(object);
                        holder.loadingView.setVisibility(View.GONE);
                        // Image and favicon are only requested when the metadata actually carries
                        // a non-empty address for them.
                        if (unfurlInfo.image != null && !unfurlInfo.image.isEmpty()) {
                            Glide.with(mContext).load(unfurlInfo.image).into(holder.previewImageView);
                        }
                        if (unfurlInfo.favicon != null && !unfurlInfo.favicon.isEmpty()) {
                            Glide.with(mContext).load(unfurlInfo.favicon).into(holder.iconImageView);
                        }
                        // The title is underlined across its full length to show it is clickable.
                        SpannableString content = new SpannableString(unfurlInfo.Title);
                        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
                        holder.titleTextView.setText(content);
                        holder.titleTextView.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View view) {
                                String url = messageUnfurl.url;
                                if (!url.contains("http")) {
                                    url = "http://" + url;
                                }
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                mContext.startActivity(browserIntent);
                            }
                        });
                        holder.descriptionTextView.setText(unfurlInfo.Description);
                        messageUnfurl.unfurl = unfurlInfo;
                        messageUnfurl.isLoaded = true;
                    }

                    // A failed lookup leaves the loading spinner visible and isLoaded false, so
                    // the next getView for this entry tries again.
                    public void error(Throwable throwable) {
                        throwable.printStackTrace();
                    }
                });
            } else {
                // Cached branch: draws the same title, description, image and favicon from the
                // Unfurl stored on the entry by the earlier success callback.
                holder.loadingView.setVisibility(View.GONE);
                if (!(unfurl.unfurl.image == null || unfurl.unfurl.image.isEmpty())) {
                    Glide.with(mContext).load(unfurl.unfurl.image).into(holder.previewImageView);
                }
                if (!(unfurl.unfurl.favicon == null || unfurl.unfurl.favicon.isEmpty())) {
                    Glide.with(mContext).load(unfurl.unfurl.favicon).into(holder.iconImageView);
                }
                SpannableString content = new SpannableString(unfurl.unfurl.Title);
                content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
                holder.titleTextView.setText(content);
                holder.titleTextView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        // A link without a scheme gets http://, as on the first load.
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(unfurl.url.contains("http") ? unfurl.url : "http://" + unfurl.url));
                        mContext.startActivity(browserIntent);
                    }
                });
                holder.descriptionTextView.setText(unfurl.unfurl.Description);
            }
        } else if (this.manager.get(position) instanceof PCMessageStatus) {
            PCMessageStatus messageStatus = (PCMessageStatus) this.manager.get(position);
            if (convertView == null || convertView != this.mInflater.inflate(R.layout.transcript_status_view, null)) {
                view = this.mInflater.inflate(R.layout.transcript_status_view, null);
                holder = new ChatViewHolder();
                holder.loadingView = view.findViewById(R.id.loading);
                holder.titleTextView = view.findViewById(R.id.title);
                holder.mainView = view.findViewById(R.id.chat_layout);
                view.setTag(holder);
            } else {
                holder = (ChatViewHolder) convertView.getTag();
            }
            // The spinner is hidden only for status values above 1. For 0 or 1 it keeps the
            // visibility it has in the layout.
            if (messageStatus.status > 1) {
                holder.loadingView.setVisibility(View.GONE);
            }
            holder.titleTextView.setText(messageStatus.getMessage());
            if (isNumeric(messageStatus.id)) {
                holder.mainView.setBackgroundColor(Color.parseColor("#E9E5E0"));
            } else {
                holder.mainView.setBackgroundColor(Color.parseColor("#ffffff"));
            }
        } else {
            PCMessageFull record;
            if (this.manager.get(position) instanceof PCMessageFile) {
                final PCMessageFile msgFile = (PCMessageFile) this.manager.get(position);
                // Images and other files use different layouts, but both end up with iconImageView
                // as the action button, so the background and icon logic below is shared.
                if (msgFile.isImage()) {
                    if (convertView == null || convertView != this.mInflater.inflate(R.layout.transcript_image_view, null)) {
                        view = this.mInflater.inflate(R.layout.transcript_image_view, null);
                        holder = new ChatViewHolder();
                        holder.previewImageView = view.findViewById(R.id.preview);
                        holder.iconImageView = view.findViewById(R.id.download);
                        holder.mainView = view.findViewById(R.id.chat_layout);
                        view.setTag(holder);
                    } else {
                        holder = (ChatViewHolder) convertView.getTag();
                    }
                    // Only entries with a non-empty url get their image loaded. Others show the
                    // layout's default content.
                    if (!(msgFile.url == null || msgFile.url.isEmpty())) {
                        msgFile.loadImage(this.mContext, holder.previewImageView);
                    }
                } else {
                    if (convertView == null || convertView != this.mInflater.inflate(R.layout.transcript_file_view, null)) {
                        view = this.mInflater.inflate(R.layout.transcript_file_view, null);
                        holder = new ChatViewHolder();
                        holder.previewImageView = view.findViewById(R.id.thumbnail);
                        holder.titleTextView = view.findViewById(R.id.title);
                        holder.descriptionTextView = view.findViewById(R.id.description);
                        holder.iconImageView = view.findViewById(R.id.download);
                        holder.mainView = view.findViewById(R.id.chat_layout);
                        view.setTag(holder);
                    } else {
                        holder = (ChatViewHolder) convertView.getTag();
                    }
                    holder.titleTextView.setText(msgFile.title);
                    holder.descriptionTextView.setText(msgFile.details);
                }
                if (isNumeric(msgFile.id)) {
                    holder.mainView.setBackgroundColor(Color.parseColor("#E9E5E0"));
                } else {
                    holder.mainView.setBackgroundColor(Color.parseColor("#ffffff"));
                }
                // Own files in an active room can be deleted; all others are downloaded
                if (msgFile.id.equalsIgnoreCase(PcClient.getInstance().mChatServerCredentials.mUserId) && !this.mRoomId.equalsIgnoreCase("") && msgFile.isCurrent) {
                    holder.iconImageView.setImageResource(this.mContext.getResources().getIdentifier("delete", "drawable", this.mContext.getPackageName()));
                    holder.iconImageView.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            PcAlertDialogBuilder builder = new PcAlertDialogBuilder((Activity) PCMessageManagerAdapter.this.mContext);
                            builder.setTitle(R.string.dialog_delete_file_title).setMessage(R.string.dialog_delete_file_message).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Deletion goes through PcClient using the room id and the
                                    // file's message id. This adapter does not remove the row
                                    // itself.
                                    PcClient.getInstance().deleteFile(PCMessageManagerAdapter.this.mRoomId, msgFile.messageId);
                                }
                            }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            builder.create().show();
                        }
                    });
                } else {
                    // Download path, used when the file is not the user's own, no room is set, or
                    // the file is not current.
                    holder.iconImageView.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            try {
                                Toast.makeText(PCMessageManagerAdapter.this.mContext, "Downloading...", Toast.LENGTH_SHORT).show();
                                RequestParams params = new RequestParams();
                                AsyncHttpClient client = new AsyncHttpClient();
                                String keyName = PcClient.getInstance().mAuthCookie.getCookieKey();
                                String value = PcClient.getInstance().mAuthCookie.getCookieValue();
                                // The response handler accepts only the message's own mime type. A
                                // response whose Content-Type does not match goes to onFailure
                                // rather than onSuccess.
                                String[] allowedTypes = new String[] {msgFile.mimeType};
                                String cookieDomain = ".chat-vendor.example";
                                // With both cookie parts present, the auth value is sent as a
                                // request header only when the file url's host lies in
                                // cookieDomain. The cookie itself is stored scoped to that domain
                                // with path "/", so the cookie store attaches it only to matching
                                // hosts.
                                if (!(keyName == null || value == null)) {
                                    if (isUrlInDomain(msgFile.url, cookieDomain)) {
                                        client.addHeader(keyName, value);
                                    }
                                    PersistentCookieStore cookieStore = new PersistentCookieStore(PCMessageManagerAdapter.this.mContext);
                                    BasicClientCookie newCookie = new BasicClientCookie(keyName, value);
                                    newCookie.setDomain(cookieDomain);
                                    newCookie.setPath("/");
                                    cookieStore.addCookie(newCookie);
                                    client.setCookieStore(cookieStore);
                                }
                                // Handler callbacks run after the click returns. Errors there are
                                // only printed, so the user sees the "Downloading..." toast and no
                                // result message.
                                client.get(msgFile.url, params, new BinaryHttpResponseHandler(allowedTypes) {
                                    public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
                                        // Without a Content-Disposition header the file keeps the name the message gives it.
                                        String fileName = new File(msgFile.title).getName();
                                        // Header names are compared case-sensitively. Only
                                        // Content-Disposition affects the result, and if it
                                        // appears more than once the last one wins.
                                        for (int i = 0; i < headers.length; i++) {
                                            if (headers[i].getName().equals("Content-Type")) {
                                                String fileType = headers[i].getValue();
                                            } else if (headers[i].getName().equals("Content-Disposition")) {
                                                String disposition = headers[i].getValue();
                                                // Keep only the last path segment so the name cannot leave the target directory
                                                fileName = new File(disposition.substring(disposition.indexOf('=') + 1).replace("\"", "")).getName();
                                            } else if (headers[i].getName().equals("Content-Length")) {
                                                int fileSize = Integer.parseInt(headers[i].getValue());
                                            }
                                        }
                                        // Files go to the app-specific external files directory. A
                                        // file with the same name is overwritten by the new
                                        // FileOutputStream.
                                        File dirFile = PCMessageManagerAdapter.this.mContext.getExternalFilesDir("/");
                                        try {
                                            // The whole body is held in memory as binaryData and
                                            // written in one call. Any write error is printed and
                                            // the partial file stays.
                                            FileOutputStream stream = new FileOutputStream(dirFile + "/" + fileName);
                                            stream.write(binaryData);
                                            stream.close();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
                                        error.printStackTrace();
                                    }
                                });
                            } catch (Exception exp) {
                                exp.printStackTrace();
                                Log.d("File Download", "Uh oh");
                            }
                        }
                    });
                }
            } else {
                record = (PCMessageFull) this.manager.get(position);
                if (convertView == null || convertView != this.mInflater.inflate(R.layout.transcript_record_item_new, null)) {
                    view = this.mInflater.inflate(R.layout.transcript_record_item_new, null);
                    holder = new ChatViewHolder();
                    holder.avatarImageView = view.findViewById(R.id.thumbnail);
                    holder.usernameTextView = view.findViewById(R.id.username);
                    holder.timeTextView = view.findViewById(R.id.time);
                    holder.chatMessages = view.findViewById(R.id.chat_listing);
                    holder.mainView = view.findViewById(R.id.chat_layout);
                    view.setTag(holder);
                } else {
                    holder = (ChatViewHolder) convertView.getTag();
                }
                // A reused holder still holds the previous record's message lines, so they are
                // removed before this record's lines are added.
                if (holder.chatMessages != null) {
                    holder.chatMessages.removeAllViews();
                }
                holder.usernameTextView.setText(record.name);
                // The avatar is center-cropped, and the placeholder shows while it loads or when
                // the url gives nothing.
                Glide.with(mContext).load(record.url).apply(RequestOptions.centerCropTransform().placeholder(R.drawable.ic_visitor_avatar)).into(holder.avatarImageView);
                holder.timeTextView.setText(record.echoShortTime());
                if (isNumeric(record.id)) {
                    holder.mainView.setBackgroundColor(Color.parseColor("#E9E5E0"));
                } else {
                    holder.mainView.setBackgroundColor(Color.parseColor("#ffffff"));
                }
                // Each message line gets its own inflated chat_message view, appended in list
                // order under the name and time header.
                for (int j = 0; j < record.messages.size(); j++) {
                    View newView = this.mInflater.inflate(R.layout.chat_message, null);
                    TextView messageTextView = newView.findViewById(R.id.chat_message);
                    // Only web addresses become links.
                    messageTextView.setAutoLinkMask(Linkify.WEB_URLS);
                    messageTextView.setText(record.messages.get(j));
                    // Selectable text exists only from Honeycomb on. Older devices skip it and
                    // show plain, non-selectable text.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        messageTextView.setTextIsSelectable(true);
                    }
                    if (holder.chatMessages.indexOfChild(newView) == -1) {
                        holder.chatMessages.addView(newView);
                    }
                }
                return view;
            }
        }
        return view;
    }

    /**
     * Replaces the manager with a new empty one rather than emptying the old one, so a manager
     * passed in earlier keeps its contents.
     */
    public void clear() {
        this.manager = new PCMessageManager();
        notifyDataSetChanged();
    }

    /**
     * Decides whether the auth header may be sent to a url. The host is lower-cased with a fixed
     * locale and must end with the domain, or equal the domain without its leading dot. For
     * example, with ".d.tld", "files.d.tld" and "d.tld" match, while "evild.tld" does not. A null
     * url or a url with no host gives false.
     */
    private static boolean isUrlInDomain(String url, String domain) {
        String host = url == null ? null : Uri.parse(url).getHost();
        if (host == null) {
            return false;
        }
        host = host.toLowerCase(Locale.ROOT);
        return host.endsWith(domain) || ("." + host).equals(domain);
    }

    /**
     * One holder type serves every layout. Each branch of getView fills only the fields its layout
     * has, and the rest stay null.
     */
    private static class ChatViewHolder {
        public ImageView avatarImageView;
        public LinearLayout chatMessages;
        public TextView descriptionTextView;
        public ImageView gifImageView;
        public ImageView iconImageView;
        public ProgressBar loadingView;
        public RelativeLayout mainView;
        public TextView noteTextView;
        public ImageView previewImageView;
        public TextView timeTextView;
        public TextView titleTextView;
        public TextView usernameTextView;

        private ChatViewHolder() {
        }
    }
}
