package com.calvonia.record.model;

import me.shetj.simxutils.db.annotation.Column;
import me.shetj.simxutils.db.annotation.Table;

/**
 * Marks one recording as sent to one lecture by one user, so a recording is listed as sent there.
 * Stored by SendRecordDbUtils; the record id is the recording's audio path.
 */
@Table(name = "SendRecord")
public class SendRecord {

    @Column(name = "id", isId = true)
    private int id;

    @Column(name = "user_id")
    private String user_id;

    @Column(name = "recordId")
    private String record_id;

    @Column(name = "lectureId")
    private String lectureId;

    public SendRecord() {
    }

    public SendRecord(String user_id, String record_id, String lectureId) {
        this.user_id = user_id;
        this.record_id = record_id;
        this.lectureId = lectureId;
    }

    public int getId() {
        return id;
    }

    public String getUser_id() {
        return user_id;
    }

    public String getRecord_id() {
        return record_id;
    }

    public String getLectureId() {
        return lectureId;
    }
}
