package com.calvonia.lecture.model;

import me.shetj.simxutils.db.annotation.Column;
import me.shetj.simxutils.db.annotation.Table;

/**
 * How many times the take-discuss prompt has been shown for one lecture to one account; a row of
 * the local database that TakeDiscussDBController reads and writes.
 */
@Table(name = "takeDiscussCount")
public class TakeDiscussCount {
    @Column(name = "id", isId = true)
    private int id;

    @Column(name = "lecture_id")
    private int lectureId;

    @Column(name = "account")
    private int accountId;

    @Column(name = "count")
    private int count;

    public void setLectureId(int lectureId) {
        this.lectureId = lectureId;
    }

    public void setAccountId(int accountId) {
        this.accountId = accountId;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
