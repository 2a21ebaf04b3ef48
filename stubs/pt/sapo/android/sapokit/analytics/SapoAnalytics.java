/*
 * Replacement of the maker's analytics library. With no analytics server here, dispatch() writes
 * each queued metric to the log and empties the queues.
 */
package pt.sapo.android.sapokit.analytics;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public final class SapoAnalytics {

    public static final String TAG = "SapoAnalytics";

    private static SapoAnalytics instance;

    private final Map<String, Tracker> trackers = new HashMap<>();

    private SapoAnalytics() {}

    public static synchronized SapoAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new SapoAnalytics();
        }
        return instance;
    }

    /**
     * @return the one tracker of that domain
     */
    public synchronized Tracker getTracker(String domain) {
        Tracker tracker = trackers.get(domain);
        if (tracker == null) {
            tracker = new Tracker(domain);
            trackers.put(domain, tracker);
        }
        return tracker;
    }

    public synchronized void dispatch() {
        for (Tracker tracker : trackers.values()) {
            for (AnalyticsMetrics metric : tracker.drain()) {
                android.util.Log.i(TAG, "dispatch " + tracker.getDomain() + " " + metric);
            }
        }
    }
}
