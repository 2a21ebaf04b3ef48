/*
 * Sends the collected events as a JSON body by PUT to /users/devices/{device id}/subscriptions on
 * the notification service, then mirrors the server's reply in the local database. setDeviceId and
 * setEvents need to run before the request is built, since the path and body read them.
 * executeOperations parses the reply into ResponseGetSubscriptions. On status 200 it rebuilds the
 * subscriptions table from the returned list, records inserted and updated counts and notifies
 * observers of the subscriptions URI. Any other status with a parsable body fails with the
 * server's message.
 */
package pt.sapo.android.sapokit.gcm.network.requests;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

import pt.sapo.android.sapokit.gcm.data.GcmProvider;
import pt.sapo.android.sapokit.gcm.data.helper.SubscriptionsHelper;
import pt.sapo.android.sapokit.gcm.data.tables.SubscriptionsTable;
import pt.sapo.android.sapokit.gcm.events.Event;
import pt.sapo.android.sapokit.gcm.network.GcmRequestObject;
import pt.sapo.android.sapokit.gcm.network.GcmServices;
import pt.sapo.android.sapokit.gcm.network.parse.ResponseGetSubscriptions;
import pt.sapo.mobile.android.sapokit.common.Log;
import pt.sapo.mobile.android.sapokit.network.NetworkOperations;
import pt.sapo.mobile.android.sapokit.network.OnNetworkResultsListener;
import pt.sapo.mobile.android.sapokit.network.holders.NetworkObject;
import pt.sapo.mobile.android.sapokit.parse.ParserObject;
import pt.sapo.mobile.android.sapokit.parse.gson.JsonToPojo;

public class AddSubscriptionsGCMRequestObject extends GcmRequestObject {

    private static final String TAG = AddSubscriptionsGCMRequestObject.class.getSimpleName();

    //region GCMRequestObject
    protected String user;
    protected String mApplicationId;
    protected String mPushProviderToken;
    /**
     * Serialized by getXmlPost; a null or empty list gives a null body.
     */
    protected List<Event> events;

    @Override
    public ServiceOrigin getServiceOrigin() {
        return ServiceOrigin.SubscribeNotification;
    }

    @Override
    public String getDeviceId() {
        return user;
    }

    @Override
    public void setDeviceId(String user) {
        this.user = user;
    }

    @Override
    public String getApplicationId() {
        return mApplicationId;
    }

    @Override
    public void setApplicationId(String applicationId) {
        this.mApplicationId = applicationId;
    }

    public String getPushProviderToken() {
        return mPushProviderToken;
    }

    public List<Event> getEvents() {
        return events;
    }

    public void setEvents(List<Event> events) {
        this.events = events;
    }

    @Override
    public String getXmlPost() {
        return Event.getEventsString(events);
    }

    //endregion

    //region RequestObject

    @Override
    public String toUrlParamaters() {
        // No query string: the device id travels in the path and the events in the body.
        return "";
    }

    @Override
    public String getBaseUrl() {
        return GcmServices.NOTIFICATION_SERVICES_BUS_HTTPS;
    }

    @Override
    public String getWebServiceName() {
        // Device "d1" gives "/users/devices/d1/subscriptions"; an unset device gives
        // "/users/devices/null/subscriptions".
        return GcmServices.USERS_PATH + GcmServices.DEVICES_PATH + "/" + getDeviceId() + GcmServices.SUBSCRIPTIONS_PATH;
    }

    @Override
    public NetworkOperations.HttpMethod getHttpMethod() {
        NetworkOperations.HttpMethod httpMethod = NetworkOperations.HttpMethod.PUT;
        httpMethod.setXML(false);
        return httpMethod;
    }

    //endregion

    //region NetworkObject
    @Override
    public boolean executeOperationsEvenInFailure() {
        return true;
    }

    @Override
    public boolean delegateStatusCheck() {
        return true;
    }

    @Override
    public NetworkObject executeOperations(Context context, Handler handler, OnNetworkResultsListener listener,
                                           boolean canNotify, String xmlResponse, Cursor cursor,
                                           boolean isSuccess, int requestCode) {

        NetworkObject networkObject = new NetworkObject(this, cursor);
        // Origin first, then context; the register and delete requests use the same layout.
        networkObject.setOptionalParams(new Object[]{getServiceOrigin(), context});
        networkObject.setRequestCode(requestCode);

        // A null or empty body fails without parsing, whatever the status.
        if(TextUtils.isEmpty(xmlResponse)) {
            networkObject.setResult(false);
        } else {
            try {
                ParserObject<ResponseGetSubscriptions> parserObject = JsonToPojo.getInstance().transformObject(xmlResponse, ResponseGetSubscriptions.class, false, false);

                // When parsing yields no object or a false result, neither branch runs and
                // setResult is not called here.
                if(parserObject != null && parserObject.getResult()) {

                    ResponseGetSubscriptions response = parserObject.getParsedObject();

                    switch (requestCode) {

                        case STATUS_OK:

                            // Rows are built from the reply before the table is cleared, and the
                            // clear makes the server's list the whole local set.
                            ArrayList<SubscriptionsTable> subscriptionsTable = SubscriptionsHelper.transformSubscriptions(context, response.subscriptions);

                            // clear table before insert
                            SubscriptionsHelper.deleteSubscriptions(context);

                            int insertedSubscriptions = SubscriptionsHelper.insertSubscriptionsInDb(context, subscriptionsTable);

                            // A negative count marks an insert error.
                            if(insertedSubscriptions < 0) {
                                Log.e(TAG, "executeOperations() - There was an error inserting Subscriptions in the DB.");
                                networkObject.setResult(false);
                            } else {

                                int updatedSubscriptions = 0;

                                if(subscriptionsTable != null && !subscriptionsTable.isEmpty()) {
                                    // Rows not counted as inserted are reported as updated: 5 rows
                                    // with 3 inserted give 2 updated; a null or empty list gives
                                    // 0.
                                    updatedSubscriptions = subscriptionsTable.size() - insertedSubscriptions;
                                }

                                networkObject.setResult(true);
                                networkObject.setInsertedResults(insertedSubscriptions);
                                networkObject.setUpdatedResults(updatedSubscriptions);
                            }

                            // Runs after both the success and the error branch of a 200, so
                            // observers refresh even when the insert failed.
                            context.getContentResolver().notifyChange(GcmProvider.getContentUriSubscriptions(), null, false);

                            break;

                        default:
                            // Any other code, such as 409, fails and carries the server's message
                            // as the reason.
                            networkObject.setResult(false);
                            networkObject.setResultFailReason(response.message);
                            break;

                    }
                }

            } catch (JSONException e) {
                // Parser errors fail the result instead of propagating.
                Log.e(TAG, "executeOperations() - Unable to parse response from SyncSubscribePush", e);
                networkObject.setResult(false);
            }
        }

        return networkObject;
    }
    //endregion
}
