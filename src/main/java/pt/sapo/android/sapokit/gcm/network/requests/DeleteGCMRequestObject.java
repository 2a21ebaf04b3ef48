/*
 * Removes a device from the notification service with a DELETE to /users/devices/{device id},
 * sending no body and no query string. The reply body is never read: executeOperations sets the
 * result only from the status code. The application id plays no part, as its getter returns an
 * empty string and its setter discards the value.
 */
package pt.sapo.android.sapokit.gcm.network.requests;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;

import pt.sapo.android.sapokit.gcm.network.GcmRequestObject;
import pt.sapo.android.sapokit.gcm.network.GcmServices;
import pt.sapo.mobile.android.sapokit.network.NetworkOperations;
import pt.sapo.mobile.android.sapokit.network.OnNetworkResultsListener;
import pt.sapo.mobile.android.sapokit.network.holders.NetworkObject;

public class DeleteGCMRequestObject extends GcmRequestObject {

    private static final String TAG = DeleteGCMRequestObject.class.getSimpleName();

    protected static final String PUSH_PROVIDER_TOKEN_PARAMETER_NAME = "pushProviderToken";

    //region GenericRequestObject
    protected String user;

    @Override
    public ServiceOrigin getServiceOrigin() {
        return ServiceOrigin.DeleteDeviceInSapo;
    }

    @Override
    public String getDeviceId() {
        return user;
    }

    @Override
    public void setDeviceId(String user) {
        this.user = user;
    }

    /**
     * Empty, so getApplicationIdAsParameter yields "applicationId=".
     */
    @Override
    public String getApplicationId() {
        return "";
    }

    /**
     * Ignores the argument; getApplicationId stays empty.
     */
    @Override
    public void setApplicationId(String applicationId) {
    }

    //endregion

    //region RequestObject

    @Override
    public String toUrlParamaters() {
        // Nothing goes in the query; the device id is in the path.
        return "";
    }

    @Override
    public String getBaseUrl() {
        return GcmServices.NOTIFICATION_SERVICES_BUS_HTTPS;
    }

    @Override
    public String getWebServiceName() {
        // Device "d1" gives "/users/devices/d1"; setDeviceId needs to run first.
        return GcmServices.USERS_PATH + GcmServices.DEVICES_PATH + "/" + getDeviceId();
    }

    @Override
    public NetworkOperations.HttpMethod getHttpMethod() {
        NetworkOperations.HttpMethod httpMethod = NetworkOperations.HttpMethod.DELETE;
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

        // Same NetworkObject setup as the other requests: origin and context as optional
        // parameters, then the status code.
        NetworkObject networkObject = new NetworkObject(this, cursor);
        networkObject.setOptionalParams(new Object[]{getServiceOrigin(), context});
        networkObject.setRequestCode(requestCode);
        // Only an exact 200 counts as success. A 204 or any other 2xx is reported as a failure.
        networkObject.setResult(requestCode == STATUS_OK);
        return networkObject;
    }
    //endregion
}
