/*
 * Stand-in for the OneSignal push SDK's notification.
 */
package com.onesignal;

import org.json.JSONObject;

public class OSNotification {

    public OSNotificationPayload payload = new OSNotificationPayload();

    public static class OSNotificationPayload {
        public JSONObject additionalData;
    }
}
