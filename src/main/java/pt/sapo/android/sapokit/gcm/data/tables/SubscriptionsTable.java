/*
 * Row model for locally stored subscription filters: each object pairs an event name with one
 * subscription's property, condition and value. Its id is derived from those parts, so one
 * subscription with several filters yields several rows.
 */
package pt.sapo.android.sapokit.gcm.data.tables;

import pt.sapo.mobile.android.sapokit.db.Ignore;

public class SubscriptionsTable {

    @Ignore
    public static final String COLUMN_ID = "id";
    @Ignore
    public static final String COLUMN_NAME = "name";
    @Ignore
    public static final String COLUMN_SUBSCRIPTION_ID = "subscriptionId";
    @Ignore
    public static final String COLUMN_PROPERTY = "property";
    @Ignore
    public static final String COLUMN_CONDITION = "condition";
    @Ignore
    public static final String COLUMN_VALUE = "value";

    @Ignore
    public static final String TAG = SubscriptionsTable.class.getSimpleName();

    public String id;
    public String name;
    public String subscriptionId;
    public String property;
    public String condition;
    public String value;

    public SubscriptionsTable() { }

    public SubscriptionsTable(String subscriptionId, String eventName, String filterProperty, String filterCondition, String filterValue) {
        // Plain concatenation with no separator: subscription "s1", property "price", condition
        // "MAX" and value "10" give the id "s1priceMAX10".
        this.id = subscriptionId + filterProperty + filterCondition + filterValue;
        this.name = eventName;
        this.subscriptionId = subscriptionId;
        this.property = filterProperty;
        this.condition = filterCondition;
        this.value = filterValue;
    }
}
