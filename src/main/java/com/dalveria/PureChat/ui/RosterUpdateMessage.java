/*
 * Represents a user joining or leaving a chat room as a message item. Its text comes from a string
 * resource formatted with the user's display name, and any type other than PC_ROSTER_UPDATE_JOIN
 * is shown as a leave.
 */
package com.dalveria.PureChat.ui;

import com.dalveria.PureChat.PureChat;
import com.dalveria.PureChat.R;

public class RosterUpdateMessage extends MessageDisplayItem {
    public int type;

    public RosterUpdateMessage(int type, String roomId, String userId, String messageId, String userDisplayName, long time ) {
        super(roomId, userId, messageId, userDisplayName, time);
        this.type = type;
    }

    public static final int PC_ROSTER_UPDATE_JOIN = 0;
    public static final int PC_ROSTER_UPDATE_LEAVE = 1;

    @Override
    public CharSequence getFormattedMessage() {
        // The formatted message is the same as the plain text, with no extra styling.
        return getMessage();
    }

    @Override
    public String getMessage() {
        int resId;

        if (type == PC_ROSTER_UPDATE_JOIN) {
            resId = R.string.roster_update_join;
        } else {
            resId = R.string.roster_update_left;
        }

        return PureChat.getApplication().getString(resId, getUserDisplayName());
    }
}
