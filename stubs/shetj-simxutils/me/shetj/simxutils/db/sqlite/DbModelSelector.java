// Stand-in for the simxutils database library (me.shetj.simxutils): the column query chain, written from the app's callers.
package me.shetj.simxutils.db.sqlite;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import me.shetj.simxutils.db.b.d;
import me.shetj.simxutils.ex.DbException;

/**
 * Query for chosen columns, returned by the selector's a(String...). Letters, read from
 * DownloadCache.getChannelGroups: a(column, op, value) where; b(column, op, value) and; a(c)
 * and with a bracketed group; a(column, desc) order by; a(column) group by; a() find all, each
 * row as a db.b.d keyed by column name or alias.
 */
public final class DbModelSelector {

    private final Selector<?> selector;
    private final String[] columns;
    private String groupBy;

    DbModelSelector(Selector<?> selector, String[] columns) {
        this.selector = selector;
        this.columns = columns;
    }

    /**
     * where
     */
    public DbModelSelector a(String column, String op, Object value) {
        selector.a(column, op, value);
        return this;
    }

    /**
     * and
     */
    public DbModelSelector b(String column, String op, Object value) {
        selector.b(column, op, value);
        return this;
    }

    /**
     * and, with the given builder as one bracketed group
     */
    public DbModelSelector a(c group) {
        selector.a(group);
        return this;
    }

    /**
     * order by; desc true sorts descending
     */
    public DbModelSelector a(String column, boolean desc) {
        selector.a(column, desc);
        return this;
    }

    /**
     * group by
     */
    public DbModelSelector a(String column) {
        groupBy = column;
        return this;
    }

    /**
     * find all
     */
    public List<d> a() throws DbException {
        List<d> result = new ArrayList<>();
        Cursor cursor = selector.query(String.join(", ", columns), groupBy, false);
        try {
            String[] names = cursor.getColumnNames();
            while (cursor.moveToNext()) {
                HashMap<String, String> values = new HashMap<>();
                for (int i = 0; i < names.length; i++) values.put(names[i], cursor.getString(i));
                result.add(new d(values));
            }
        } finally {
            cursor.close();
        }
        return result;
    }
}
