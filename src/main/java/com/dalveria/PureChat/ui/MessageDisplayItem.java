/*
 * Holds the fields every chat message row needs: room, sender, message id, display name, type,
 * status, avatar and time. Subclasses supply the raw and formatted message text. The time is
 * scaled once at construction, and the readable time string is built lazily from the first Context
 * passed in.
 */
package com.dalveria.PureChat.ui;

import android.content.Context;

import com.dalveria.PureChat.util.MessageUtils;

public abstract class MessageDisplayItem {
    private String mUserDisplayName;
    private int mMessageType;
    private int mStatus;
    private String mUserId;
    private String mMessageId;

    private long mTime;
    private String mTimeString;
    private String mRoomId;

    private String mAvatar;

    public MessageDisplayItem(String roomId,
                              String userId,
                              String messageId,
                              String userDisplayName,
                              long time) {
        mRoomId = roomId;
        mUserId = userId;
        mMessageId = messageId;
        mUserDisplayName = userDisplayName;

        // Multiplies by 1000, seconds to milliseconds, so 90 is stored as 90000. This constructor
        // leaves type and status at 0 and sets the avatar to an empty string rather than null.
        mTime = time * 1000;
        mAvatar = "";
    }

    public MessageDisplayItem(String roomId,
                              String userId,
                              String messageId,
                              String userDisplayName,
                              int messageType,
                              String avatarUrl,
                              long time) {
        mRoomId = roomId;
        mUserId = userId;
        mMessageId = messageId;
        mUserDisplayName = userDisplayName;
        mMessageType = messageType;

        mTime = time * 1000;
        mAvatar = avatarUrl;
    }

    public MessageDisplayItem(String roomId,
                              String userId,
                              String messageId,
                              String userDisplayName,
                              int messageType,
                              int messageStatus,
                              String avatarUrl,
                              long time) {
        // Reuses the avatar constructor, so the time is scaled only once, there; this overload
        // adds just the status.
        this(roomId, userId, messageId, userDisplayName, messageType, avatarUrl, time);
        mStatus = messageStatus;
    }

    public String getAvatar() {
        return mAvatar;
    }

    public String getRoomId() {
        return mRoomId;
    }

    public String getUserId() {
        return mUserId;
    }

    public String getMessageId() {
        return mMessageId;
    }

    public String getUserDisplayName() {
        return mUserDisplayName;
    }

    public int getMessageType() {
        return mMessageType;
    }

    public int getStatus() {
        return mStatus;
    }

    public long getTime() {
        return mTime;
    }

    public String getFormattedTimeString(Context context) {
        // Cached after the first call. Later calls return the same string even if they pass a
        // different Context.
        if (mTimeString == null) {
            mTimeString = MessageUtils.formatTimeStampString(context, mTime);
        }

        return mTimeString;
    }

    public abstract String getMessage();

    public abstract CharSequence getFormattedMessage();
}
