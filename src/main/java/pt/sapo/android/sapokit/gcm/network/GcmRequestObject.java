/*
 * Abstract base for requests to the push notification service, layered on the sapokit
 * RequestObject. It fixes shared defaults: no OAuth, client id required, no optional parameters,
 * no POST body, and traffic stats taken from GcmServices. It leaves the service origin, device id
 * and application id to subclasses. The executeOperations variant without a status code forwards
 * to the one that takes it, passing 200, so subclasses put their response handling in the latter.
 */
package pt.sapo.android.sapokit.gcm.network;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;

import pt.sapo.mobile.android.sapokit.network.OnNetworkResultsListener;
import pt.sapo.mobile.android.sapokit.network.holders.NetworkObject;
import pt.sapo.mobile.android.sapokit.network.holders.RequestObject;

public abstract class GcmRequestObject extends RequestObject {

    //region ServiceOrigin
    public enum ServiceOrigin {
        RegisterInSapo,
        DeleteDeviceInSapo,
        RetrieveDeviceInSapo,
        UpdateInSapo,
        SubscribeNotification,
        UnsubscribeNotification,
        GetSubscriptions
    }

    /**
     * Each subclass in this package returns a fixed origin and places it first in its
     * NetworkObject's optional parameters.
     */
    public abstract ServiceOrigin getServiceOrigin();
    //endregion

    //region GenericRequestObject
    public abstract String getDeviceId();
    public abstract void setDeviceId(String deviceId);

    //@region Application
    public abstract String getApplicationId();
    public abstract void setApplicationId(String applicationId);

    /**
     * Plain concatenation with no URL encoding: id "app1" gives "applicationId=app1", and a null
     * id gives "applicationId=null".
     */
    public String getApplicationIdAsParameter() {
        return APPLICATION_ID_PARAMETER_NAME + EQUALS + getApplicationId();
    }

    /**
     * Always yields "pushProvider=GCM".
     */
    public String getPushProviderAsParameter() {
        return PUSH_PROVIDER_PARAMETER_NAME + EQUALS + PUSH_PROVIDER;
    }

    @Override
    public boolean requiresOAuth() {
        return false;
    }

    @Override
    public Object[] getOptionalParameters() {
        return null;
    }

    @Override
    public boolean requiresExplicitJsonResponse() {
        return false;
    }

    @Override
    public boolean requiresClientId() {
        return true;
    }

    /**
     * Null means no body here; subclasses that send JSON override this.
     */
    @Override
    public String getXmlPost() {
        return null;
    }

    @Override
    public boolean ignoreSslCertificate() {
        return false;
    }

    @Override
    public Integer getTtlString() {
        return null;
    }

    @Override
    public boolean enableTrafficStatsIfPossible() {
        // GcmServices sets this flag to false.
        return GcmServices.ENABLE_TRAFFIC_STATS;
    }
    //endregion

    @Override
    public NetworkObject executeOperations(Context context, Handler handler, OnNetworkResultsListener listener,
                                           boolean canNotify, String xmlResponse, Cursor cursor,
                                           boolean isSuccess) {
        // A caller that supplies no status code is handled as a 200.
        return this.executeOperations(context, handler, listener, canNotify, xmlResponse, cursor, isSuccess, STATUS_OK);
    }

    // NetworkOperation - Constants

    public static final int STATUS_OK = 200;
    public static final int STATUS_CREATED = 201;
    public static final int STATUS_BAD_REQUEST = 400;
    public static final int STATUS_NOT_FOUND = 404;
    public static final int STATUS_CONFLICT = 409;
    public static final int STATUS_APP_ERROR = 500;
    public static final int STATUS_GATEWAY_ERROR = 502;
    /**
     * Alias of 400, not a separate code.
     */
    public static final int STATUS_ERROR_MESSAGE_RESPONSE = STATUS_BAD_REQUEST;

    protected static final String APPLICATION_ID_PARAMETER_NAME = "applicationId";
    protected static final String PUSH_PROVIDER_PARAMETER_NAME = "pushProvider";
    public static final String EQUALS = "=";
    public static final String AND = "&";
    protected static final String PUSH_PROVIDER = "GCM";
}
