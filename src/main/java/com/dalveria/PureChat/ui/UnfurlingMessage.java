/*
 * A chat item that shows a title in place of a message body, after the sender's name. Both
 * constructors pass the sender and message ids to MessageDisplayItem; the first passes an empty
 * group id. getMessage returns the title as the item's text.
 */
package com.dalveria.PureChat.ui;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;

public class UnfurlingMessage extends MessageDisplayItem {

    public String title;
    public String description;

    public UnfurlingMessage(String title, String userDisplayName, String userId, String messageId,
                long timeSent, boolean canJumpback) {
        super(userDisplayName, userId, messageId, "", timeSent);
        this.title = title;
    }

    public UnfurlingMessage(String title, String userDisplayName, String userId, String messageId,
                String groupId, long timeSent, boolean canJumpback) {
        super(userDisplayName, userId, messageId, groupId, timeSent);
        this.title = title;
    }

    /**
     * The bold span covers the name plus the ": " separator. For example, the name "Ann" gives
     * "Ann: " of length 5, so characters 0 to 4 are bold and the title follows in plain text.
     */
    @Override
    public CharSequence getFormattedMessage() {
        StringBuilder sb = new StringBuilder(getUserDisplayName());
        sb.append(':').append(' ');
        int nameLength = sb.length();
        sb.append(title);

        SpannableString msg = new SpannableString(sb.toString());
        msg.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, nameLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return msg;
    }

    @Override
    public String getMessage() {
        return this.title;
    }
}
