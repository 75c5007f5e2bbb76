/*
 * Serializable chat statistics summary: string averages, boxed counts of chats, emails, missed
 * chats and ratings, and two collections of per-operator stats. The counts are Integer rather than
 * int, so any of them can be null when they are not filled. Fields are set directly or through
 * plain setters.
 */
package com.dalveria.PureChat.api.models;

import java.io.Serializable;
import java.util.Collection;

/**
 * ChatReport is a parser class aka dto that is used to exchange data over API with Restful services.
 */
public class ChatReport implements Serializable {
    /**
     * Kept as strings and not parsed into numbers here.
     */
    public String AverageDuration;
    public String AverageResponseTime;
    public Integer Emails;
    public Integer LiveChats;
    public Integer MissedChats;
    public Integer NegativeRatings;
    public Integer PositiveRatings;
    public Integer TotalChats;
    public Integer UniqueVisitorsWithChats;
    public Collection<OperatorChatStats> OperatorStats;
    /**
     * Has no setter, unlike OperatorStats, so it is only filled through the public field.
     */
    public Collection<OperatorChatStats> Stats;

    public void setAverageDuration(String averageDuration) {
        AverageDuration = averageDuration;
    }

    public void setAverageResponseTime(String averageResponseTime) {
        AverageResponseTime = averageResponseTime;
    }

    public void setEmails(Integer emails) {
        Emails = emails;
    }

    public void setLiveChats(Integer liveChats) {
        LiveChats = liveChats;
    }

    public void setMissedChats(Integer missedChats) {
        MissedChats = missedChats;
    }

    public void setNegativeRatings(Integer negativeRatings) {
        NegativeRatings = negativeRatings;
    }

    public void setPositiveRatings(Integer positiveRatings) {
        PositiveRatings = positiveRatings;
    }

    public void setTotalChats(Integer totalChats) {
        TotalChats = totalChats;
    }

    public void setUniqueVisitorsWithChats(Integer uniqueVisitorsWithChats) {
        UniqueVisitorsWithChats = uniqueVisitorsWithChats;
    }

    public void setOperatorStats(Collection<OperatorChatStats> operatorStats) {
        OperatorStats = operatorStats;
    }
}
