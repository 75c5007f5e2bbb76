package com.dalveria.PureChat.api.models;

import com.google.gson.internal.LinkedTreeMap;

import java.text.SimpleDateFormat;
import java.util.Date;

public class HistoryActivity extends History {

    public String ActivityID;
    public String URLString;
    public String TimeStampString;
    public String LastCheckIn;
    public String TranscriptID;

    /**
     * The map must be a non-null LinkedTreeMap. Gson decodes numbers as Double, so "type" is
     * unboxed as double and then cast to int. HistoryType is assigned directly, so
     * setHistoryType's normalization does not run.
     */
    public HistoryActivity(Object map) {

        LinkedTreeMap<String, Object> activity = (LinkedTreeMap<String, Object>)map;
        this.HistoryClass = HISTORY_ACTIVITY;
        this.ActivityID = (String)activity.get("id");
        this.URLString = (String)activity.get("url");
        this.TimeStampString = (String)activity.get("timeStamp");
        this.LastCheckIn = (String)activity.get("lastCheckinTime");
        this.HistoryType = (int)((double)(activity.get("type")));
    }

    /**
     * Only the URL and class are set; the timestamps stay null, so getFormattedTime returns "".
     */
    public HistoryActivity(String URL) {
        URLString = URL;
        this.HistoryClass = HISTORY_ACTIVITY;
    }

    public void setLastCheckIn(String lastCheckIn) {
        this.LastCheckIn = lastCheckIn;
    }

    public void setURLString(String URL) {
        this.URLString = URL;
    }

    public void setTimeStampString(String timeStampString) {
        this.TimeStampString = timeStampString;
    }

    public void setActivityID(String activityID) {
        this.ActivityID = activityID;
    }

    public String getCurrentPageText(){

        String urlPage = URLString;

        //remove http or https
        urlPage = urlPage.replace("https://","");
        urlPage = urlPage.replace("http://","");

        //remove www.
        urlPage = urlPage.replace("www.","");

        //look for a slash after the base url
        int slashIndex = urlPage.indexOf("/");
        if (slashIndex >= 0 && slashIndex < urlPage.length() -1) {
            //there is more than a slash at the end,
            //so grab the string from the slash on
            urlPage = urlPage.substring(slashIndex);
        }

        if (urlPage.contains("transcripts/view")) {
            int lastSlashIndex = urlPage.lastIndexOf("/");
            TranscriptID = urlPage.substring(lastSlashIndex + 1);
            urlPage = "Chat Transcript";
        }
        return urlPage;
    }

    public String getFormattedTime() {

        // 'Z' is a quoted literal, so both strings parse in the same local zone and their
        // difference is unaffected.
        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        String timeSpentText = "";
        try {
            Date startDate = dateFormatter.parse(TimeStampString);
            Date endDate = dateFormatter.parse(LastCheckIn);
            // Long division already drops the fraction, so 125999 ms gives 125 seconds, which
            // becomes "02:05". Any parse failure or null input leaves the result "".
            long diff = (long) Math.floor((endDate.getTime() - startDate.getTime()) / 1000);
            long minutes = diff / 60;
            long seconds = diff % 60;
            timeSpentText = (minutes < 10 ? "0" + minutes : minutes) + ":" + (seconds < 10 ? "0" + seconds : seconds);
        } catch (Exception e) {

        }
        return timeSpentText;
    }

}
