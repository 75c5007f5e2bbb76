package com.dalveria.PureChat.util;

import android.content.SharedPreferences;

/**
 * Works with an underlying {@link android.content.SharedPreferences}
 * instance and an {@code Obfuscator} to obfuscate and un-obfuscate preferences that you do
 * not want the user to be able to trivially modify.
 */
public class PreferenceObfuscator {
    private final android.content.SharedPreferences mPreferences;
    private final Obfuscator mObfuscator;
    /**
     * Created on the first write and shared by later writes until commit, so a batch of changes is
     * saved together.
     */
    private android.content.SharedPreferences.Editor mEditor;

    /**
     * Constructs a PreferenceObfuscator with the given {@link android.content.SharedPreferences}
     * instance and the {@link com.dalveria.PureChat.util.Obfuscator} to use.
     *
     * @param preferences
     * @param obfuscator
     */
    public PreferenceObfuscator(android.content.SharedPreferences preferences, Obfuscator obfuscator) {
        mPreferences = preferences;
        mObfuscator = obfuscator;
        mEditor = null;
    }

    /**
     * Nothing reaches storage until commit is called.
     */
    public void putString(String key, String value) {
        if (mEditor == null) mEditor = mPreferences.edit();
        String obfuscatedValue = mObfuscator.obfuscate(value);
        mEditor.putString(key, obfuscatedValue);
    }

    /**
     * Retrieves and un-obfuscates the string preference with {@code key} from the underlying preferences
     * store. If the preference does not exist, or un-obfuscation throws a
     * {@code ValidationException}, this method returns {@code defaultValue}.
     * @param key
     * @param defaultValue
     * @return
     */
    public String getString(String key, String defaultValue) {
        String result = defaultValue;
        // Reads go straight to the preferences, so values put but not yet committed are not seen
        // here.
        String value = mPreferences.getString(key, null);
        if (value != null) {
            try {
                result = mObfuscator.unobfuscate(value);
            } catch (ValidationException e) {
                // Unable to decrypt, just return the default value
            }
        }
        return result;
    }

    public void remove(String key) {
        if (mEditor == null) mEditor = mPreferences.edit();
        mEditor.remove(key);
    }

    /**
     * Does nothing when no write is pending. Afterwards the next write starts a new editor.
     */
    public void commit() {
        if (mEditor != null) {
            mEditor.commit();
            mEditor = null;
        }
    }
}
