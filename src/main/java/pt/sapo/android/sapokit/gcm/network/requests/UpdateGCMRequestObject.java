/*
 * Builds a PUT request that sends a device's push provider token to the server, and reports
 * whether the device record comes back active. The device id goes in the path, and getXmlPost
 * wraps the token in a one-field JSON object; no application id is used. executeOperations accepts
 * both successful replies and STATUS_CONFLICT replies, tagging the parsed JSON with the
 * requestCode before handing it on.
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
 * Update Device
 */
public class UpdateGCMRequestObject extends GcmRequestObject {
    private static final String TAG = UpdateGCMRequestObject.class.getSimpleName();

    @Override
    public ServiceOrigin getServiceOrigin() {
        return ServiceOrigin.UpdateInSapo;
    }

    protected String user;
    protected String mPushProviderToken;
    /**
     * JSON key under which getXmlPost sends the token.
     */
    protected static final String PUSH_PROVIDER_TOKEN_PARAMETER_NAME = "pushProviderToken";

    public UpdateGCMRequestObject() {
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
        // This request carries no application id: the getter returns an empty string and the
        // setter ignores its argument.
        return "";
    }

    @Override
    public void setApplicationId(String applicationId) {
        // does nothing
    }

    public String getPushProviderToken() {
        return mPushProviderToken;
    }

    public void setPushProviderToken(String pushProviderToken) {
        this.mPushProviderToken = pushProviderToken;
    }

    @Override
    public String getXmlPost() {

        JSONObject jsonObject = new JSONObject();

        String response;
        try {
            // Produces {"pushProviderToken": <token>}; if the put throws, the base class body is
            // sent instead.
            jsonObject.put(PUSH_PROVIDER_TOKEN_PARAMETER_NAME, getPushProviderToken());
            response = jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            response = super.getXmlPost();
        }

        return response;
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
        // The path is USERS_PATH, DEVICES_PATH, a slash and the device id.
        return GcmServices.USERS_PATH + GcmServices.DEVICES_PATH + "/" + this.getDeviceId();
    }

    @Override
    public NetworkOperations.HttpMethod getHttpMethod() {
        NetworkOperations.HttpMethod mHttpMethod = NetworkOperations.HttpMethod.PUT;
        // PUT is a shared enum constant, so the non-XML flag is set again on each call.
        mHttpMethod.setXML(false);
        return mHttpMethod;
    }

    @Override
    public boolean executeOperationsEvenInFailure() {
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

        NetworkObject mNetworkObject = new NetworkObject(this, requestParams);
        mNetworkObject.setOptionalParams(new Object[] { getServiceOrigin(), context });
        mNetworkObject.setRequestCode(requestCode);

        if (TextUtils.isEmpty(reply)) {
            mNetworkObject.setResult(false);
        } else if (status || requestCode == STATUS_CONFLICT) {
            try {

                final JSONObject jsonResponse = new JSONObject(reply);
                // Adds the requestCode under "status", so the handed-on object carries the code
                // alongside the reply's own fields.
                jsonResponse.put("status", requestCode);

                // getBoolean throws when "active" is missing or cannot be read as a boolean, which
                // lands in the catch and fails the result.
                if (jsonResponse.getBoolean("active")) {
                    mNetworkObject.setSuccessResultObject(jsonResponse);
                    // The result follows status, so a conflict with an active device fails yet
                    // still attaches the JSON: for example, a conflict reply {"active":true}
                    // becomes {"active":true,"status":STATUS_CONFLICT} with result false.
                    mNetworkObject.setResult(status);
                } else {
                    // An inactive device fails even when status is true, and no JSON object is
                    // attached.
                    mNetworkObject.setResult(false);
                }

            } catch (JSONException e) {
                Log.e(TAG, "executeOperations() - Unable to parse response from SyncSubscribePush", e);
                mNetworkObject.setResult(false);
            }
        }

        return mNetworkObject;
    }
}
