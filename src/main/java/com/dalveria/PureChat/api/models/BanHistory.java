/*
 * Serializable record of one IP ban tied to a chat and a widget: the banned address, the ban
 * duration in seconds, expiry and creation timestamps, notes, and a ban flag. Its fields are
 * public, so they can be set directly or through the one-line setters.
 */
package com.dalveria.PureChat.api.models;

import java.io.Serializable;

public class BanHistory implements Serializable {

    public int Id;
    public int ChatId;
    public int BannedIpId;
    public int DurationSeconds;
    public long ExpiresAt;
    public long CreateDate;
    public String Address;
    public String Notes;
    public String WidgetId;
    /**
     * A boxed Boolean, so it stays null until it is set, unlike the primitive fields.
     */
    public Boolean Banned;

    public void setId(int id) {
        Id = id;
    }

    public void setChatId(int chatId) {
        ChatId = chatId;
    }

    public void setBannedIpId(int bannedIpId) {
        BannedIpId = bannedIpId;
    }

    public void setDurationSeconds(int durationSeconds) {
        DurationSeconds = durationSeconds;
    }

    public void setExpiresAt(long expiresAt) {
        ExpiresAt = expiresAt;
    }

    public void setCreateDate(long createDate) {
        CreateDate = createDate;
    }

    public void setAddress(String address) {
        Address = address;
    }

    public void setNotes(String notes) {
        Notes = notes;
    }

    public void setWidgetId(String widgetId) {
        WidgetId = widgetId;
    }

    public void setBanned(Boolean banned) {
        Banned = banned;
    }
}
