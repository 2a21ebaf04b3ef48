/*
 * Replacement of the maker's toolkit request description, as NetworkOperations sends it.
 */
package pt.sapo.mobile.android.sapokit.network.holders;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;

import pt.sapo.mobile.android.sapokit.network.NetworkOperations;
import pt.sapo.mobile.android.sapokit.network.OnNetworkResultsListener;

public abstract class RequestObject {

    public abstract String getBaseUrl();

    public abstract String getWebServiceName();

    public abstract String toUrlParamaters();

    public abstract NetworkOperations.HttpMethod getHttpMethod();

    /**
     * @return the request body, or null for none
     */
    public abstract String getXmlPost();

    public abstract boolean requiresOAuth();

    public abstract Object[] getOptionalParameters();

    public abstract boolean requiresExplicitJsonResponse();

    public abstract boolean requiresClientId();

    public abstract boolean ignoreSslCertificate();

    public abstract Integer getTtlString();

    public abstract boolean enableTrafficStatsIfPossible();

    /**
     * @return true to have executeOperations called for failed responses too
     */
    public abstract boolean executeOperationsEvenInFailure();

    /**
     * @return true when the request judges the status code itself
     */
    public boolean delegateStatusCheck() {
        return false;
    }

    public abstract NetworkObject executeOperations(Context context, Handler handler, OnNetworkResultsListener listener,
                                                    boolean canNotify, String response, Cursor cursor,
                                                    boolean isSuccess);

    public abstract NetworkObject executeOperations(Context context, Handler handler, OnNetworkResultsListener listener,
                                                    boolean canNotify, String response, Cursor cursor,
                                                    boolean isSuccess, int requestCode);
}
