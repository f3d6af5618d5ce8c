/*
 * Mutable bean for one record entry: a closed flag, name, cover, mode and type strings, money,
 * audio length, start timestamp, popularity, tags and a scheme string, each behind a getter and
 * setter with no checks or conversion.
 */
package com.calvonia.main.model;

import java.util.ArrayList;

public class HomeRecordModel {
    private boolean is_closed;// 是否结束
    private String name;// 名字
    private String cover_url;// 封面
    private String ob_mode;
    private String ob_type;// 类型
    /**
     * An int, so amounts are whole numbers in whatever unit the source uses.
     */
    private int money;// 金额
    private int audio_length;// 音频时长
    /**
     * A long, so millisecond-scale values fit; the class does not fix the unit.
     */
    private long start_timestamp;// 开始时间戳
    private int popular;// 热度
    /**
     * Null until setTags runs; getTags hands back the stored list itself, so a caller's changes to
     * it show up in this model.
     */
    private ArrayList<String> tags;// 标签
    private String scheme;


    public String getOb_mode() {
        return ob_mode;
    }

    public void setOb_mode(String ob_mode) {
        this.ob_mode = ob_mode;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getScheme() {
        return scheme;
    }

    public void setScheme(String scheme) {
        this.scheme = scheme;
    }

    public String getOb_type() {
        return ob_type;
    }

    public void setOb_type(String ob_type) {
        this.ob_type = ob_type;
    }

    public String getCover_url() {
        return cover_url;
    }

    public void setCover_url(String cover_url) {
        this.cover_url = cover_url;
    }

    public int getMoney() {
        return money;
    }

    public void setMoney(int money) {
        this.money = money;
    }

    public int getPopular() {
        return popular;
    }

    public void setPopular(int popular) {
        this.popular = popular;
    }

    public ArrayList<String> getTags() {
        return tags;
    }

    public void setTags(ArrayList<String> tags) {
        this.tags = tags;
    }

    public long getStart_timestamp() {
        return start_timestamp;
    }

    public void setStart_timestamp(long start_timestamp) {
        this.start_timestamp = start_timestamp;
    }

    /**
     * The getter keeps the isIs_ prefix built from the field name is_closed.
     */
    public boolean isIs_closed() {
        return is_closed;
    }

    public void setIs_closed(boolean is_closed) {
        this.is_closed = is_closed;
    }

    public int getAudio_length() {
        return audio_length;
    }

    public void setAudio_length(int audio_length) {
        this.audio_length = audio_length;
    }
}
