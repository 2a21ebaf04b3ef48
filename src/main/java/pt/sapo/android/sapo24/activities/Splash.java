/*
 * Shows a splash for two seconds, logging an "open" analytics action on create, then starts Home
 * and finishes itself. onDestroy removes the pending callback, so leaving early does not start
 * Home. onResume marks an application launch for AutoPromotion, which Home later uses in its own
 * promotion check. onStop dispatches the queued analytics.
 */
package pt.sapo.android.sapo24.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;

import pt.sapo.android.sapo24.R;
import pt.sapo.android.sapokit.analytics.AnalyticsMetrics;
import pt.sapo.android.sapokit.analytics.SapoAnalytics;
import pt.sapo.android.sapokit.analytics.Tracker;
import pt.sapo.mobile.android.sapokit.ads.promotions.AutoPromotion;
import pt.sapo.mobile.android.sapokit.annotation.Timestamp;
import pt.sapo.mobile.android.sapokit.common.Log;

public class Splash extends AppCompatActivity {

    // Logger tag
    private static final String TAG = Splash.class.getSimpleName();
    /**
     * Delay before Home is started.
     */
    private static final long SPLASH_DURATION = 2000; // milliseconds
    private SapoAnalytics sapoAnalytics;
    private Handler handler;

    @Override
    @Timestamp
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get the SapoAnalytics instance.
        sapoAnalytics = SapoAnalytics.getInstance(this);
        // Get tracker.
        Tracker tracker = sapoAnalytics.getTracker(getString(R.string.sapokit_analytics_domain));
        Splash.sendOpenView(tracker);

        // Runs on the main thread's looper, unless the splash is destroyed first. onBackPressed
        // finishes the splash so that Back from Home does not return to it.
        handler = new Handler();
        handler.postDelayed(new Runnable(){
            @Override
            public void run() {
                startActivity(new Intent(getApplicationContext(), Home.class));
                onBackPressed();
            }
        }, SPLASH_DURATION);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AutoPromotion.markAutoPromotionApplicationLaunch(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing every queued message drops the delayed start, so a splash closed within two
        // seconds never opens Home.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Sends the analytics queued so far, including the open action from onCreate.
        sapoAnalytics.dispatch();
    }

    /**
     * Builds an Actions metric named "sendOpenViewSplash" with an Open action whose detail is
     * "app", and returns what send reports.
     */
    public static boolean sendOpenView(Tracker tracker) {
        Log.d(TAG, "sendOpenView() - Start");

        AnalyticsMetrics.MetricBuilder mb = new AnalyticsMetrics.MetricBuilder(
                tracker,
                AnalyticsMetrics.Metric.Actions,
                "sendOpenViewSplash",
                true);

        return mb.addAction(AnalyticsMetrics.ActionType.Open)
                .addActionDetail("app")
                .build(true)
                .send();
    }
}
