package com.calvonia.main.model;

/**
 * An ad slot from the app config (profile ad, home button, quality button): an image, the link it
 * opens and the window start_time..expire_time (milliseconds) in which it may be shown.
 */
public class AdsModel {
    private int id;
    private String img_url;
    private String target;
    private long start_time;
    private long expire_time;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getImg_url() {
        return img_url;
    }

    public void setImg_url(String img_url) {
        this.img_url = img_url;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public long getStart_time() {
        return start_time;
    }

    public void setStart_time(long start_time) {
        this.start_time = start_time;
    }

    public long getExpire_time() {
        return expire_time;
    }

    public void setExpire_time(long expire_time) {
        this.expire_time = expire_time;
    }
}
