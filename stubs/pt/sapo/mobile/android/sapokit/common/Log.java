/*
 * Replacement of the maker's toolkit logger (not served by any registry): writes to android.util.Log.
 */
package pt.sapo.mobile.android.sapokit.common;

import android.content.Context;
import android.content.pm.ApplicationInfo;

public final class Log {

    private static boolean debug = true;

    private Log() {}

    /**
     * Debug lines are written only when the app is debuggable.
     */
    public static void configFromContext(Context context) {
        debug = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static void d(String tag, String message) {
        if (debug) {
            android.util.Log.d(tag, message);
        }
    }

    public static void i(String tag, String message) {
        android.util.Log.i(tag, message);
    }

    public static void w(String tag, String message) {
        android.util.Log.w(tag, message);
    }

    public static void w(String tag, String message, Throwable throwable) {
        android.util.Log.w(tag, message, throwable);
    }

    public static void e(String tag, String message) {
        android.util.Log.e(tag, message);
    }

    public static void e(String tag, String message, Throwable throwable) {
        android.util.Log.e(tag, message, throwable);
    }
}
