/*
 * Stand-in for ActiveAndroid's com.activeandroid.Model (ActiveAndroid, the SQLite ORM, is not
 * served by any registry): base class of the stored models, with the row id, save() and delete().
 */
package com.activeandroid;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.lang.reflect.Field;
import java.util.List;

/**
 * A row of the table named by the subclass's @Table, one column per @Column field, plus the row id
 * kept in the "Id" INTEGER PRIMARY KEY AUTOINCREMENT column.
 */
public abstract class Model {

    /**
     * Row id; null until the row is first saved.
     */
    private Long mId;

    protected Model() {
    }

    public final Long getId() {
        return mId;
    }

    final void setId(Long id) {
        mId = id;
    }

    /**
     * Inserts the row when it has no id yet, else updates the row with its id (inserting it again
     * under that id if it was deleted meanwhile). Returns the row id, or -1 when the insert failed.
     */
    public Long save() {
        TableInfo info = TableInfo.of(getClass());
        SQLiteDatabase db = ActiveAndroid.getDatabase();
        Object[] values = values(info);
        String table = TableInfo.quote(info.getTableName());
        List<String> columns = info.mColumns;

        if (mId != null) {
            StringBuilder sql = new StringBuilder("UPDATE ").append(table).append(" SET ");
            for (int i = 0; i < columns.size(); i++) {
                sql.append(i == 0 ? "" : ", ").append(TableInfo.quote(columns.get(i))).append(" = ?");
            }
            sql.append(" WHERE ").append(TableInfo.quote(TableInfo.ID_COLUMN)).append(" = ?");
            int changed;
            if (columns.isEmpty()) {
                changed = countById(db, table);
            } else {
                SQLiteStatement update = db.compileStatement(sql.toString());
                try {
                    for (int i = 0; i < values.length; i++) {
                        TableInfo.bind(update, i + 1, values[i]);
                    }
                    update.bindLong(values.length + 1, mId);
                    changed = update.executeUpdateDelete();
                } finally {
                    update.close();
                }
            }
            if (changed > 0) {
                return mId;
            }
        }

        StringBuilder sql = new StringBuilder("INSERT INTO ").append(table).append(" (");
        StringBuilder marks = new StringBuilder();
        int offset = 0;
        if (mId != null) {
            sql.append(TableInfo.quote(TableInfo.ID_COLUMN));
            marks.append('?');
            offset = 1;
        }
        for (int i = 0; i < columns.size(); i++) {
            sql.append(i + offset == 0 ? "" : ", ").append(TableInfo.quote(columns.get(i)));
            marks.append(i + offset == 0 ? "?" : ", ?");
        }
        String insertSql = offset + columns.size() == 0
                ? "INSERT INTO " + table + " DEFAULT VALUES"
                : sql.append(") VALUES (").append(marks).append(')').toString();
        SQLiteStatement insert = db.compileStatement(insertSql);
        long rowId;
        try {
            if (mId != null) {
                insert.bindLong(1, mId);
            }
            for (int i = 0; i < values.length; i++) {
                TableInfo.bind(insert, i + 1 + offset, values[i]);
            }
            rowId = insert.executeInsert();
        } finally {
            insert.close();
        }
        if (rowId == -1) {
            return -1L;
        }
        mId = rowId;
        return mId;
    }

    /**
     * Deletes the row with this id. The object keeps its id, so a later save() stores it again
     * under the same id.
     */
    public void delete() {
        if (mId == null) {
            return;
        }
        TableInfo info = TableInfo.of(getClass());
        SQLiteStatement delete = ActiveAndroid.getDatabase().compileStatement("DELETE FROM "
                + TableInfo.quote(info.getTableName()) + " WHERE " + TableInfo.quote(TableInfo.ID_COLUMN) + " = ?");
        try {
            delete.bindLong(1, mId);
            delete.executeUpdateDelete();
        } finally {
            delete.close();
        }
    }

    private int countById(SQLiteDatabase db, String table) {
        SQLiteStatement count = db.compileStatement("SELECT COUNT(*) FROM " + table + " WHERE "
                + TableInfo.quote(TableInfo.ID_COLUMN) + " = ?");
        try {
            count.bindLong(1, mId);
            return (int) count.simpleQueryForLong();
        } finally {
            count.close();
        }
    }

    private Object[] values(TableInfo info) {
        List<Field> fields = info.mFields;
        Object[] values = new Object[fields.size()];
        try {
            for (int i = 0; i < values.length; i++) {
                values[i] = TableInfo.toSqlValue(fields.get(i).get(this));
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("Cannot read the columns of " + getClass().getName(), e);
        }
        return values;
    }

    /**
     * Two saved models are equal when they are of the same class and have the same id; an unsaved
     * one equals only itself.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass() || mId == null) {
            return false;
        }
        return mId.equals(((Model) o).mId);
    }

    /**
     * From class and id for a saved model, the identity hash for an unsaved one (so it changes when
     * the model is first saved).
     */
    @Override
    public int hashCode() {
        if (mId == null) {
            return System.identityHashCode(this);
        }
        return 31 * getClass().getName().hashCode() + mId.hashCode();
    }
}
