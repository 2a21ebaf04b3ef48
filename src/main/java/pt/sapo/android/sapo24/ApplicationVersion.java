/*
 * Exposes the app's version name and code, application id, package name, build flags, build
 * number, user agent and build timestamp as public mutable static fields. Each field starts from a
 * hard-coded default, and the static block then overwrites it from a public static field of
 * BuildConfig, read by reflection. Each lookup has its own try, so a missing or wrongly typed
 * BuildConfig field is logged and keeps only that one default. All values settle once, when the
 * class is first initialised.
 */
package pt.sapo.android.sapo24;

import android.os.Build;

import java.lang.reflect.Field;

import pt.sapo.mobile.android.sapokit.common.Log;

public class ApplicationVersion {
    public static String TAG = "ApplicationVersion";
    /**
     * The current version name
     */
    public static String VERSION_NAME = "1.0.1";
    /**
     * The current version code
     */
    public static int VERSION_CODE = 5;
    /**
     * The current package name
     */
    public static String PACKAGE_NAME = ApplicationVersion.class.getPackage().getName();
    /**
     * The application id
     */
    public static String APPLICATION_ID = ApplicationVersion.class.getPackage().getName();
    /**
     * The package name suffix
     */
    public static String PACKAGE_NAME_SUFFIX = "";
    /**
     * Whether the application runs in production mode
     */
    public static boolean PRODUCTION_MODE = true;
    /**
     * The Jenkins build number
     */
    public static int JENKINS_BUILD_NUMBER = -1;
    /**
     * The user agent header
     */
    public static String USER_AGENT = PACKAGE_NAME + "_" + VERSION_NAME + "_" +
            VERSION_CODE + "/" + Build.VERSION.RELEASE + "/" + Build.FINGERPRINT;

    /**
     * Default of "-" that stays when BuildConfig has no VERSION_TIMESTAMP.
     */
    public static String VERSION_TIMESTAMP = "-";

    static {

        // Reused for every lookup; getField throws NoSuchFieldException rather than returning null
        // for an absent name, so a missing field ends in the catch and the default stays.
        Field f;
        try {
            f = BuildConfig.class.getField("VERSION_NAME");
            VERSION_NAME = (f == null) ? ApplicationVersion.VERSION_NAME : (String) f.get(null);
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }
        try {
            f = BuildConfig.class.getField("VERSION_CODE");
            // getInt throws IllegalArgumentException for a field that cannot widen to int; that is
            // caught and the default 5 stays.
            VERSION_CODE = (f == null) ? ApplicationVersion.VERSION_CODE : f.getInt(null);
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }

        try {
            f = BuildConfig.class.getField("APPLICATION_ID");
            APPLICATION_ID = (f == null) ? ApplicationVersion
                    .APPLICATION_ID : (String) f.get(null);
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }

        try {
            // PACKAGE_NAME is read from APPLICATION_ID, not from a field of its own, so after a
            // successful lookup both fields hold the same string.
            f = BuildConfig.class.getField("APPLICATION_ID");
            PACKAGE_NAME = (f == null) ? ApplicationVersion
                    .PACKAGE_NAME : (String) f.get(null);
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }

        try {
            f = BuildConfig.class.getField("PACKAGE_NAME_SUFFIX");
            PACKAGE_NAME_SUFFIX = (f == null) ? ApplicationVersion
                    .PACKAGE_NAME_SUFFIX : (String) f.get(null);
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }

        try {
            f = BuildConfig.class.getField("PRODUCTION_MODE");
            PRODUCTION_MODE = (f == null) ? ApplicationVersion
                    .PRODUCTION_MODE : f.getBoolean(null);
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }

        try {
            f = BuildConfig.class.getField("JENKINS_BUILD_NUMBER");
            JENKINS_BUILD_NUMBER = (f == null) ? ApplicationVersion
                    .JENKINS_BUILD_NUMBER : f.getInt(null);
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }

        // The default USER_AGENT was built before this block ran, from the default version "1.0.1"
        // and code 5. The reassignments above do not rebuild it. Only this replacement brings in
        // the BuildConfig version.
        try {
            f = BuildConfig.class.getField("USER_AGENT");
            USER_AGENT = (f == null) ? ApplicationVersion
                    .USER_AGENT : (String) f.get(null);
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }

        try {
            f = BuildConfig.class.getField("VERSION_TIMESTAMP");
            VERSION_TIMESTAMP = (f == null) ? ApplicationVersion
                    .VERSION_TIMESTAMP : (String) f.get(null);
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }
    }
}
