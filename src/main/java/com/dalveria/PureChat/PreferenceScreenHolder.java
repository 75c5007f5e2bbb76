/*
 * Exposes a preference screen, resource-based preference loading and its host Activity.
 */
package com.dalveria.PureChat;

import android.app.Activity;
import android.preference.PreferenceScreen;

public interface PreferenceScreenHolder {
    PreferenceScreen getScreen();

    void addPreferences(int resourceId);

    Activity getContext();
}
