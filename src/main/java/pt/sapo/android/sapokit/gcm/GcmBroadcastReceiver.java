package pt.sapo.android.sapokit.gcm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v4.content.WakefulBroadcastReceiver;

import java.util.List;

/**
 * Receives the GCM push intent and hands it, holding a wake lock, to the app's own
 * {@link GcmIntentService} subclass: the service in the app's package that takes that intent.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(
                new Intent(intent.getAction()).setPackage(context.getPackageName()), 0);
        if (services == null || services.isEmpty()) {
            return;
        }
        intent.setComponent(new ComponentName(context.getPackageName(), services.get(0).serviceInfo.name));
        startWakefulService(context, intent);
    }
}
