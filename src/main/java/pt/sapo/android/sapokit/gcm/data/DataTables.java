/*
 * Holds constants for reading and deleting rows in the subscriptions table: a sort order, where
 * clauses, a column projection and the position of each column in that projection. The private
 * constructor means the class only exposes these constants.
 */
package pt.sapo.android.sapokit.gcm.data;

import android.provider.BaseColumns;

public class DataTables {

    private DataTables() {}

    public interface SubscriptionsQuery {
        /**
         * Sort order constants
         */
        public static final String SORT_ORDER = BaseColumns._ID + " ASC";

        /**
         * Selection values
         */
        public static final String SELECTION_SUBSCRIPTION_ID = "subscriptionId = ?";
        /**
         * Takes one bound argument, as in the single-id path of deleteSubscriptions.
         */
        public static final String WHERE_DELETE_ID           = "subscriptionId = ?";
        /**
         * Callers append a parenthesised, comma-separated list of escaped ids, giving for example
         * subscriptionId IN  ('a','b').
         */
        public static final String WHERE_DELETE_IDS          = "subscriptionId IN ";

        // Projection to RetrieveSubscriptions data
        public static final String[] PROJECTION = {
                BaseColumns._ID,    // 0
                "condition",        // 1
                "id",               // 2
                "name",             // 3
                "property",         // 4
                "subscriptionId",   // 5
                "value",            // 6
                "modified"          // 7
        };

        // Projection columns
        public static final int COLUMN_TABLE_ID         = 0;
        /**
         * Each COLUMN_ index must equal its column's position in PROJECTION, so reordering that
         * array means renumbering these values.
         */
        public static final int COLUMN_CONDITION        = 1;
        public static final int COLUMN_ID               = 2;
        public static final int COLUMN_NAME             = 3;
        public static final int COLUMN_PROPERTY         = 4;
        public static final int COLUMN_SUBSCRIPTION_ID  = 5;
        public static final int COLUMN_VALUE            = 6;
        public static final int COLUMN_MODIFIED         = 7;
    }
}
