/*
 * Extends User with widgets, availability flags and a room count. fromJson obtains the instance
 * from OperatorStore.getOrCreate by id and updates it in place. updateFromMap and updateRoomCount
 * apply partial updates from Gson maps, and updateMe fills the object from account settings. When
 * the id matches the chat server credentials, updateFromMap also makes this object the client's
 * current user info.
 */
package com.dalveria.PureChat.api.models;

import com.dalveria.PureChat.api.PcClient;
import com.dalveria.PureChat.util.OperatorStore;
import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Operator extends User {
    private static final String ID = "id";
    private static final String NAME = "name";
    private static final String AVAILABLE = "available";
    private static final String WIDGETS = "widgets";
    private static final String WIDGET_STATUS = "widgetStatus";
    public boolean isDelinquent = false;
    public boolean isVisitorsEnabled = false;
    public boolean canReceiveNotifications = false;
    public Collection<Widget> widgets = new ArrayList<Widget>();
    public Collection<String> hiddenTrackingWidgets = new ArrayList<>();
    public boolean available;
    public boolean personalAvailable;
    public boolean hasPersonal;

    public int roomCount;

    /**
     * Calls to fromJson with the same id go through OperatorStore.getOrCreate, and the operator it
     * returns is overwritten by updateFromJson.
     */
    public static Operator fromJson(JSONObject obj) throws JSONException {
        Operator operator = OperatorStore.getOrCreate(obj.getString(ID));
        operator.updateFromJson(obj);
        return operator;
    }

    public void updateFromJson(JSONObject obj) throws JSONException {
        name = obj.getString(NAME);
        // hasPersonal is reset first so it reflects only the widgets in this payload.
        hasPersonal = false;
        JSONArray widgetArray = obj.getJSONArray(WIDGETS);
        if (widgetArray != null) {
            // The widget list is replaced wholesale, not merged with earlier entries.
            widgets.clear();

            for (int i = 0; i < widgetArray.length(); i++) {
                Widget widget = Widget.fromJson(widgetArray.getJSONObject(i));
                widgets.add(widget);
                if (widget.type == Widget.WIDGET_TYPE_PERSONAL) {
                    hasPersonal = true;
                }
            }
        }

        // widgetStatus must hold booleans under both the basic and personal type keys; getBoolean
        // throws if either is missing.
        JSONObject widgetStatus = obj.getJSONObject(WIDGET_STATUS);

        if (widgetStatus != null) {
            available = widgetStatus.getBoolean(Widget.WIDGET_TYPE_BASIC_STRING);
            personalAvailable = widgetStatus.getBoolean(Widget.WIDGET_TYPE_PERSONAL_STRING);
        }
    }

    /**
     * Basic widgets are all widgets that are not of the personal type, kept in their original
     * order.
     */
    public ArrayList<Widget> getBasicWidgets() {
        ArrayList<Widget> result = new ArrayList<>(widgets.size());
        for(Widget w: widgets) {
            if (w.type != Widget.WIDGET_TYPE_PERSONAL) result.add(w);
        }
        return result;
    }

    /**
     * Keeps only the widgets whose hasAccess flag is set, in their original order.
     */
    public ArrayList<Widget> getAccessibleWidgets() {
        ArrayList<Widget> result = new ArrayList<Widget>(widgets.size());
        for(Widget w: widgets) {
            if(w.hasAccess) {
                result.add(w);
            }
        }
        return result;
    }

    public Operator(String id) {
        super(id);
    }

    public Operator(String id, String name) {
        super(id, name);
    }

    public Operator(String id, String name, boolean available) {
        super(id, name);
        this.available = available;
    }

    /**
     * Only keys that are present change a field. roomCount is reset to 0 when roomCounts lacks
     * "purechat:chat", but is left alone when roomCounts is absent or null.
     */
    public void updateFromMap(LinkedTreeMap<String, Object> map) {

        if(map.containsKey("name")) {
            this.name = (String) map.get("name");
        }

        if(map.containsKey("available")) {
            this.available = (boolean) map.get("available");
        }

        if(map.containsKey("canReceiveNotifications")) {
            this.canReceiveNotifications = (boolean) map.get("canReceiveNotifications");
        }

        if(map.containsKey("roomCounts")) {
            LinkedTreeMap<String, Object> roomCountTemp = (LinkedTreeMap)map.get("roomCounts");
            if(roomCountTemp != null) {
                if(roomCountTemp.containsKey("purechat:chat")) {
                    // Gson supplies the count as a Double, so 3.0 becomes 3.
                    this.roomCount = (int) (double) roomCountTemp.get("purechat:chat");
                } else {
                    this.roomCount = 0;
                }
            }
        }

        // Requires PcClient's chat server credentials and user id to be set; otherwise this
        // throws.
        if(PcClient.getInstance().mChatServerCredentials.mUserId.equalsIgnoreCase(id)) {
            PcClient.getInstance().mUserInfo = this;
        }

        if(map.containsKey("widgets")) {
            ArrayList widgetList = (ArrayList) map.get("widgets");
            if(widgetList != null) {
                this.widgets.clear();
                for(Object widget : widgetList) {
                    this.widgets.add(Widget.fromJson(widget));
                }
            }
        }
    }

    /**
     * Follows the same roomCount rule as updateFromMap, but map itself must be non-null.
     */
    public void updateRoomCount(LinkedTreeMap<String, Object> map) {
        LinkedTreeMap<String, Object> roomCountTemp = (LinkedTreeMap)map.get("roomCounts");
        if(roomCountTemp != null) {
            if(roomCountTemp.containsKey("purechat:chat")) {
                this.roomCount = (int) (double) roomCountTemp.get("purechat:chat");
            } else {
                this.roomCount = 0;
            }
        }
    }

    public void updateMe(LinkedTreeMap<String, Object> map, String id) {
        // UseGravatar is required, since unboxing a missing value throws. It selects the gravatar
        // URL when true and the custom avatar URL otherwise.
        if(!(boolean)map.get("UseGravatar")) {
            this.avatarUrl = (String) map.get("CustomAvatarUrl");
        } else {
            this.avatarUrl = (String) map.get("GravatarUrl");
        }
        this.name = (String) map.get("FirstName");

        // id is set before the widget loop because Widget.fromUser receives this.id.
        this.id = id;

        ArrayList<Object> widgets = (ArrayList) map.get("AvailableWidgets");
        if(widgets != null) {
            this.widgets.clear();
            for(Object widget : widgets) {
                Widget newWidget = Widget.fromUser(widget, this.id);
                this.widgets.add(newWidget);
            }
        }
    }
}
