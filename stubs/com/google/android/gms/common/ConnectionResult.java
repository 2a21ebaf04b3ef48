/*
 * Stand-in for Google Play services' result codes (Play services are not served here).
 */
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
    public static final int SERVICE_DISABLED = 3;
    public static final int API_UNAVAILABLE = 16;
}
