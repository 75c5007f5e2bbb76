/*
 * Pairs a Visitor with the page they are viewing and the session's event, account and widget
 * details. It is either parsed from a Gson map with short keys or built from a URL and an existing
 * Visitor. The map constructor attaches its parsed Widget to that Visitor as PCWidget, so both
 * refer to the same object. getCurrentPageText shortens the stored URL for display.
 */
package com.dalveria.PureChat.api.models;

import com.google.gson.internal.LinkedTreeMap;

public class VisitorSession {

    public String EventId;
    public int AccountKey;
    public String SessionId;
    public String CurrentPageVisited;
    public int TimeOnSite;
    public String Referer;
    public Boolean IsActive;

    public Visitor Visitor;
    public Widget Widget;

    public VisitorSession(LinkedTreeMap<String, Object> map) {

        // A null map leaves every field unset, Visitor included.
        if (map == null) return;

        this.CurrentPageVisited = (String) map.get("p");
        this.EventId = (String) map.get("i");
        if (map.get("a") == null) {
            this.AccountKey = 0;
        } else {
            // The account key arrives as a string and is parsed here; a missing key gives 0, and a
            // non-numeric string throws NumberFormatException.
            this.AccountKey = Integer.parseInt((String) map.get("a"));
        }
        if(map.get("s") == null) {
            this.SessionId = null;
        } else {
            this.SessionId = (String) map.get("s");
        }
        this.Visitor = new Visitor(map.get("b"));
        this.Referer = (String) map.get("r");
        this.IsActive = (Boolean) map.get("e");

        if(map.get("at") == null) {
            this.Widget = null;
        } else {
            this.Widget = new Widget(map.get("at"));
        }
        // Runs after Widget is settled, so the Visitor's PCWidget is null when the map has no "at"
        // entry.
        this.Visitor.PCWidget = this.Widget;
    }

    public VisitorSession(String currentPageUrl, Visitor visitor) {
        this.CurrentPageVisited = currentPageUrl;
        this.Visitor = visitor;
    }

    // Setters
    public void setEventId (String eventId) {
        this.EventId = eventId;
    }
    public void setAccountKey (int accountKey) {
        this.AccountKey = accountKey;
    }
    public void setSessionId (String sessionId) {
        this.SessionId = sessionId;
    }
    public void setCurrentPageVisited (String currentPageVisited) {
        this.CurrentPageVisited = currentPageVisited;
    }
    public void setTimeOnSite (int timeOnSite) {
        this.TimeOnSite = timeOnSite;
    }
    public void setReferer (String referer) {
        this.Referer = referer;
    }
    public void setIsActive (Boolean isActive) {
        this.IsActive = isActive;
    }
    public void setVisitor (Visitor visitor) { this.Visitor = visitor;}

    // Getters
    public String getCurrentPageText () {
        String text = this.CurrentPageVisited.replace("https://","");
        text = text.replace("http://","");
        text = text.replace("www.", "");
        int len = text.length()-1;
        int index = text.indexOf("/");
        if (index >= 0 && index < len) {
            text = text.substring(index);
        }
        return text;
    }
}
