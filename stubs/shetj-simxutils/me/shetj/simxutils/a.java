// Stand-in for the simxutils database library (me.shetj.simxutils): the database manager, written from the app's callers.
package me.shetj.simxutils;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import me.shetj.simxutils.db.sqlite.Selector;
import me.shetj.simxutils.db.sqlite.TableInfo;
import me.shetj.simxutils.ex.DbException;

/**
 * Stores annotated models in one SQLite database. Letters, read from the call sites:
 * b(Class) selector (query chain over the model's table);
 * a(Object) save or update (the stores write new and changed models through it: a row with the
 * same id is replaced, a model with an unset auto-numbered id is inserted and gets its id);
 * b(Object) save (RecordDbUtils.save, SendRecordDbUtils.save: insert only, a clash on the id
 * fails);
 * c(Object) delete (a model by its id, or every model of a List, as DownloadCache.deleteTasks
 * passes);
 * a(Class) delete all rows of the model's table (the stores' clear()).
 * Tables are created on first use.
 */
public class a {

    private final SQLiteDatabase db;
    private final Set<Class<?>> created = new HashSet<>();

    a(SQLiteDatabase db) {
        this.db = db;
    }

    /**
     * selector
     */
    public <T> Selector<T> b(Class<T> type) throws DbException {
        return new Selector<>(db, table(type), type);
    }

    /**
     * save or update
     */
    public void a(Object entity) throws DbException {
        table(entity.getClass()).insert(db, entity, true);
    }

    /**
     * save
     */
    public void b(Object entity) throws DbException {
        table(entity.getClass()).insert(db, entity, false);
    }

    /**
     * delete one model, or every model in a List, in one transaction
     */
    public void c(Object entity) throws DbException {
        if (!(entity instanceof Collection)) {
            table(entity.getClass()).delete(db, entity);
            return;
        }
        try {
            db.beginTransaction();
            try {
                for (Object item : (Collection<?>) entity) table(item.getClass()).delete(db, item);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } catch (SQLException e) {
            throw new DbException(e);
        }
    }

    /**
     * delete all rows of the model's table
     */
    public void a(Class<?> type) throws DbException {
        table(type).deleteAll(db);
    }

    TableInfo table(Class<?> type) throws DbException {
        TableInfo table = TableInfo.of(type);
        synchronized (created) {
            if (!created.contains(type)) {
                table.create(db);
                created.add(type);
            }
        }
        return table;
    }
}
