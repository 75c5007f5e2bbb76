/*
 * Per-operator counts of chats and up and down ratings for today, yesterday, the past week and all
 * time, with an error string. OperatorStatsSummary also reuses it for its totals row.
 */
package com.dalveria.PureChat.api.models;

public class OperatorStats {

    public int Id;
    public String Name;
    public int ChatsToday;
    public int UpToday;
    public int DownToday;
    public int ChatsYesterday;
    public int UpYesterday;
    public int DownYesterday;
    public int ChatsPastWeek;
    public int UpPastWeek;
    public int DownPastWeek;
    public int ChatsAllTime;
    public int UpAllTime;
    public int DownAllTime;
    public String error;

    public OperatorStats() {

    }
}
