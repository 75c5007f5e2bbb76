/*
 * Holds per-operator stats and lazily sums every count field across them into one OperatorStats
 * row named "Summary".
 */
package com.dalveria.PureChat.api.models;

import java.util.Collection;

public class OperatorStatsSummary {

    public Collection<OperatorStats> Stats;

    /**
     * Built on the first call to getSummary and cached, so later changes to Stats are not
     * reflected.
     */
    private OperatorStats mSummary;

    public OperatorStatsSummary() {

    }

    public OperatorStats getSummary() {

        if(mSummary == null) {
            mSummary = new OperatorStats();
            mSummary.Name = "Summary";

            // Stats must be non-null, and an empty collection yields all zeros. For example,
            // ChatsToday values of 2 and 5 sum to 7.
            for(OperatorStats stat : Stats) {
                mSummary.ChatsToday += stat.ChatsToday;
                mSummary.UpToday += stat.UpToday;
                mSummary.DownToday += stat.DownToday;
                mSummary.ChatsYesterday += stat.ChatsYesterday;
                mSummary.UpYesterday += stat.UpYesterday;
                mSummary.DownYesterday += stat.DownYesterday;
                mSummary.ChatsPastWeek += stat.ChatsPastWeek;
                mSummary.UpPastWeek += stat.UpPastWeek;
                mSummary.DownPastWeek += stat.DownPastWeek;
                mSummary.ChatsAllTime += stat.ChatsAllTime;
                mSummary.UpAllTime += stat.UpAllTime;
                mSummary.DownAllTime += stat.DownAllTime;
            }
        }

        return mSummary;
    }
}
