// Stand-in for the simxutils database library (me.shetj.simxutils): one row of a column query, written from the app's callers.
package me.shetj.simxutils.db.b;

import java.util.HashMap;

/**
 * One result row of a column query, keyed by column name or alias. Letters, read from
 * MyDownloadActivity: a(name) the text (null for SQL NULL), b(name) as an int, c(name) as a
 * long (0 for SQL NULL).
 */
public class d {

    private final HashMap<String, String> values;

    public d(HashMap<String, String> values) {
        this.values = values;
    }

    public String a(String name) {
        return values.get(name);
    }

    public int b(String name) {
        String value = values.get(name);
        return value == null ? 0 : Integer.parseInt(value);
    }

    public long c(String name) {
        String value = values.get(name);
        return value == null ? 0L : Long.parseLong(value);
    }
}
