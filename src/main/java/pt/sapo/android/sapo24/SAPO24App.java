/*
 * Application subclass that, on creation, starts the OneSignal push SDK with handlers for received
 * and opened notifications. It then stores itself in a static field for app-wide Context access,
 * configures logging and picks an environment from the package name. Opening a notification starts
 * Home, passing the payload's url when there is one. Received notifications are only logged.
 */
package pt.sapo.android.sapo24;

import android.content.Context;
import android.content.Intent;

import com.onesignal.OSNotification;
import com.onesignal.OSNotificationAction;
import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OneSignal;

import org.json.JSONObject;

import pt.sapo.android.sapo24.activities.Home;
import pt.sapo.mobile.android.sapokit.ads.promotions.application.AutoPromotionAdsApplication;
import pt.sapo.mobile.android.sapokit.annotation.UserAgentGlobal;
import pt.sapo.mobile.android.sapokit.common.Log;

public class SAPO24App extends AutoPromotionAdsApplication {

    /**
     * Set in onCreate. getContext reads it without a null check, so calling getContext before that
     * throws NullPointerException.
     */
    private static SAPO24App instance;

    private EnvironmentType environmentType;

    @UserAgentGlobal
    @Override
    public void onCreate() {
        super.onCreate();

        // The Notification in-focus option shows a push that arrives while the app is in the
        // foreground as a normal system notification.
        OneSignal.startInit(this)
                .setNotificationReceivedHandler(new Sapo24NotificationReceivedHandler())
                .setNotificationOpenedHandler(new Sapo24NotificationOpenedHandler())
                .inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
                .init();

        SAPO24App.instance = this;

        Log.configFromContext(this.getApplicationContext());

        String packageName = getApplicationContext().getPackageName();
        // Substring test over the whole id: "pt.sapo.android.sapo24" gives PRODUCTION, and any id
        // containing "dev", such as one ending in ".dev", gives DEV.
        environmentType = packageName.contains("dev") ? EnvironmentType.DEV : EnvironmentType.PRODUCTION;
    }

    public static Context getContext() {
        return instance.getApplicationContext();
    }

    public EnvironmentType getEnvironmentType() {
        return environmentType;
    }

    public enum EnvironmentType {
        PRODUCTION,
        DEV
    }

    private class Sapo24NotificationOpenedHandler implements OneSignal.NotificationOpenedHandler {
        @Override
        public void notificationOpened(OSNotificationOpenResult result) {
            OSNotificationAction.ActionType actionType = result.action.type;
            JSONObject data = result.notification.payload.additionalData;
            String url = null;

            if (data != null) {
                // The null fallback gives null when the key is absent, which keeps the extra off
                // the intent below.
                url = data.optString("url", null);
                if (url != null) {
                    Log.i("OneSignalExample", "customkey set with value: " + url);
                }
            }

            if (actionType == OSNotificationAction.ActionType.ActionTaken) {
                Log.i("OneSignalExample", "Button pressed with id: " + result.action.actionID);
            }

            // Open the home screen, passing along the notification url if present
            Intent intent = new Intent(SAPO24App.this.getApplicationContext(), Home.class);
            // NEW_TASK is needed because the start comes from the Application context, not an
            // activity. REORDER_TO_FRONT brings an already running Home forward.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

            if (url != null) {
                intent.putExtra(Home.INTENT_URL_FROM_NOTIFICATION, url);
            }
            SAPO24App.this.startActivity(intent);
        }
    }

    private class Sapo24NotificationReceivedHandler implements OneSignal
            .NotificationReceivedHandler {
        /**
         * Called when a notification is received while the app is running.
         *
         * @param notification The received notification properties, including the additional data if set.
         */
        @Override
        public void notificationReceived(OSNotification notification) {
            JSONObject data = notification.payload.additionalData;
            String customKey;

            if (data != null) {
                // Only logged; a received notification changes no state here.
                customKey = data.optString("customkey", null);
                if (customKey != null)
                    Log.i("OneSignalExample", "customkey set with value: " + customKey);
            }
        }
    }
}
