/*
 * Constants for the push notification backend: host, base URLs, path segments and network
 * settings. PRODUCTION_MODE chooses between each PROD and DEV value, and these hold the same
 * strings here, so the choice changes no URL. Request objects join NOTIFICATION_SERVICES_BUS_HTTPS
 * with these paths; for example, USERS_PATH, DEVICES_PATH, "/d1" and SUBSCRIPTIONS_PATH make
 * "/users/devices/d1/subscriptions".
 */
package pt.sapo.android.sapokit.gcm.network;

public interface GcmServices {

    boolean PRODUCTION_MODE = true;

    String HTTPS = "https://";

    String SAPO_SERVICES_HOST_DEV = "services.sapo.pt";
    String SAPO_SERVICES_HOST_PROD = "services.sapo.pt";
    String SAPO_SERVICES_HOST = PRODUCTION_MODE ? SAPO_SERVICES_HOST_PROD : SAPO_SERVICES_HOST_DEV;

    String GCM_SERVICES_BUS_HTTPS_DEV = "https://services.sapo.pt/Application/Catalog/";
    String GCM_SERVICES_BUS_HTTPS_PROD = "https://services.sapo.pt/Application/Catalog/";
    String GCM_SERVICES_BUS_HTTPS = PRODUCTION_MODE ? GCM_SERVICES_BUS_HTTPS_PROD : GCM_SERVICES_BUS_HTTPS_DEV;

    String NOTIFICATION_SERVICES_BUS_HTTPS_DEV = "https://services.sapo.pt/Mobile/Notifications/Push";
    String NOTIFICATION_SERVICES_BUS_HTTPS_PROD = "https://services.sapo.pt/Mobile/Notifications/Push";
    String NOTIFICATION_SERVICES_BUS_HTTPS = PRODUCTION_MODE ? NOTIFICATION_SERVICES_BUS_HTTPS_PROD : NOTIFICATION_SERVICES_BUS_HTTPS_DEV;

    // Object Network Configuration
    int CONNECTION_TIMEOUT = 6000;
    /**
     * Read by GcmRequestObject.enableTrafficStatsIfPossible.
     */
    boolean ENABLE_TRAFFIC_STATS = false;

    // Path
    String PUSH_V2_PATH = "/Mobile/Notifications/Push";

    String DEVICES_PATH = "/devices";
    String DEVICE_PATH = "/{0}"; // {0} is the device id
    String USERS_PATH = "/users";
    String SUBSCRIPTIONS_PATH = "/subscriptions";
}
