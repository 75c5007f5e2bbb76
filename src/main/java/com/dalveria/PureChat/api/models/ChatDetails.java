/*
 * Serializable record of one chat or email conversation, holding visitor contact fields, status,
 * rating, message records and tags. Tags come in as raw transcript objects in TagTranscripts;
 * setTags converts them to PCTag and merges them into Tags, skipping any Uid already present, and
 * removeTag takes a tag out of both collections. A shared static SparseIntArray maps each status
 * code to a string resource id for display, and setsStatusMap can replace it for every instance at
 * once.
 */
package com.dalveria.PureChat.api.models;

import android.util.SparseIntArray;

import com.dalveria.PureChat.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * ChatDetails is a parser class aka dto that is used to exchange data over API with Restful services.
 */
public class ChatDetails implements Serializable {

    public static final long DATE_OFFSET_MILLIS = 0L;

    public int Id;
    public int ChatType;
    public int Status;
    public String FirstOperator;
    public String WidgetId;
    public String WidgetName;
    /**
     * Starts as an empty list so that setTags and removeTag can work on it without a null check.
     */
    public Collection<PCTag> Tags = new ArrayList<>();
    public long DateCreatedTicks;
    public String VisitorName;
    public String VisitorFirstName;
    public String VisitorLastName;
    public String VisitorEmail;
    public String VisitorPhoneNumber;
    public String VisitorCompany;
    public Integer Rating;
    public Collection<ChatRecord> Records;
    /**
     * Raw tag objects, each turned into a PCTag on demand in setTags and removeTag.
     */
    public Collection<Object> TagTranscripts;
    public String Feedback;
    public String InitialVisitorReferer;
    public String AcquisitionSource;
    public GeolocationData GeolocationData;
    public String CustomerId;
    public int ClosedReason;
    public String ClosedReasonString;
    public int PreviousTranscriptId;
    public boolean IsArchived;
    public boolean roomClosed;
    public IpAddress IPAddress;

    public static final int CHATTYPE_CHAT = 0;
    public static final int CHATTYPE_EMAIL = 1;

    /**
     * Stored by setRating when it is given null.
     */
    public static final int RATING_NONE = -1;

    public static final int STATUS_WAITING = 0;
    public static final int STATUS_ACTIVE = 1;
    public static final int STATUS_CLOSED = 2;
    public static final int STATUS_MISSED = 3;
    public static final int STATUS_EMAIL = 99;

    public static final int RATING_BAD = 0;
    public static final int RATING_GOOD = 1;

    private static final long serialVersionUID = 465487646L;

    /**
     * Status code to string resource id, filled once in the static block; the array grows past its
     * initial size of 4 to hold all five entries.
     */
    public static SparseIntArray sStatusMap;
    static {
        sStatusMap = new SparseIntArray(4);
        sStatusMap.put(STATUS_WAITING, R.string.status_waiting);
        sStatusMap.put(STATUS_ACTIVE, R.string.status_in_progress);
        sStatusMap.put(STATUS_CLOSED, R.string.status_closed);
        sStatusMap.put(STATUS_MISSED, R.string.status_missed);
        sStatusMap.put(STATUS_EMAIL, R.string.status_email);
    }

    /**
     * Replaces the map used by all instances, because the field is static.
     */
    public static void setsStatusMap(SparseIntArray statusMap) {
        sStatusMap = statusMap;
    }

    public void setId(int id) {
        Id = id;
    }

    public void setChatType(int chatType) {
        ChatType = chatType;
    }

    public void setStatus(int status) {
        Status = status;
    }

    public void setIsArchived(boolean isArchived) {
        IsArchived = isArchived;
    }

    public void setRoomClosed(boolean roomClosed) {
        this.roomClosed = roomClosed;
    }

    /**
     * A null rating becomes -1, the RATING_NONE value, so Rating itself is never left null by this
     * setter.
     */
    public void setRating(Integer rating) {
        if (rating == null) {
            Rating = -1;
        } else {
            Rating = rating;
        }
    }

    public void setFirstOperator(String firstOperator) {
        FirstOperator = firstOperator;
    }

    public void setWidgetName(String widgetName) {
        WidgetName = widgetName;
    }

    public void setDateCreated(long dateCreated) {
        DateCreatedTicks = dateCreated;
    }

    public void setVisitorName(String visitorName) {
        VisitorName = visitorName;
    }

    public void setVisitorFirstName(String visitorFirstName) {
        VisitorFirstName = visitorFirstName;
    }

    public void setVisitorLastName(String visitorLastName) {
        VisitorLastName = visitorLastName;
    }

    public void setVisitorEmail(String visitorEmail) {
        VisitorEmail = visitorEmail;
    }

    public void setVisitorPhoneNumber(String visitorPhoneNumber) {
        VisitorPhoneNumber = visitorPhoneNumber;
    }

    public void setVisitorCompany(String visitorCompany) {
        VisitorCompany = visitorCompany;
    }

    public void setIPAddress(IpAddress IPAddress) {
        this.IPAddress = IPAddress;
    }

    public void setRecords(Collection<ChatRecord> records) {
        Records = records;
    }

    public void setTagTranscripts(Collection<Object> tagTranscripts) {
        TagTranscripts = tagTranscripts;
    }

    /**
     * TagTranscripts must be non-null, because a for-each loop over null throws. Each transcript
     * becomes a PCTag and is added only when no tag in Tags has the same Uid, ignoring case. Since
     * additions land in Tags as the loop goes, duplicates inside TagTranscripts are also dropped.
     * For example, with Tags holding "abc" and transcripts "ABC", "def", "DEF", only "def" is
     * added.
     */
    public void setTags() {
        for (Object tr : TagTranscripts) {
            PCTag tag = new PCTag(tr);
            Boolean match = true;
            for (PCTag pcTag : Tags) {
                if (tag.Uid.equalsIgnoreCase(pcTag.Uid)) {
                    match = false;
                    break;
                }
            }

            if (match) {
                Tags.add(tag);
            }
        }
    }

    /**
     * Tags.remove uses the collection's own equality check on the given object. The transcript
     * side matches by Uid, ignoring case, and removes only the first match. The removal happens
     * after the loop ends, not while iterating, so the iterator is not invalidated.
     */
    public void removeTag(PCTag tag) {
        Tags.remove(tag);

        Object matchTr = null;
        Iterator<Object> iterator = TagTranscripts.iterator();
        while (iterator.hasNext()) {
            Object tr = iterator.next();
            PCTag t = new PCTag(tr);
            if (t.Uid.equalsIgnoreCase(tag.Uid)) {
                matchTr = tr;
                break;
            }
        }

        if (null != matchTr) TagTranscripts.remove(matchTr);
    }

    public void setFeedback(String feedback) {
        Feedback = feedback;
    }

    public void setInitialVisitorReferer(String initialVisitorReferer) {
        InitialVisitorReferer = initialVisitorReferer;
    }

    public void setAcquisitionSource(String acquisitionSource) {
        AcquisitionSource = acquisitionSource;
    }

    public void setGeolocationData(GeolocationData geolocationData) {
        GeolocationData = geolocationData;
    }

    public void setCustomerId(String customerId) {
        CustomerId = customerId;
    }

    public void setClosedReason(int closedReason) {
        ClosedReason = closedReason;
    }

    public void setClosedReasonString(String closedReasonString) {
        ClosedReasonString = closedReasonString;
    }

    /**
     * Delegates to GeolocationData, which must be non-null here.
     */
    public String getFlagName() {
        return GeolocationData.getFlagName();
    }
}
