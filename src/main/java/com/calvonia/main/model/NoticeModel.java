/*
 * Holds a notice: content, an OS type string, start and expire times as longs, and a force flag,
 * each behind a getter and setter.
 */
package com.calvonia.main.model;

public class NoticeModel {
    private String content;
    private String os_type;
    /**
     * Nothing here compares start_time with expire_time; both are stored as given.
     */
    private long expire_time;
    private long start_time;
    /**
     * Defaults to false, so a notice built without calling setForce is not forced.
     */
    private boolean force;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getOs_type() {
        return os_type;
    }

    public void setOs_type(String os_type) {
        this.os_type = os_type;
    }

    public long getExpire_time() {
        return expire_time;
    }

    public void setExpire_time(long expire_time) {
        this.expire_time = expire_time;
    }

    public long getStart_time() {
        return start_time;
    }

    public void setStart_time(long start_time) {
        this.start_time = start_time;
    }

    public boolean isForce() {
        return force;
    }

    public void setForce(boolean force) {
        this.force = force;
    }
}
