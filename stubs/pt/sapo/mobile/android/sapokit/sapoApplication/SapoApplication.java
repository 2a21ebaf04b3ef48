/*
 * Replacement of the maker's toolkit Application: keeps the authority that the app's manifest gives
 * the push library's GcmProvider.
 */
package pt.sapo.mobile.android.sapokit.sapoApplication;

import android.app.Application;
import android.content.ComponentName;
import android.content.pm.PackageManager;

public class SapoApplication extends Application {

    private static final String GCM_PROVIDER = "pt.sapo.android.sapokit.gcm.data.GcmProvider";

    public static String gcmProviderAuthority;

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            gcmProviderAuthority = getPackageManager()
                    .getProviderInfo(new ComponentName(this, GCM_PROVIDER), 0).authority;
        } catch (PackageManager.NameNotFoundException e) {
            android.util.Log.w("SapoApplication", "No " + GCM_PROVIDER + " in the manifest");
        }
    }
}
