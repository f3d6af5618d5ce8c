/*
 * Keeps a small local SQLite record of three kinds of data: saved chat message ids per lecture,
 * recorded voice replies waiting on a lecture, and lectures kept for background playback. All data
 * goes through the single WeikeDatabaseHelper. Each public method opens its own database handle,
 * does its work, and closes the handle before returning, so callers share no open cursor or
 * transaction. Write methods wrap their statements in a transaction, so a failure part-way leaves
 * the table as it was. Voice replies are later matched back to chat messages through a millisecond
 * copy of their timestamp.
 */
package com.calvonia.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.calvonia.AppCache;
import com.calvonia.base.model.BaseLectureModel;
import com.calvonia.classroom.helper.AudioAttachment;
import com.calvonia.classroom.model.IMMessage;
import com.calvonia.classroom.model.Meta;
import com.calvonia.player.model.BgPlayerModel;
import com.util.storage.DirTypes;
import com.util.storage.StorageUtil;

import java.util.ArrayList;
import java.util.List;

public class LocalDataManager {

    /**
     * The holder class is initialised by the JVM on first access, so the single instance is built
     * lazily and only once, with no locking here.
     */
    public static LocalDataManager getInstance() {
        return LocalDataManager.InstanceHolder.instance;
    }

    public void saveIMMessage(IMMessage message) {
        // When storage is low the message is dropped silently and the caller is not told.
        if (!StorageUtil.hasEnoughSpace(DirTypes.FILE, true)) {
            return;
        }

        SQLiteDatabase db = WeikeDatabaseHelper.getInstance().getWritableDatabase();
        db.beginTransaction();
        // Any exception skips setTransactionSuccessful, so endTransaction rolls the insert back
        // and the caller still gets no signal.
        try {
            db.insert("immessage", null, buildIMMessageValues(message));
            db.setTransactionSuccessful();
        } catch (Exception e) {
        } finally {
            db.endTransaction();
            db.close();
        }
    }

    /**
     * Only the message id and lecture id are kept; timestamp is the local save time, not the
     * message's own time, and getMessageIds orders by it.
     */
    private ContentValues buildIMMessageValues(IMMessage message) {
        if (message == null) {
            return null;
        }

        ContentValues values = new ContentValues();
        values.put("id", message.getId());
        values.put("lecture_id", message.getLecture_id());
        values.put("timestamp", System.currentTimeMillis());
        return values;
    }

    /**
     * Returns saved message ids for one lecture, oldest save first, so the list follows insertion
     * order; returns null only when the query yields no cursor.
     */
    public List<Integer> getMessageIds(int lectureId) {
        List<Integer> list = new ArrayList<>();
        SQLiteDatabase db = WeikeDatabaseHelper.getInstance().getReadableDatabase();
        Cursor cursor = db.query("immessage", null, "lecture_id=?", new String[]{lectureId + ""}, null, null, "timestamp ASC");
        if (cursor != null) {
            // On an empty result moveToFirst leaves the cursor after the last row, so the loop is
            // skipped and an empty list is returned.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                int index = cursor.getColumnIndex("id");
                // If the id column were missing each row would add -1 instead of throwing.
                int id = index != -1 ? cursor.getInt(index) : -1;
                list.add(id);
                cursor.moveToNext();
            }
            cursor.close();
            db.close();
            return list;
        }
        db.close();
        return null;
    }

    /**
     * id has no unique constraint, so a message saved twice has two rows; only the first row is
     * read, which is enough to answer yes or no.
     */
    public boolean containsMessage(int messageId) {
        SQLiteDatabase db = WeikeDatabaseHelper.getInstance().getReadableDatabase();
        Cursor cursor = db.query("immessage", null, "id=?", new String[]{messageId + ""}, null, null, null);
        boolean find = false;
        if (cursor != null) {
            cursor.moveToFirst();
            int id = -1;
            if (!cursor.isAfterLast()) {
                int index = cursor.getColumnIndex("id");
                id = index != -1 ? cursor.getInt(index) : -1;
            }
            cursor.close();
            db.close();
            // A messageId of -1 always gives false, because -1 is also the value used for "no
            // row".
            if (id != -1 && id == messageId)
                find = true;

            return find;
        }
        db.close();
        return false;
    }

    /**
     * All three tables are emptied in one transaction: if one delete throws, none of them is
     * emptied.
     */
    public void clearAllTables() {
        SQLiteDatabase db = WeikeDatabaseHelper.getInstance().getWritableDatabase();
        try {
            db.beginTransaction();
            db.delete("immessage", null, null);
            db.delete("recordmessage", null, null);
            db.delete("bgplayerlecture", null, null);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
            db.close();
        }
    }

    /**
     * ============================== 保存录音回复消息 ================================
     **/

    public void saveRecordMessage(int lectureId, String recordAttachmentFilename, long duration, String replyContent, double ts) {
        // Unlike the other writers there is no storage check and no catch, so an insert failure
        // rolls back in finally and the exception reaches the caller.
        SQLiteDatabase db = WeikeDatabaseHelper.getInstance().getWritableDatabase();
        try {
            db.beginTransaction();
            ContentValues values = new ContentValues();
            values.put("lecture_id", lectureId);
            values.put("filename", recordAttachmentFilename);
            values.put("duration", duration);
            // A null reply is stored as an empty string; buildRecordMessage treats empty as "no
            // reply".
            values.put("reply_content", replyContent == null ? "" : replyContent);
            values.put("ts", ts);
            // ts is in seconds with a fraction; e.g. ts 1.5234 gives ts_long 1523. The integer
            // copy gives an exact key for the IN query in deleteRecordMessagesByTimestamp, which a
            // double comparison would not.
            values.put("ts_long", (long)(ts * 1000));// 该值为ts扩大1000倍之后产生的，用于比较、查询
            db.insert("recordmessage", null, values);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.close();
        }
    }

    public void deleteRecordMessage(String filename) {
        // A null or empty filename is a no-op, so it can never match rows with an empty filename.
        if (TextUtils.isEmpty(filename)) {
            return;
        }

        SQLiteDatabase db = WeikeDatabaseHelper.getInstance().getWritableDatabase();
        db.beginTransaction();
        try {
            // Every row with this filename is removed, even if more than one lecture holds it.
            db.delete("recordmessage", "filename=?", new String[] {String.valueOf(filename)});
            db.setTransactionSuccessful();
        } catch (Exception e) {

        } finally {
            db.endTransaction();
            db.close();
        }
    }

    /**
     * Deletes the recorded replies whose ts_long matches a given message's timestamp, across all
     * lectures, in one statement. An empty or null list returns before the database is opened.
     */
    public void deleteRecordMessagesByTimestamp(ArrayList<IMMessage> messages) {
        if (messages == null || messages.size() == 0) {
            return;
        }

        SQLiteDatabase db = WeikeDatabaseHelper.getInstance().getWritableDatabase();
        db.beginTransaction();

        StringBuilder sb = new StringBuilder();
        try {
            sb.append("delete from ");
            sb.append("recordmessage");
            sb.append(" where ");
            sb.append("ts_long");
            sb.append(" in (");
            int size = messages.size();
            for (int i = 0; i < size; i++) {
                IMMessage message = messages.get(i);
                // The same seconds-to-milliseconds cast as in saveRecordMessage is used, so values
                // match; e.g. timestamps 1.5 and 2.25 give "delete from recordmessage where
                // ts_long in (1500,2250)". The values are plain longs, so no quoting is needed.
                sb.append((long)(message.getTimestamp() * 1000));
                if (i != size - 1) {
                    sb.append(",");
                }
            }

            sb.append(")");

            db.execSQL(sb.toString());

            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
            db.close();
        }
    }

    /**
     * Rebuilds each stored reply of one lecture as a voice IMMessage. No ORDER BY is given, so
     * rows come back in SQLite's own order. The transaction is never marked successful, but it
     * only reads, so nothing is lost when it ends.
     */
    public ArrayList<IMMessage> getRecordMessages(int lectureId) {
        ArrayList<IMMessage> list = new ArrayList<>();
        SQLiteDatabase db = WeikeDatabaseHelper.getInstance().getWritableDatabase();
        try {
            db.beginTransaction();
            Cursor cursor = db.query("recordmessage", null, "lecture_id=?", new String[]{String.valueOf(lectureId)}, null, null, null);
            if (cursor != null) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    IMMessage message = buildRecordMessage(lectureId, cursor);

                    list.add(message);
                    cursor.moveToNext();
                }
                cursor.close();
            }
        } finally {
            db.endTransaction();
            db.close();
        }
        return list;
    }

    /**
     * Turns the current cursor row into a message; the caller must have the cursor on a valid row.
     * Column indexes are looked up by name, so the order of columns in the table does not matter.
     */
    private IMMessage buildRecordMessage(int lectureId, Cursor cursor) {
        if (cursor == null) {
            return null;
        }
        String filename = cursor.getString(cursor.getColumnIndex("filename"));

        IMMessage message = new IMMessage();
        long duration = cursor.getLong(cursor.getColumnIndex("duration"));
        String replyContent = cursor.getString(cursor.getColumnIndex("reply_content"));
        Double ts = cursor.getDouble(cursor.getColumnIndex("ts"));

        AudioAttachment attachment = new AudioAttachment();
        // Only the filename is stored; the full path is rebuilt from the audio directory each
        // time, so it follows any change in where StorageUtil keeps audio.
        attachment.setPath(StorageUtil.getFilePath(filename, DirTypes.AUDIO));
        attachment.setName(filename);
        attachment.setLength(duration);
        message.setMeta(new Meta());
        if (!TextUtils.isEmpty(replyContent)) {
            message.getMeta().setReply(replyContent);
        }
        // Type, status and account are not stored in the table, so every rebuilt message gets
        // these fixed values and the account cached at read time.
        message.setType("voice");// 类型
        message.setMsgStatus(259);
        message.setAccount(AppCache.getAccount());
        // The duration is set on both the meta and the attachment, from the same column.
        message.getMeta().setLength(duration);
        message.setAttachment(attachment);
        message.setLecture_id(lectureId);
        // Restoring the same double lets a message passed later to deleteRecordMessagesByTimestamp
        // hit this row through ts_long.
        message.setTimestamp(ts);

        return message;
    }

    /**
     * Empties only recordmessage; the other two tables are untouched.
     */
    public void clearRecordMessages() {
        SQLiteDatabase db = WeikeDatabaseHelper.getInstance().getWritableDatabase();
        try {
            db.beginTransaction();
            db.delete("recordmessage", null, null);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
            db.close();
        }
    }

    /**
     * ============================== 保存开启后台模式的课程 ================================
     **/

    public void saveBgPlayerLecture(BgPlayerModel model) {
        // A null model returns before the storage check and before a database handle is opened.
        if (model == null) {
            return;
        }

        insertBgPlayerLecture(model);
    }

    private void insertBgPlayerLecture(BgPlayerModel model) {
        // As in saveIMMessage, when storage is low the lecture is not saved and the caller is not
        // told.
        if (!StorageUtil.hasEnoughSpace(DirTypes.FILE, true)) {
            return;
        }

        SQLiteDatabase db = WeikeDatabaseHelper.getInstance().getWritableDatabase();
        db.beginTransaction();
        try {
            db.insert("bgplayerlecture", null, buildBgPlayerValues(model));
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
            db.close();
        }
    }

    /**
     * Returns every stored background-play lecture, duplicates included, in SQLite's natural
     * order; null only when the query gives no cursor.
     */
    public List<BgPlayerModel> getBgPlayerLectures() {
        List<BgPlayerModel> list = new ArrayList<>();
        SQLiteDatabase db = WeikeDatabaseHelper.getInstance().getReadableDatabase();
        Cursor cursor = db.query("bgplayerlecture", null, null, null, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                list.add(readBgPlayerModel(cursor));
                cursor.moveToNext();
            }
            cursor.close();
            db.close();
            return list;
        }
        db.close();
        return null;
    }

    /**
     * Adds a batch of lectures to the same table saveBgPlayerLecture writes to, each stamped with
     * the current time. Null or empty input returns before any storage check.
     */
    public void saveLectures(List<BaseLectureModel> models) {
        if (models == null || models.size() == 0) {
            return;
        }

        if (!StorageUtil.hasEnoughSpace(DirTypes.FILE, true)) {
            return;
        }

        SQLiteDatabase db = WeikeDatabaseHelper.getInstance().getWritableDatabase();
        db.beginTransaction();
        // The batch runs in one transaction, so an exception on any insert leaves none of the rows
        // in the table.
        try {
            for (BaseLectureModel model : models) {
                ContentValues values = buildLectureValues(model);
                // Null entries in the list give null values and are skipped; the rest still go in.
                if (values != null)
                    db.insert("bgplayerlecture", null, values);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
            db.close();
        }
    }

    /**
     * Empties only bgplayerlecture, in its own transaction.
     */
    public void clearBgPlayerLectures() {
        SQLiteDatabase db = WeikeDatabaseHelper.getInstance().getWritableDatabase();
        try {
            db.beginTransaction();
            db.delete("bgplayerlecture", null, null);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
            db.close();
        }
    }

    private ContentValues buildBgPlayerValues(BgPlayerModel model) {
        if (model == null) {
            return null;
        }

        ContentValues values = new ContentValues();
        values.put("lecture_id", model.getLectureId());
        values.put("lecture_name", model.getLectureName());
        values.put("lecture_cover", model.getCover());
        // The model's own ts is kept here, unlike buildLectureValues, which stamps the current
        // time.
        values.put("ts", model.getTs());
        values.put("lecture_type", model.getLectureType());
        values.put("lecture_mode", model.getLectureMode());
        values.put("image_mode", model.getImageMode());
        return values;
    }

    /**
     * Maps a lecture model to the bgplayerlecture columns; ts is the save time in milliseconds, as
     * System.currentTimeMillis gives it.
     */
    private ContentValues buildLectureValues(BaseLectureModel model) {
        if (model == null) {
            return null;
        }

        ContentValues values = new ContentValues();
        values.put("lecture_id", model.getId());
        values.put("lecture_name", model.getName());
        values.put("lecture_cover", model.getCover_url());
        values.put("ts", System.currentTimeMillis());
        values.put("lecture_type", model.getLecture_type());
        values.put("lecture_mode", model.getLecture_mode());
        values.put("image_mode", model.getImage_mode());
        return values;
    }

    /**
     * Builds a model from the current row; a missing column gives 0 for numbers or "" for text
     * instead of an error.
     */
    private BgPlayerModel readBgPlayerModel(Cursor cursor) {
        if (cursor == null) {
            return null;
        }
        int lectureId;
        String lectureName, lectureCover;
        long timestamp;
        String lectureType;
        String lectureMode;
        String imageMode;

        int index = cursor.getColumnIndex("lecture_id");
        lectureId = index == -1 ? 0 : cursor.getInt(index);
        index = cursor.getColumnIndex("lecture_name");
        lectureName = index == -1 ? "" : cursor.getString(index);
        index = cursor.getColumnIndex("lecture_cover");
        lectureCover = index == -1 ? "" : cursor.getString(index);
        index = cursor.getColumnIndex("ts");
        timestamp = index == -1 ? 0l : cursor.getLong(index);
        index = cursor.getColumnIndex("lecture_type");
        lectureType = index == -1 ? "" : cursor.getString(index);
        index = cursor.getColumnIndex("lecture_mode");
        lectureMode = index == -1 ? "" : cursor.getString(index);
        index = cursor.getColumnIndex("image_mode");
        imageMode = index == -1 ? "" : cursor.getString(index);

        BgPlayerModel bgPlayerLecture = new BgPlayerModel();
        bgPlayerLecture.setLectureId(lectureId);
        bgPlayerLecture.setLectureName(lectureName);
        bgPlayerLecture.setCover(lectureCover);
        bgPlayerLecture.setTs(timestamp);
        bgPlayerLecture.setLectureType(lectureType);
        bgPlayerLecture.setLectureMode(lectureMode);
        bgPlayerLecture.setImageMode(imageMode);

        return bgPlayerLecture;
    }

    /**
     * Not loaded until getInstance first reads it, which is what makes the instance lazy.
     */
    private static class InstanceHolder {
        private static final LocalDataManager instance = new LocalDataManager();
    }
}
