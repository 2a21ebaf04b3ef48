package pt.sapo.android.sapokit.gcm.data.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import pt.sapo.android.sapokit.gcm.data.DataTables;
import pt.sapo.android.sapokit.gcm.data.GcmProvider;
import pt.sapo.android.sapokit.gcm.data.tables.SubscriptionsTable;
import pt.sapo.android.sapokit.gcm.events.Event;
import pt.sapo.android.sapokit.gcm.events.Filter;
import pt.sapo.android.sapokit.gcm.network.parse.ResponseGetSubscriptions;
import pt.sapo.mobile.android.sapokit.common.Log;
import pt.sapo.mobile.android.sapokit.db.ReflectionDatabaseHelper;

public class SubscriptionsHelper {

    public static final String TAG = SubscriptionsHelper.class.getSimpleName();

    /**
     * Transforms the subscriptions in the response to subscriptions to insert in the Database
     *
     * @param ctx           application Context
     * @param subscriptions the subscriptions to transforms
     * @return list of Subscriptions Objects
     */
    public static ArrayList<SubscriptionsTable> transformSubscriptions(final Context ctx, final List<ResponseGetSubscriptions.Subscriptions> subscriptions) {
        // Returns null, not an empty list, for null or empty input. Each filter becomes one row,
        // so a subscription with 3 filters yields 3 rows sharing its subscriptionId.
        ArrayList<SubscriptionsTable> subscriptionTables = null;

        if (subscriptions != null && !subscriptions.isEmpty()) {
            subscriptionTables = new ArrayList<>();

            for (ResponseGetSubscriptions.Subscriptions sub : subscriptions) {
                for (ResponseGetSubscriptions.Subscriptions.Filter filter : sub.filters) {
                    SubscriptionsTable subTable = new SubscriptionsTable(sub.subscriptionId, EVENT_NAME_TEMP, filter.property, filter.condition, filter.value);
                    subscriptionTables.add(subTable);
                }
            }
        }

        return subscriptionTables;
    }

    // TEMP
    private static final String EVENT_NAME_TEMP = "tmp name";

    /**
     * Transforms the Events in the response to subscriptions to insert in the Database
     *
     * @param ctx    application Context
     * @param events the events to transforms
     * @return list of Subscriptions Objects
     */
    public static ArrayList<SubscriptionsTable> transformEvents(final Context ctx, final List<Event> events) {
        ArrayList<SubscriptionsTable> subscriptionTables = null;

        if (events != null && !events.isEmpty()) {
            subscriptionTables = new ArrayList<>();

            for (Event event : events) {
                for (Filter filter : event.filters) {
                    // event.name fills the same constructor slot that subscriptionId fills above,
                    // and the condition is stored by its enum name().
                    SubscriptionsTable subTable = new SubscriptionsTable(event.name, EVENT_NAME_TEMP, filter.property, filter.condition.name(), filter.value);
                    subscriptionTables.add(subTable);
                }
            }
        }

        return subscriptionTables;
    }

    /**
     * Insert List of Subscriptions in database
     *
     * @param ctx           application Context
     * @param subscriptions Subscriptions to Insert
     */
    public static int insertSubscriptionsInDb(final Context ctx, final List<SubscriptionsTable> subscriptions) {
        final Uri uri = GcmProvider.getContentUriSubscriptions();
        return insertListInDB(uri, ctx, subscriptions);
    }

    /**
     * Insert a list of objects in the Table associated with the provided Uri in argument
     *
     * @param <T> Object Class
     * @param uri Content Uri of the Table were data should be inserted
     * @param ctx application Context
     * @param list List of objects to Insert will be converted base on the ReflectionDatabaseHelper.toContentValues(:?) method.
     * @return number of objects inserted in the DB
     */
    private static <T> int insertListInDB(final Uri uri, final Context ctx, final List<T> list) {

        int numberOfEntries = 0;

        if (list != null && !list.isEmpty()) {
            int listSize = list.size();
            int arrayIndex = 0;
            final ContentValues[] records = new ContentValues[listSize];
            // One timestamp is shared by the whole batch, so every row inserted together carries
            // the same "modified" value.
            final long modifiedDate = System.currentTimeMillis();

            for (final T listEntry : list)
                records[arrayIndex++] = ReflectionDatabaseHelper.toContentValues(listEntry, modifiedDate);

            numberOfEntries = ctx.getContentResolver().bulkInsert(uri, records);

            // bulkInsert counts only new rows, so a batch that updates existing ids also takes
            // this warning branch.
            if (listSize != numberOfEntries)
                Log.w(TAG, "insertListInDB() - WARNING! The " + listSize + " rows requested to insert in the DB does not match the " + numberOfEntries + " inserted rows");
            else
                Log.d(TAG, "insertListInDB() - Inserted " + listSize + " rows in the DB");
        } else {
            Log.w(TAG, "insertListInDB() - List is null or empty");
        }

        return numberOfEntries;
    }

    /**
     * Delete the values in the Subscription Table
     *
     * @param ctx application Context
     * @return Number of Rows affected
     */
    public static int deleteSubscriptions(final Context ctx) {
        final Uri uri = GcmProvider.getContentUriSubscriptions();
        // A null selection removes every row in the subscriptions table.
        final int rowsAffected = ctx.getContentResolver().delete(uri, null, null);

        Log.d(TAG, "deleteSubscriptions() - Deleted " + rowsAffected + " Subscriptions entries");

        return rowsAffected;
    }


    /**
     *
     * @param ctx application context
     * @param subscriptionIds subscription ids to delete
     * @return Number of Rows affected
     */
    public static int deleteSubscriptions(final Context ctx, final List<String> subscriptionIds) {
        int rowsAffected;

        // subscriptionIds must not be null. An empty list makes tokenizeList return null, giving
        // "subscriptionId IN  (null)", which matches no rows.
        if (subscriptionIds.size() == 1) {

            final String where = DataTables.SubscriptionsQuery.WHERE_DELETE_ID;
            // A single id is bound as an argument. Several ids are escaped and inlined, e.g.
            // ["a","b"] gives subscriptionId IN  ('a','b').
            final String[] whereArgs = { subscriptionIds.get(0) };

            rowsAffected = ctx.getContentResolver().delete(GcmProvider.getContentUriSubscriptions(), where, whereArgs);
        }
        else {
            final String subscriptionIdsList = tokenizeList(subscriptionIds, true);
            final String where = DataTables.SubscriptionsQuery.WHERE_DELETE_IDS + " (" + subscriptionIdsList + ")";

            rowsAffected = ctx.getContentResolver().delete(GcmProvider.getContentUriSubscriptions(), where, null);
        }

        Log.d(TAG, "deleteSubscriptions() - Deleted " + rowsAffected + " subscriptions");

        return rowsAffected;
    }

    /**
     * Transform a collection of strings into a comma separated string
     *
     * @param collectionOfStrings a {@link List} of strings
     * @param sanitizeSql         if true, it calls {@link DatabaseUtils#sqlEscapeString(String)}
     * @return comma separated string or null if the collectionOfStrings is null or empty
     */
    public static String tokenizeList(List<String> collectionOfStrings, boolean sanitizeSql) {
        String tokenizedList = null;

        if (collectionOfStrings != null && !collectionOfStrings.isEmpty()) {
            StringBuilder builder = new StringBuilder();

            for (String string : collectionOfStrings) {
                // sqlEscapeString quotes the value and doubles embedded quotes (O'x becomes
                // 'O''x'). Without sanitizing, the value is only wrapped in single quotes.
                builder.append(sanitizeSql ? DatabaseUtils.sqlEscapeString(string) : "'" + string + "'");
                builder.append(",");
            }

            // Drops the trailing comma; the list is non-empty here, so length is at least 1.
            tokenizedList = builder.substring(0, builder.length() - 1);
        }

        return tokenizedList;
    }
}
