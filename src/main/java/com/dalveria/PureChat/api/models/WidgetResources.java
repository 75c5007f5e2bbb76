/*
 * Holds the feedback question, rating question and positive and negative rating labels for a
 * closed chat. They are read from the same four "closed_" keys of either a Gson map or an org.json
 * JSONObject.
 */
package com.dalveria.PureChat.api.models;

import com.google.gson.internal.LinkedTreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class WidgetResources {
    public String FeedbackQuestion;
    public String RatingQuestion;
    public String PositiveRating;
    public String NegativeRating;

    public WidgetResources(Object resources) {
        LinkedTreeMap<String, Object> resourceMap = (LinkedTreeMap<String, Object>) resources;
        // The map must be non-null, but any missing key here simply leaves its field null.
        FeedbackQuestion = (String)resourceMap.get("closed_feedbackHint");
        RatingQuestion = (String)resourceMap.get("closed_askForRating");
        PositiveRating = (String)resourceMap.get("closed_positiveRating");
        NegativeRating = (String)resourceMap.get("closed_negativeRating");
    }

    public WidgetResources(JSONObject resources) throws JSONException {
        // getString throws JSONException if any of the four keys is missing, so this form needs
        // all of them.
        FeedbackQuestion = resources.getString("closed_feedbackHint");
        RatingQuestion = resources.getString("closed_askForRating");
        PositiveRating = resources.getString("closed_positiveRating");
        NegativeRating = resources.getString("closed_negativeRating");
    }
}
