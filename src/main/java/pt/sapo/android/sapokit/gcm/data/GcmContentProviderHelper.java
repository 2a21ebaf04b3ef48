package pt.sapo.android.sapokit.gcm.data;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import pt.sapo.mobile.android.sapokit.common.Log;

/**
 * Base content provider that maps the first URI path segment to a database table.
 */
public abstract class GcmContentProviderHelper extends ContentProvider {
    private static final String TAG = GcmContentProviderHelper.class.getSimpleName();

    @Override
    public boolean onCreate() {
        // No work is done here; the database is opened lazily through getSQLiteOpenHelper on first
        // access.
        return true;
    }

    protected abstract SQLiteOpenHelper getSQLiteOpenHelper();

    /**
     * @param uri
     *            the URI to query.
     * @return a MIME type string, or null if there is no type.
     */
    @Override
    public String getType(Uri uri) {

        // Every URI must have at least one path segment naming the table, or get(0) throws. All
        // the CRUD methods below rely on this.
        final String table = uri.getPathSegments().get(0);
        String type = "vnd.android.cursor.dir/" + table;

        // parseId reads the last segment: ".../SubscriptionsTable/5" yields 5 and the item type.
        // For ".../SubscriptionsTable" parsing fails and the dir type is kept.
        try {
            // try to get a row id, only valid if it's a single result
            ContentUris.parseId(uri);

            type = "vnd.android.cursor.item/" + table;
        } catch (NumberFormatException e) {
            Log.w(TAG, "getType() - NumberFormatException", e);
        }

        return type;
    }

    /**
     * @param uri
     *            The full URI to query, including a row ID (if a specific record is requested).
     * @param selection
     *            An optional restriction to apply to rows when deleting.
     * @return The number of rows affected.
     */
    @Override
    public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
        Log.d(TAG, "delete() - Start");
        final SQLiteOpenHelper helper = getSQLiteOpenHelper();
        final SQLiteDatabase db = helper.getWritableDatabase();

        // get and modify the SELECTION qualifier
        final String selectionWithId = selectionWithId(uri, selection);

        // the table name is the 1st path segment
        final String table = uri.getPathSegments().get(0);

        // An item URI deletes only its row. A dir URI with a null selection gives db.delete a null
        // where clause, which removes every row; deleteSubscriptions(Context) relies on this.
        return db.delete(table, selectionWithId, selectionArgs);
    }

    /**
     * @param uri
     *            The URI to insert into.
     * @param values
     *            A set of column_name/value pairs to add to the database.
     * @return The URI of the inserted row, or null if the insert failed.
     */
    @Override
    public Uri insert(final Uri uri, final ContentValues values) {
        Log.d(TAG, "insert() - Start");
        final SQLiteOpenHelper helper = getSQLiteOpenHelper();
        final SQLiteDatabase db = helper.getWritableDatabase();

        // the table name is the 1st path segment
        final String table = uri.getPathSegments().get(0);

        // "NuLl" is passed as the nullColumnHack, which only matters when values is empty.
        final long rowId = db.insert(table, "NuLl", values);
        Uri rowUri = null;

        // db.insert returns -1 on failure. Only a positive row id produces a URI; otherwise null
        // is returned.
        if (rowId > 0) {
            rowUri = ContentUris.withAppendedId(uri, rowId);
        }

        return rowUri;
    }

    /**
     * Updates each row by its "id" column, inserting it when no row was updated.
     *
     * @return the number of inserted rows, or -1 when the batch failed and was rolled back
     */
    @Override
    public int bulkInsert(final Uri uri, final ContentValues[] values) {
        Log.d(TAG, "bulkInsert() - Start");

        // if array is null or empty, return 0
        if (values == null || values.length == 0) return 0;

        int rowsInserted = 0;

        // the table name is the 1st path segment
        final String table = uri.getPathSegments().get(0);

        final SQLiteOpenHelper helper = getSQLiteOpenHelper();
        final SQLiteDatabase db = helper.getWritableDatabase();
        // The id is bound to the where clause as a String argument, whether it is TEXT or INTEGER.
        final String whereClause = "id=?";
        final String[] args = new String[values.length];

        // A single transaction covers the batch. If anything throws, setTransactionSuccessful is
        // skipped, endTransaction rolls back every row and -1 is returned. An insert returning -1
        // does not abort the batch.
        db.beginTransaction();
        try {
            for (final ContentValues contentValues : values) {

                // handle TEXT or INTEGER
                if (contentValues.get("id") instanceof String)
                    args[0] = contentValues.getAsString("id");
                else
                    args[0] = String.valueOf(contentValues.getAsInteger("id"));

                int rowsUpdated = db.update(table, contentValues, whereClause, new String[] {args[0]});
                // Upsert by "id": rows matched by update are not counted. For example, 3 values
                // where 2 ids already exist returns 1.
                if (rowsUpdated < 1) {

                    long rowInserted = db.insert(table, "NuLl", contentValues);
                    if (rowInserted != -1) {
                        Log.d(TAG, "bulkInsert() - INSERT ID: " + args[0]);
                        rowsInserted++;
                    } else {
                        Log.e(TAG, "bulkInsert() - INSERT FAILED with ID: " + args[0]);
                    }
                } else {
                    Log.d(TAG, "bulkInsert() - UPDATE ID: " + args[0]);
                }
            }

            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(TAG, "bulkInsert() - Exception", e);
            rowsInserted = -1;
        } finally {
            db.endTransaction();
        }

        return rowsInserted;
    }

    /**
     * This method performs a database query and returns a cursor with the result.
     *
     * @param uri
     *            The URI to query. This will be the full URI sent by the client; if the client is
     *            requesting a specific record, the URI will end in a record number that the
     *            implementation should parse and add to a WHERE or HAVING clause, specifying that
     *            _id value.
     * @param projection
     *            The list of columns to put into the cursor. If null all columns are included.
     * @param selection
     *            A selection criteria to apply when filtering rows. If null then all rows are
     *            included.
     * @param selectionArgs
     *            You may include ?s in selection, which will be replaced by the values from
     *            selectionArgs, in order that they appear in the selection. The values will be
     *            bound as Strings.
     * @param sortOrder
     *            How the rows in the cursor should be sorted. If null then the provider is free to
     *            define the sort order.
     * @return a Cursor or null.
     */
    @Override
    public Cursor query(final Uri uri, final String[] projection, final String selection,
                        final String[] selectionArgs, final String sortOrder) {
        // the table name is the 1st path segment
        final String table = uri.getPathSegments().get(0);

        final SQLiteOpenHelper helper = getSQLiteOpenHelper();
        final SQLiteDatabase db = helper.getReadableDatabase();

        // When projection, selection and args are all null, a plain SELECT * runs and sortOrder is
        // ignored.
        if (projection == null && selection == null && selectionArgs == null)
            return db.rawQuery("SELECT * FROM " + table, null);
        else
            return db.query(table ,projection, selection, selectionArgs, null, null, sortOrder);
    }

    /**
     * @param uri
     *            The URI to query. This can potentially have a record ID if this is an update
     *            request for a specific record.
     * @param values
     *            A set of column_name/value pairs to update in the database.
     * @param selection
     *            An optional filter to match rows to update.
     * @param selectionArgs
     *            Values to replace '?'s in selection.
     * @return the number of rows affected.
     */
    @Override
    public int update(Uri uri, ContentValues values,
                      String selection, String[] selectionArgs) {

        // the table name is the 1st path segment
        final String table = uri.getPathSegments().get(0);

        final SQLiteOpenHelper helper = getSQLiteOpenHelper();
        final SQLiteDatabase db = helper.getWritableDatabase();

        // get and modify the SELECTION qualifier
        final String selectionWithId = selectionWithId(uri, selection);

        // selection may be null. For an item URI it becomes just "_id=<n>"; for a dir URI it stays
        // null and every row is updated.
        return db.update(table, values, selectionWithId, selectionArgs);
    }

    /**
     * Modify the initial String selection passed in a query to add an additional AND criterion to
     * make sure only the row requested by the URI is returned
     */
    protected String selectionWithId(final Uri uri, String selection) {
        // ".../SubscriptionsTable/5" with selection "name = ?" becomes "_id=5 AND (name = ?)". If
        // the last segment is not numeric, the selection is returned unchanged.
        try {
            // try to get a row id, only valid if it's a single result
            final long id = ContentUris.parseId(uri);
            final StringBuilder modifiedSelection = new StringBuilder();
            modifiedSelection.append(BaseColumns._ID).append("=").append(id);
            if (!TextUtils.isEmpty(selection)) {
                // there was a selection - we need to add this in too
                modifiedSelection.append(" AND (").append(selection).append(')');
            }
            selection = modifiedSelection.toString();
        } catch (NumberFormatException e) {
        }

        return selection;
    }
}
