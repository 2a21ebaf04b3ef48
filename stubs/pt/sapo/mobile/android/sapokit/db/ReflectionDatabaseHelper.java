/*
 * Replacement of the maker's toolkit database helper: one table per class, read by reflection.
 */
package pt.sapo.mobile.android.sapokit.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public class ReflectionDatabaseHelper extends SQLiteOpenHelper {

    private static final String MODIFIED = "modified";

    private final String[] customColumns;
    private final Class<?>[] classes;

    public ReflectionDatabaseHelper(Context context, String name, int version, String[] customColumns,
                                    SQLiteDatabase.CursorFactory factory, DatabaseErrorHandler errorHandler,
                                    Class<?>... classes) {
        super(context, name, factory, version, errorHandler);
        this.customColumns = customColumns == null ? new String[0] : customColumns;
        this.classes = classes;
    }

    /**
     * The public instance fields of a class that are not marked {@link Ignore}.
     */
    private static List<Field> columnFields(Class<?> type) {
        List<Field> fields = new ArrayList<>();
        for (Field field : type.getFields()) {
            if (!Modifier.isStatic(field.getModifiers()) && !field.isAnnotationPresent(Ignore.class)) {
                fields.add(field);
            }
        }
        return fields;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (Class<?> type : classes) {
            StringBuilder sql = new StringBuilder("CREATE TABLE ").append(type.getSimpleName())
                    .append(" (_id INTEGER PRIMARY KEY AUTOINCREMENT");
            for (Field field : columnFields(type)) {
                sql.append(", \"").append(field.getName()).append(field.getType() == String.class ? "\" TEXT" : "\" NUMERIC");
            }
            for (String column : customColumns) {
                sql.append(", \"").append(column).append('"');
            }
            db.execSQL(sql.append(')').toString());
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        for (Class<?> type : classes) {
            db.execSQL("DROP TABLE IF EXISTS " + type.getSimpleName());
        }
        onCreate(db);
    }

    /**
     * @return the row's column fields and the modified time
     */
    public static ContentValues toContentValues(Object row, long modified) {
        ContentValues values = new ContentValues();
        try {
            for (Field field : columnFields(row.getClass())) {
                Object value = field.get(row);
                values.put(field.getName(), value == null ? null : String.valueOf(value));
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        values.put(MODIFIED, modified);
        return values;
    }
}
