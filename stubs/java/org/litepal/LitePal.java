// Stand-in for LitePal's org.litepal.LitePal (the ORM's static entry point), not served by any
// registry here: only the calls IceBridge makes, over Android's SQLite.
package org.litepal;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * A model class maps to the table named after its simple name in lower case, with an integer
 * primary key "id" and one column per declared non-static field. Tables are created on first use.
 */
public class LitePal {
    private static final String DATABASE_NAME = "litepal.db";

    private static SQLiteOpenHelper helper;

    /**
     * Points LitePal at the database of the given context; a later call replaces the earlier one.
     */
    public static synchronized void initialize(Context context) {
        if (helper != null)
            helper.close();
        // The database version is fixed at 1 and onUpgrade does nothing in this stub. LitePal
        // instead reads the version from litepal.xml and upgrades the tables when that version
        // rises.
        helper = new SQLiteOpenHelper(context.getApplicationContext(), DATABASE_NAME, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                createMappedTables(context, db);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public static synchronized SQLiteDatabase getDatabase() {
        if (helper == null)
            throw new IllegalStateException("LitePal.initialize(Context) has not been called");
        return helper.getWritableDatabase();
    }

    /**
     * conditions[0] is the where clause, the rest are its arguments.
     */
    public static FluentQuery where(String... conditions) {
        return new FluentQuery(conditions);
    }

    public static <T> List<T> findAll(Class<T> modelClass) {
        return find(modelClass, null, null, null);
    }

    /**
     * sql[0] is the statement, the rest are its arguments.
     */
    public static Cursor findBySQL(String... sql) {
        return getDatabase().rawQuery(sql[0], Arrays.copyOfRange(sql, 1, sql.length));
    }

    static <T> List<T> find(Class<T> modelClass, String selection, String[] selectionArgs, String limit) {
        SQLiteDatabase db = getDatabase();
        createTable(db, modelClass);
        List<T> models = new ArrayList<>();
        try (Cursor cursor = db.query(quote(tableName(modelClass)), null, selection, selectionArgs,
                null, null, "id", limit)) {
            Constructor<T> constructor = modelClass.getDeclaredConstructor();
            constructor.setAccessible(true);
            while (cursor.moveToNext()) {
                T model = constructor.newInstance();
                for (Field field : columns(modelClass)) {
                    int index = cursor.getColumnIndex(field.getName());
                    if (index >= 0)
                        field.set(model, cursor.getString(index));
                }
                models.add(model);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot build " + modelClass.getName(), e);
        }
        return models;
    }

    /**
     * Creates the table of each class that assets/litepal.xml maps; others are created on first use.
     */
    private static void createMappedTables(Context context, SQLiteDatabase db) {
        try (java.io.InputStream in = context.getAssets().open("litepal.xml")) {
            java.util.Scanner scanner = new java.util.Scanner(in, "UTF-8").useDelimiter("\\A");
            java.util.regex.Matcher mapping = java.util.regex.Pattern
                    .compile("<mapping\\s+class=\"([^\"]+)\"").matcher(scanner.hasNext() ? scanner.next() : "");
            while (mapping.find())
                createTable(db, Class.forName(mapping.group(1)));
        } catch (java.io.IOException | ClassNotFoundException e) {
            // no mapping file: every table is created on first use
        }
    }

    static String tableName(Class<?> modelClass) {
        return modelClass.getSimpleName().toLowerCase(Locale.ROOT);
    }

    static String quote(String identifier) {
        return "\"" + identifier + "\"";
    }

    static List<Field> columns(Class<?> modelClass) {
        List<Field> fields = new ArrayList<>();
        for (Field field : modelClass.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic())
                continue;
            field.setAccessible(true);
            fields.add(field);
        }
        return fields;
    }

    static void createTable(SQLiteDatabase db, Class<?> modelClass) {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ")
                .append(quote(tableName(modelClass)))
                .append(" (\"id\" INTEGER PRIMARY KEY AUTOINCREMENT");
        // Every column is created as TEXT here, and find fills fields only with strings, so only
        // String fields work. LitePal also maps int, long, boolean and other field types to
        // matching columns.
        for (Field field : columns(modelClass))
            sql.append(", ").append(quote(field.getName())).append(" TEXT");
        db.execSQL(sql.append(')').toString());
    }
}
