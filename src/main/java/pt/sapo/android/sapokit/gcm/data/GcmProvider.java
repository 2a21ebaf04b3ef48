package pt.sapo.android.sapokit.gcm.data;

import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import pt.sapo.android.sapokit.gcm.data.tables.SubscriptionsTable;
import pt.sapo.mobile.android.sapokit.db.ReflectionDatabaseHelper;
import pt.sapo.mobile.android.sapokit.sapoApplication.SapoApplication;

public class GcmProvider extends GcmContentProviderHelper {

    /**
     * Database information
     */
    public static final String DB_NAME = "gcm.db";
    public static final int DB_VERSION = 1;

    /**
     * Content Uri
     */
    public static Uri contentUriSubscriptions;

    /**
     * List of table Classes
     */
    public static final Class<?>[] CLASSES = new Class<?>[] {
            SubscriptionsTable.class
    };

    /**
     * List of columns not in the tables
     */
    public static final String[] CUSTOM_COLUMNS = new String[] {
            "modified",
    };

    private SQLiteOpenHelper dbHelper;

    /**
     * @return content URI of the subscriptions table, or null if the provider authority is not set
     */
    public static Uri getContentUriSubscriptions() {
        // Built once, on the first call after gcmProviderAuthority is set. Until then null is
        // returned, and a later change of authority is not picked up.
        if (contentUriSubscriptions == null && SapoApplication.gcmProviderAuthority != null)
            contentUriSubscriptions = Uri.parse("content://" + SapoApplication.gcmProviderAuthority + "/" + SubscriptionsTable.class.getSimpleName());

        return contentUriSubscriptions;
    }

    /**
     * Get the {@link SQLiteOpenHelper}
     *
     * @return the {@link SQLiteOpenHelper}
     */
    @Override
    protected SQLiteOpenHelper getSQLiteOpenHelper() {
        // One helper is created per provider instance and reused by every operation.
        if (dbHelper == null) {
            // CUSTOM_COLUMNS supplies "modified", which DataTables.SubscriptionsQuery reads as
            // column 7 and which the table classes do not declare.
            dbHelper = new ReflectionDatabaseHelper(getContext(), DB_NAME, DB_VERSION, CUSTOM_COLUMNS, null, null, CLASSES);
        }

        return dbHelper;
    }
}
