/*
 * Carries the data for a timed image: an image URL, a display length in seconds, an ads id, a
 * target string, and start and expiry times as longs. Every field has a plain getter and setter,
 * and none of them validate their input.
 */
package com.calvonia.main.model;

public class SplashModel {

    private String img_url;
    private long expire_time;
    /**
     * seconds is stored exactly as given; nothing here rejects zero or negative values.
     */
    private int seconds;
    private int ads_id;
    private String ads_target;
    private long start_time;

    public String getImg_url() {
        return img_url;
    }

    public void setImg_url(String img_url) {
        this.img_url = img_url;
    }

    public long getExpire_time() {
        return expire_time;
    }

    public void setExpire_time(long expire_time) {
        this.expire_time = expire_time;
    }

    public int getSeconds() {
        return seconds;
    }

    public void setSeconds(int seconds) {
        this.seconds = seconds;
    }

    public int getAds_id() {
        return ads_id;
    }

    public void setAds_id(int ads_id) {
        this.ads_id = ads_id;
    }

    public String getAds_target() {
        return ads_target;
    }

    public void setAds_target(String ads_target) {
        this.ads_target = ads_target;
    }

    public long getStart_time() {
        return start_time;
    }

    public void setStart_time(long start_time) {
        this.start_time = start_time;
    }
}
