/*
 * Keeps one boolean, whether push notifications are received, in a private preferences file opened
 * through the application context. Reading and writing open the same file under the same key, so a
 * value saved by the setter is the one the getter returns.
 */
package pt.sapo.android.sapo24.utils;

import android.content.Context;
import android.content.SharedPreferences;

import pt.sapo.android.sapo24.SAPO24App;

/**
 * Manager to write and read shared preferences data
 *
 */
public class SharedPreferencesManager {
    private static final String NAME = "sapo24Preferences";
    public static final String RECEIVE_PUSH_NOTIFICATIONS = "RECEIVE_PUSH_NOTIFICATIONS";

    public static boolean receivePushNotifications() {
        SharedPreferences settings = SAPO24App.getContext().getSharedPreferences(SharedPreferencesManager.NAME, Context.MODE_PRIVATE);
        // With nothing saved yet this returns true, so notifications stay on until the setter
        // stores false.
        return settings.getBoolean(SharedPreferencesManager.RECEIVE_PUSH_NOTIFICATIONS, true);
    }

    public static void setShowPushNotifications(boolean showNotifications) {
        SharedPreferences settings = SAPO24App.getContext().getSharedPreferences(SharedPreferencesManager.NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(SharedPreferencesManager.RECEIVE_PUSH_NOTIFICATIONS, showNotifications);
        // apply changes the in-memory value at once and writes it to disk in the background.
        editor.apply();
    }
}
