/*
 * Replacement of the maker's toolkit SharedPreferences wrapper.
 */
package pt.sapo.mobile.android.sapokit.sharedpreference;

import android.content.Context;
import android.content.SharedPreferences;

public final class SharedPreferencesOperations {

    private final SharedPreferences preferences;

    private SharedPreferencesOperations(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public static SharedPreferencesOperations getInstance(Context context, String fileName) {
        return new SharedPreferencesOperations(context.getSharedPreferences(fileName, Context.MODE_PRIVATE));
    }

    /**
     * @param inBackground true writes with apply(), false commits at once
     */
    public void storeValue(String key, String value, boolean inBackground) {
        save(preferences.edit().putString(key, value), inBackground);
    }

    public void storeValue(String key, int value, boolean inBackground) {
        save(preferences.edit().putInt(key, value), inBackground);
    }

    public void storeValue(String key, long value, boolean inBackground) {
        save(preferences.edit().putLong(key, value), inBackground);
    }

    private static void save(SharedPreferences.Editor editor, boolean inBackground) {
        if (inBackground) {
            editor.apply();
        } else {
            editor.commit();
        }
    }

    public String retrieveStringValue(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public int retrieveIntegerValue(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    public Long retrieveLongValue(String key, long defaultValue) {
        return preferences.getLong(key, defaultValue);
    }
}
