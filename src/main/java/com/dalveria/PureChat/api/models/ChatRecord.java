/*
 * Serializable record of one chat event, such as a message, join, leave, close or file. For file
 * events, parseFileMessage splits Message into a title, URL, details and MIME type.
 */
package com.dalveria.PureChat.api.models;

import java.io.Serializable;

/**
 * ChatRecord is a parser class aka dto that is used to exchange data over API with Restful services.
 */
public class ChatRecord implements Serializable {

    /**
     * Timestamp of the record, stored as a long without conversion.
     */
    public long DateCreatedJsTicks;
    public int Type;
    public String Message;
    public String Name;
    public String UserId;
    public String AvatarUrl;
    public String MimeType;

    // file info
    public String Title;
    public String Details;
    public String Url;

    /**
     * Values for Type; parseFileMessage acts only on TYPE_FILE.
     */
    public static final int TYPE_MESSAGE = 0;
    public static final int TYPE_JOIN = 1;
    public static final int TYPE_LEAVE = 2;
    public static final int TYPE_CLOSE = 3;
    public static final int TYPE_FILE = 4;

    private static final long serialVersionUID = 468531153L;

    public void setDateCreatedJsTicks(long dateCreatedJsTicks) {
        DateCreatedJsTicks = dateCreatedJsTicks;
    }

    public void setType(int type) {
        Type = type;
    }

    public void setMessage(String message) {
        Message = message;
    }

    public void setName(String name) {
        Name = name;
    }

    public void setUserId(String userId) {
        UserId = userId;
    }

    public void setAvatarUrl(String avatarUrl) {
        AvatarUrl = avatarUrl;
    }

    public void parseFileMessage() {
        if (this.Type == TYPE_FILE) {
            if (this.Message != null && Message.contains("(")) {
                int urlStartIx = this.Message.lastIndexOf("(");
                int urlEndIx = this.Message.lastIndexOf(")");
                int mimeIx = this.Message.lastIndexOf("\u2022");
                Title = Message.substring(0, urlStartIx);
                Url = Message.substring(urlStartIx + 1, urlEndIx);
                Details = Message.substring(urlEndIx + 1);
                Details = Details.replace("\n", "");
                MimeType = this.Message.substring(mimeIx + 1);
            }
        }
    }
}
