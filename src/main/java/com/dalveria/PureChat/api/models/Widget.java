/*
 * Describes a chat widget: its ids, name, type, availability and feature flags. It can be built
 * from an org.json JSONObject, from a Gson map, or from a user record with capitalized keys. A
 * missing fileTransferEnabled or linkSummariesEnabled defaults to true. The full constructor
 * grants hasAccess, which the two map-based factories then replace with "HasAccess" when that key
 * is present. widgetForId finds a widget in an Operator's list by widgetId.
 */
package com.dalveria.PureChat.api.models;

import com.google.gson.internal.LinkedTreeMap;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Widget implements Serializable {
    public String id = null;
    public String widgetId;
    public String name;
    public int type;
    public boolean widgetAvailable;
    public boolean hasAccess;
    public boolean fileTransferEnabled;
    public boolean linkSummariesEnabled;

    /**
     * Numeric type codes; the string constants below are the same codes as "1" and "2".
     */
    public static final int WIDGET_TYPE_BASIC = 1;
    public static final int WIDGET_TYPE_PERSONAL = 2;

    public static final String WIDGET_TYPE_BASIC_STRING = Integer.toString(WIDGET_TYPE_BASIC);
    public static final String WIDGET_TYPE_PERSONAL_STRING = Integer.toString(WIDGET_TYPE_PERSONAL);

    public Widget() {
    }

    public Widget(String id, String widgetId, boolean widgetAvailable, String name, int type, boolean fileTransferEnabled, boolean linkSummariesEnabled) {
        this.id = id;
        this.widgetId = widgetId;
        this.widgetAvailable = widgetAvailable;
        this.name = name;
        this.type = type;
        this.fileTransferEnabled = fileTransferEnabled;
        this.linkSummariesEnabled = linkSummariesEnabled;
        // Only this constructor sets hasAccess; the no-argument and Object constructors leave it
        // at the default false.
        this.hasAccess = true;
    }

    /**
     * Reads only the widgetId and widgetName keys, as in the nested "at" entry of a visitor
     * session. There is no null check, so the map must be non-null.
     */
    public Widget(Object object) {
        LinkedTreeMap<String, Object> map = (LinkedTreeMap<String, Object>) object;
        this.widgetId   = (String) map.get("widgetId");
        this.name       = (String) map.get("widgetName");
    }

    /**
     * The getters throw JSONException when id, widgetId, widgetAvailable, name or type is missing;
     * only the two feature flags are optional.
     */
    public static Widget fromJson(JSONObject object) throws JSONException {
        return new Widget(
            object.getString("id"),
            object.getString("widgetId"),
            object.getBoolean("widgetAvailable"),
            object.getString("name"),
            object.getInt("type"),
            object.has("fileTransferEnabled") ? object.getBoolean("fileTransferEnabled") : true,
            object.has("linkSummariesEnabled") ? object.getBoolean("linkSummariesEnabled") : true
        );
    }

    /**
     * Gson stores numbers as Double, hence intValue on type. widgetAvailable is unboxed into a
     * boolean parameter, so it must be present, and so must type.
     */
    public static Widget fromJson(Object object) {
        LinkedTreeMap<String, Object> map = (LinkedTreeMap<String, Object>) object;
        Widget widget = new Widget(
            (String) map.get("id"),
            (String) map.get("widgetId"),
            (Boolean) map.get("widgetAvailable"),
            (String) map.get("name"),
            ((Double)map.get("type")).intValue(),
            map.containsKey("fileTransferEnabled") ? (Boolean) map.get("fileTransferEnabled") : true,
            map.containsKey("linkSummariesEnabled") ? (Boolean) map.get("linkSummariesEnabled") : true
        );
        widget.hasAccess = map.containsKey("HasAccess") ? (Boolean) map.get("HasAccess") : true;
        return widget;
    }

    /**
     * The id joins the account key and Id with an underscore; for example, "42" and "abc" give
     * "42_abc". The type is always WIDGET_TYPE_BASIC, and "Available" must be present for
     * unboxing.
     */
    public static Widget fromUser(Object object, String accountKey) {
        LinkedTreeMap<String, Object> map = (LinkedTreeMap<String, Object>) object;
        Widget widget = new Widget(
                        accountKey + "_" + ((String) map.get("Id")),
                        (String) map.get("Id"),
                        (Boolean) map.get("Available"),
                        (String) map.get("Name"),
                        WIDGET_TYPE_BASIC,
                        map.containsKey("fileTransferEnabled") ? (Boolean) map.get("fileTransferEnabled") : true,
                        map.containsKey("linkSummariesEnabled") ? (Boolean) map.get("linkSummariesEnabled") : true);
        widget.hasAccess = map.containsKey("HasAccess") ? (Boolean) map.get("HasAccess") : true;
        return widget;
    }

    /**
     * A linear search that returns the first widget with an exactly equal widgetId, or null.
     * widgetId must be non-null.
     */
    public static Widget widgetForId(String widgetId, Operator operator) {
        for(Widget widget: operator.widgets) {
            if(widgetId.equals(widget.widgetId)) return widget;
        }
        return null;
    }
}
