// Stand-in for LitePal's model base class LitePalSupport, not served by any
// registry here: only the call IceBridge makes, over Android's SQLite.
package org.litepal;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Field;
import java.util.Arrays;

public class LitePalSupport {

    /**
     * Updates the rows that conditions match (conditions[0] is the where clause, the rest its
     * arguments) with this object's fields; inserts a new row when none matches or no condition
     * is given. Returns true once the row is written.
     */
    public boolean saveOrUpdate(String... conditions) {
        SQLiteDatabase db = LitePal.getDatabase();
        LitePal.createTable(db, getClass());
        String table = LitePal.quote(LitePal.tableName(getClass()));
        ContentValues values = values();
        if (conditions.length > 0
                && db.update(table, values, conditions[0], Arrays.copyOfRange(conditions, 1, conditions.length)) > 0)
            return true;
        return db.insert(table, null, values) != -1;
    }

    private ContentValues values() {
        ContentValues values = new ContentValues();
        try {
            // Each field is cast to String, so a field of any other type fails here. LitePal also
            // saves numbers and booleans.
            for (Field field : LitePal.columns(getClass()))
                values.put(field.getName(), (String) field.get(this));
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return values;
    }
}
