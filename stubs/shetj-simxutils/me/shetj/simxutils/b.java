// Stand-in for the simxutils database library (me.shetj.simxutils): init and database opening, written from the app's callers.
package me.shetj.simxutils;

import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import me.shetj.simxutils.ex.DbException;

/**
 * Entry point. a(Application) keeps the context the database folder is taken from (the app calls
 * it once in WeikeApplicationLike); the other a(...) open a database and return its manager:
 * (name, version) and (Class, name, version) in the app's databases folder, (name, dir, version)
 * and (Class, name, dir, version) in the given folder. The file is name + ".db"; the Class is the
 * model whose table is made at once. One manager is kept per file. The version is stored in the
 * file; tables are kept across versions and gain the columns their models add.
 */
public class b {

    private static Context context;
    private static final Map<String, a> MANAGERS = new HashMap<>();

    public static void a(Application application) {
        context = application;
    }

    public static a a(String name, int version) {
        return open(new File(databaseDir(), fileName(name)), version);
    }

    public static a a(Class<?> table, String name, int version) {
        return withTable(a(name, version), table);
    }

    public static a a(String name, String dir, int version) {
        return open(new File(dir, fileName(name)), version);
    }

    public static a a(Class<?> table, String name, String dir, int version) {
        return withTable(a(name, dir, version), table);
    }

    private static a withTable(a manager, Class<?> table) {
        try {
            manager.table(table);
        } catch (DbException e) {
            throw new IllegalStateException(e);
        }
        return manager;
    }

    private static synchronized a open(File file, int version) {
        String key = file.getAbsolutePath();
        a manager = MANAGERS.get(key);
        if (manager == null) {
            File parent = file.getParentFile();
            if (parent != null) parent.mkdirs();
            SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
            if (db.getVersion() != version) db.setVersion(version);
            manager = new a(db);
            MANAGERS.put(key, manager);
        }
        return manager;
    }

    private static File databaseDir() {
        if (context == null) throw new IllegalStateException("me.shetj.simxutils.b.a(Application) has not been called");
        return context.getDatabasePath("x").getParentFile();
    }

    private static String fileName(String name) {
        return name.endsWith(".db") ? name : name + ".db";
    }
}
