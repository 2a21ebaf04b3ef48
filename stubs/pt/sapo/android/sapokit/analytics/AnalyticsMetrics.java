/*
 * Replacement of the maker's analytics metric and its builder.
 */
package pt.sapo.android.sapokit.analytics;

public class AnalyticsMetrics {

    public enum Metric {
        Actions
    }

    public enum ActionType {
        Open
    }

    private final Tracker tracker;
    private final Metric metric;
    private final String name;
    private final boolean interaction;
    private final ActionType action;
    private final String actionDetail;
    private final long timestamp;

    private AnalyticsMetrics(MetricBuilder builder, long timestamp) {
        this.tracker = builder.tracker;
        this.metric = builder.metric;
        this.name = builder.name;
        this.interaction = builder.interaction;
        this.action = builder.action;
        this.actionDetail = builder.actionDetail;
        this.timestamp = timestamp;
    }

    /**
     * Queues this metric on its tracker until the next dispatch.
     *
     * @return whether it was queued
     */
    public boolean send() {
        return tracker != null && tracker.queue(this);
    }

    @Override
    public String toString() {
        return metric + " " + action + " " + actionDetail + " (" + name + ", interaction=" + interaction
                + (timestamp > 0 ? ", at " + timestamp : "") + ")";
    }

    public static class MetricBuilder {

        private final Tracker tracker;
        private final Metric metric;
        private final String name;
        private final boolean interaction;
        private ActionType action;
        private String actionDetail;

        public MetricBuilder(Tracker tracker, Metric metric, String name, boolean interaction) {
            this.tracker = tracker;
            this.metric = metric;
            this.name = name;
            this.interaction = interaction;
        }

        public MetricBuilder addAction(ActionType action) {
            this.action = action;
            return this;
        }

        public MetricBuilder addActionDetail(String actionDetail) {
            this.actionDetail = actionDetail;
            return this;
        }

        /**
         * @param withTimestamp true stamps the metric with the current time
         */
        public AnalyticsMetrics build(boolean withTimestamp) {
            return new AnalyticsMetrics(this, withTimestamp ? System.currentTimeMillis() : 0);
        }
    }
}
