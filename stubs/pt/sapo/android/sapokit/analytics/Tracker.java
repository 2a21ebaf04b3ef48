/*
 * Replacement of the maker's analytics tracker: a queue of metrics for one domain.
 */
package pt.sapo.android.sapokit.analytics;

import java.util.ArrayList;
import java.util.List;

public class Tracker {

    private final String domain;
    private final List<AnalyticsMetrics> queue = new ArrayList<>();

    Tracker(String domain) {
        this.domain = domain;
    }

    public String getDomain() {
        return domain;
    }

    synchronized boolean queue(AnalyticsMetrics metric) {
        return queue.add(metric);
    }

    synchronized List<AnalyticsMetrics> drain() {
        List<AnalyticsMetrics> metrics = new ArrayList<>(queue);
        queue.clear();
        return metrics;
    }
}
