// Stand-in for the simxutils database library (me.shetj.simxutils): model-to-table mapping, written from the app's callers.
package me.shetj.simxutils.db.sqlite;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import me.shetj.simxutils.db.annotation.Column;
import me.shetj.simxutils.db.annotation.Table;
import me.shetj.simxutils.ex.DbException;

/**
 * Reads a model class's Table and Column annotations once and does the row work for it: creating
 * the table, inserting, replacing, deleting and turning cursor rows back into models. Every value
 * goes to SQLite as a bound parameter.
 */
public final class TableInfo {

    private static final Map<Class<?>, TableInfo> CACHE = new ConcurrentHashMap<>();

    private final String name;
    private final List<ColumnInfo> columns = new ArrayList<>();
    private ColumnInfo id;

    private static final class ColumnInfo {
        String name;
        Field field;
        String sqlType;
        boolean autoGen;
    }

    private TableInfo(Class<?> type) throws DbException {
        Table table = type.getAnnotation(Table.class);
        name = table != null ? table.name() : type.getSimpleName();
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                Column column = field.getAnnotation(Column.class);
                if (column == null || Modifier.isStatic(field.getModifiers())) continue;
                ColumnInfo info = new ColumnInfo();
                info.name = column.name();
                info.field = field;
                info.sqlType = sqlType(field.getType());
                if (info.sqlType == null) {
                    throw new DbException("unsupported column type " + field.getType().getName() + " for " + name + "." + info.name);
                }
                field.setAccessible(true);
                if (column.isId()) {
                    // Only a whole-number id can be numbered by SQLite.
                    info.autoGen = column.autoGen() && isWholeNumber(field.getType());
                    id = info;
                }
                columns.add(info);
            }
        }
        if (columns.isEmpty()) throw new DbException(type.getName() + " has no @Column fields");
    }

    public static TableInfo of(Class<?> type) throws DbException {
        TableInfo info = CACHE.get(type);
        if (info == null) {
            info = new TableInfo(type);
            CACHE.put(type, info);
        }
        return info;
    }

    public String getName() {
        return name;
    }

    /**
     * Creates the table when it is missing, and adds the columns a model gained since the table
     * was made (for example after a database version change), so older rows stay readable.
     */
    public void create(SQLiteDatabase db) throws DbException {
        try {
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(quote(name)).append(" (");
            for (int i = 0; i < columns.size(); i++) {
                if (i > 0) sql.append(", ");
                sql.append(definition(columns.get(i)));
            }
            db.execSQL(sql.append(')').toString());

            Set<String> existing = new HashSet<>();
            Cursor cursor = db.rawQuery("PRAGMA table_info(" + quote(name) + ")", null);
            try {
                int nameIndex = cursor.getColumnIndex("name");
                while (cursor.moveToNext()) existing.add(cursor.getString(nameIndex));
            } finally {
                cursor.close();
            }
            for (ColumnInfo column : columns) {
                if (!existing.contains(column.name)) {
                    db.execSQL("ALTER TABLE " + quote(name) + " ADD COLUMN " + quote(column.name) + " " + column.sqlType);
                }
            }
        } catch (SQLException e) {
            throw new DbException(e);
        }
    }

    /**
     * Inserts the model. With replace, a row with the same id is replaced instead of failing. A
     * new model whose auto-numbered id is still 0 or null gets the id SQLite gave it.
     */
    public void insert(SQLiteDatabase db, Object entity, boolean replace) throws DbException {
        try {
            boolean newId = id != null && id.autoGen && isEmptyId(id.field.get(entity));
            List<ColumnInfo> used = new ArrayList<>();
            for (ColumnInfo column : columns) {
                if (!(newId && column == id)) used.add(column);
            }
            StringBuilder sql = new StringBuilder(replace ? "INSERT OR REPLACE INTO " : "INSERT INTO ").append(quote(name));
            if (used.isEmpty()) {
                sql.append(" DEFAULT VALUES");
            } else {
                StringBuilder marks = new StringBuilder();
                sql.append(" (");
                for (int i = 0; i < used.size(); i++) {
                    if (i > 0) {
                        sql.append(", ");
                        marks.append(", ");
                    }
                    sql.append(quote(used.get(i).name));
                    marks.append('?');
                }
                sql.append(") VALUES (").append(marks).append(')');
            }
            SQLiteStatement statement = db.compileStatement(sql.toString());
            try {
                for (int i = 0; i < used.size(); i++) {
                    bind(statement, i + 1, used.get(i).field.get(entity));
                }
                long rowId = statement.executeInsert();
                if (rowId == -1) throw new DbException("insert into " + name + " failed");
                if (newId) setId(entity, rowId);
            } finally {
                statement.close();
            }
        } catch (SQLException | IllegalAccessException e) {
            throw new DbException(e);
        }
    }

    /**
     * Deletes the row with the model's id.
     */
    public void delete(SQLiteDatabase db, Object entity) throws DbException {
        if (id == null) throw new DbException("table " + name + " has no id column");
        try {
            Object value = id.field.get(entity);
            if (value == null) throw new DbException("the id of a " + name + " row is null");
            SQLiteStatement statement = db.compileStatement("DELETE FROM " + quote(name) + " WHERE " + quote(id.name) + " = ?");
            try {
                bind(statement, 1, value);
                statement.executeUpdateDelete();
            } finally {
                statement.close();
            }
        } catch (SQLException | IllegalAccessException e) {
            throw new DbException(e);
        }
    }

    public void deleteAll(SQLiteDatabase db) throws DbException {
        try {
            db.execSQL("DELETE FROM " + quote(name));
        } catch (SQLException e) {
            throw new DbException(e);
        }
    }

    /**
     * Builds a model from the current cursor row. Columns the row lacks keep the model's own
     * values; SQL NULL gives null (primitive fields keep theirs).
     */
    <T> T read(Cursor cursor, Class<T> type) throws DbException {
        try {
            Constructor<T> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            T entity = constructor.newInstance();
            for (ColumnInfo column : columns) {
                int index = cursor.getColumnIndex(column.name);
                if (index < 0) continue;
                if (cursor.isNull(index)) {
                    if (!column.field.getType().isPrimitive()) column.field.set(entity, null);
                } else {
                    column.field.set(entity, value(cursor, index, column.field.getType()));
                }
            }
            return entity;
        } catch (ReflectiveOperationException e) {
            throw new DbException(e);
        }
    }

    /**
     * A where value as a selection argument. SQLite applies the column's affinity to it, so "5"
     * matches 5 in an INTEGER column.
     */
    static String toArg(Object value) {
        if (value instanceof Boolean) return ((Boolean) value) ? "1" : "0";
        if (value instanceof Date) return String.valueOf(((Date) value).getTime());
        return String.valueOf(value);
    }

    static String quote(String identifier) {
        return "\"" + identifier.replace("\"", "\"\"") + "\"";
    }

    private String definition(ColumnInfo column) {
        String definition = quote(column.name) + " " + column.sqlType;
        if (column == id) {
            definition += column.autoGen ? " PRIMARY KEY AUTOINCREMENT" : " PRIMARY KEY";
        }
        return definition;
    }

    private void setId(Object entity, long rowId) throws IllegalAccessException {
        Class<?> type = id.field.getType();
        if (type == long.class || type == Long.class) {
            id.field.set(entity, rowId);
        } else if (type == int.class || type == Integer.class) {
            id.field.set(entity, (int) rowId);
        } else if (type == short.class || type == Short.class) {
            id.field.set(entity, (short) rowId);
        } else {
            id.field.set(entity, (byte) rowId);
        }
    }

    private static boolean isEmptyId(Object value) {
        return value == null || ((Number) value).longValue() == 0;
    }

    private static boolean isWholeNumber(Class<?> t) {
        return t == int.class || t == Integer.class || t == long.class || t == Long.class
                || t == short.class || t == Short.class || t == byte.class || t == Byte.class;
    }

    private static String sqlType(Class<?> t) {
        if (isWholeNumber(t) || t == boolean.class || t == Boolean.class || t == Date.class) return "INTEGER";
        if (t == float.class || t == Float.class || t == double.class || t == Double.class) return "REAL";
        if (t == String.class) return "TEXT";
        if (t == byte[].class) return "BLOB";
        return null;
    }

    private static void bind(SQLiteStatement statement, int index, Object value) {
        if (value == null) {
            statement.bindNull(index);
        } else if (value instanceof Boolean) {
            statement.bindLong(index, ((Boolean) value) ? 1 : 0);
        } else if (value instanceof Date) {
            statement.bindLong(index, ((Date) value).getTime());
        } else if (value instanceof Float || value instanceof Double) {
            statement.bindDouble(index, ((Number) value).doubleValue());
        } else if (value instanceof Number) {
            statement.bindLong(index, ((Number) value).longValue());
        } else if (value instanceof byte[]) {
            statement.bindBlob(index, (byte[]) value);
        } else {
            statement.bindString(index, value.toString());
        }
    }

    private static Object value(Cursor cursor, int index, Class<?> t) {
        if (t == int.class || t == Integer.class) return cursor.getInt(index);
        if (t == long.class || t == Long.class) return cursor.getLong(index);
        if (t == short.class || t == Short.class) return cursor.getShort(index);
        if (t == byte.class || t == Byte.class) return (byte) cursor.getInt(index);
        if (t == boolean.class || t == Boolean.class) return cursor.getInt(index) != 0;
        if (t == float.class || t == Float.class) return cursor.getFloat(index);
        if (t == double.class || t == Double.class) return cursor.getDouble(index);
        if (t == Date.class) return new Date(cursor.getLong(index));
        if (t == byte[].class) return cursor.getBlob(index);
        return cursor.getString(index);
    }
}
