/*
 * Replacement of the maker's toolkit HTTP configuration: only the user agent is used.
 */
package pt.sapo.mobile.android.sapokit.http;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

public final class HttpClientConfigurationV2 {

    private static HttpClientConfigurationV2 instance;

    private final String userAgent;

    private HttpClientConfigurationV2(Context context) {
        String versionName = "";
        int versionCode = 0;
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = info.versionName;
            versionCode = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            android.util.Log.e("HttpClientConfigurationV2", "Package not found", e);
        }
        userAgent = context.getPackageName() + "_" + versionName + "_" + versionCode + "/"
                + Build.VERSION.RELEASE + "/" + Build.FINGERPRINT;
    }

    public static synchronized HttpClientConfigurationV2 getInstance(Context context) {
        if (instance == null) {
            instance = new HttpClientConfigurationV2(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * @return package_versionName_versionCode/release/fingerprint, the form of ApplicationVersion
     */
    public String getUserAgent() {
        return userAgent;
    }
}
