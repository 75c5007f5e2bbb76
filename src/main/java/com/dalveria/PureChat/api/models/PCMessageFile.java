/*
 * Models a chat message that links to a file. The constructor parses the message text into title,
 * url, details and mime type. isImage tests the mime type. loadImage shows a thumbnail through
 * Glide and opens the full URL in a viewer when tapped.
 */
package com.dalveria.PureChat.api.models;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.Target;

public class PCMessageFile extends PCMessageGeneric{
    public String message;
    public String mimeType;
    public String title = "";
    public String details = "";
    public String url = "";
    public boolean isCurrent = false;
    public PCMessageFile() {

    }
    /**
     * Removes all whitespace from mimeType in place before testing whether it contains "image".
     */
    public Boolean isImage() {
        if(mimeType != null) {
            mimeType = mimeType.replaceAll("\\s+","");
            if(mimeType.contains("image")){
                return true;
            }
        }
        return false;
    }
    private Target<Drawable> target;
    /**
     * Only this constructor marks the message as current, and it parses immediately, so message
     * must be non-null.
     */
    public PCMessageFile(String message, String messageId, long timestamp) {
        this.message = message;
        this.id = messageId;
        this.timestamp = timestamp;
        isCurrent = true;
        this.parseFileMessage();
    }

    // message format: title(url)details with the mime type after the last bullet
    public void parseFileMessage() {
        // For "pic(x)12 KB • image/png", the title is "pic", the url is "x" and details is "12 KB
        // • image/png". mimeType starts two characters after the bullet and is "image/png".
        // Without "(" the substring call throws.
        int urlStart = message.lastIndexOf("(");
        int urlEnd = message.lastIndexOf(")");
        int detailsEnd = message.lastIndexOf("\u2022");

        this.title = message.substring(0, urlStart);
        this.url = message.substring(urlStart + 1, urlEnd);



        this.details = message.substring(urlEnd + 1);
        this.details = details.replace("\n", "");

        this.mimeType = message.substring(detailsEnd + 2);
    }

    public void loadImage(final Context context, ImageView view) {
        // The Glide target is kept in a field. The load requests a sized variant by appending
        // width and height query parameters to url.
        target = Glide.with(context)
                .load(url + "?width=300&height=80")
                .into(view);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap opens the unmodified url with ACTION_VIEW and an image MIME type, so the
                // thumbnail and the viewer use different addresses.
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(uri, "image/*");
                context.startActivity(intent);
            }
        });

    }
}
