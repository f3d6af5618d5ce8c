/*
 * Holds the display data for one recommended item: its name, cover, type, start time, lecture
 * mode, audio length, lecture count, several price fields and a status text. Every accessor only
 * stores or returns its field as given, with no validation. Through MultipleItem the class also
 * reports a constant item type. No method reads another field, so nothing here enforces agreement
 * between related values such as need_money and the prices.
 */
package com.calvonia.order.model;

import com.calvonia.network.MultipleItem;

public class RecommendModel implements MultipleItem {

    private int id;
    private String name;
    private String cover_url;
    private String type;
    private long start_timestamp;
    private String lecture_mode;
    private int audio_length;
    private int lecture_count;
    private int money;
    /**
     * Starts at -1 while every other number starts at 0, so an item never given a nominal price
     * reads back as -1 rather than as a zero price.
     */
    private int nominal_money = -1;

    public long getStart_timestamp() {
        return start_timestamp;
    }

    public void setStart_timestamp(long start_timestamp) {
        this.start_timestamp = start_timestamp;
    }

    public String getLecture_mode() {
        return lecture_mode;
    }

    public void setLecture_mode(String lecture_mode) {
        this.lecture_mode = lecture_mode;
    }

    public int getAudio_length() {
        return audio_length;
    }

    public void setAudio_length(int audio_length) {
        this.audio_length = audio_length;
    }

    public int getLecture_count() {
        return lecture_count;
    }

    public void setLecture_count(int lecture_count) {
        this.lecture_count = lecture_count;
    }

    public int getMoney() {
        return money;
    }

    public void setMoney(int money) {
        this.money = money;
    }

    public String getCover_url() {
        return cover_url;
    }

    public void setCover_url(String cover_url) {
        this.cover_url = cover_url;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    private int popular;
    /**
     * The price here is a string, held alongside the int fields money and nominal_money; this
     * class converts nothing between them.
     */
    private String lecture_money;
    private boolean need_money;
    private boolean is_cost_fix;
    /**
     * Display text stored as given; nothing here derives it from start_timestamp or the other
     * fields.
     */
    private String current_status_display;

    public int getPopular() {
        return popular;
    }

    public void setPopular(int popular) {
        this.popular = popular;
    }

    public String getLecture_money() {
        return lecture_money;
    }

    public void setLecture_money(String lecture_money) {
        this.lecture_money = lecture_money;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public boolean isNeed_money() {
        return need_money;
    }

    public void setNeed_money(boolean need_money) {
        this.need_money = need_money;
    }

    public int getNominal_money() {
        return nominal_money;
    }

    public void setNominal_money(int nominal_money) {
        this.nominal_money = nominal_money;
    }

    public boolean isIs_cost_fix() {
        return is_cost_fix;
    }

    public void setIs_cost_fix(boolean is_cost_fix) {
        this.is_cost_fix = is_cost_fix;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getCurrent_status_display() {
        return current_status_display;
    }

    public void setCurrent_status_display(String current_status_display) {
        this.current_status_display = current_status_display;
    }

    @Override
    public int getMultipleItemType() {
        // Returns the same value, 16, for every instance, whatever its fields hold.
        return 16;
    }
}
