/*
 * Builds a GET request for one device's record and hands the parsed JSON back on a NetworkObject.
 * The device id set by the caller goes in the path, with no body or query string.
 * executeOperations parses any non-empty reply as a JSON object and succeeds only when requestCode
 * is STATUS_OK.
 */
package pt.sapo.android.sapokit.gcm.network.requests;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import pt.sapo.android.sapokit.gcm.network.GcmRequestObject;
import pt.sapo.android.sapokit.gcm.network.GcmServices;
import pt.sapo.mobile.android.sapokit.common.Log;
import pt.sapo.mobile.android.sapokit.network.NetworkOperations;
import pt.sapo.mobile.android.sapokit.network.OnNetworkResultsListener;
import pt.sapo.mobile.android.sapokit.network.holders.NetworkObject;

/**
 * Retrieve Device
 */
public class RetrieveDeviceGCMRequestObject extends GcmRequestObject {

    private static final String TAG = RetrieveDeviceGCMRequestObject.class.getSimpleName();

    @Override
    public ServiceOrigin getServiceOrigin() {
        return ServiceOrigin.RetrieveDeviceInSapo;
    }

    /**
     * Device id for the path, held under this name.
     */
    protected String user;
    protected String mApplicationId;

    public RetrieveDeviceGCMRequestObject() {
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
        // The path is USERS_PATH, DEVICES_PATH, a slash and the device id, with no subscriptions
        // suffix.
        return GcmServices.USERS_PATH + GcmServices.DEVICES_PATH + "/" + this.getDeviceId();
    }

    @Override
    public NetworkOperations.HttpMethod getHttpMethod() {
        NetworkOperations.HttpMethod mHttpMethod = NetworkOperations.HttpMethod.GET;
        // GET is a shared enum constant; setXML(false) is applied on each call so the request is
        // marked non-XML.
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

        NetworkObject mNetworkObject = new NetworkObject(this, requestParams);
        // Attaches the service origin and context to the result, alongside the request code.
        mNetworkObject.setOptionalParams(new Object[] { getServiceOrigin(), context });
        mNetworkObject.setRequestCode(requestCode);

        if (TextUtils.isEmpty(reply)) {
            mNetworkObject.setResult(false);
        } else {
            try {
                // The status flag is not consulted: any non-empty reply is parsed, and malformed
                // JSON fails through the catch below.
                final JSONObject responseJsonObject = new JSONObject(reply);

                switch (requestCode) {
                    case STATUS_OK:
                        // The whole reply object is handed on unchanged, with an empty success
                        // message.
                        mNetworkObject.setSuccessResultObject(responseJsonObject);
                        mNetworkObject.setResult(true);
                        mNetworkObject.setSuccessResult("");
                        break;
                    default:
                        // Non-OK codes fail with an empty reason, even when the reply parsed as
                        // valid JSON.
                        mNetworkObject.setResult(false);
                        mNetworkObject.setResultFailReason("");
                        break;
                }

            } catch (JSONException e) {
                Log.e(TAG, "executeOperations() - Unable to parse response from SyncSubscribePush", e);
                mNetworkObject.setResult(false);
            }
        }

        return mNetworkObject;
    }
}
