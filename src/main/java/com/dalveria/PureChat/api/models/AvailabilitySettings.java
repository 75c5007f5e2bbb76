/*
 * Maps a widget's availability settings to and from JSON. fromJson reads each field by key with
 * org.json, and toJson goes the other way by letting Gson serialize the object and then reparsing
 * that string into a JSONObject. The days a widget is available are one bitmask in AvailableDays,
 * built from the single-bit day constants. getTimeString turns a minutes-since-midnight value into
 * a 12-hour clock label.
 */
package com.dalveria.PureChat.api.models;

import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * AvailabilitySettings is a parser class aka dto that is used to exchange data for settings
 * over API with Restful services.
 */
public class AvailabilitySettings extends SimpleApiResult {
    public int Id;
    public boolean Enabled;
    public int WidgetType;
    public String AvailableTimeZone;
    /**
     * Bitmask of available days: OR together the day constants, so 0 means no day is selected.
     */
    public int AvailableDays = 0;
    public int AvailableStartMinutes;
    public int AvailableStopMinutes;

    /**
     * Each day owns one bit, with bit i matching sDayNames[i]; for example MONDAY is 2 = 1 << 1,
     * and sDayNames[1] is "Mon".
     */
    public static final int SUNDAY     =  1;
    public static final int MONDAY     =  2;
    public static final int TUESDAY    =  4;
    public static final int WEDNESDAY  =  8;
    public static final int THURSDAY   = 16;
    public static final int FRIDAY     = 32;
    public static final int SATURDAY   = 64;
    /**
     * 62 = 2 + 4 + 8 + 16 + 32, the bits for Monday through Friday.
     */
    public static final int WEEKDAYS   = 62;

    public static final String[] sDayNames = { "Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat" };


    /**
     * Every key is read with a getter that throws JSONException when the key is missing or has the
     * wrong type, so the input must carry all seven fields.
     */
    public static AvailabilitySettings fromJson(String jsonStr) throws JSONException {
        AvailabilitySettings settings = new AvailabilitySettings();
        JSONObject json = new JSONObject(jsonStr);

        settings.Id = json.getInt("Id");
        settings.Enabled = json.getBoolean("Enabled");
        settings.WidgetType = json.getInt("WidgetType");
        settings.AvailableTimeZone = json.getString("AvailableTimeZone");
        settings.AvailableStartMinutes = json.getInt("AvailableStartMinutes");
        settings.AvailableStopMinutes = json.getInt("AvailableStopMinutes");
        settings.AvailableDays = json.getInt("AvailableDays");

        return settings;
    }

    public JSONObject toJson() throws JSONException {
        // Gson serializes the object's fields, including inherited ones, and the result is
        // reparsed so callers get an org.json object.
        String jsonStr = new Gson().toJson(this, AvailabilitySettings.class);
        return new JSONObject(jsonStr);
    }

    /**
     * Minutes from 720 upward count as PM, and an hour of 0 after the mod-12 step shows as 12; for
     * example 750 gives "12:30 PM", 780 gives "1:00 PM" and 0 gives "12:00 AM".
     */
    public static String getTimeString(int minutes) {
        Boolean pm = minutes > 719;
        int hours = minutes / 60;

        hours = hours % 12;
        if (hours == 0) hours = 12;

        return pm ? String.format("%d:%02d PM", hours, minutes % 60) :
                    String.format("%d:%02d AM", hours, minutes % 60);
    }
}
