// Stand-in for the simxutils database library (me.shetj.simxutils): the model query chain, written from the app's callers.
package me.shetj.simxutils.db.sqlite;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import me.shetj.simxutils.ex.DbException;

/**
 * Query over one model table, returned by the manager's b(Class). The app never names this type,
 * only chains it. Letters, read from the call sites:
 * a(column, op, value) where; b(column, op, value) and; c(column, op, value) or;
 * a(c) and with a bracketed group; a(column, desc) order by (true = descending, as
 * getLastRecord's a("id", true).f() needs); a(String...) select columns, giving rows as
 * db.b.d; g() find all (List, empty when nothing matches); f() find first (null when nothing
 * matches).
 */
public final class Selector<T> {

    private final SQLiteDatabase db;
    private final TableInfo table;
    private final Class<T> type;
    private c where;
    private final List<String> orderBy = new ArrayList<>();

    public Selector(SQLiteDatabase db, TableInfo table, Class<T> type) {
        this.db = db;
        this.table = table;
        this.type = type;
    }

    /**
     * where
     */
    public Selector<T> a(String column, String op, Object value) {
        where = c.a(column, op, value);
        return this;
    }

    /**
     * and
     */
    public Selector<T> b(String column, String op, Object value) {
        if (where == null) return a(column, op, value);
        where.and(column, op, value);
        return this;
    }

    /**
     * or
     */
    public Selector<T> c(String column, String op, Object value) {
        if (where == null) return a(column, op, value);
        where.c(column, op, value);
        return this;
    }

    /**
     * and, with the given builder as one bracketed group
     */
    public Selector<T> a(c group) {
        if (where == null) {
            where = group;
        } else {
            where.and(group);
        }
        return this;
    }

    /**
     * order by; desc true sorts descending
     */
    public Selector<T> a(String column, boolean desc) {
        orderBy.add(column + (desc ? " DESC" : " ASC"));
        return this;
    }

    /**
     * select these columns (or expressions such as "count(x) as n") instead of whole models
     */
    public DbModelSelector a(String... columns) {
        return new DbModelSelector(this, columns);
    }

    /**
     * find all
     */
    public List<T> g() throws DbException {
        List<T> result = new ArrayList<>();
        Cursor cursor = query("*", null, false);
        try {
            while (cursor.moveToNext()) result.add(table.read(cursor, type));
        } finally {
            cursor.close();
        }
        return result;
    }

    /**
     * find first
     */
    public T f() throws DbException {
        Cursor cursor = query("*", null, true);
        try {
            return cursor.moveToFirst() ? table.read(cursor, type) : null;
        } finally {
            cursor.close();
        }
    }

    Cursor query(String columns, String groupBy, boolean first) throws DbException {
        StringBuilder sql = new StringBuilder("SELECT ").append(columns).append(" FROM ").append(TableInfo.quote(table.getName()));
        String[] args = null;
        if (where != null) {
            sql.append(" WHERE ").append(where.sql());
            args = where.args().toArray(new String[0]);
        }
        if (groupBy != null) sql.append(" GROUP BY ").append(groupBy);
        if (!orderBy.isEmpty()) sql.append(" ORDER BY ").append(String.join(", ", orderBy));
        if (first) sql.append(" LIMIT 1");
        try {
            return db.rawQuery(sql.toString(), args);
        } catch (SQLException e) {
            throw new DbException(e);
        }
    }
}
