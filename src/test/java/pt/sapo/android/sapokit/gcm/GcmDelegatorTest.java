/*
 * Tests of the push registration delegator against the backend provided by the base class. They
 * cover the Play Services check, Google registration and its stored token, device registration,
 * retrieval, update and deletion, and subscribing and unsubscribing events, comparing the local
 * subscriptions table with the backend's rows. Delegator calls finish asynchronously, so each test
 * waits for a recorded callback string with awaitCall or await before comparing the call list.
 * When callbacks.chain is set, results lead on to further delegator steps, as the recorded lists
 * show, which is how the recovery paths are reached.
 */
package pt.sapo.android.sapokit.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Collections;

import pt.sapo.android.sapokit.gcm.data.helper.SubscriptionsHelper;

public class GcmDelegatorTest extends GcmTestBase {

    /**
     * Registers a package with the shadow package manager; this is how the Play Services check is
     * made to see first the store and then the services package.
     */
    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    /**
     * Converts event names into their stored form and writes them to the local table, as if they
     * had been subscribed earlier.
     */
    private void storeSubscriptions(String... values) {
        SubscriptionsHelper.insertSubscriptionsInDb(context, SubscriptionsHelper.transformEvents(context, events(values)));
    }

    /** Points the requests at a port where nothing listens. */
    private static void backendDown() throws Exception {
        // Port 0 takes a free port from the system. Closing the socket at the end of the try
        // leaves nothing listening there, so requests to it fail to connect.
        try (ServerSocket socket = new ServerSocket(0)) {
            System.setProperty(HOST, "http://127.0.0.1:" + socket.getLocalPort());
        }
    }

    /**
     * Counts how often a given callback string was recorded, for steps that repeat.
     */
    private int count(String call) {
        return Collections.frequency(callbacks.calls, call);
    }

    @Test
    public void playServicesCheckFollowsTheDevice() {
        // With no package installed the check reports unavailable, with only the store it reports
        // installable, and with the services package as well it reports available.
        delegator.checkPlayServicesState();
        install("com.android.vending");
        delegator.checkPlayServicesState();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        delegator.showDownloadPlayServicesDialog(activity);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        install("com.google.android.gms");
        delegator.checkPlayServicesState();
        assertEquals(Arrays.asList("PlayServicesUnavailable", "PlayServicesInstallable", "PlayServicesAvailable"),
                callbacks.calls);
    }

    @Test
    public void googleRegistrationStoresTokenForThisVersion() {
        assertFalse(delegator.isRegisteredInGoogle(true));
        // One registration records two results: first an all-false result, then the success.
        delegator.registerInGoogle(false);
        awaitCall("Google true false false");
        assertEquals(Arrays.asList("Google false false false", "Google true false false"), callbacks.calls);
        assertTrue(GcmDelegator.getRegistrationId(context).startsWith("sapo24-sender:"));
        assertTrue(delegator.isRegisteredInGoogle(false));

        // A token stored by another version counts as none.
        context.getSharedPreferences("GcmPreferences", Context.MODE_PRIVATE).edit().putInt("AppVersion", 12).commit();
        assertNull(GcmDelegator.getRegistrationId(context));

        // An update goes on to the backend update.
        String device = registerDevice();
        callbacks.chain = true;
        delegator.registerInGoogle(true);
        awaitCall("Update true false false");
        assertEquals("Google true false true", callbacks.calls.get(0));
        assertEquals(device, GcmDelegator.getRegistrationSapoDeviceId(context));

        // Without an active network, the registration ends in the result recorded as Google false
        // true false.
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(null);
        delegator.registerInGoogle(false);
        awaitCall("Google false true false");
    }

    @Test
    public void defaultChainRegistersAndResendsStoredSubscriptions() {
        install("com.google.android.gms");
        storeSubscriptions("benfica");
        callbacks.chain = true;
        delegator.checkPlayServicesState();
        // The hourly check of a device not yet stored answers 404 and registers a second time: that
        // registration conflicts, so the first device is deleted and a new one registered.
        await(() -> count("Events 1") == 2);
        // The stored subscription was sent again: the final device has exactly one backend row for
        // it, and that row matches the local table.
        assertTrue(callbacks.calls.contains("Delete true"));
        String device = GcmDelegator.getRegistrationSapoDeviceId(context);
        assertTrue(backend.deviceIds().contains(device));
        assertEquals(1, backendRows(device).size());
        assertTrue(backendRows(device).get(0).endsWith(" team EQUAL benfica"));
        assertEquals("sapo24_news", backend.subscriptions(device).get(0).getAsJsonObject().get("name").getAsString());
        assertEquals(backendRows(device), table());
    }

    @Test
    public void registrationConflictDeletesTheDeviceAndRegistersAgain() throws Exception {
        // Forgetting the local device id while the backend still has the device makes the next
        // registration conflict, which drives the delete and the fresh registration.
        String first = registerDevice();
        context.getSharedPreferences("GcmPreferences", Context.MODE_PRIVATE).edit()
                .remove("RegistrationSapoDeviceId").commit();
        callbacks.chain = true;
        delegator.registerInSapo();
        awaitCall("Events 0");
        assertEquals(Arrays.asList("Delete true", "Sapo true false false", "Events 0"), callbacks.calls);
        String second = GcmDelegator.getRegistrationSapoDeviceId(context);
        assertNotEquals(first, second);
        assertFalse(backend.deviceIds().contains(first));
        assertTrue(backend.deviceIds().contains(second));

        // With the backend unreachable, registration ends in its failure result.
        backendDown();
        delegator.registerInSapo();
        awaitCall("Sapo false true false");
    }

    @Test
    public void deviceCheckKeepsUpdatesOrRegistersAgain() {
        String device = registerDevice();
        assertTrue(delegator.isRegisteredInSapo(false));
        assertFalse(callbacks.calls.contains("RetrieveInProgress"));
        // Moving the last-check time back by 3,600,001 ms, just over an hour, makes
        // isRegisteredInSapo still answer true but also start a retrieve.
        context.getSharedPreferences("GcmPreferences", Context.MODE_PRIVATE).edit()
                .putLong("RegistrationSapoLastCheckedTimestamp", System.currentTimeMillis() - 3_600_001).commit();
        assertTrue(delegator.isRegisteredInSapo(false));
        awaitCall("Retrieve true false");

        // A device marked inactive is updated on retrieve, and a second retrieve then finds it in
        // good order.
        backend.setActive(device, false);
        callbacks.chain = true;
        delegator.retrieveDeviceInSapo();
        awaitCall("Events 0");
        assertTrue(callbacks.calls.containsAll(Arrays.asList("Retrieve false true", "Update true false false")));
        callbacks.calls.clear();
        delegator.retrieveDeviceInSapo();
        awaitCall("Retrieve true false");

        // chain is turned off so the delete does not register again by itself. The following
        // retrieve then finds no device and registers a new one.
        callbacks.chain = false;
        delegator.deleteDeviceInSapo(device);
        awaitCall("Delete true");
        callbacks.chain = true;
        delegator.retrieveDeviceInSapo();
        awaitCall("Events 0");
        assertTrue(callbacks.calls.contains("Sapo true false false"));
        assertNotEquals(device, GcmDelegator.getRegistrationSapoDeviceId(context));
    }

    @Test
    public void updateResendsSubscriptionsOrRegistersAgain() throws Exception {
        String device = registerDevice();
        storeSubscriptions("porto");
        callbacks.chain = true;
        delegator.updateInSapo();
        awaitCall("Events 1");
        assertEquals(Arrays.asList("Update true false false", "Sapo true false false", "Subscribe true", "Events 1"),
                callbacks.calls);
        assertEquals(backendRows(device), table());

        // A failed update is no success: nothing is re-sent.
        callbacks.calls.clear();
        backendDown();
        delegator.updateInSapo();
        awaitCall("Update false true false");
        System.setProperty(HOST, backend.hostUrl());
        // Idling the main looper runs any step that was posted after the failure. The list then
        // shows that the failed update led only to a failed registration and that no subscriptions
        // were sent again.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Update false true false", "Sapo false true false"), callbacks.calls);

        // A failed re-send keeps the stored subscriptions.
        backendDown();
        // Calling the callback directly with a successful registration starts the re-send while
        // the backend is down, so Subscribe fails and the table still matches the backend.
        callbacks.onSapoRegistrationResult(true, false, false, null);
        awaitCall("Subscribe false");
        System.setProperty(HOST, backend.hostUrl());
        assertEquals(backendRows(device), table());

        // A device that the backend no longer knows registers again.
        SubscriptionsHelper.deleteSubscriptions(context);
        // With chain off and the local table empty, the update's own fallback is the only call
        // recorded: a fresh registration with a new device id.
        callbacks.chain = false;
        delegator.deleteDeviceInSapo(device);
        awaitCall("Delete true");
        callbacks.calls.clear();
        delegator.updateInSapo();
        awaitCall("Sapo true false false");
        assertEquals(Collections.singletonList("Sapo true false false"), callbacks.calls);
        assertNotEquals(device, GcmDelegator.getRegistrationSapoDeviceId(context));
    }

    @Test
    public void deleteRegistersAgain() {
        String device = registerDevice();
        callbacks.chain = true;
        delegator.deleteDeviceInSapo(device);
        awaitCall("Events 0");
        assertEquals(Arrays.asList("Delete true", "Sapo true false false", "Events 0"), callbacks.calls);
        assertFalse(backend.deviceIds().contains(device));
        String second = GcmDelegator.getRegistrationSapoDeviceId(context);
        assertTrue(backend.deviceIds().contains(second));

        callbacks.calls.clear();
        // With a stored token but an unknown device id, no Delete result is recorded and the
        // delegator goes straight to registering.
        storeToken("token-of-a-new-install");
        delegator.deleteDeviceInSapo("unknown-device");
        awaitCall("Events 0");
        assertEquals(Arrays.asList("Sapo true false false", "Events 0"), callbacks.calls);
    }

    @Test
    public void subscribeMirrorsTheBackendAndReportsStoredEvents() {
        String device = registerDevice();
        callbacks.chain = true;
        // Two events in one call create two rows. The first reported event carries two filters and
        // the id from the first table row.
        delegator.subscribeEvents(events("benfica", "porto"));
        awaitCall("Events 1");
        assertEquals(2, table().size());
        assertEquals(backendRows(device), table());
        assertEquals(2, callbacks.events.get(0).filters.size());
        assertEquals(table().get(0).split(" ")[0], callbacks.events.get(0).name);
    }

    @Test
    public void unsubscribeKeepsTheRemainingSubscriptions() {
        String device = registerDevice();
        // subList(0, 1) passes only the first built event, and a second call adds the other, so
        // two separate subscribe rounds are awaited.
        delegator.subscribeEvents(events("benfica").subList(0, 1));
        awaitCall("Subscribe true");
        delegator.subscribeEvents(events("porto"));
        await(() -> count("Subscribe true") == 2);
        assertEquals(2, table().size());
        String benfica = table().get(0).split(" ")[0];

        // Unsubscribing by the first row's id removes only that row, both locally and on the
        // backend.
        delegator.unsubscribeEvents(Collections.singletonList(benfica));
        awaitCall("Unsubscribe true");
        assertEquals(1, table().size());
        assertTrue(table().get(0).endsWith("team EQUAL porto"));
        assertEquals(backendRows(device), table());
    }

    @Test
    public void retrieveSubscriptionsMirrorsTheBackend() {
        String device = registerDevice();
        delegator.subscribeEvents(events("benfica"));
        awaitCall("Subscribe true");
        // Emptying the local table and then retrieving refills it from the backend.
        SubscriptionsHelper.deleteSubscriptions(context);
        delegator.retrieveSubscriptions(false);
        awaitCall("GetSubscriptions true null");
        assertEquals(backendRows(device), table());
        assertEquals(1, table().size());

        // An unknown device id makes the retrieve fail with the backend's message, and the table
        // can still be read afterwards.
        context.getSharedPreferences("GcmPreferences", Context.MODE_PRIVATE).edit()
                .putString("RegistrationSapoDeviceId", "unknown-device").commit();
        delegator.retrieveSubscriptions(false);
        awaitCall("GetSubscriptions false Device not found");
        assertNotNull(table());
    }
}
