// Stand-in for the simxutils database library (me.shetj.simxutils): the where builder, written from the app's callers.
package me.shetj.simxutils.db.sqlite;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * A WHERE clause built from (column, operator, value) conditions. Obfuscated names, read from the
 * callers: static a(column, op, value) starts a builder with one condition, and c(column, op,
 * value) joins one more with OR. Values become selection arguments; "=" and "<>" with a null
 * value become IS NULL and IS NOT NULL.
 */
public class c {

    private static final Set<String> OPERATORS = new HashSet<>(Arrays.asList("=", "<>", "!=", ">", "<", ">=", "<=", "LIKE"));

    private final StringBuilder sql = new StringBuilder();
    private final List<String> args = new ArrayList<>();

    private c() {
    }

    /**
     * Starts a builder with one condition.
     */
    public static c a(String column, String op, Object value) {
        c builder = new c();
        builder.append(null, column, op, value);
        return builder;
    }

    /**
     * or: joins one more condition with OR.
     */
    public c c(String column, String op, Object value) {
        append("OR", column, op, value);
        return this;
    }

    c and(String column, String op, Object value) {
        append("AND", column, op, value);
        return this;
    }

    /**
     * Joins a whole builder with AND. Both sides are bracketed, so a group added after
     * "a OR b" gives "(a OR b) AND (group)".
     */
    c and(c group) {
        sql.insert(0, '(').append(") AND (").append(group.sql).append(')');
        args.addAll(group.args);
        return this;
    }

    String sql() {
        return sql.toString();
    }

    List<String> args() {
        return args;
    }

    private void append(String joiner, String column, String op, Object value) {
        if (sql.length() > 0) sql.append(' ').append(joiner).append(' ');
        String operator = op.trim().toUpperCase(Locale.ROOT);
        if (!OPERATORS.contains(operator)) throw new IllegalArgumentException("unknown operator: " + op);
        if (value == null) {
            if (operator.equals("=")) {
                sql.append(column).append(" IS NULL");
            } else if (operator.equals("<>") || operator.equals("!=")) {
                sql.append(column).append(" IS NOT NULL");
            } else {
                sql.append(column).append(' ').append(operator).append(" NULL");
            }
            return;
        }
        sql.append(column).append(' ').append(operator).append(" ?");
        args.add(TableInfo.toArg(value));
    }
}
