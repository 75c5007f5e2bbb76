/*
 * Marks a file transfer's progress in the timeline and turns its status code into display text.
 */
package com.dalveria.PureChat.api.models;

import com.dalveria.PureChat.api.PcClient;

public class PCMessageStatus extends PCMessageGeneric {
    public final int STATUS_START = 0;
    public final int STATUS_UPLOADING = 1;
    public final int STATUS_UNAUTH = 2;
    public final int STATUS_ERROR = 3;
    public final int STATUS_COMPLETE = 4;
    public int status = STATUS_START;
    public String message;

    public PCMessageStatus() {
        super();
    }

    public PCMessageStatus(int status) {
        this.status = status;
    }

    /**
     * STATUS_UNAUTH and STATUS_ERROR give "File Send Failed". STATUS_START and STATUS_UPLOADING
     * give "Uploading" when id equals the chat server user id, and "Receiving" otherwise. Any
     * other status gives an empty string. id must be non-null.
     */
    public String getMessage() {
        String messageStatus = "";
        switch (status) {
            case STATUS_UNAUTH:
            case STATUS_ERROR:
                messageStatus = "File Send Failed";
                break;
            case STATUS_START:
            case STATUS_UPLOADING:
                messageStatus = (id.equalsIgnoreCase(PcClient.getInstance().mChatServerCredentials.mUserId)) ? "Uploading" : "Receiving";
                break;
            default:
                break;
        }
        return messageStatus;
    }
}
