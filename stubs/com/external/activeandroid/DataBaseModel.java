/*
 * Stand-in for the ActiveAndroid ORM's model base class: a row of the table named by the
 * subclass's @Table, with an Id key and one column per @Column field (see ActiveAndroid).
 * Own code written from its callers; only the members they use.
 */
package com.external.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.external.activeandroid.annotation.Column;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.lang.reflect.Field;

public abstract class DataBaseModel implements Serializable {
    private static final long serialVersionUID = 1L;

    /** The row's Id; null until saved or loaded. */
    private Long mId;

    public abstract void fromJson(JSONObject jsonObject) throws JSONException;

    public final Long getId() {
        return mId;
    }

    final void setId(Long id) {
        mId = id;
    }

    /**
     * Inserts this model, or replaces the row with the same Id or the same unique column value
     * (keeping that row's Id), and sets this model's Id.
     */
    public final Long save() {
        String table = ActiveAndroid.table(getClass());
        SQLiteDatabase db = ActiveAndroid.database();
        ContentValues values = new ContentValues();
        Long id = mId;
        try {
            for (Field f : ActiveAndroid.columns(getClass())) {
                Column column = f.getAnnotation(Column.class);
                Object value = f.get(this);
                ActiveAndroid.put(values, column.name(), value);
                if (id == null && column.unique() && value != null) {
                    id = existingId(db, table, column.name(), value);
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        if (id != null) {
            values.put("Id", id);
        }
        long row = db.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        if (row == -1) {
            throw new SQLException("saving into " + table + " failed");
        }
        mId = row;
        return mId;
    }

    private static Long existingId(SQLiteDatabase db, String table, String column, Object value) {
        Cursor cursor = db.query(table, new String[] {"Id"}, column + " = ?",
                new String[] {ActiveAndroid.arg(value)}, null, null, null, "1");
        try {
            return cursor.moveToFirst() ? cursor.getLong(0) : null;
        } finally {
            cursor.close();
        }
    }

    /** Deletes the row with this Id from the type's table. */
    public static void delete(Class<? extends DataBaseModel> type, long id) {
        String table = ActiveAndroid.table(type);
        ActiveAndroid.database().delete(table, "Id = ?", new String[] {String.valueOf(id)});
    }
}
