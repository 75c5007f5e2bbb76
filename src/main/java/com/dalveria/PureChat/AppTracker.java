/*
 * Sends events to App Center Analytics, each named by its label and carrying a map of string
 * properties. The map holds the caller's properties plus the event type, or for timings the source
 * and elapsed milliseconds.
 */
package com.dalveria.PureChat;

import android.app.Activity;

import com.dalveria.PureChat.api.models.EventType;
import com.microsoft.appcenter.analytics.Analytics;

import java.util.HashMap;
import java.util.Map;

public class AppTracker {

    public static void start(Activity activity) {
    }

    public static void stop(Activity activity) {
    }

    public static void trackEvent(EventType type, String label) {
        trackEvent(type, label, null);
    }

    public static void trackEvent(EventType type, String label, Map<String, String> properties) {
        // A new map leaves the caller's map unchanged. Putting "type" after putAll overrides any
        // "type" key the caller passed.
        Map<String, String> props = new HashMap<String, String>();
        if (properties != null)
            props.putAll(properties);
        props.put("type", type.name());
        Analytics.trackEvent(label, props);
    }

    public static void trackServerTiming(String name, String source, long elapsedMs) {
        Map<String, String> props = new HashMap<String, String>();
        props.put("source", source);
        props.put("ms", Long.toString(elapsedMs));
        Analytics.trackEvent(name, props);
    }
}
