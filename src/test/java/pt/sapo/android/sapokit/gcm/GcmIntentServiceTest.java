/*
 * Checks that a push intent given to GcmBroadcastReceiver starts the app's GcmIntentService
 * subclass under a held wake lock, and that handling it releases the lock and calls the subclass
 * by message type. push() carries one intent through the receiver, checks the started service,
 * then runs onHandleIntent on it. Two devices are registered in the backend, and a message is
 * pushed to each by UID_KEY. Only the message for the current device reaches onNewMessage; the
 * other device is then dropped from the backend.
 */
package pt.sapo.android.sapokit.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GcmIntentServiceTest extends GcmTestBase {

    private static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    /** The subclass an app hands in. */
    public static class AppGcmService extends GcmIntentService {
        /**
         * Static because Robolectric builds a new service instance on each push, so the record
         * must outlive instances; the test clears it first.
         */
        static final List<String> received = new ArrayList<>();

        @Override public void onDeletedMessage(Bundle extras) { received.add("deleted"); }
        @Override public void onNewMessage(Bundle extras) { received.add("new " + extras.getString("text")); }
        @Override public void onErrorMessage(Bundle extras) { received.add("error"); }
    }

    private void push(Intent intent) {
        new GcmBroadcastReceiver().onReceive(context, intent);
        Intent started = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(AppGcmService.class.getName(), started.getComponent().getClassName());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // onHandleIntent is called directly, so the message is handled on the test thread before
        // the wake lock check below.
        Robolectric.buildService(AppGcmService.class, started).create().get().onHandleIntent(started);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    private static Intent message(String uid) {
        return new Intent(RECEIVE).putExtra(GcmIntentService.UID_KEY, uid).putExtra("text", "hello");
    }

    @Test
    public void pushMessagesReachTheAppsService() {
        ComponentName service = new ComponentName(context, AppGcmService.class);
        // The service and its RECEIVE filter let the receiver's start resolve to AppGcmService.
        shadowOf(context.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(context.getPackageManager()).addIntentFilterForService(service, new IntentFilter(RECEIVE));
        AppGcmService.received.clear();
        // Order matters: each registration overwrites the stored device id, so the second one,
        // mine, is this device's.
        String other = registerDevice();
        String mine = registerDevice();

        push(message(mine));
        push(message(other));
        // Removal happens off the test thread, so it is polled.
        await(() -> !backend.deviceIds().contains(other));
        assertTrue(backend.deviceIds().contains(mine));
        // The GoogleCloudMessaging stub reads message_type and treats a missing one as a plain
        // message.
        push(new Intent(RECEIVE).putExtra("message_type", "deleted_messages"));
        push(new Intent(RECEIVE).putExtra("message_type", "send_error"));
        // A single "new" entry shows the message for the other device was not delivered.
        assertEquals(Arrays.asList("new hello", "deleted", "error"), AppGcmService.received);
    }
}
