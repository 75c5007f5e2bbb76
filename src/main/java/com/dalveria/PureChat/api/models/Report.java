/*
 * Serializable holder of chat report figures: counts of chats, ratings, missed chats, visitors
 * with chats, live chats and emails, two averages kept as text, and per-operator stats.
 */
package com.dalveria.PureChat.api.models;

import java.io.Serializable;
import java.util.Collection;

public class Report implements Serializable
{
    /**
     * Has no setter, unlike OperatorStats; both collections are public and can be filled directly.
     */
    public Collection<OperatorChatStats> Stats;
    public int TotalChats;
    /**
     * Both averages are stored as text, so nothing here parses them or does arithmetic on them.
     */
    public String AverageResponseTime;
    public String AverageDuration;
    public int PositiveRatings;
    public int NegativeRatings;
    public int MissedChats;
    public int UniqueVisitorsWithChats;
    public int LiveChats;
    public int Emails;

    public Collection<OperatorChatStats> OperatorStats;

    /**
     * Each setter only assigns its field, with no range check, so any count, including a negative
     * one, is stored as given.
     */
    public void setEmails(int emails)
    {
        Emails = emails;
    }

    public void setLiveChats(int liveChats)
    {
        LiveChats = liveChats;
    }

    public void setMissedChats(int missedChats)
    {
        MissedChats = missedChats;
    }

    public void setNegativeRatings(int negativeRatings)
    {
        NegativeRatings = negativeRatings;
    }

    public void setPositiveRatings(int positiveRatings)
    {
        PositiveRatings = positiveRatings;
    }

    public void setTotalChats(int totalChats)
    {
        TotalChats = totalChats;
    }

    public void setUniqueVisitorsWithChats(int uniqueVisitorsWithChats)
    {
        UniqueVisitorsWithChats = uniqueVisitorsWithChats;
    }

    public void setAverageDuration(String averageDuration)
    {
        AverageDuration = averageDuration;
    }

    public void setAverageResponseTime(String averageResponseTime)
    {
        AverageResponseTime = averageResponseTime;
    }

    public void setOperatorStats(Collection<OperatorChatStats> operatorStats)
    {
        OperatorStats = operatorStats;
    }
}
