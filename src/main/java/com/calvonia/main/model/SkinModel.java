/*
 * Describes a downloadable resource: a URL, an md5 string, start and expiry times as longs, and a
 * list of integers named ignore_version. Every field has a plain getter and setter with no checks.
 */
package com.calvonia.main.model;

import java.util.List;

public class SkinModel {

    private long expire_time;
    private String md5;
    private long start_time;
    private String url;
    /**
     * ignore_version is null until set, and the getter returns the stored list itself, so a caller
     * that edits it changes this model.
     */
    private List<Integer> ignore_version ;

    public long getExpire_time() {
        return expire_time;
    }

    public void setExpire_time(long expire_time) {
        this.expire_time = expire_time;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public long getStart_time() {
        return start_time;
    }

    public void setStart_time(long start_time) {
        this.start_time = start_time;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public List<Integer> getIgnore_version() {
        return ignore_version;
    }

    public void setIgnore_version(List<Integer> ignore_version) {
        this.ignore_version = ignore_version;
    }
}
