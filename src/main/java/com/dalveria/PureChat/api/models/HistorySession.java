/*
 * Models one visitor session in the history list and supplies its display text, icon and date. It
 * can be built from a Gson-parsed tree or from explicit values. The tree constructor reads the id,
 * ticks and referer, then wraps each activity tree in a HistoryActivity. It then derives the
 * session's HistoryType from those activities. getHistoryTitle, getHistoryImage and
 * getFormattedDate all branch on that HistoryType, which, like HistoryClass, is inherited from
 * History.
 */
package com.dalveria.PureChat.api.models;

import com.dalveria.PureChat.R;
import com.google.gson.internal.LinkedTreeMap;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class HistorySession extends History  {
    // model
    public String Referer;
    public long LastCheckinTimeTicks;
    public long StartTimeTicks;
    public String SessionId;
    public ArrayList<HistoryActivity> Activity;
    public String HistoryTitle;

    // constructors
    public HistorySession() {}
    public HistorySession(Object o) {
        super();

        Activity = new ArrayList<>();
        HistoryType = 0;
        HistoryClass = HISTORY_SESSION;

        LinkedTreeMap sessionTree = (LinkedTreeMap) o;
        this.SessionId = (String) sessionTree.get("sessionId");
        // Gson stores JSON numbers in a LinkedTreeMap as Double, so the value is unboxed as a
        // double and then narrowed to long. A missing key fails the unboxing with a
        // NullPointerException.
        this.LastCheckinTimeTicks = (long) (double) sessionTree.get("lastCheckinTimeTicks");
        this.Referer = (String) sessionTree.get("referer");
        this.StartTimeTicks = (long) (double) sessionTree.get("startTimeTicks");

        // The "activity" key must hold a list; if it is absent, trees is null and the loop throws.
        ArrayList<Object> trees = (ArrayList<Object>) sessionTree.get("activity");
        for(Object tree : trees) {

            HistoryActivity historyActivity = new HistoryActivity(tree);
            Activity.add(historyActivity);
        }

        // the session takes the type of its last conversation or email activity
        for(HistoryActivity history : Activity) {
            // HistoryType stays 0 when no activity is type 2 or 3. For example, activity types 2,
            // 0, 3, 2 leave the session at 2.
            if(history.HistoryType == 2) {
                HistoryType = 2;
            } else if(history.HistoryType == 3) {
                HistoryType = 3;
            }
        }
    }

    /**
     * This constructor leaves Activity null. The next one stores the caller's list reference
     * rather than building a new list.
     */
    public HistorySession(int historyType, String referer) {
        this.HistoryType = historyType;
        this.Referer = referer;

        this.HistoryClass = HISTORY_SESSION;
    }
    public HistorySession(int historyType, String referer, ArrayList<HistoryActivity> activity) {
        this.HistoryType = historyType;
        this.Referer = referer;
        this.Activity = activity;

        this.HistoryClass = HISTORY_SESSION;
    }

    // setters
    public void setLastCheckinTimeTicks(long LastCheckinTimeTicks) {
        this.LastCheckinTimeTicks = LastCheckinTimeTicks;
    }
    public void setHistoryTitle(String HistoryTitle) {
        this.HistoryTitle = HistoryTitle;
    }

    public void setReferer(String Referer) {
        this.Referer = Referer;
    }
    public void setStartTimeTicks(long StartTimeTicks) {
        this.StartTimeTicks = StartTimeTicks;
    }
    public void setSessionId(String SessionId) {
        this.SessionId = SessionId;
    }
    public void setActivity(ArrayList<HistoryActivity> Activity) {
        this.Activity = Activity;
    }

    // ui
    public String getHistoryTitle() {
        // Any type other than 0 or 2, including 3, maps to "Email". getHistoryImage uses the same
        // mapping for its icon.
        if(HistoryType == 0) {
            return "Visited";
        } else if(HistoryType == 2) {
            return "Conversation";
        } else {
            return "Email";
        }
    }

    public int getHistoryImage() {
        if(HistoryType == 0) {
            return R.drawable.visitor;
        } else if(HistoryType == 2) {
            return R.drawable.conversation;
        } else {
            return R.drawable.email_visitor;
        }
    }

    /**
     * Type 0 sessions show their start time and all others their last check-in. Both tick values
     * are treated as epoch milliseconds, formatted in the device's default zone and locale.
     */
    public String getFormattedDate() {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMM d h:mm a");
        Calendar cal = Calendar.getInstance();
        if(HistoryType == 0) {
            cal.setTimeInMillis(this.StartTimeTicks);
        } else {
            cal.setTimeInMillis(this.LastCheckinTimeTicks);
        }
        return simpleDateFormat.format(cal.getTime());
    }

    public String getRefererString() {
        return isDirect() ? "Direct" : "Referral";
    }

    public String getFormattedRefererString() {
        return this.Referer.replace("https://", "").replace("http://", "").replace("www.", "");
    }

    /**
     * Compares with "Direct" in any letter case. A null Referer, as left by the no-argument
     * constructor, throws a NullPointerException.
     */
    public boolean isDirect() {
        return Referer.equalsIgnoreCase("Direct");
    }
}
