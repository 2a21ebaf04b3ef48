/*
 * Stand-in for Google Play services' availability check: it reads the device's packages. Play
 * services installed and enabled is SUCCESS; disabled, or missing with a Play Store to install them
 * from, can be put right by the user; missing with no store can't.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

public final class GooglePlayServicesUtil {

    public static final String GOOGLE_PLAY_SERVICES_PACKAGE = "com.google.android.gms";
    public static final String GOOGLE_PLAY_STORE_PACKAGE = "com.android.vending";

    private GooglePlayServicesUtil() {}

    public static int isGooglePlayServicesAvailable(Context context) {
        PackageManager packageManager = context.getPackageManager();
        try {
            boolean enabled = packageManager.getApplicationInfo(GOOGLE_PLAY_SERVICES_PACKAGE, 0).enabled;
            return enabled ? ConnectionResult.SUCCESS : ConnectionResult.SERVICE_DISABLED;
        } catch (PackageManager.NameNotFoundException e) {
            try {
                packageManager.getPackageInfo(GOOGLE_PLAY_STORE_PACKAGE, 0);
                return ConnectionResult.SERVICE_MISSING;
            } catch (PackageManager.NameNotFoundException noStore) {
                return ConnectionResult.API_UNAVAILABLE;
            }
        }
    }

    public static boolean isUserRecoverableError(int errorCode) {
        return errorCode == ConnectionResult.SERVICE_MISSING || errorCode == ConnectionResult.SERVICE_DISABLED;
    }

    /**
     * A dialog whose button opens Play services' page in the store (to install or enable them),
     * its result coming back to the activity under requestCode.
     */
    public static Dialog getErrorDialog(final int errorCode, final Activity activity, final int requestCode) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setMessage("Google Play services " + (errorCode == ConnectionResult.SERVICE_DISABLED
                        ? "are disabled." : "are not installed."));
        if (isUserRecoverableError(errorCode)) {
            builder.setPositiveButton(errorCode == ConnectionResult.SERVICE_DISABLED ? "Enable" : "Install",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            activity.startActivityForResult(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=" + GOOGLE_PLAY_SERVICES_PACKAGE)), requestCode);
                        }
                    });
        }
        return builder.create();
    }
}
