/*
 * Handles incoming GCM intents on the IntentService worker thread and sends each one to one of
 * three abstract callbacks by message type. A regular message reaches onNewMessage only when its
 * uid extra matches the device id stored by GcmDelegator. A non-blank uid that does not match is
 * passed to GcmDelegator for deletion. Each intent ends by releasing the wake lock taken when
 * GcmBroadcastReceiver started the service.
 */
package pt.sapo.android.sapokit.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.gcm.GoogleCloudMessaging;

/**
 * Handle GCM messages in a {@link IntentService}.
 * This subclass should override:
 * {@link #onDeletedMessage(Bundle)}
 *
 */
public abstract class GcmIntentService extends IntentService {

	/**
	 * Logging references
	 */
	public static final String TAG = "GcmIntentService";

	/**
	 * Constant Values
	 */
	public static final String UID_KEY = "uid";

	public GcmIntentService() {
		// The tag names the worker thread that IntentService creates.
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		String messageType = gcm.getMessageType(intent);

		// With no extras, dispatch is skipped but the wake lock is still released below.
		if (extras != null && !extras.isEmpty()) {  // has effect of unparcelling Bundle
			switch (messageType) {
				case GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR:
					onErrorMessage(extras);
					break;
				case GoogleCloudMessaging.MESSAGE_TYPE_DELETED:
					onDeletedMessage(extras);
					break;
				case GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE:

					// important! receive only messages dedicated for the given device and application
					String pushDeviceId = extras.getString(UID_KEY);

					// A message is dropped when the stored registration id is missing, since the
					// check requires both ids.
					if (isValidDeviceID(pushDeviceId, getApplicationContext()))
						onNewMessage(extras);
					else
					{
						// A null or blank uid is just dropped; only a real id that does not match
						// is deleted.
						if(pushDeviceId != null && pushDeviceId.trim().length() > 0) {
							GcmDelegator gcmDelegator = GcmDelegator.getInstance(getApplicationContext(), null);
							gcmDelegator.deleteDeviceInSapo(pushDeviceId);
						}
					}
					break;
			}
		}
		// Release the wake lock provided by the WakefulBroadcastReceiver.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}

	public abstract void onDeletedMessage(Bundle extras);

	public abstract void onNewMessage(Bundle extras);

	public abstract void onErrorMessage(Bundle extras);

	private static boolean isValidDeviceID(String pushDeviceId, Context appContext) {
		String registrationSapoDeviceId = GcmDelegator.getRegistrationSapoDeviceId(appContext);
		// Returns false if either id is null, otherwise compares them exactly, with no trimming or
		// case folding.
		return pushDeviceId != null && registrationSapoDeviceId != null && pushDeviceId.equals(registrationSapoDeviceId);
	}
}
