/*
 * Stand-in for ActiveAndroid's com.activeandroid.query.From (ActiveAndroid, the SQLite ORM, is not
 * served by any registry): the WHERE / ORDER BY / LIMIT part of a Select, and its execution.
 */
package com.activeandroid.query;

import android.database.Cursor;

import com.activeandroid.Model;
import com.activeandroid.TableInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Query on the table of one Model class. Clauses are SQL written by the caller and used as given;
 * their "?" arguments are bound as SQL parameters (enum by name(), Boolean as 1/0, Date as
 * milliseconds, numbers as numbers, anything else by toString()).
 */
public final class From<T extends Model> {

    private final Class<T> mType;
    private final StringBuilder mWhere = new StringBuilder();
    private final List<Object> mArgs = new ArrayList<Object>();
    private String mOrderBy;
    private Integer mLimit;
    private Integer mOffset;

    From(Class<T> type) {
        mType = type;
    }

    /**
     * Adds a condition; a second one is joined with AND. Each clause is put in parentheses.
     */
    public From<T> where(String clause, Object... args) {
        return add("AND", clause, args);
    }

    public From<T> and(String clause, Object... args) {
        return add("AND", clause, args);
    }

    public From<T> or(String clause, Object... args) {
        return add("OR", clause, args);
    }

    private From<T> add(String operator, String clause, Object... args) {
        if (mWhere.length() > 0) {
            mWhere.append(' ').append(operator).append(' ');
        }
        mWhere.append('(').append(clause).append(')');
        if (args != null) {
            for (Object arg : args) {
                mArgs.add(arg);
            }
        }
        return this;
    }

    /**
     * ORDER BY terms, e.g. "received DESC, id_push DESC".
     */
    public From<T> orderBy(String orderBy) {
        mOrderBy = orderBy;
        return this;
    }

    public From<T> limit(int limit) {
        mLimit = limit;
        return this;
    }

    /**
     * "n" (at most n rows) or "offset,range" as in SQL: "20,20" gives the 21st to 40th rows.
     */
    public From<T> limit(String limit) {
        String[] parts = limit.split(",");
        try {
            if (parts.length == 1) {
                mLimit = Integer.parseInt(parts[0].trim());
            } else if (parts.length == 2) {
                mOffset = Integer.parseInt(parts[0].trim());
                mLimit = Integer.parseInt(parts[1].trim());
            } else {
                throw new IllegalArgumentException("Bad limit: " + limit);
            }
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Bad limit: " + limit, e);
        }
        return this;
    }

    public From<T> offset(int offset) {
        mOffset = offset;
        return this;
    }

    public List<T> execute() {
        return run(mLimit);
    }

    /**
     * The first row (after the offset, in the given order), or null when there is none.
     */
    public T executeSingle() {
        List<T> rows = run(1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * Number of rows matched, within the limit and offset when these are set.
     */
    public int count() {
        TableInfo info = TableInfo.of(mType);
        String sql;
        if (mLimit == null && mOffset == null) {
            sql = "SELECT COUNT(*) FROM " + TableInfo.quote(info.getTableName()) + whereSql();
        } else {
            sql = "SELECT COUNT(*) FROM (SELECT 1 FROM " + TableInfo.quote(info.getTableName()) + whereSql()
                    + orderSql() + limitSql(mLimit) + ")";
        }
        Cursor cursor = TableInfo.query(sql, mArgs);
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }

    private List<T> run(Integer limit) {
        TableInfo info = TableInfo.of(mType);
        String sql = "SELECT * FROM " + TableInfo.quote(info.getTableName()) + whereSql() + orderSql() + limitSql(limit);
        Cursor cursor = TableInfo.query(sql, mArgs);
        try {
            return info.loadAll(mType, cursor);
        } finally {
            cursor.close();
        }
    }

    private String whereSql() {
        return mWhere.length() == 0 ? "" : " WHERE " + mWhere;
    }

    private String orderSql() {
        return mOrderBy == null || mOrderBy.trim().isEmpty() ? "" : " ORDER BY " + mOrderBy;
    }

    private String limitSql(Integer limit) {
        if (limit == null && mOffset == null) {
            return "";
        }
        // SQLite needs a LIMIT before an OFFSET; -1 means no limit.
        String sql = " LIMIT " + (limit == null ? -1 : limit.intValue());
        return mOffset == null ? sql : sql + " OFFSET " + mOffset.intValue();
    }
}
