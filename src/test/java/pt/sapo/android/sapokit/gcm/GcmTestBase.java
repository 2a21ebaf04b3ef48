/*
 * Base for Robolectric tests that use the push library as an app would, against a PushBackend on
 * this machine. One backend serves each test class, and its URL reaches the library through a
 * system property. Before each test, GcmDelegator's static instance is cleared by reflection and a
 * new delegator is made with a fresh Recorder, so callbacks and state don't carry over from one
 * test to the next. Recorder turns each callback into a string, and await() runs the main looper
 * while polling for a result. The helpers register devices, build events, and give both the local
 * table and the backend's subscriptions as "subscriptionId property condition value" rows, so
 * tests can compare the two.
 */
package pt.sapo.android.sapokit.gcm;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.os.Looper;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import pt.sapo.android.sapokit.gcm.data.DataTables;
import pt.sapo.android.sapokit.gcm.data.GcmProvider;
import pt.sapo.android.sapokit.gcm.events.Event;
import pt.sapo.android.sapokit.gcm.events.Filter;
import pt.sapo.mobile.android.sapokit.network.NetworkOperations;
import pushbackend.PushBackend;

/**
 * The push library as an app calls it, against the push backend replacement on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GcmTestBase {

    /**
     * Key of the system property holding the URL the library uses for the services host.
     */
    static final String HOST = NetworkOperations.HOST_PROPERTY + "services.sapo.pt";
    static PushBackend backend;

    Context context;
    Recorder callbacks;
    GcmDelegator delegator;

    /** Records each result; with chain set, the default callbacks go on as in an app. */
    static class Recorder extends GcmDelegator.GcmCallbacks {
        /**
         * Strings such as "Sapo true false false", each built from the callback's name and its
         * boolean arguments in order.
         */
        final List<String> calls = new ArrayList<>();
        List<Event> events;
        /**
         * False by default, so results are only recorded. Set, each overridden callback that calls
         * super also runs the library's own follow-up handling.
         */
        boolean chain;

        private void add(String call) {
            calls.add(call);
        }

        /**
         * The Play services availability, retrieve-in-progress, get-subscriptions, unsubscribe and
         * events callbacks never chain.
         */
        @Override protected void onPlayServicesUnavailable() { add("PlayServicesUnavailable"); }
        @Override protected void onPlayServicesUnavailableButPossibleToInstall() { add("PlayServicesInstallable"); }
        @Override protected void onPlayServicesAvailable() {
            add("PlayServicesAvailable");
            if (chain) super.onPlayServicesAvailable();
        }
        @Override protected void onGoogleRegistrationResult(boolean ok, boolean hasError, boolean isUpdate) {
            add("Google " + ok + " " + hasError + " " + isUpdate);
            if (chain) super.onGoogleRegistrationResult(ok, hasError, isUpdate);
        }
        @Override protected void onSapoRegistrationResult(boolean ok, boolean hasError, boolean isConflict, String message) {
            add("Sapo " + ok + " " + hasError + " " + isConflict);
            if (chain) super.onSapoRegistrationResult(ok, hasError, isConflict, message);
        }
        @Override protected void onSapoDeleteDeviceResult(boolean ok, String message) {
            add("Delete " + ok);
            if (chain) super.onSapoDeleteDeviceResult(ok, message);
        }
        @Override protected void onSapoUpdateResult(boolean ok, boolean hasError, boolean isConflict, String message) {
            add("Update " + ok + " " + hasError + " " + isConflict);
            if (chain) super.onSapoUpdateResult(ok, hasError, isConflict, message);
        }
        @Override protected void onSapoRetrieveDeviceInProgress() { add("RetrieveInProgress"); }
        @Override protected void onSapoRetrieveDeviceResult(boolean ok, boolean needsUpdate, String message) {
            add("Retrieve " + ok + " " + needsUpdate);
            if (chain) super.onSapoRetrieveDeviceResult(ok, needsUpdate, message);
        }
        @Override protected void onGetSubscriptionsResult(boolean ok, String message) {
            // Unlike the other callbacks, this one records the message as well.
            add("GetSubscriptions " + ok + " " + message);
        }
        @Override protected void onSubscribeResult(boolean ok, String message) {
            add("Subscribe " + ok);
            if (chain) super.onSubscribeResult(ok, message);
        }
        @Override protected void onUnsubscribeResult(boolean ok, String message) { add("Unsubscribe " + ok); }
        @Override protected void onEventsRetrievedFromDb(List<Event> events) {
            add("Events " + events.size());
            this.events = events;
        }
    }

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = new PushBackend(0);
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
        // Cleared so a later test class does not see this backend's URL.
        System.clearProperty(HOST);
    }

    @Before
    public void newDelegator() throws Exception {
        // Set before each test because stopBackend clears it, and before the delegator below is
        // created.
        System.setProperty(HOST, backend.hostUrl());
        Field instance = GcmDelegator.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // The static instance is nulled, so getInstance below runs with this test's context and
        // Recorder rather than one from an earlier test.
        instance.set(null, null);
        context = RuntimeEnvironment.getApplication();
        callbacks = new Recorder();
        delegator = GcmDelegator.getInstance(context, callbacks);
    }

    /** Runs the main looper until the condition holds, while requests and tasks finish on their threads. */
    void await(BooleanSupplier condition) {
        // 500 rounds of a 10 ms sleep give about five seconds plus looper work before failing.
        for (int i = 0; i < 500; i++) {
            // Runs the tasks posted to the main looper, so results posted back to the main thread
            // are delivered before the condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // The recorded calls are put in the message to show how far the flow got.
        fail("Timed out; callbacks: " + callbacks.calls);
    }

    void awaitCall(String call) {
        await(() -> callbacks.calls.contains(call));
    }

    void storeToken(String token) {
        // Stores the token under RegistrationId in GcmPreferences, with AppVersion 13, as a stored
        // Google registration.
        context.getSharedPreferences("GcmPreferences", Context.MODE_PRIVATE).edit()
                .putString("RegistrationId", token).putInt("AppVersion", 13).commit();
    }

    /** A device registered in the backend with a new token; the callbacks are then cleared. */
    String registerDevice() {
        // A random UUID makes each call a new token, so the backend sees a distinct device.
        storeToken("token-" + UUID.randomUUID());
        delegator.registerInSapo();
        // Waits for a successful Sapo registration: ok, with no error and no conflict.
        awaitCall("Sapo true false false");
        // Cleared so each test sees only the calls its own steps cause.
        callbacks.calls.clear();
        // The device id the library stored for the registration just made.
        return GcmDelegator.getRegistrationSapoDeviceId(context);
    }

    List<Event> events(String... propertyValues) {
        // One event with one team EQUAL filter per value given; with no values its filter list is
        // empty.
        Event.Builder builder = new Event.Builder().addEvent(context);
        for (String value : propertyValues) {
            builder.addFilter("team", Filter.Condition.EQUAL, value);
        }
        return builder.getEvents();
    }

    /** The subscriptions table as "subscriptionId property condition value" rows. */
    List<String> table() {
        List<String> rows = new ArrayList<>();
        // try-with-resources closes the cursor. SORT_ORDER keeps the rows in a stable order for
        // the list comparisons.
        try (Cursor cursor = context.getContentResolver().query(GcmProvider.getContentUriSubscriptions(),
                DataTables.SubscriptionsQuery.PROJECTION, null, null, DataTables.SubscriptionsQuery.SORT_ORDER)) {
            while (cursor.moveToNext()) {
                rows.add(cursor.getString(DataTables.SubscriptionsQuery.COLUMN_SUBSCRIPTION_ID) + " "
                        + cursor.getString(DataTables.SubscriptionsQuery.COLUMN_PROPERTY) + " "
                        + cursor.getString(DataTables.SubscriptionsQuery.COLUMN_CONDITION) + " "
                        + cursor.getString(DataTables.SubscriptionsQuery.COLUMN_VALUE));
            }
        }
        return rows;
    }

    /** The backend's subscriptions of a device in the table's form. */
    static List<String> backendRows(String deviceId) {
        List<String> rows = new ArrayList<>();
        // Each backend subscription has a filters array, and each filter gives one row. A
        // subscription with two filters therefore gives two rows with the same id, as the local
        // table stores one row per filter.
        backend.subscriptions(deviceId).forEach(element -> element.getAsJsonObject().getAsJsonArray("filters")
                .forEach(filter -> rows.add(element.getAsJsonObject().get("subscriptionId").getAsString() + " "
                        + filter.getAsJsonObject().get("propertyName").getAsString() + " "
                        + filter.getAsJsonObject().get("condition").getAsString() + " "
                        + filter.getAsJsonObject().get("value").getAsString())));
        return rows;
    }
}
