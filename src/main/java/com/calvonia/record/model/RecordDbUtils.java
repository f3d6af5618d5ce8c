/*
 * Keeps Record entries for the signed-in account in a database reached through a lazily created
 * singleton, and marks entries as released or not released. Release fills a record's otherInfo
 * with lectureType + "&&" + lectureId, sets its user_id and time, posts a TaggedValueSlot with
 * 1283 on EventBus, sends analytics events, and stores a SendRecord through SendRecordDbUtils.
 * updateNoRelease clears otherInfo and time and posts 1286. The list queries return an empty list
 * in place of null, and every DbException is caught and printed, so none reaches callers.
 */
package com.calvonia.record.model;

import android.content.Context;

import com.AppContextHolder;
import com.calvonia.AnalyticsTracker;
import com.calvonia.AppCache;
import com.calvonia.MTA;
import com.calvonia.base.event.TaggedValueSlot;
import com.calvonia.network.LectureEventReporter;
import com.util.file.FileUtil;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.FlowableOnSubscribe;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import me.shetj.simxutils.a;
import me.shetj.simxutils.ex.DbException;

import org.greenrobot.eventbus.EventBus;
import org.jetbrains.annotations.NotNull;

import com.util.log.LogUtil;

public class RecordDbUtils {

    /**
     * Declared volatile so that double-checked locking in getInstance never hands another thread a
     * partly built instance.
     */
    private static volatile RecordDbUtils instance;
    /**
     * Stays null if the constructor's call throws, because that exception is only logged.
     */
    private a dbManager;

    /**
     * Double-checked locking. The outer null test skips the lock once the instance exists, and the
     * inner test stops two threads that both passed the outer one from each building an instance.
     */
    public static RecordDbUtils getInstance() {
        if (instance == null) {
            synchronized (RecordDbUtils.class) {
                if (instance == null) {
                    instance = new RecordDbUtils();
                }
            }
        }
        return instance;
    }

    private RecordDbUtils() {
        // Any Exception here is logged with wtf and swallowed, so construction itself never fails.
        try {
            dbManager = me.shetj.simxutils.b.a(Record.class, "record", AppContextHolder.getAppDirs(), 5);
        } catch (Exception e) {
            LogUtil.wtf("Exception", e.getMessage());
        }
    }

    /**
     * The record_count event, tagged with the account id, is sent only when the database call
     * before it returns normally; a DbException skips the event.
     */
    public void save(Record record) {
        try {
            dbManager.b(record);
            HashMap<String, String> map = new HashMap<>();
            map.put("user_id", String.valueOf(AppCache.getAccount().getId()));
            MTA.trackEventWithParams("record_count", map);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    public void update(Record record) {
        try {
            dbManager.a(record);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * otherInfo becomes lectureType + "&&" + lecture_id, for example "record&&42" for
     * lectureType "record" and lecture 42.
     */
    public void updateRelease(String audio_url, int lecture_id, String lectureType) {
        Record record;
        try {
            // The call yields one Record or null. When it is null the method changes nothing and
            // sends no event or analytics, yet the SendRecord at the end is still saved.
            record = dbManager.b(Record.class).a("audio_url", "=", audio_url).f();
            if (record != null) {
                record.setOtherInfo(lectureType + "&&" + lecture_id);
                record.setUser_id("" + AppCache.getAccount().id);
                record.setTime(System.currentTimeMillis());
                dbManager.a(record);
                // Posted after the updated record has been passed back to the database handle, and
                // only on the found-record path.
                EventBus.getDefault().post(new TaggedValueSlot(1283, 1));
                HashMap<String, String> map = new HashMap<>();
                map.put("edit_true_or_false", String.valueOf(record.isUserCut()));
                map.put("bgm_true_or_false", String.valueOf(record.isUserBackgroundMusic()));
                map.put("lecture_id", String.valueOf(lecture_id));
                AnalyticsTracker.trackEvent("Android_bgm_and_edit", map);
                // The same map is reused, so create_lecture_android is sent with six keys: the
                // three above plus lecture_type, is_batch=false and use_luyin=true.
                map.put("lecture_type","record");
                map.put("is_batch",String.valueOf(false));
                map.put("use_luyin",String.valueOf(true));
                MTA.trackEventWithParams("create_lecture_android", map);

            }
        } catch (DbException e) {
            e.printStackTrace();
        }
        // Sits outside the try, so it runs even for an unknown audio_url or after a DbException.
        // SendRecordDbUtils.save skips an entry that isSave already finds.
        SendRecord save = new SendRecord("" + AppCache.getAccount().id, audio_url, "" + lecture_id);
        SendRecordDbUtils.getInstance().save(save);

    }

    /**
     * Resetting otherInfo to null puts the record back among those that getAllNoSendRecord asks
     * for. The 1286 event is posted even if update hit a DbException, since update swallows it.
     */
    public void updateNoRelease(Record record) {
        record.setOtherInfo(null);
        record.setTime(0);
        update(record);
        EventBus.getDefault().post(new TaggedValueSlot(1286, 1));
    }

    /**
     * Passes the conditions user_id = "1" and user_id = current account id, orders by id, and
     * returns an empty list, never null, when the query gives null or throws DbException.
     */
    public List<Record> getAllRecord() {

        try {
            List<Record> list = dbManager.b(Record.class).a("user_id", "=", "1").c("user_id", "=", AppCache.getAccount().id)
                    .a("id", true).g();
            if (list != null) {
                return list;
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    /**
     * Uses the same conditions and ordering as getAllRecord, plus an otherInfo = null condition
     * built with the library's sqlite helper.
     */
    public List<Record> getAllNoSendRecord() {

        try {
            List<Record> list = dbManager.b(Record.class).a("user_id", "=", "1").c("user_id", "=", AppCache.getAccount().id)
                    .a(me.shetj.simxutils.db.sqlite.c.a("otherInfo", "=", null)).a("id", true).g();
            if (list != null) {
                return list;
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    /**
     * Unlike the queries above, it passes no user_id = "1" condition and orders by saveTime rather
     * than id.
     */
    public List<Record> getAllSendRecord() {

        try {
            List<Record> list = dbManager.b(Record.class).a("otherInfo", "<>", null)
                    .b("user_id", "=", AppCache.getAccount().id).a("saveTime", true).g();
            if (list != null) {
                return list;
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    /**
     * Uses the same conditions and ordering as getAllRecord but returns a single Record, or null
     * when none is found or a DbException occurs, so callers must check for null.
     */
    public Record getLastRecord() {

        try {
            Record record = dbManager.b(Record.class).a("user_id", "=", "1").c("user_id", "=", AppCache.getAccount().id)
                    .a("id", true).f();
            if (record != null) {
                return record;
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The audio file is deleted only when the database call before it does not throw; a
     * DbException leaves the file in place.
     */
    public void del(Record record) {
        try {
            dbManager.c(record);
            FileUtil.deleteRecursive(new File(record.getAudio_url()));
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    public void clear() {
        try {
            dbManager.a(Record.class);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * Repeats the single-item release for each entry on an io() thread, so the caller returns at
     * once. lectureType is always "record", is_batch is true, and 1283 is posted once after the
     * loop rather than once per item.
     */
    public void updateRelease(Context context, @NotNull List<UploadRecord> uploadRecords) {
        Flowable.create((FlowableOnSubscribe<UploadRecord>) s -> {
            Record record;
            for (UploadRecord uploadRecord : uploadRecords) {
                String audioUrl = uploadRecord.getAudioUrl();
                int lectureId = uploadRecord.getLectureId();
                try {
                    // A DbException here skips only this item's database and analytics steps; the
                    // reports and the SendRecord below still run for it.
                    record = dbManager.b(Record.class).a("audio_url", "=", audioUrl).f();
                    if (record != null) {
                        record.setOtherInfo("record&&" + uploadRecord.getLectureId());
                        record.setUser_id("" + AppCache.getAccount().id);
                        record.setTime(System.currentTimeMillis());
                        dbManager.a(record);
                        HashMap<String, String> map = new HashMap<>();
                        map.put("edit_true_or_false", String.valueOf(record.isUserCut()));
                        map.put("bgm_true_or_false", String.valueOf(record.isUserBackgroundMusic()));
                        map.put("lecture_id", String.valueOf(lectureId));
                        AnalyticsTracker.trackEvent("Android_bgm_and_edit", map);
                        // A separate map sent only from this batch path, carrying lecture_type,
                        // lecture_id and is_batch=true under create_luyin_success_android.
                        HashMap<String, String> createEventParams = new HashMap<>();
                        createEventParams.put("lecture_type", "record");
                        createEventParams.put("lecture_id", String.valueOf(lectureId));
                        createEventParams.put("is_batch", String.valueOf(true));
                        AnalyticsTracker.trackEvent("create_luyin_success_android", createEventParams);
                        map.put("lecture_type","record");
                        map.put("is_batch",String.valueOf(true));
                        map.put("use_luyin",String.valueOf(true));
                        MTA.trackEventWithParams("create_lecture_android",map);
                    }
                } catch (DbException e) {
                    e.printStackTrace();
                }
                // Both reports go out for every item, whether or not a matching record was found.
                LectureEventReporter.reportAudioUpload(lectureId, "batch");
                LectureEventReporter.reportLectureCreated(lectureId, "audio",
                        context.getClass().getSimpleName());
                SendRecord save = new SendRecord("" + AppCache.getAccount().id, audioUrl, "" + lectureId);
                SendRecordDbUtils.getInstance().save(save);
            }
            EventBus.getDefault().post(new TaggedValueSlot(1283, 1));
        }, BackpressureStrategy.BUFFER)
                .subscribeOn(Schedulers.io())
                .subscribe();
    }


}
