/*
 * Builds a GET request for one device's subscriptions and replaces the local subscription table
 * with the list in the reply. The device id goes in the path, and nothing is sent in a body or
 * query string. executeOperations parses the reply into a ResponseGetSubscriptions. On STATUS_OK
 * it transforms the list, deletes the stored subscriptions and inserts the new rows. It then
 * records insert and update counts and notifies observers of the subscriptions content URI.
 */
package pt.sapo.android.sapokit.gcm.network.requests;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.text.TextUtils;

import java.util.ArrayList;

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
 * Retrieve Subscription IDs From DeviceId
 */
public class RetrieveSubscriptionsGCMRequestObject extends GcmRequestObject {

    private static final String TAG = RetrieveSubscriptionsGCMRequestObject.class.getSimpleName();

    @Override
    public ServiceOrigin getServiceOrigin() {
        return ServiceOrigin.GetSubscriptions;
    }

    /**
     * Device id used in the path; set it before the request is built.
     */
    protected String user;
    protected String mApplicationId;

    public RetrieveSubscriptionsGCMRequestObject() {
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

    @Override
    public String toUrlParamaters() {
        return "";
    }

    @Override
    public String getBaseUrl() {
        return GcmServices.NOTIFICATION_SERVICES_BUS_HTTPS;
    }

    @Override
    public String getWebServiceName() {
        // The path is USERS_PATH, DEVICES_PATH, a slash, the device id, then SUBSCRIPTIONS_PATH;
        // an unset device id appears as the text null.
        return GcmServices.USERS_PATH + GcmServices.DEVICES_PATH + "/" + this.getDeviceId() + GcmServices.SUBSCRIPTIONS_PATH;
    }

    @Override
    public NetworkOperations.HttpMethod getHttpMethod() {
        // setXML(false) is reapplied on each call because GET is a shared enum constant.
        NetworkOperations.HttpMethod mHttpMethod = NetworkOperations.HttpMethod.GET;
        mHttpMethod.setXML(false);
        return mHttpMethod;
    }

    @Override
    public boolean executeOperationsEvenInFailure() {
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

        // A null or empty reply fails before any parsing or database work.
        if (TextUtils.isEmpty(reply)) {
            mNetworkObject.setResult(false);
        } else {
            try {

                // Parsing runs whatever the status flag says; the requestCode switch below decides
                // success. If the parser returns null or reports failure, the method returns with
                // no result set and the table untouched.
                final ParserObject<ResponseGetSubscriptions> parserObject = JsonToPojo.getInstance().transformObject(reply, ResponseGetSubscriptions.class, false, false);
                if (parserObject != null && parserObject.getResult()) {

                    final ResponseGetSubscriptions serverResponse = parserObject.getParsedObject();

                    switch (requestCode) {

                        case STATUS_OK:

                            int rowsAffected = -1;
                            int numberOfInserts = 0;
                            int numberOfUpdates = 0;

                            ArrayList<SubscriptionsTable> subscriptionsTableList = SubscriptionsHelper.transformSubscriptions(context, serverResponse.subscriptions);
                            // Delete, then insert: the stored subscriptions are removed before the
                            // reply's rows go in, so a failed insert leaves the table cleared.
                            SubscriptionsHelper.deleteSubscriptions(context);
                            rowsAffected = SubscriptionsHelper.insertSubscriptionsInDb(context, subscriptionsTableList);

                            // A negative row count marks an insert error and fails the result.
                            if (rowsAffected < 0) {
                                Log.e(TAG, "executeOperations() - There was an error inserting Subscriptions in the DB.");
                                mNetworkObject.setResult(false);
                            } else {
                                numberOfInserts = rowsAffected;

                                if (subscriptionsTableList != null && !subscriptionsTableList.isEmpty()) {
                                    // Updates are derived, not counted: the list size minus the
                                    // inserts, so 4 rows with 4 inserted give 0 updates, and 4
                                    // rows with 1 inserted give 3.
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
                            mNetworkObject.setResult(false);
                            // Non-OK codes fail, with the message field of the parsed reply as the
                            // reason.
                            mNetworkObject.setResultFailReason(serverResponse.message);
                            break;
                    }
                }

            } catch (JSONException e) {
                // A JSONException from the parser fails the result instead of escaping.
                Log.e(TAG, "executeOperations() - Unable to parse response from SyncSubscribePush", e);
                mNetworkObject.setResult(false);
            }
        }

        return mNetworkObject;
    }
}
