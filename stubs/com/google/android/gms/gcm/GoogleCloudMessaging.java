/*
 * Stand-in for Google Cloud Messaging (Play services are not served here): register() hands out a
 * new token when the device is online, and getMessageType reads the push intent.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.UUID;

import pt.sapo.mobile.android.sapokit.http.NetworkUtilities;

public class GoogleCloudMessaging {

    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context.getApplicationContext();
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    /**
     * @return a new registration token for these senders
     * @throws IOException when the device has no network
     */
    public String register(String... senderIds) throws IOException {
        if (!NetworkUtilities.checkNetworkConnection(context)) {
            throw new IOException("SERVICE_NOT_AVAILABLE");
        }
        return String.join(",", senderIds) + ":" + UUID.randomUUID();
    }

    /**
     * @return the intent's message_type extra, a plain message when it has none
     */
    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra("message_type");
        return type == null ? MESSAGE_TYPE_MESSAGE : type;
    }
}
