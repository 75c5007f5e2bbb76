/*
 * Builds a Contact, which is a Visitor, from a Gson-decoded map of contact fields. It copies the
 * date and contact fields, wraps the original widget's name and id in a new Widget, and converts
 * each raw tag to a PCTag.
 */
package com.dalveria.PureChat.api.models;

import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;

public class Contact extends Visitor {
    public String DateCreatedTime;
    public String DateCreatedDate;
    public String LastSeenTime;
    public String LastSeenDate;

    /**
     * A null map returns early and leaves every field unset. Otherwise the map must hold a "Tags"
     * list, because iterating a null list throws.
     */
    public Contact(Object map) {
        LinkedTreeMap<String, Object> visitor = (LinkedTreeMap<String, Object>)map;
        if (null == visitor)
            return;

        this.DateCreatedTime = (String)visitor.get("dateCreatedShortTime");
        this.DateCreatedDate = (String)visitor.get("dateCreatedShortDate");
        this.LastSeenTime = (String)visitor.get("lastSeenShortTime");
        this.LastSeenDate = (String)visitor.get("lastSeenShortDate");
        this.VisitorUID = (String)visitor.get("contactUid");
        this.FirstName = (String)visitor.get("firstName");
        this.LastName = (String)visitor.get("lastName");
        this.Company = (String)visitor.get("company");
        this.Email = (String)visitor.get("email");
        this.Phone = (String)visitor.get("phone");

        this.PCWidget = new Widget();
        this.PCWidget.name = (String)visitor.get("originalWidgetName");
        this.PCWidget.widgetId = (String)visitor.get("originalWidgetId");

        // Appends to the inherited Tags collection without checking for repeated Uids.
        for (Object tr: (ArrayList<Object>)visitor.get("Tags")) {
            this.Tags.add(new PCTag(tr));
        }
    }
}
