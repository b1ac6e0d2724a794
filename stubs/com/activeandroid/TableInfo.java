/*
 * Stand-in for ActiveAndroid's com.activeandroid.TableInfo (ActiveAndroid, the SQLite ORM, is not
 * served by any registry): the mapping of one Model class to its table, shared by Model and the
 * query classes.
 */
package com.activeandroid;

import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteProgram;
import android.database.sqlite.SQLiteQuery;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Reads the @Table and @Column annotations of a Model class, creates its table on first use
 * (CREATE TABLE IF NOT EXISTS, then ALTER TABLE ADD COLUMN for columns the stored table lacks), and
 * converts between field values and SQL values. Every identifier in the SQL made here is quoted.
 */
public final class TableInfo {

    /**
     * Row id column that every table gets.
     */
    static final String ID_COLUMN = "Id";

    private static final Map<Class<?>, TableInfo> sInfos = new HashMap<Class<?>, TableInfo>();

    /**
     * Classes whose table is known to exist in the current database.
     */
    private static final Set<Class<?>> sCreated = new HashSet<Class<?>>();

    private final Class<? extends Model> mType;
    private final String mTableName;
    final List<Field> mFields;
    final List<String> mColumns;

    private TableInfo(Class<? extends Model> type) {
        mType = type;
        Table table = type.getAnnotation(Table.class);
        mTableName = table != null ? table.name() : type.getSimpleName();

        // Superclass columns first, then the class's own, in declaration order.
        List<Class<?>> hierarchy = new ArrayList<Class<?>>();
        for (Class<?> c = type; c != null && c != Model.class && c != Object.class; c = c.getSuperclass()) {
            hierarchy.add(0, c);
        }
        List<Field> fields = new ArrayList<Field>();
        List<String> columns = new ArrayList<String>();
        Set<String> seen = new HashSet<String>();
        seen.add(ID_COLUMN.toLowerCase(Locale.ROOT));
        for (Class<?> c : hierarchy) {
            for (Field field : c.getDeclaredFields()) {
                Column column = field.getAnnotation(Column.class);
                if (column == null || Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                if (!seen.add(column.name().toLowerCase(Locale.ROOT))) {
                    throw new IllegalStateException("Column \"" + column.name() + "\" appears twice in " + type.getName());
                }
                sqlType(field);
                field.setAccessible(true);
                fields.add(field);
                columns.add(column.name());
            }
        }
        mFields = Collections.unmodifiableList(fields);
        mColumns = Collections.unmodifiableList(columns);
    }

    /**
     * The mapping of a Model class; its table is created in the current database the first time.
     * A table created inside a transaction is only taken as existing once it has also been checked
     * outside one, since a rollback would remove it again.
     */
    public static TableInfo of(Class<? extends Model> type) {
        SQLiteDatabase db = ActiveAndroid.getDatabase();
        TableInfo info;
        boolean created;
        synchronized (sInfos) {
            info = sInfos.get(type);
            if (info == null) {
                info = new TableInfo(type);
                sInfos.put(type, info);
            }
            created = sCreated.contains(type);
        }
        // No lock of ours is held while waiting for the database, which another thread's
        // transaction may hold.
        if (!created) {
            info.createTable(db);
            if (!db.inTransaction()) {
                synchronized (sInfos) {
                    sCreated.add(type);
                }
            }
        }
        return info;
    }

    /**
     * Forgets the tables already created, for a newly opened database.
     */
    static void reset() {
        synchronized (sInfos) {
            sCreated.clear();
        }
    }

    public String getTableName() {
        return mTableName;
    }

    /**
     * Quotes an SQL identifier (table or column name).
     */
    public static String quote(String identifier) {
        return "\"" + identifier.replace("\"", "\"\"") + "\"";
    }

    /**
     * Creates the table and adds its missing columns in one (possibly nested) transaction, so that
     * two threads cannot both add the same column.
     */
    private void createTable(SQLiteDatabase db) {
        db.beginTransaction();
        try {
            createColumns(db);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private void createColumns(SQLiteDatabase db) {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(quote(mTableName))
                .append(" (").append(quote(ID_COLUMN)).append(" INTEGER PRIMARY KEY AUTOINCREMENT");
        for (int i = 0; i < mFields.size(); i++) {
            sql.append(", ").append(quote(mColumns.get(i))).append(' ').append(sqlType(mFields.get(i)));
        }
        db.execSQL(sql.append(')').toString());

        // A table stored by an older version of the model gets the columns added since.
        Set<String> existing = new HashSet<String>();
        Cursor cursor = db.rawQuery("PRAGMA table_info(" + quote(mTableName) + ")", null);
        try {
            int nameIndex = cursor.getColumnIndexOrThrow("name");
            while (cursor.moveToNext()) {
                existing.add(cursor.getString(nameIndex).toLowerCase(Locale.ROOT));
            }
        } finally {
            cursor.close();
        }
        for (int i = 0; i < mFields.size(); i++) {
            if (!existing.contains(mColumns.get(i).toLowerCase(Locale.ROOT))) {
                db.execSQL("ALTER TABLE " + quote(mTableName) + " ADD COLUMN " + quote(mColumns.get(i)) + " " + sqlType(mFields.get(i)));
            }
        }
    }

    private static String sqlType(Field field) {
        Class<?> t = field.getType();
        if (t == Integer.class || t == int.class || t == Long.class || t == long.class
                || t == Short.class || t == short.class || t == Byte.class || t == byte.class
                || t == Boolean.class || t == boolean.class || t == Date.class) {
            return "INTEGER";
        }
        if (t == Double.class || t == double.class || t == Float.class || t == float.class) {
            return "REAL";
        }
        if (t == String.class || t.isEnum() || t == Character.class || t == char.class) {
            return "TEXT";
        }
        throw new IllegalStateException("Unsupported column type " + t.getName() + " of field "
                + field.getDeclaringClass().getName() + "." + field.getName());
    }

    /**
     * SQL value of a field value or query argument: null, Long (integers, Boolean as 1/0, Date as
     * milliseconds), Double (Double, Float) or String (enum by name(), anything else by toString()).
     */
    static Object toSqlValue(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Boolean) {
            return ((Boolean) value) ? 1L : 0L;
        }
        if (value instanceof Double || value instanceof Float) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Date) {
            return ((Date) value).getTime();
        }
        if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        return value.toString();
    }

    /**
     * Binds a value as converted by toSqlValue to the 1-based parameter index.
     */
    static void bind(SQLiteProgram program, int index, Object sqlValue) {
        if (sqlValue == null) {
            program.bindNull(index);
        } else if (sqlValue instanceof Long) {
            program.bindLong(index, (Long) sqlValue);
        } else if (sqlValue instanceof Double) {
            program.bindDouble(index, (Double) sqlValue);
        } else {
            program.bindString(index, sqlValue.toString());
        }
    }

    /**
     * Runs a query with its arguments bound as typed SQL parameters (see toSqlValue).
     */
    public static Cursor query(String sql, List<Object> args) {
        final Object[] values = new Object[args.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = toSqlValue(args.get(i));
        }
        return ActiveAndroid.getDatabase().rawQueryWithFactory(new SQLiteDatabase.CursorFactory() {
            @Override
            public Cursor newCursor(SQLiteDatabase db, SQLiteCursorDriver driver, String editTable, SQLiteQuery query) {
                for (int i = 0; i < values.length; i++) {
                    bind(query, i + 1, values[i]);
                }
                return new SQLiteCursor(driver, editTable, query);
            }
        }, sql, null, null);
    }

    /**
     * Turns every row of the cursor into an instance made by the no-argument constructor, with each
     * column field and the id filled; NULL columns leave the field as constructed (null for objects).
     */
    public <T extends Model> List<T> loadAll(Class<T> type, Cursor cursor) {
        List<T> rows = new ArrayList<T>();
        int idIndex = cursor.getColumnIndex(ID_COLUMN);
        int[] indexes = new int[mColumns.size()];
        for (int i = 0; i < indexes.length; i++) {
            indexes[i] = cursor.getColumnIndex(mColumns.get(i));
        }
        try {
            Constructor<T> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            while (cursor.moveToNext()) {
                T row = constructor.newInstance();
                if (idIndex >= 0 && !cursor.isNull(idIndex)) {
                    row.setId(cursor.getLong(idIndex));
                }
                for (int i = 0; i < indexes.length; i++) {
                    if (indexes[i] >= 0) {
                        readField(row, mFields.get(i), cursor, indexes[i]);
                    }
                }
                rows.add(row);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot load a row of " + mTableName + " into " + type.getName(), e);
        }
        return rows;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void readField(Object row, Field field, Cursor cursor, int index) throws IllegalAccessException {
        Class<?> t = field.getType();
        if (cursor.isNull(index)) {
            if (!t.isPrimitive()) {
                field.set(row, null);
            }
            return;
        }
        Object value;
        if (t == Integer.class || t == int.class) {
            value = cursor.getInt(index);
        } else if (t == Long.class || t == long.class) {
            value = cursor.getLong(index);
        } else if (t == Short.class || t == short.class) {
            value = cursor.getShort(index);
        } else if (t == Byte.class || t == byte.class) {
            value = (byte) cursor.getInt(index);
        } else if (t == Boolean.class || t == boolean.class) {
            value = cursor.getLong(index) != 0;
        } else if (t == Double.class || t == double.class) {
            value = cursor.getDouble(index);
        } else if (t == Float.class || t == float.class) {
            value = cursor.getFloat(index);
        } else if (t == Date.class) {
            value = new Date(cursor.getLong(index));
        } else if (t.isEnum()) {
            try {
                value = Enum.valueOf((Class<? extends Enum>) t, cursor.getString(index));
            } catch (IllegalArgumentException e) {
                // A name no longer in the enum reads as null.
                value = null;
            }
        } else if (t == Character.class || t == char.class) {
            String s = cursor.getString(index);
            if (s.isEmpty()) {
                return;
            }
            value = s.charAt(0);
        } else {
            value = cursor.getString(index);
        }
        if (value == null && t.isPrimitive()) {
            return;
        }
        field.set(row, value);
    }
}
