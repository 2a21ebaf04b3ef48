package pt.sapo.android.sapokit.gcm;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import pt.sapo.android.sapokit.gcm.data.DataTables;
import pt.sapo.android.sapokit.gcm.data.GcmProvider;
import pt.sapo.android.sapokit.gcm.events.Event;
import pt.sapo.android.sapokit.gcm.events.Filter;
import pt.sapo.android.sapokit.gcm.network.GcmRequestObject;
import pt.sapo.android.sapokit.gcm.network.requests.AddSubscriptionsGCMRequestObject;
import pt.sapo.android.sapokit.gcm.network.requests.DeleteGCMRequestObject;
import pt.sapo.android.sapokit.gcm.network.requests.RegisterGCMRequestObject;
import pt.sapo.android.sapokit.gcm.network.requests.RemoveSubscriptionsGCMRequestObject;
import pt.sapo.android.sapokit.gcm.network.requests.RetrieveDeviceGCMRequestObject;
import pt.sapo.android.sapokit.gcm.network.requests.RetrieveSubscriptionsGCMRequestObject;
import pt.sapo.android.sapokit.gcm.network.requests.UpdateGCMRequestObject;
import pt.sapo.mobile.android.sapokit.common.Log;
import pt.sapo.mobile.android.sapokit.network.NetworkOperations;
import pt.sapo.mobile.android.sapokit.network.OnNetworkResultsListener;
import pt.sapo.mobile.android.sapokit.network.holders.NetworkObject;
import pt.sapo.mobile.android.sapokit.sharedpreference.SharedPreferencesOperations;

/**
 * Drives the GCM registration flow in Google and in SAPO BackOffice, reporting each step
 * through {@link GcmCallbacks}.
 */
public class GcmDelegator {

    private static final String TAG = GcmDelegator.class.getSimpleName();

    // SharedPreferences file name
    private static final String GCM_SHARED_PREFERENCES_NAME = "GcmPreferences";

    // SharedPreferences keys
    private static final String PROPERTY_NAME_REGISTRATION_ID = "RegistrationId";
    private static final String PROPERTY_NAME_APP_VERSION = "AppVersion";
    private static final String PROPERTY_NAME_REGISTRATION_SAPO_DEVICE_ID = "RegistrationSapoDeviceId";
    private static final String PROPERTY_NAME_REGISTRATION_SAPO_LAST_CHECKED_TIMESTAMP = "RegistrationSapoLastCheckedTimestamp";

    // Google Play Services Resolution Request code, used to identify which service request
    // originated the request
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    private static GcmDelegator instance;

    private Context context;
    private GcmCallbacks gcmCallbacks;
    private Handler handler;
    private String appId;

    /**
     * There is only one instance per process. Later calls replace the callbacks, so earlier
     * listeners stop receiving states. They also create a new Handler on the calling thread, so
     * network results are posted to the thread of the most recent caller. The stored context is
     * never replaced after the first call.
     */
    public static synchronized GcmDelegator getInstance(Context context, GcmCallbacks gcmCallbacks) {
        if (instance == null) {
            instance = new GcmDelegator(context, gcmCallbacks);
        }
        else {
            instance.gcmCallbacks = gcmCallbacks;
            instance.handler = new Handler();
        }
        return instance;
    }

    private GcmDelegator(Context context, GcmCallbacks gcmCallbacks) {
        // Only the application context is kept, because the singleton outlives any Activity that
        // passes in its own context.
        this.context = context.getApplicationContext();
        this.gcmCallbacks = gcmCallbacks;
        this.handler = new Handler();
        this.appId = context.getString(R.string.sapokit_gcm_app_id);
        // The resource value "default" means no app id was configured, and the package name is
        // used in its place.
        if (appId.equals("default")) {
            this.appId = context.getPackageName();
        }
    }

    /**
     * The steps of the registration and subscription flow.
     */
    private enum State {
        PlayServicesCheck,
        PlayServicesUnavailable,
        PlayServicesUnavailableButPossibleToInstall,
        PlayServicesAvailable,
        GoogleRegistrationInProgress,
        GoogleRegistrationOk,
        GoogleRegistrationNok,
        GoogleRegistrationError,
        GoogleRegistrationUpdate,
        SapoRegistrationInProgress,
        SapoRegistrationOk,
        SapoRegistrationNok,
        SapoRegistrationError,
        SapoRegistrationConflict,
        SapoRetrieveDeviceInProgress,
        SapoRetrieveDeviceOk,
        SapoRetrieveDeviceNok,
        SapoRetrieveDeviceNotActive,
        SapoDeleteDeviceInProgress,
        SapoDeleteDeviceOk,
        SapoDeleteDeviceNok,
        SapoUpdateInProgress,
        SapoUpdateOk,
        SapoUpdateError,
        SapoUpdateConflict,
        GetSubscriptionsInProgress,
        GetSubscriptionsOk,
        GetSubscriptionsError,
        SubscribeInProgress,
        SubscribeOk,
        SubscribeError,
        UnsubscribeInProgress,
        UnsubscribeOk,
        UnsubscribeError,
        EventsRetrievedFromDb
    };

    /**
     * Helper method to notify UI about current state.
     * 
     * @param state the current state
     */
    private void setState(State state) {
        setState(state, null, null);
    }

    /**
     * Helper method to notify UI about current state. Also passing extra string parameter
     * to the UI.
     * 
     * @param state the current state
     * @param string the extra string parameter
     */
    private void setState(State state, String string) {
        setState(state, string, null);
    }

    /**
     * Helper method to notify UI about current state. Also passing extra List parameter
     * to the UI.
     * 
     * @param state the current state
     * @param events the extra List parameter
     */
    private void setState(State state, String string, List<Event> events) {
        // With null callbacks every state change is dropped, including the progress indicator
        // updates.
        if (gcmCallbacks != null) {
            Log.d(TAG, "setState() - Set state to : " + state.name());
            // In-progress states turn the progress indicator on, and result states turn it off.
            // EventsRetrievedFromDb leaves it as it is.
            switch (state) {
                case PlayServicesCheck:
                    gcmCallbacks.setProgressIndicator(true);
                    gcmCallbacks.onPlayServicesCheckInProgress();
                    break;

                case PlayServicesUnavailable:
                    gcmCallbacks.setProgressIndicator(false);
                    gcmCallbacks.onPlayServicesUnavailable();
                    break;

                case PlayServicesUnavailableButPossibleToInstall:
                    gcmCallbacks.setProgressIndicator(false);
                    gcmCallbacks.onPlayServicesUnavailableButPossibleToInstall();
                    break;

                case PlayServicesAvailable:
                    gcmCallbacks.setProgressIndicator(false);
                    gcmCallbacks.onPlayServicesAvailable();
                    break;

                case GoogleRegistrationInProgress:
                    gcmCallbacks.setProgressIndicator(true);
                    gcmCallbacks.onGoogleRegistrationInProgress();
                    break;

                case GoogleRegistrationOk:
                    gcmCallbacks.setProgressIndicator(false);
                    gcmCallbacks.onGoogleRegistrationResult(true, false, false);
                    break;

                case GoogleRegistrationNok:
                    gcmCallbacks.setProgressIndicator(false);
                    gcmCallbacks.onGoogleRegistrationResult(false, false, false);
                    break;

                case GoogleRegistrationError:
                    gcmCallbacks.setProgressIndicator(false);
                    gcmCallbacks.onGoogleRegistrationResult(false, true, false);
                    break;

                case GoogleRegistrationUpdate:
                    gcmCallbacks.setProgressIndicator(false);
                    gcmCallbacks.onGoogleRegistrationResult(true, false, true);
                    break;

                case SapoRegistrationInProgress:
                    gcmCallbacks.setProgressIndicator(true);
                    gcmCallbacks.onSapoRegistrationInProgress();
                    break;

                case SapoRegistrationOk:
                    gcmCallbacks.setProgressIndicator(false);
                    gcmCallbacks.onSapoRegistrationResult(true, false, false, null);
                    break;

                case SapoRegistrationNok:
                    gcmCallbacks.setProgressIndicator(false);
                    gcmCallbacks.onSapoRegistrationResult(false, false, false, null);
                    break;

                case SapoRegistrationError:
                    gcmCallbacks.setProgressIndicator(false);
                    gcmCallbacks.onSapoRegistrationResult(false, true, false, string);
                    break;

                case SapoRegistrationConflict:
                    gcmCallbacks.setProgressIndicator(false);
                    gcmCallbacks.onSapoRegistrationResult(false, true, true, string);
                    break;

                case SapoRetrieveDeviceInProgress:
                    gcmCallbacks.setProgressIndicator(true);
                    gcmCallbacks.onSapoRetrieveDeviceInProgress();
                    break;

                case SapoRetrieveDeviceOk:
                    gcmCallbacks.setProgressIndicator(false);
                    gcmCallbacks.onSapoRetrieveDeviceResult(true, false, string);
                    break;

                case SapoRetrieveDeviceNok:
                    gcmCallbacks.setProgressIndicator(false);
                    gcmCallbacks.onSapoRetrieveDeviceResult(false, false, string);
                    break;

                case SapoRetrieveDeviceNotActive:
                    gcmCallbacks.setProgressIndicator(false);
                    gcmCallbacks.onSapoRetrieveDeviceResult(false, true, string);
                    break;

                case SapoDeleteDeviceInProgress:
                    gcmCallbacks.setProgressIndicator(true);
                    gcmCallbacks.onSapoDeleteDeviceInProgress();
                    break;

                case SapoDeleteDeviceOk:
                    gcmCallbacks.setProgressIndicator(false);
                    gcmCallbacks.onSapoDeleteDeviceResult(true, string);
                    break;

                case SapoDeleteDeviceNok:
                    gcmCallbacks.setProgressIndicator(false);
                    gcmCallbacks.onSapoDeleteDeviceResult(false, string);
                    break;

                case SapoUpdateInProgress:
                    gcmCallbacks.setProgressIndicator(true);
                    gcmCallbacks.onSapoUpdateInProgress();
                    break;

                case SapoUpdateOk:
                    gcmCallbacks.setProgressIndicator(false);
                    gcmCallbacks.onSapoUpdateResult(true, false, false, string);
                    break;

                case SapoUpdateError:
                    gcmCallbacks.setProgressIndicator(false);
                    gcmCallbacks.onSapoUpdateResult(false, true, false, string);
                    break;

                case SapoUpdateConflict:
                    gcmCallbacks.setProgressIndicator(false);
                    gcmCallbacks.onSapoUpdateResult(false, true, true, string);
                    break;

                case GetSubscriptionsInProgress:
                    gcmCallbacks.setProgressIndicator(true);
                    gcmCallbacks.onGetSubscriptionsInProgress();
                    break;

                case GetSubscriptionsOk:
                    gcmCallbacks.setProgressIndicator(false);
                    gcmCallbacks.onGetSubscriptionsResult(true, null);
                    break;

                case GetSubscriptionsError:
                    gcmCallbacks.setProgressIndicator(false);
                    gcmCallbacks.onGetSubscriptionsResult(false, string);
                    break;

                case SubscribeInProgress:
                    gcmCallbacks.setProgressIndicator(true);
                    gcmCallbacks.onSubscribeInProgress();
                    break;

                case SubscribeOk:
                    gcmCallbacks.setProgressIndicator(false);
                    gcmCallbacks.onSubscribeResult(true, null);
                    break;

                case SubscribeError:
                    gcmCallbacks.setProgressIndicator(false);
                    gcmCallbacks.onSubscribeResult(false, string);
                    break;

                case UnsubscribeInProgress:
                    gcmCallbacks.setProgressIndicator(true);
                    gcmCallbacks.onUnsubscribeInProgress();
                    break;

                case UnsubscribeOk:
                    gcmCallbacks.setProgressIndicator(false);
                    gcmCallbacks.onUnsubscribeResult(true, null);
                    break;

                case UnsubscribeError:
                    gcmCallbacks.setProgressIndicator(false);
                    gcmCallbacks.onUnsubscribeResult(false, string);
                    break;

                case EventsRetrievedFromDb:
                    // events is the list produced by getEventsListFromDb, passed here from the
                    // asynchronous read.
                    gcmCallbacks.onEventsRetrievedFromDb(events);
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Check play services state.
     */
    public void checkPlayServicesState() {
        setState(State.PlayServicesCheck);
        // Any result other than SUCCESS is split by isUserRecoverableError. Only recoverable
        // results can be fixed through showDownloadPlayServicesDialog.
        final int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                setState(State.PlayServicesUnavailableButPossibleToInstall);
            }
            else {
                setState(State.PlayServicesUnavailable);
            }
        }
        else {
            setState(State.PlayServicesAvailable);
        }
    }

    /**
     * Show a dialog to download play services.
     * @param callerActivity the caller activity
     */
    public void showDownloadPlayServicesDialog(Activity callerActivity) {
        // The status is queried again here rather than reused from checkPlayServicesState, so the
        // dialog matches the current state. The request code comes back in the caller's
        // onActivityResult.
        final int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(callerActivity);
        GooglePlayServicesUtil.getErrorDialog(resultCode, callerActivity, PLAY_SERVICES_RESOLUTION_REQUEST).show();
    }

    /**
     * Check if registration on Google exists.
     * @param setState defines if it should set the state after this check or not
     * @return true, if the registration on Google exists
     */
    public boolean isRegisteredInGoogle(boolean setState) {
        boolean isRegisteredInGoogle;
        // An outdated token, whose app version changed, counts as not registered, which leads to a
        // new Google registration.
        if (TextUtils.isEmpty(getRegistrationId(context))) {
            isRegisteredInGoogle = false;
        }
        else {
            isRegisteredInGoogle = true;
        }
        if (setState) {
            if (isRegisteredInGoogle) {
                setState(State.GoogleRegistrationOk);
            }
            else {
                setState(State.GoogleRegistrationNok);
            }
        }
        return isRegisteredInGoogle;
    }

    /**
     * Perform registration on Google.
     * @param isUpdate defines if this is register or update it.
     */
    public void registerInGoogle(final boolean isUpdate) {
        // The in-progress state is reported before the task starts. onPostExecute then reports the
        // result on the main thread.
        setState(State.GoogleRegistrationInProgress);
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                // The result has three states. True means an id was stored, false means Google
                // returned no usable id, and null means an IOException. Each maps to a different
                // state in onPostExecute.
                Boolean result = false;
                try {
                    final GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
                    // gcm.register blocks on network I/O, so it must run in doInBackground and
                    // never on the main thread.
                    final String registrationId = gcm.register(context.getString(R.string.sapokit_gcm_sender_id));
                    Log.d(TAG, "registerInGoogle.doInBackground() - Device is now registered with registration ID=" +
                            registrationId);

                    // Blank ids and the literal text "null" in any case are rejected. They give
                    // false, which the default callback treats as "try again", not as an error.
                    if (registrationId != null && registrationId.trim().length() > 0 && !registrationId.toLowerCase().trim().equals("null")) {
                        GcmDelegator.storeRegistrationId(context, registrationId);
                        result = true;
                    }
                }
                catch (IOException e) {
                    Log.e(TAG, "registerInGoogle.doInBackground() - Unable to register. IOException.", e);
                    result = null;
                }
                return result;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (result == null) {
                    setState(State.GoogleRegistrationError);
                }
                else {
                    if (result) {
                        // isUpdate only chooses which success state is reported.
                        // GoogleRegistrationUpdate leads the default callback to updateInSapo
                        // instead of a SAPO registration check.
                        if (!isUpdate) {
                            setState(State.GoogleRegistrationOk);
                        }
                        else {
                            setState(State.GoogleRegistrationUpdate);
                        }
                    }
                    else {
                        setState(State.GoogleRegistrationNok);
                    }
                }
            }
        }.execute(null, null, null);
    }

    /**
     * Invoke the SapoKit libs to perform the needed calls to SAPO BackOffice.
     * @param requestObject the request object to invoke the libs
     */
    private void invokeWebServiceFromGcmRequestObject(GcmRequestObject requestObject) {
        // The result of every request arrives in the shared callback below through handler, and
        // the ServiceOrigin in the response selects the case.
        Log.d(TAG,
                "invokeWebServiceFromGcmRequestObject() - appId=" + appId + ", uniqueId=" + getRegistrationSapoDeviceId(context));
        NetworkOperations.invokeWebServiceFromRequestObject(handler, context, null, requestObject, callback);
    }

    /**
     * Perform registration on SAPO BackOffice.
     */
    public void registerInSapo() {
        setState(State.SapoRegistrationInProgress);
        final RegisterGCMRequestObject registerRequestObject = new RegisterGCMRequestObject();
        registerRequestObject.setApplicationId(appId);
        registerRequestObject.setPushProviderToken(getRegistrationId(context.getApplicationContext()));
        invokeWebServiceFromGcmRequestObject(registerRequestObject);
    }

    /**
     * Perform delete device operation on SAPO BackOffice.
     * 
     * @param deviceId the sapo registration device id to be deleted
     */
    public void deleteDeviceInSapo(String deviceId) {
        setState(State.SapoDeleteDeviceInProgress);
        final DeleteGCMRequestObject deleteRequestObject = new DeleteGCMRequestObject();
        deleteRequestObject.setDeviceId(deviceId);
        invokeWebServiceFromGcmRequestObject(deleteRequestObject);
    }

    /**
     * Perform update operation on SAPO BackOffice.
     */
    public void updateInSapo() {
        setState(State.SapoUpdateInProgress);
        final UpdateGCMRequestObject updateRequestObject = new UpdateGCMRequestObject();
        updateRequestObject.setPushProviderToken(getRegistrationId(context.getApplicationContext()));
        updateRequestObject.setDeviceId(getRegistrationSapoDeviceId(context.getApplicationContext()));
        invokeWebServiceFromGcmRequestObject(updateRequestObject);
    }

    /**
     * Check if the SAPO Device ID exists on SAPO BackOffice.
     */
    public void retrieveDeviceInSapo() {
        setState(State.SapoRetrieveDeviceInProgress);
        final RetrieveDeviceGCMRequestObject retrieveDeviceRequestObject = new RetrieveDeviceGCMRequestObject();
        retrieveDeviceRequestObject.setDeviceId(getRegistrationSapoDeviceId(context.getApplicationContext()));
        invokeWebServiceFromGcmRequestObject(retrieveDeviceRequestObject);
    }

    /**
     * Perform subscribe events on SAPO BackOffice.
     * 
     * @param events events to be subscribed
     */
    public void subscribeEvents(List<Event> events) {
        setState(State.SubscribeInProgress);

        AddSubscriptionsGCMRequestObject syncSubscribeNotification = new AddSubscriptionsGCMRequestObject();
        syncSubscribeNotification.setDeviceId(getRegistrationSapoDeviceId(context.getApplicationContext()));
        syncSubscribeNotification.setEvents(events);
        invokeWebServiceFromGcmRequestObject(syncSubscribeNotification);
    }

    /**
     * Perform unsubscribe events on SAPO BackOffice.
     * 
     * @param subscriptionIds subscription ids to be removed
     */
    public void unsubscribeEvents(List<String> subscriptionIds) {
        setState(State.UnsubscribeInProgress);

        RemoveSubscriptionsGCMRequestObject syncUnsubscribeNotification = new RemoveSubscriptionsGCMRequestObject();
        syncUnsubscribeNotification.setDeviceId(getRegistrationSapoDeviceId(context.getApplicationContext()));
        syncUnsubscribeNotification.setSubscriptionIds(subscriptionIds);
        invokeWebServiceFromGcmRequestObject(syncUnsubscribeNotification);
    }

    /**
     * Perform retrieve subscriptions on SAPO BackOffice.
     */
    public void retrieveSubscriptions(boolean notifyContentResolver) {
        setState(State.GetSubscriptionsInProgress);

        RetrieveSubscriptionsGCMRequestObject syncGetSubscriptions = new RetrieveSubscriptionsGCMRequestObject();
        syncGetSubscriptions.setDeviceId(getRegistrationSapoDeviceId(context.getApplicationContext()));
        invokeWebServiceFromGcmRequestObject(syncGetSubscriptions);
    }

    /**
     * Check if there's a local stored registration on SAPO BackOffice, and check for it
     * remotely once per hour.
     * 
     * @param setState defines if it should set the state after this check or not
     * @return true, if registered in SAPO BackOffice
     */
    public boolean isRegisteredInSapo(boolean setState) {
        // This reads only local preferences. The remote check started below never changes what
        // this call returns.
        final boolean isRegisteredInSapo = hasSapoRegistration(context);
        final Long lastChecked = getRegistrationSapoLastChecked(context);
        // When no timestamp was ever stored, lastChecked is the -1
        // sentinel, so the difference always exceeds an hour and a remote check is started. The
        // check runs asynchronously and never changes the value returned here, which comes only
        // from local storage.
        if (System.currentTimeMillis() - lastChecked > DateUtils.HOUR_IN_MILLIS) {
            retrieveDeviceInSapo();
        }
        if (setState) {
            if (isRegisteredInSapo) {
                setState(State.SapoRegistrationOk);
            }
            else {
                setState(State.SapoRegistrationNok);
            }
        }
        return isRegisteredInSapo;
    }

    /**
     * Get events from ContentProvider. It returns a list of all stored Events.
     * 
     * @param context
     * @return the events retrieved (a new list instance with different objects)
     */
    public List<Event> getEventsListFromDb(Context context) {
        HashMap<String, Event> eventsMap = new HashMap<String, Event>();
        Event event = null;
        Cursor subsCursor = context.getContentResolver().query(GcmProvider.getContentUriSubscriptions(),
                DataTables.SubscriptionsQuery.PROJECTION, null, null, null);
        if (subsCursor != null && subsCursor.moveToFirst()) {
            do {
                // Columns are read by the COLUMN_ indexes, which follow the order of
                // DataTables.SubscriptionsQuery.PROJECTION. Rows that share the subscriptionId are
                // merged into one Event with one filter per row.
                String id = subsCursor.getString(DataTables.SubscriptionsQuery.COLUMN_SUBSCRIPTION_ID);
                event = eventsMap.get(id);
                if (event == null) {
                    event = new Event(id);
                }
                event.addFilter(subsCursor.getString(DataTables.SubscriptionsQuery.COLUMN_PROPERTY),
                        Filter.Condition.valueOf(subsCursor.getString(DataTables.SubscriptionsQuery.COLUMN_CONDITION)),
                        subsCursor.getString(DataTables.SubscriptionsQuery.COLUMN_VALUE));
                eventsMap.put(id, event);
            } while (subsCursor.moveToNext());
        }
        // The cursor is closed whether or not it had any rows.
        if (subsCursor != null && !subsCursor.isClosed()) {
            subsCursor.close();
        }

        // The list follows HashMap iteration order, which is unspecified. A null or empty cursor
        // gives an empty list, never null.
        return new ArrayList<Event>(eventsMap.values());
    }

    /**
     * Get events from ContentProvider, in an asynchronous call. This method may later call callback
     * {@link GcmCallbacks#onEventsRetrievedFromDb(List)}, where the client can access the retrieved values.
     * 
     * @param context
     */
    public void getEventsListFromDbAsynchronously(final Context context) {
        new AsyncTask<Void, Void, List<Event>>() {
            @Override
            protected List<Event> doInBackground(Void... params) {
                // This runs on a background thread. The list is handed to the callbacks in
                // onPostExecute, on the main thread.
                return getEventsListFromDb(context);
            }

            @Override
            protected void onPostExecute(List<Event> result) {
                setState(State.EventsRetrievedFromDb, null, result);
            }
        }.execute(null, null, null);
    }

    // ////
    // STORE / GET GCM PUSH PROVIDER TOKEN
    // Library methods to use SharedPreferences storage for needed SapoKit information
    // ////

    /**
     * Stores the registration ID and the app versionCode in the application's
     * shared preferences.
     * 
     * @param context application's context.
     * @param registrationId registration ID
     */
    private static void storeRegistrationId(Context context, String registrationId) {
        // The versionCode is stored with the token so that getRegistrationId discards it after an
        // app update and a new Google registration follows.
        final int appVersion = getAppVersion(context);
        SharedPreferencesOperations sharedPreferencesOperations = SharedPreferencesOperations.getInstance(context,
                GCM_SHARED_PREFERENCES_NAME);
        sharedPreferencesOperations.storeValue(PROPERTY_NAME_REGISTRATION_ID, registrationId, false);
        sharedPreferencesOperations.storeValue(PROPERTY_NAME_APP_VERSION, appVersion, false);
        Log.d(TAG, "storeRegistrationId() - Saving registrationId on app version " + appVersion);
    }

    /**
     * Gets the current registration ID for application on GCM service, if there is one.
     * <p>
     * The stored registration is invalid if the app version changed since it was stored.
     *
     * @return registration ID, or null if there is no valid existing
     *         registration ID.
     */
    public static String getRegistrationId(Context context) {
        SharedPreferencesOperations sharedPreferencesOperations = SharedPreferencesOperations.getInstance(context,
                GCM_SHARED_PREFERENCES_NAME);
        String registrationId = sharedPreferencesOperations.retrieveStringValue(PROPERTY_NAME_REGISTRATION_ID, "");
        // The default "" and the literal "null" both mean no token. Callers get null, never an
        // empty string.
        if (registrationId.isEmpty() || registrationId.toLowerCase().trim().equals("null")) {
            Log.d(TAG, "getRegistrationId() - Registration ID not found.");
            return null;
        }
        int registeredVersion = sharedPreferencesOperations.retrieveIntegerValue(PROPERTY_NAME_APP_VERSION,
                Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            Log.d(TAG, "getRegistrationId() - App version changed. Registration is invalid.");
            return null;
        }
        return registrationId;
    }

    /**
     * Stores the registration SAPO Device ID in the application's
     * shared preferences.
     * 
     * @param context application's context.
     * @param registrationSapoDeviceId registration SAPO Device ID.
     */
    private static void storeRegistrationSapoDeviceId(Context context, String registrationSapoDeviceId) {
        SharedPreferencesOperations sharedPreferencesOperations = SharedPreferencesOperations.getInstance(context,
                GCM_SHARED_PREFERENCES_NAME);
        sharedPreferencesOperations.storeValue(PROPERTY_NAME_REGISTRATION_SAPO_DEVICE_ID,
                registrationSapoDeviceId, false);
    }

    /**
     * Stores the Timestamp when registration was confirmed in the application's
     * shared preferences.
     * 
     * @param context application's context.
     * @param registrationTimestamp Timestamp when registration was confirmed.
     */
    private static void storeRegistrationSapoLastCheckedTimestamp(Context context,
            long registrationTimestamp) {
        SharedPreferencesOperations sharedPreferencesOperations = SharedPreferencesOperations.getInstance(context,
                GCM_SHARED_PREFERENCES_NAME);
        sharedPreferencesOperations.storeValue(PROPERTY_NAME_REGISTRATION_SAPO_LAST_CHECKED_TIMESTAMP,
                registrationTimestamp, false);
    }

    /**
     * Gets the current registration SAPO Device ID for application on SAPO
     * Servers, if there is one.
     *
     * @return registration SAPO Device ID, or null if there is no existing
     *         registration ID.
     */
    public static String getRegistrationSapoDeviceId(Context context) {
        SharedPreferencesOperations sharedPreferencesOperations = SharedPreferencesOperations.getInstance(context,
                GCM_SHARED_PREFERENCES_NAME);
        String registrationId = sharedPreferencesOperations.retrieveStringValue(PROPERTY_NAME_REGISTRATION_SAPO_DEVICE_ID, "");
        // An id made only of whitespace is treated the same as a missing one.
        if (registrationId == null || registrationId.trim().isEmpty()) {
            Log.d(TAG, "getRegistrationId() - Registration ID not found.");
            return null;
        }
        return registrationId;
    }

    /**
     * Stores the registration SAPO Device ID fetched from SAPO Backoffice, in the application's
     * shared preferences.
     * 
     * @param context application's context.
     * @param jsonResponse JSONObject response to be parsed
     */
    private static void storeRegistrationSapo(Context context, JSONObject jsonResponse) {
        try {
            String registrationSapoDeviceId = jsonResponse.getString("deviceId");
            // updatedAt is later compared with System.currentTimeMillis(), so it is treated as
            // epoch milliseconds. A missing deviceId or updatedAt throws JSONException, and then
            // nothing at all is stored.
            long registrationSapoLastChecked = jsonResponse.getLong("updatedAt");
            // The device id must be non-blank and must not be the literal text "null" in any case.
            // The timestamp is stored only with a valid id, and only when it is positive.
            if (registrationSapoDeviceId != null && registrationSapoDeviceId.trim().length() > 0
                    && !registrationSapoDeviceId.trim().toLowerCase().equals("null")) {
                GcmDelegator.storeRegistrationSapoDeviceId(context, registrationSapoDeviceId);
                if (registrationSapoLastChecked > 0) {
                    GcmDelegator.storeRegistrationSapoLastCheckedTimestamp(context,
                            registrationSapoLastChecked);
                }
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks if there is already a valid registration in SAPO BackOffice.
     * 
     * @param context application's context.
     * @return true, if there is a valid registration in SAPO BackOffice
     */
    private static boolean hasSapoRegistration(Context context) {
        // A registration counts only when both the device id and a timestamp are stored. If the
        // server sent updatedAt <= 0, the id is kept, but this stays false until a successful
        // retrieve stores the current time.
        Long registrationSapoLastChecked = getRegistrationSapoLastChecked(context);
        if (getRegistrationSapoDeviceId(context) == null ||
                registrationSapoLastChecked == -1) {
            Log.d(TAG, "hasSapoRegistration() - Registration SAPO not found.");
            return false;
        }
        return true;
    }

    /**
     * Gets the Timestamp when registration was confirmed in SAPO BackOffice, if there is one.
     *
     * @return Timestamp when registration was confirmed in SAPO BackOffice, or -1 if there is none.
     */
    private static Long getRegistrationSapoLastChecked(Context context) {
        SharedPreferencesOperations sharedPreferencesOperations = SharedPreferencesOperations.getInstance(context,
                GCM_SHARED_PREFERENCES_NAME);
        // -1 is the "never checked" sentinel that hasSapoRegistration and isRegisteredInSapo test
        // for.
        return sharedPreferencesOperations.retrieveLongValue(PROPERTY_NAME_REGISTRATION_SAPO_LAST_CHECKED_TIMESTAMP, -1L);
    }

    /**
     * @return Application's version code from the {@code PackageManager}.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            // versionCode is the value stored with the token and compared in getRegistrationId.
            return packageInfo.versionCode;
        }
        catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Handles the results of the requests sent to SAPO BackOffice and moves the flow to the next state.
     */
    private OnNetworkResultsListener callback = new OnNetworkResultsListener() {
        @Override
        public void onNetworkResults(NetworkObject networkResponseObject) {
            // Index 0 must hold the ServiceOrigin and index 1 a Context. Every case below depends
            // on this layout of the optional params.
            final GcmRequestObject.ServiceOrigin serviceOrigin =
                    (GcmRequestObject.ServiceOrigin) networkResponseObject.getOptionalParams()[0];
            final Context context = (Context) networkResponseObject.getOptionalParams()[1];

            Log.d(TAG, "Callback called for serviceOrigin : " + serviceOrigin.name() + " , result : " +
                    Boolean.toString(networkResponseObject.result));
            String deviceId;
            switch (serviceOrigin) {
                case RegisterInSapo:
                    Object successResultObject = networkResponseObject.getSuccessResultObject();
                    if (networkResponseObject.result) {
                        // The SAPO ids are stored before the state is reported. The callback chain
                        // then calls subscribeEvents, which reads the device id back from
                        // preferences.
                        storeRegistrationSapo(context, (JSONObject) successResultObject);

                        setState(State.SapoRegistrationOk);
                    }
                    else {
                        // A 409 whose body names a deviceId means SAPO already holds a device for
                        // this token. That device is deleted first. A successful delete re-enters
                        // registerInSapo through onSapoDeleteDeviceResult, so the sequence is
                        // register, conflict, delete, then register again.
                        if (networkResponseObject.requestCode == HttpURLConnection.HTTP_CONFLICT &&
                                successResultObject instanceof JSONObject) {
                            try {
                                if (((JSONObject) successResultObject).has("deviceId")) {
                                    deviceId = ((JSONObject) successResultObject).getString("deviceId");
                                }
                                else {
                                    deviceId = null;
                                }
                                if (deviceId != null) {
                                    deleteDeviceInSapo(deviceId);
                                }
                                else {
                                    setState(State.SapoRegistrationError, networkResponseObject.resultFailReason);
                                }
                            }
                            catch (JSONException e) {
                                e.printStackTrace();
                                setState(State.SapoRegistrationError, networkResponseObject.resultFailReason);
                            }
                        }
                        else {
                            setState(State.SapoRegistrationError, networkResponseObject.resultFailReason);
                        }
                    }
                    break;
                case DeleteDeviceInSapo:
                    if (networkResponseObject.result) {
                        setState(State.SapoDeleteDeviceOk);
                    }
                    else {
                        // 404 means the backend no longer knows this device. The flow restarts
                        // with a fresh SAPO registration instead of reporting a failure.
                        if (networkResponseObject.requestCode == HttpURLConnection.HTTP_NOT_FOUND) {
                            registerInSapo();
                        }
                        else {
                            setState(State.SapoDeleteDeviceNok, networkResponseObject.resultFailReason);
                        }
                    }
                    break;
                case RetrieveDeviceInSapo:
                    successResultObject = networkResponseObject.getSuccessResultObject();
                    // A successful response must be a JSONObject to count. If "active" is missing
                    // or false, the result is NotActive, and onSapoRetrieveDeviceResult answers
                    // that with updateInSapo.
                    if (networkResponseObject.result && successResultObject instanceof JSONObject) {
                        try {
                            if (((JSONObject) successResultObject).has("active") &&
                                    ((JSONObject) successResultObject).getBoolean("active")) {
                                setState(State.SapoRetrieveDeviceOk);
                            }
                            else {
                                setState(State.SapoRetrieveDeviceNotActive);
                            }
                        }
                        catch (JSONException e) {
                            // A JSON error reports Nok with needsUpdate false. The default
                            // callback answers that with registerInSapo.
                            setState(State.SapoRetrieveDeviceNok, networkResponseObject.resultFailReason);
                            e.printStackTrace();
                        }
                        // This runs on every successful response that is a JSONObject, even when
                        // reading "active" failed. It restarts the one-hour window checked in
                        // isRegisteredInSapo.
                        storeRegistrationSapoLastCheckedTimestamp(context, System.currentTimeMillis());
                    }
                    else {
                        if (networkResponseObject.requestCode == HttpURLConnection.HTTP_NOT_FOUND) {
                            registerInSapo();
                        }
                        else {
                            setState(State.SapoRetrieveDeviceNok, networkResponseObject.resultFailReason);
                        }
                    }
                    break;
                case UpdateInSapo:
                    if (networkResponseObject.result) {
                        setState(State.SapoUpdateOk);
                    }
                    else {
                        if (networkResponseObject.requestCode == HttpURLConnection.HTTP_NOT_FOUND) {
                            registerInSapo();
                        }
                        else {
                            setState(State.SapoUpdateError, networkResponseObject.resultFailReason);
                        }
                    }
                    break;
                case SubscribeNotification:
                    if (networkResponseObject.result) {
                        setState(State.SubscribeOk);
                    }
                    else {
                        if (networkResponseObject.requestCode == HttpURLConnection.HTTP_NOT_FOUND) {
                            registerInSapo();
                        }
                        else {
                            setState(State.SubscribeError, networkResponseObject.resultFailReason);
                        }
                    }
                    break;
                case UnsubscribeNotification:
                    if (networkResponseObject.result) {
                        setState(State.UnsubscribeOk);
                    }
                    else {
                        if (networkResponseObject.requestCode == HttpURLConnection.HTTP_NOT_FOUND) {
                            registerInSapo();
                        }
                        else {
                            setState(State.UnsubscribeError, networkResponseObject.resultFailReason);
                        }
                    }
                    break;
                case GetSubscriptions:
                    // Unlike the other requests, a 404 here does not trigger re-registration.
                    if (networkResponseObject.result) {
                        setState(State.GetSubscriptionsOk);
                    }
                    else {
                        setState(State.GetSubscriptionsError, networkResponseObject.resultFailReason);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * The default bodies chain the whole flow: Play Services check, Google registration, SAPO
     * registration, then subscription sync. A subclass that overrides one of them without calling
     * super stops the chain at that step. The defaults reach the delegator through the static
     * instance, so they do nothing until getInstance has run.
     */
    public static class GcmCallbacks {
        /**
         * Called when the SapoKit is checking if play services are available.
         */
        protected void onPlayServicesCheckInProgress() {}

        /**
         * Called when play services are unavailable (even if possible to install).
         */
        protected void onPlayServicesUnavailable() {}

        /**
         * Called when play services are unavailable BUT a dialog can perform the needed actions to install or update play services.
         * 
         * You can call {@link GcmDelegator#showDownloadPlayServicesDialog(Activity)} to pop this dialog.
         */
        protected void onPlayServicesUnavailableButPossibleToInstall() {}

        /**
         * Called when play services are available. By default it checks the registration in Google.
         */
        protected void onPlayServicesAvailable() {
            if (instance != null) {
                instance.isRegisteredInGoogle(true);
            }
        }

        /**
         * Called when the SapoKit is registering to the Google servers.
         */
        protected void onGoogleRegistrationInProgress() {}

        /**
         * Called when the registration to the Google servers ended.
         * 
         * @param ok true if the registration is valid, false if not
         * @param hasError true if there was a problem in performing the registration in Google's servers
         * @param isUpdate if defined as true, it performs a simple update of registration parameters (GCM Registration ID) in SAPO BackOffice database
         */
        protected void onGoogleRegistrationResult(boolean ok, boolean hasError, boolean isUpdate) {
            // When isUpdate is true the registration already exists in SAPO, so only the token is
            // pushed. Otherwise the SAPO registration state is checked first.
            if (instance != null) {
                if (ok) {
                    Log.d(TAG,
                            "onGoogleRegistrationResult() - Device is registered in Google GCM. Check if device is registered in SAPO BackOffice.");
                    if (!isUpdate) {
                        instance.isRegisteredInSapo(true);
                    }
                    else {
                        instance.updateInSapo();
                    }
                }
                else {
                    Log.d(TAG, "Device is not registered in Google GCM.");
                    // No error means the missing id came from the local check or from an empty id
                    // returned by Google. Both lead to a new Google registration.
                    if (!hasError) {
                        Log.d(TAG,
                                "onGoogleRegistrationResult() - There was no error, meaning that the registration result came from local SharedPreferences call. Register in Google GCM.");
                        instance.registerInGoogle(isUpdate);
                    }
                    else {
                        Log.d(TAG,
                                "onGoogleRegistrationResult() - Assume invalid communication and will try later.");
                    }
                }
            }
        }

        /**
         * Called when the SapoKit is registering to the SAPO servers.
         */
        protected void onSapoRegistrationInProgress() {}

        /**
         * Called when the registration to the SAPO servers ended.
         * 
         * @param ok true if the registration is valid, false if not
         * @param hasError true if there was a problem in performing the registration in SAPO's servers
         * @param isConflict assumption: there was a problem in performing the registration in SAPO's servers, and the device was already registered with a different GCM registration ID
         * @param message if isConflict set to true, this will be the deviceId from SAPO registration as a String, or null if not exists
         */
        protected void onSapoRegistrationResult(boolean ok, boolean hasError, boolean isConflict, String message) {
            if (instance != null) {
                if (ok) {
                    Log.d(TAG, "Device is registered in SAPO BackOffice. Retrieve local stored subscriptions.");
                    // This reads the content provider on the calling thread. When nothing is
                    // stored locally, only the asynchronous read follows, and no subscribe request
                    // is sent.
                    final List<Event> eventsListFromDb = instance.getEventsListFromDb(instance.context);
                    if (eventsListFromDb == null || eventsListFromDb.isEmpty()) {
                        instance.getEventsListFromDbAsynchronously(instance.context);
                    }
                    else {
                        // The local rows stay until SAPO answers the subscribe request with its
                        // list, which then replaces them.
                        final String eventName = instance.context.getString(R.string.sapokit_gcm_event_name);
                        // The resource value "default" means the event name was never configured,
                        // so the sync is refused with an exception.
                        if (TextUtils.isEmpty(eventName) || eventName.equals("default")) {
                            throw new UnsupportedOperationException("The event name cannot be empty or null");
                        }
                        for (Event event : eventsListFromDb) {
                            // Every event is sent under the one configured name, whatever name it
                            // had before.
                            event.name = eventName;
                        }
                        instance.subscribeEvents(eventsListFromDb);
                    }
                }
                else {
                    if (isConflict) {
                        instance.deleteDeviceInSapo(message);
                    }
                    else {
                        // An error result stops the flow here, with no retry. Only a plain "not
                        // registered" result triggers a new registration.
                        if (!hasError) {
                            instance.registerInSapo();
                        }
                    }
                }
            }
        }

        /**
         * Called when the delete device operation in the SAPO servers ended.
         * 
         * @param ok true if the delete operation succeeded, false if not
         * @param message the error message, if present
         */
        protected void onSapoDeleteDeviceResult(boolean ok, String message) {
            if (instance != null) {
                if (ok) {
                    instance.registerInSapo();
                }
            }
        }

        /**
         * Called when the SapoKit is deleting a device in SAPO servers.
         */
        protected void onSapoDeleteDeviceInProgress() {}

        /**
         * Called when the update in the SAPO servers ended.
         * 
         * @param ok true if the update operation succeeded, false if not
         * @param hasError true if there was a problem in performing the update in SAPO's servers
         * @param isConflict assumption: there was a problem in performing the update in SAPO's servers, and the device was already registered with a different GCM registration ID
         * @param message if isConflict set to true, this will be the deviceId from SAPO registration as a String, or null if not exists
         */
        protected void onSapoUpdateResult(boolean ok, boolean hasError, boolean isConflict, String message) {
            // Update results take the same path as registration results, so a successful update
            // also re-sends the locally stored subscriptions.
            onSapoRegistrationResult(ok, hasError, isConflict, message);
        }

        /**
         * Called when the SapoKit is updating the Android component in SAPO servers.
         */
        protected void onSapoUpdateInProgress() {}

        /**
         * Called when the SapoKit is checking if the device is active in SAPO servers.
         */
        protected void onSapoRetrieveDeviceInProgress() {}

        /**
         * Called when the check for the device being active in SAPO servers ended.
         * 
         * @param ok true if the device is active, false if not
         * @param needsUpdate true if the device exists but is not active, so it needs an update
         * @param message the error message, if present
         */
        protected void onSapoRetrieveDeviceResult(boolean ok, boolean needsUpdate, String message) {
            if (instance != null) {
                // An active device needs no further action. An inactive one is updated, and any
                // other failure leads to a full re-registration.
                if (!ok) {
                    if (needsUpdate) {
                        instance.updateInSapo();
                    }
                    else {
                        instance.registerInSapo();
                    }
                }
            }
        }

        /**
         * Called when the SapoKit is retrieving subscriptions in the SAPO servers.
         */
        protected void onGetSubscriptionsInProgress() {}

        /**
         * Called when the request to retrieve subscriptions ended.
         * 
         * @param ok true if the retrieve operation succeeded, false if not
         * @param message the error message, if present
         */
        protected void onGetSubscriptionsResult(boolean ok, String message) {}

        /**
         * Called when the SapoKit is subscribing events in the SAPO servers.
         */
        protected void onSubscribeInProgress() {}

        /**
         * Called when the request to subscribe events ended.
         * 
         * @param ok true if the subscribe operation succeeded, false if not
         * @param message the error message, if present
         */
        protected void onSubscribeResult(boolean ok, String message) {
            // After a successful subscribe, the stored events are re-read so the client receives
            // them through onEventsRetrievedFromDb.
            if (instance != null) {
                if (ok) {
                    instance.getEventsListFromDbAsynchronously(instance.context);
                }
            }
        }

        /**
         * Called when the SapoKit is unsubscribing events in the SAPO servers.
         */
        protected void onUnsubscribeInProgress() {}

        /**
         * Called when the request to unsubscribe events ended.
         * 
         * @param ok true if the unsubscribe operation succeeded, false if not
         * @param message the error message, if present
         */
        protected void onUnsubscribeResult(boolean ok, String message) {}

        /**
         * Called when there can be any progress indicator on, for any step.
         * 
         * @param isProgress true if a step is in progress, false if not
         */
        protected void setProgressIndicator(boolean isProgress) {}

        /**
         * Callback method where the client can check the Events retrieved asynchronously
         * by {@link GcmDelegator#getEventsListFromDbAsynchronously(Context)}.
         * 
         * @param events
         */
        protected void onEventsRetrievedFromDb(List<Event> events) {}
    }
}
