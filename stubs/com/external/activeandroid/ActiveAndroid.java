/*
 * Stand-in for the ActiveAndroid ORM: one SQLite database for the app on the platform's
 * android.database.sqlite, a table per @Table class (made on first use), @Column fields mapped to
 * and from its rows, and the database's transactions. Own code written from its callers; only
 * the members they use.
 */
package com.external.activeandroid;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.external.activeandroid.annotation.Column;
import com.external.activeandroid.annotation.Table;

import org.json.JSONObject;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ActiveAndroid {
    /** File name of the database, in the context's database folder. */
    public static final String DATABASE_NAME = "ysdr.db";

    private static Context context;
    private static SQLiteDatabase database;
    /** Classes whose table exists in the open database. */
    private static final Set<Class<?>> created = new HashSet<Class<?>>();
    private static final Map<Class<?>, List<Field>> columns = new HashMap<Class<?>, List<Field>>();

    /** Opens the database. Called again with another context (a new application), it reopens. */
    public static synchronized void initialize(Context ctx) {
        Context app = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        if (app == context && database != null && database.isOpen()) {
            return;
        }
        // A second call with a different context closes and reopens the database in this stub,
        // unlike ActiveAndroid, which ignores any call after the first.
        dispose();
        context = app;
        database();
    }

    /** Closes the database. The next model call opens it again with the last context. */
    public static synchronized void dispose() {
        if (database != null) {
            try {
                database.close();
            } catch (RuntimeException e) {
                Log.w("ActiveAndroid", "closing the database failed", e);
            }
        }
        database = null;
        created.clear();
    }

    public static void beginTransaction() {
        database().beginTransaction();
    }

    public static void setTransactionSuccessful() {
        database().setTransactionSuccessful();
    }

    public static void endTransaction() {
        database().endTransaction();
    }

    static synchronized SQLiteDatabase database() {
        if (database == null || !database.isOpen()) {
            if (context == null) {
                throw new IllegalStateException("ActiveAndroid.initialize(Context) has not been called");
            }
            // The file name is fixed in this stub, while ActiveAndroid takes the database name
            // from the manifest's AA_DB_NAME meta-data.
            database = context.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
            created.clear();
        }
        return database;
    }

    /** The table name of a model class; creates the table in the open database on first use. */
    static synchronized String table(Class<?> type) {
        Table table = null;
        for (Class<?> c = type; c != null && table == null; c = c.getSuperclass()) {
            table = c.getAnnotation(Table.class);
        }
        if (table == null) {
            throw new IllegalArgumentException(type.getName() + " has no @Table");
        }
        SQLiteDatabase db = database();
        // Each model's table is made here on its first use in this stub, while ActiveAndroid
        // creates the tables of all its model classes when the database is first created.
        if (!created.contains(type)) {
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(table.name())
                    .append(" (Id INTEGER PRIMARY KEY AUTOINCREMENT");
            for (Field f : columns(type)) {
                Column column = f.getAnnotation(Column.class);
                sql.append(", ").append(column.name()).append(' ').append(sqlType(f.getType()));
                if (column.unique()) {
                    sql.append(" UNIQUE");
                }
            }
            db.execSQL(sql.append(')').toString());
            // A rollback would undo a table made inside a transaction, so only mark it outside one.
            if (!db.inTransaction()) {
                created.add(type);
            }
        }
        return table.name();
    }

    /** The @Column fields of a class and its superclasses whose types map to a column. */
    static synchronized List<Field> columns(Class<?> type) {
        List<Field> list = columns.get(type);
        if (list == null) {
            list = new ArrayList<Field>();
            for (Class<?> c = type; c != null && c != DataBaseModel.class; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    if (f.isAnnotationPresent(Column.class) && !Modifier.isStatic(f.getModifiers())
                            && sqlType(f.getType()) != null) {
                        f.setAccessible(true);
                        list.add(f);
                    }
                }
            }
            columns.put(type, list);
        }
        return list;
    }

    private static String sqlType(Class<?> t) {
        if (t == int.class || t == long.class || t == boolean.class
                || t == Integer.class || t == Long.class || t == Boolean.class) {
            return "INTEGER";
        }
        if (t == float.class || t == double.class || t == Float.class || t == Double.class) {
            return "REAL";
        }
        if (t == String.class || DataBaseModel.class.isAssignableFrom(t)) {
            return "TEXT";
        }
        return null;
    }

    /** A field value as stored: models as their toJson() text, booleans as 1/0. */
    static void put(ContentValues values, String name, Object value) {
        if (value == null) {
            values.putNull(name);
        } else if (value instanceof Boolean) {
            values.put(name, (Boolean) value ? 1 : 0);
        } else if (value instanceof Float || value instanceof Double) {
            values.put(name, ((Number) value).doubleValue());
        } else if (value instanceof Number) {
            values.put(name, ((Number) value).longValue());
        } else {
            values.put(name, arg(value));
        }
    }

    /** A value as a bound SQL parameter. */
    static String arg(Object value) {
        if (value == null) {
            throw new IllegalArgumentException("null cannot be bound as a parameter; use IS NULL");
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        }
        if (value instanceof DataBaseModel) {
            try {
                return ((JSONObject) value.getClass().getMethod("toJson").invoke(value)).toString();
            } catch (Exception e) {
                throw new IllegalStateException("toJson of " + value.getClass().getName() + " failed", e);
            }
        }
        return String.valueOf(value);
    }

    /** Loads the rows of a model's table that match; used by Select. */
    public static <T extends DataBaseModel> List<T> query(Class<T> type, String where, Object[] args,
            String orderBy, String limit) {
        String[] bound = null;
        if (args != null && args.length > 0) {
            bound = new String[args.length];
            for (int i = 0; i < args.length; i++) {
                bound[i] = arg(args[i]);
            }
        }
        String table = table(type);
        List<T> result = new ArrayList<T>();
        Cursor cursor = database().query(table, null, where, bound, null, null, orderBy, limit);
        try {
            while (cursor.moveToNext()) {
                result.add(load(type, cursor));
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    private static <T extends DataBaseModel> T load(Class<T> type, Cursor cursor) {
        try {
            T model = newInstance(type);
            model.setId(cursor.getLong(cursor.getColumnIndexOrThrow("Id")));
            for (Field f : columns(type)) {
                int i = cursor.getColumnIndex(f.getAnnotation(Column.class).name());
                Object value = i < 0 || cursor.isNull(i) ? null : read(cursor, i, f.getType());
                if (value != null || !f.getType().isPrimitive()) {
                    f.set(model, value);
                }
            }
            return model;
        } catch (Exception e) {
            throw new IllegalStateException("loading a row of " + type.getName() + " failed", e);
        }
    }

    private static Object read(Cursor cursor, int i, Class<?> t) throws Exception {
        if (t == int.class || t == Integer.class) {
            return cursor.getInt(i);
        } else if (t == long.class || t == Long.class) {
            return cursor.getLong(i);
        } else if (t == boolean.class || t == Boolean.class) {
            return cursor.getInt(i) != 0;
        } else if (t == float.class || t == Float.class) {
            return cursor.getFloat(i);
        } else if (t == double.class || t == Double.class) {
            return cursor.getDouble(i);
        } else if (t == String.class) {
            return cursor.getString(i);
        }
        DataBaseModel inner = (DataBaseModel) newInstance(t);
        inner.fromJson(new JSONObject(cursor.getString(i)));
        return inner;
    }

    private static <T> T newInstance(Class<T> type) throws Exception {
        Constructor<T> constructor = type.getDeclaredConstructor();
        constructor.setAccessible(true);
        return constructor.newInstance();
    }
}
