/*
 * Robolectric tests of the application object. They cover the environment, provider authority and
 * logging it sets up at start, how OneSignal open and receive callbacks become an activity start
 * or a log line, and the generated build constants. The two helpers build OneSignal objects by
 * hand so the handlers can be driven without a device. Most tests use the application that
 * Robolectric already created, while the dev test attaches a context by reflection and calls
 * onCreate itself.
 */
package pt.sapo.android.sapo24;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import com.onesignal.OSNotification;
import com.onesignal.OSNotificationAction;
import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OneSignal;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Method;

import pt.sapo.android.sapo24.activities.Home;
import pt.sapo.android.sapokit.gcm.data.GcmProvider;
import pt.sapo.mobile.android.sapokit.sapoApplication.SapoApplication;

@RunWith(RobolectricTestRunner.class)
public class SAPO24AppTest {

    /**
     * Builds a notification whose additionalData is the parsed JSON, or null when json is null, so
     * the handlers can be fed a payload with no extra data.
     */
    private static OSNotification notification(String json) throws Exception {
        OSNotification notification = new OSNotification();
        notification.payload.additionalData = json == null ? null : new JSONObject(json);
        return notification;
    }

    /**
     * Wraps that notification in an open result with action type Opened, which is the object
     * OneSignal.notificationOpened takes.
     */
    private static OSNotificationOpenResult opened(String json) throws Exception {
        OSNotificationOpenResult result = new OSNotificationOpenResult();
        result.notification = notification(json);
        result.action = new OSNotificationAction();
        result.action.type = OSNotificationAction.ActionType.Opened;
        return result;
    }

    @Test
    public void startSetsEnvironmentProviderAndLogging() {
        // Robolectric has already run onCreate on this application, so its start-up state can be
        // read directly.
        SAPO24App app = (SAPO24App) RuntimeEnvironment.getApplication();
        assertEquals(SAPO24App.EnvironmentType.PRODUCTION, app.getEnvironmentType());
        assertEquals(app, SAPO24App.getContext());
        assertEquals("pt.sapo.android.sapo24", SapoApplication.gcmProviderAuthority);
        assertEquals("content://pt.sapo.android.sapo24/SubscriptionsTable",
                GcmProvider.getContentUriSubscriptions().toString());
        // Not debuggable: debug lines are not written.
        ShadowLog.clear();
        // A debug line under a fresh tag must leave nothing in ShadowLog, which shows that library
        // logging is off in this build.
        pt.sapo.mobile.android.sapokit.common.Log.d("T", "hidden");
        assertTrue(ShadowLog.getLogsForTag("T").isEmpty());
    }

    @Test
    public void devPackageSelectsDevEnvironment() throws Exception {
        final Context base = RuntimeEnvironment.getApplication().getBaseContext();
        SAPO24App app = new SAPO24App();
        // attachBaseContext is protected on ContextWrapper, so reflection with setAccessible is
        // used to give a hand-made application its base context before onCreate.
        Method attach = ContextWrapper.class.getDeclaredMethod("attachBaseContext", Context.class);
        attach.setAccessible(true);
        attach.invoke(app, new ContextWrapper(base) {
            // Only the package name differs from the real context. getApplicationContext returns
            // the wrapper itself, so code that asks for the application context still sees the dev
            // package name.
            @Override public String getPackageName() { return "pt.sapo.android.sapo24.dev"; }
            @Override public Context getApplicationContext() { return this; }
        });
        app.onCreate();
        assertEquals(SAPO24App.EnvironmentType.DEV, app.getEnvironmentType());
    }

    @Test
    public void openedNotificationOpensHomeWithItsUrl() throws Exception {
        SAPO24App app = (SAPO24App) RuntimeEnvironment.getApplication();
        OneSignal.notificationOpened(opened("{\"url\":\"https://24.sapo.pt/artigo\"}"));
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Home.class.getName(), intent.getComponent().getClassName());
        // Android requires NEW_TASK when an activity is started from a non-activity context such
        // as the application. The equality means no flag beyond these two may be added.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, intent.getFlags());
        assertEquals("https://24.sapo.pt/artigo", intent.getStringExtra(Home.INTENT_URL_FROM_NOTIFICATION));

        // A payload without a url key still starts Home, but with no url extra. With no payload at
        // all, the intent carries no extras.
        OneSignal.notificationOpened(opened("{\"other\":1}"));
        intent = shadowOf(app).getNextStartedActivity();
        assertFalse(intent.hasExtra(Home.INTENT_URL_FROM_NOTIFICATION));
        OneSignal.notificationOpened(opened(null));
        assertNull(shadowOf(app).getNextStartedActivity().getExtras());
    }

    @Test
    public void receivedNotificationLogsItsCustomKey() throws Exception {
        ShadowLog.clear();
        OneSignal.notificationReceived(notification("{\"customkey\":\"abc\",\"url\":\"u\"}"));
        // The first line under this tag holds the customkey value; the url key in the same payload
        // does not change that message.
        assertEquals("customkey set with value: abc", ShadowLog.getLogsForTag("OneSignalExample").get(0).msg);
    }

    @Test
    public void applicationVersionHoldsBuildConfig() {
        // These values pin the generated build constants, so a change to the build's version or
        // flags must be mirrored here.
        assertEquals("1.0.4", ApplicationVersion.VERSION_NAME);
        assertEquals(13, ApplicationVersion.VERSION_CODE);
        assertEquals("pt.sapo.android.sapo24", ApplicationVersion.APPLICATION_ID);
        assertEquals("pt.sapo.android.sapo24", ApplicationVersion.PACKAGE_NAME);
        assertEquals(13, ApplicationVersion.JENKINS_BUILD_NUMBER);
        assertEquals(BuildConfig.USER_AGENT, ApplicationVersion.USER_AGENT);
        assertEquals("Mon Sep 04 14:53:18 WEST 1995", ApplicationVersion.VERSION_TIMESTAMP);
        assertTrue(ApplicationVersion.PRODUCTION_MODE);
    }
}
