/*
 * Builds a DELETE request that removes a list of subscription ids from one device, then uses the
 * server's reply to rebuild the locally stored subscriptions. The caller sets the device id and
 * the ids first: getWebServiceName puts the device id in the path, and getXmlPost sends the ids as
 * a JSON array body. When the reply arrives, executeOperations parses it into a subscriptions
 * response and clears the subscription table. It then inserts the returned list, notifies
 * observers of the subscriptions content URI and records insert and update counts on the returned
 * NetworkObject.
 */
package pt.sapo.android.sapokit.gcm.network.requests;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import pt.sapo.android.sapokit.gcm.data.GcmProvider;
import pt.sapo.android.sapokit.gcm.data.helper.SubscriptionsHelper;
import pt.sapo.android.sapokit.gcm.data.tables.SubscriptionsTable;
import pt.sapo.android.sapokit.gcm.network.GcmRequestObject;
import pt.sapo.android.sapokit.gcm.network.GcmServices;
import pt.sapo.android.sapokit.gcm.network.parse.ResponseGetSubscriptions;
import pt.sapo.mobile.android.sapokit.common.Log;
import pt.sapo.mobile.android.sapokit.network.NetworkOperations;
import pt.sapo.mobile.android.sapokit.network.OnNetworkResultsListener;
import pt.sapo.mobile.android.sapokit.network.holders.NetworkObject;
import pt.sapo.mobile.android.sapokit.parse.ParserObject;
import pt.sapo.mobile.android.sapokit.parse.gson.JsonToPojo;

/**
 * Remove Multiple Subscription IDs From DeviceId
 */
public class RemoveSubscriptionsGCMRequestObject extends GcmRequestObject {

    private static final String TAG = RemoveSubscriptionsGCMRequestObject.class.getSimpleName();

    @Override
    public ServiceOrigin getServiceOrigin() {
        return ServiceOrigin.UnsubscribeNotification;
    }

    /**
     * Holds the device id; getDeviceId and setDeviceId read and write it under this name.
     */
    protected String user;
    protected String mApplicationId;
    protected String mPushProviderToken;
    /**
     * Ids to remove; this must be set before getXmlPost runs, since that method iterates over it.
     */
    protected List<String> subscriptionIds;

    public RemoveSubscriptionsGCMRequestObject() {
        super();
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

    public List<String> getSubscriptionIds() {
        return subscriptionIds;
    }

    public void setSubscriptionIds(List<String> subscriptionIds) {
        this.subscriptionIds = subscriptionIds;
    }

    @Override
    public String getXmlPost() {

        // Each id becomes one string element, so the ids a and b give the body ["a","b"], and an
        // empty list gives [].
        JSONArray jsonArray = new JSONArray();

        for (String subscriptionId: subscriptionIds) {
            jsonArray.put(subscriptionId);
        }

        return jsonArray.toString();
    }

    @Override
    public String toUrlParamaters() {
        // No query string: the ids travel in the request body and the device id in the path.
        return "";
    }

    @Override
    public String getBaseUrl() {
        return GcmServices.NOTIFICATION_SERVICES_BUS_HTTPS;
    }

    @Override
    public String getWebServiceName() {
        // The path is USERS_PATH, DEVICES_PATH, a slash, the device id, then SUBSCRIPTIONS_PATH;
        // an unset device id is concatenated as the text null.
        return GcmServices.USERS_PATH + GcmServices.DEVICES_PATH + "/" + this.getDeviceId() + GcmServices.SUBSCRIPTIONS_PATH;
    }

    @Override
    public NetworkOperations.HttpMethod getHttpMethod() {
        // DELETE is a shared enum constant, so setXML(false) is applied on every call to keep it
        // marked as a non-XML payload, matching the JSON array body.
        NetworkOperations.HttpMethod mHttpMethod = NetworkOperations.HttpMethod.DELETE;
        mHttpMethod.setXML(false);
        return mHttpMethod;
    }

    @Override
    public boolean executeOperationsEvenInFailure() {
        // executeOperations handles the non-OK cases itself, through the status flag and the
        // requestCode switch.
        return true;
    }

    @Override
    public boolean delegateStatusCheck() {
        return true;
    }

    @Override
    public NetworkObject executeOperations(Context context, Handler uiHandler,
                                           OnNetworkResultsListener onNetworkResultListener, boolean needsThreading,
                                           String reply, Cursor requestParams, boolean status, int requestCode) {

        // check reply for pojo parsing
        NetworkObject mNetworkObject = new NetworkObject(this, requestParams);
        mNetworkObject.setOptionalParams(new Object[] { getServiceOrigin(), context });
        mNetworkObject.setRequestCode(requestCode);

        // An empty or null reply fails at once, without touching the database.
        if (TextUtils.isEmpty(reply)) {
            mNetworkObject.setResult(false);
        } else if (status) {
            try {

                // The reply is read as a ResponseGetSubscriptions, whose subscriptions list
                // becomes the new local table; a null or failed parse leaves the result unset and
                // the table untouched.
                final ParserObject<ResponseGetSubscriptions> parserObject = JsonToPojo.getInstance().transformObject(reply, ResponseGetSubscriptions.class, false, false);
                if (parserObject != null && parserObject.getResult()) {

                    final ResponseGetSubscriptions serverResponse = parserObject.getParsedObject();

                    switch (requestCode) {

                        case STATUS_OK:

                            int rowsAffected = -1;
                            int numberOfInserts = 0;
                            int numberOfUpdates = 0;

                            ArrayList<SubscriptionsTable> subscriptionsTableList = SubscriptionsHelper.transformSubscriptions(context, serverResponse.subscriptions);
                            // The order matters: the list is transformed first, then the stored
                            // subscriptions are deleted and the transformed list is inserted, so
                            // the table is rebuilt from the reply.
                            SubscriptionsHelper.deleteSubscriptions(context);
                            rowsAffected = SubscriptionsHelper.insertSubscriptionsInDb(context, subscriptionsTableList);

                            // A negative count from the insert is treated as a database error; by
                            // then the table has already been cleared.
                            if (rowsAffected < 0) {
                                Log.e(TAG, "executeOperations() - There was an error inserting Subscriptions in the DB.");
                                mNetworkObject.setResult(false);
                            } else {
                                numberOfInserts = rowsAffected;

                                if (subscriptionsTableList != null && !subscriptionsTableList.isEmpty()) {
                                    // Any listed row not counted as inserted is counted as
                                    // updated: 5 transformed rows with 3 inserted give 3 inserts
                                    // and 2 updates; a null or empty list keeps updates at 0.
                                    numberOfUpdates = subscriptionsTableList.size() - numberOfInserts;
                                }

                                mNetworkObject.setResult(true);

                                //set mNetworkObject param with db retrieved.
                                mNetworkObject.setInsertedResults(numberOfInserts);
                                mNetworkObject.setUpdatedResults(numberOfUpdates);
                            }

                            //only notify data changed after handling all results (insert & updates)
                            context.getContentResolver().notifyChange(GcmProvider.getContentUriSubscriptions(), null, false);

                            break;
                        default:
                            // Any requestCode other than STATUS_OK fails, with the server's
                            // message as the reason.
                            mNetworkObject.setResult(false);
                            mNetworkObject.setResultFailReason(serverResponse.message);
                            break;
                    }
                }

            } catch (JSONException e) {
                // Parse errors end as a failed result instead of propagating.
                Log.e(TAG, "executeOperations() - Unable to parse response from SyncSubscribePush", e);
                mNetworkObject.setResult(false);
            }
        }

        return mNetworkObject;
    }
}
