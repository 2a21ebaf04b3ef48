/*
 * Stand-in for the maker's auto-promotion ad service: it shows no ads and only logs each call.
 */
package pt.sapo.mobile.android.sapokit.ads.promotions;

import android.app.Activity;
import android.content.Context;

public final class AutoPromotion {

    public static final String TAG = "AutoPromotion";

    private AutoPromotion() {}

    public static void launchAutoPromotionActivity(Activity activity) {
        android.util.Log.i(TAG, "launchAutoPromotionActivity " + activity.getClass().getSimpleName());
    }

    public static void markAutoPromotionApplicationLaunch(Context context) {
        android.util.Log.i(TAG, "markAutoPromotionApplicationLaunch " + context.getPackageName());
    }
}
