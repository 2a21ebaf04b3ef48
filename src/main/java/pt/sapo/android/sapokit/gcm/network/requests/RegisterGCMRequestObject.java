/*
 * Registers a device with the notification service by POSTing to /users/devices a JSON body with
 * the application id, the provider "GCM" and the push provider token. setApplicationId and
 * setPushProviderToken need to run before getXmlPost builds the body. executeOperations parses the
 * reply as a JSON object and succeeds only when "active" is true and the network layer reported
 * success. It then attaches the parsed object as the success result.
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

public class RegisterGCMRequestObject extends GcmRequestObject {

    private static final String TAG = RegisterGCMRequestObject.class.getSimpleName();

    protected static final String PUSH_PROVIDER_TOKEN_PARAMETER_NAME = "pushProviderToken";

    //region GcmRequestObject
    protected String user;
    protected String mApplicationId;
    /**
     * Sent as pushProviderToken in the body.
     */
    protected String mPushProviderToken;

    @Override
    public ServiceOrigin getServiceOrigin() {
        return ServiceOrigin.RegisterInSapo;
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

    public void setPushProviderToken(String pushProviderToken) {
        this.mPushProviderToken = pushProviderToken;
    }

    //endregion

    //region RequestObject

    @Override
    public String getXmlPost() {

        JSONObject json = new JSONObject();

        try {

            // Application "app1" and token "t1" give a body with applicationId "app1",
            // pushProvider "GCM" and pushProviderToken "t1".
            json.put(APPLICATION_ID_PARAMETER_NAME, getApplicationId());
            json.put(PUSH_PROVIDER_PARAMETER_NAME, PUSH_PROVIDER);
            json.put(PUSH_PROVIDER_TOKEN_PARAMETER_NAME, getPushProviderToken());

            return json.toString();

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // On a JSONException the base getXmlPost applies, which returns null.
        return super.getXmlPost();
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
        // No device id in the path, unlike the delete and subscriptions requests.
        return GcmServices.USERS_PATH + GcmServices.DEVICES_PATH;
    }

    @Override
    public NetworkOperations.HttpMethod getHttpMethod() {
        NetworkOperations.HttpMethod httpMethod = NetworkOperations.HttpMethod.POST;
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
        networkObject.setOptionalParams(new Object[]{getServiceOrigin(), context});
        networkObject.setRequestCode(requestCode);

        // A null or empty reply fails without parsing.
        if(TextUtils.isEmpty(xmlResponse)) {
            networkObject.setResult(false);
        } else {
            try {
                JSONObject response = new JSONObject(xmlResponse);

                // A reply such as {"active":false}, or one without "active", fails even when
                // isSuccess is true.
                if(response.has("active") && response.getBoolean("active")) {
                    networkObject.setSuccessResultObject(response);
                    // With "active" true the outcome still follows isSuccess, so a failed call is
                    // not turned into a success.
                    networkObject.setResult(isSuccess);
                } else {
                    networkObject.setResult(false);
                }

            } catch (JSONException e) {
                Log.e(TAG, "executeOperations() - Unable to parse response from SyncSubscribePush", e);
                // Unparsable text fails the result instead of throwing.
                networkObject.setResult(false);
            }
        }

        return networkObject;
    }
    //endregion
}
