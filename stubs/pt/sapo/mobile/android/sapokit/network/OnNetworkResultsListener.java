/*
 * Replacement of the maker's toolkit network listener.
 */
package pt.sapo.mobile.android.sapokit.network;

import pt.sapo.mobile.android.sapokit.network.holders.NetworkObject;

public interface OnNetworkResultsListener {
    void onNetworkResults(NetworkObject networkObject);
}
