/*
 * Request body for starting an operator chat: a room name and the ids of the other users to
 * include. It has only plain getters and setters, with no checks on either value.
 */
package com.dalveria.PureChat.api.models;

public class StartOperatorChat {
    private String roomName;
    private String[] otherUserIds;

    public StartOperatorChat(String roomName, String[] otherUserIds) {
        this.roomName = roomName;
        this.otherUserIds = otherUserIds;
    }

    public String getRoomName() {
        return roomName;
    }

    public void setRoomName(String roomName) {
        this.roomName = roomName;
    }

    public String[] getOtherUserIds() {
        return otherUserIds;
    }

    public void setOtherUserIds(String[] otherUserIds) {
        this.otherUserIds = otherUserIds;
    }
}
