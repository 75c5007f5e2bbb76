/*
 * Reads a visitor's mobile flag from a Gson-decoded map.
 */
package com.dalveria.PureChat.api.models;

import com.google.gson.internal.LinkedTreeMap;

import java.io.Serializable;

public class Browser implements Serializable {
    public Boolean IsMobile;

    /**
     * The argument must be a LinkedTreeMap or the cast throws; a null map leaves IsMobile null,
     * and otherwise the value comes from key "m".
     */
    public Browser(Object map) {
        LinkedTreeMap<String, Object> visitor = (LinkedTreeMap<String, Object>)map;
        if (null == visitor) return;

        this.IsMobile = (Boolean)visitor.get("m");
    }
}
