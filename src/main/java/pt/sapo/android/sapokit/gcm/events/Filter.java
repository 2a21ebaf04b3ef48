/*
 * Holds one subscription filter as public mutable fields: a property name, a value and a Condition
 * chosen from eight fixed kinds; the constructor stores its arguments without checks.
 */
package pt.sapo.android.sapokit.gcm.events;

public class Filter {

    public static enum Condition {
        CONTAINS,
        EQUAL,
        MAX,
        MIN,

        NOT_CONTAINS,
        AT_LEAST_ONE,
        ALL,
        NONE
    };

    public String property;
    public Condition condition;
    public String value;

    public Filter(String property, Condition condition, String value) {
        this.property = property;
        this.condition = condition;
        this.value = value;
    }
}
