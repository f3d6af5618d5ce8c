/*
 * Opens and manages one SQLite database holding three tables: immessage, recordmessage and
 * bgplayerlecture. Callers reach it only through getInstance. SQLiteOpenHelper calls onCreate on
 * first open and onUpgrade when the stored version is below DATABASE_VERSION. An upgrade from any
 * older version clears the AppCache, drops all three tables and builds them again, so all local
 * rows are lost. A downgrade leaves the schema as it is.
 */
package com.calvonia.database;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.calvonia.WeikeApplicationLike;
import com.calvonia.AppCache;

public class WeikeDatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "calvonia.db";

    /**
     * Raising this number makes the next open wipe and rebuild every table through migrate.
     */
    private static final int DATABASE_VERSION = 7;

    /**
     * volatile makes the fully built helper visible to other threads in the double-checked
     * getInstance.
     */
    private static volatile WeikeDatabaseHelper instance;

    private WeikeDatabaseHelper() {
        // The application context is used, so the helper holds no short-lived context for its
        // whole life.
        super(WeikeApplicationLike.getContext(), DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Double-checked locking: the lock is taken only while instance is still null, and the second
     * check stops two threads from each building one.
     */
    public static WeikeDatabaseHelper getInstance() {
        if (instance == null) {
            synchronized (WeikeDatabaseHelper.class) {
                if (instance == null) {
                    instance = new WeikeDatabaseHelper();
                }
            }
        }

        return instance;
    }
    @Override
    public void onCreate(SQLiteDatabase db) {
        createTables(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        migrate(db, oldVersion, newVersion);
    }

    /**
     * Left empty, it replaces SQLiteOpenHelper's default, which throws on a downgrade, so an older
     * build opens a newer file without changing it.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    private void migrate(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Called only from onUpgrade, where the old version is below the new one.
        if (oldVersion > newVersion) {
            return;
        }

        // The cache is cleared first, so no cached values remain for rows the drop is about to
        // remove.
        AppCache.clearAll();
        dropTables(db);
        createTables(db);
    }

    private void dropTables(SQLiteDatabase db) {
        StringBuilder sb = new StringBuilder();

        sb.append("DROP TABLE IF EXISTS ");
        sb.append("immessage");
        db.execSQL(sb.toString());
        sb.delete(0, sb.length());

        sb.append("DROP TABLE IF EXISTS ");
        sb.append("recordmessage");
        db.execSQL(sb.toString());
        sb.delete(0, sb.length());

        sb.append("DROP TABLE IF EXISTS ");
        sb.append("bgplayerlecture");
        db.execSQL(sb.toString());
    }

    /**
     * IF NOT EXISTS lets this run safely right after dropTables and also on first creation.
     */
    private void createTables(SQLiteDatabase db) {
        StringBuilder sb = new StringBuilder();
        /**** 创建immessage表 ****/
        sb.append("CREATE TABLE IF NOT EXISTS ");
        sb.append("immessage");
        sb.append("(");
        sb.append("_id");
        // INTEGER PRIMARY KEY makes _id the rowid, so SQLite assigns it on each insert; none of
        // the writers set it.
        sb.append(" INTEGER PRIMARY KEY,");
        sb.append("id");
        sb.append(" INTEGER,");
        sb.append("lecture_id");
        sb.append(" INTEGER,");
        sb.append("timestamp");
        sb.append(" INTEGER");
        sb.append(")");
        db.execSQL(sb.toString());
        sb.delete(0, sb.length());

        /**** 创建recordmessage表 ****/
        sb.append("CREATE TABLE IF NOT EXISTS ");
        sb.append("recordmessage");
        sb.append("(");
        sb.append("_id");
        sb.append(" INTEGER PRIMARY KEY,");
        sb.append("lecture_id");
        sb.append(" INTEGER,");
        sb.append("filename");
        sb.append(" TEXT,");
        sb.append("duration");
        sb.append(" INTEGER,");
        sb.append("reply_content");
        sb.append(" TEXT,");
        sb.append("ts_long");
        sb.append(" INTEGER,");
        sb.append("ts");
        // DOUBLE gets REAL affinity in SQLite, so ts keeps its fraction.
        sb.append(" DOUBLE");
        sb.append(")");

        db.execSQL(sb.toString());
        sb.delete(0, sb.length());

        /**** 创建bgplayerlecture表 ****/
        sb.append("CREATE TABLE IF NOT EXISTS ");
        sb.append("bgplayerlecture");
        sb.append("(");
        sb.append("_id");
        sb.append(" INTEGER PRIMARY KEY,");
        sb.append("lecture_id");
        sb.append(" INTEGER,");
        sb.append("lecture_cover");
        sb.append(" TEXT,");
        sb.append("lecture_name");
        sb.append(" TEXT,");
        sb.append("ts");
        // LONG matches none of SQLite's type keywords, so this column gets NUMERIC affinity and
        // the integer milliseconds are stored as integers.
        sb.append(" LONG,");
        sb.append("lecture_type");
        sb.append(" TEXT,");
        sb.append("lecture_mode");
        sb.append(" TEXT,");
        sb.append("image_mode");
        sb.append(" TEXT");
        sb.append(")");

        db.execSQL(sb.toString());
    }
}
