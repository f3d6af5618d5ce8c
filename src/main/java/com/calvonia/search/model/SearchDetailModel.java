/*
 * Plain data holder for one entry of SearchResultModel's records list: private fields, each read
 * and written through an unchecked getter and setter pair named after the field.
 */
package com.calvonia.search.model;

import com.calvonia.lecture.model.LimitMoneyModel;

public class SearchDetailModel {
    /**
     * String fields such as this stay null until their setter is called; no default is applied.
     */
    private String cover_url;
    /**
     * Numeric fields read zero when never set, except nominal_money.
     */
    private int id;
    private String name;
    private int verify_type;
    private int lecture_count;
    private int popular;
    private int money;
    /**
     * Starts at -1 instead of 0, so a record whose setter was never called reads back -1 and can
     * be told apart from one explicitly set to zero.
     */
    private int nominal_money = -1;
    private int audio_length;
    private String lecture_mode;
    private String image_mode;
    /**
     * Held as a long, unlike the int counters, so values beyond the int range fit; this class does
     * not fix a unit.
     */
    private long start_timestamp;
    private int fans_count;
    private String description;
    private String lecture_type;
    /**
     * The boolean fields carry an is_ prefix themselves, so their getters are named isIs_relay,
     * isIs_adsense and isIs_cost_fix.
     */
    private boolean is_relay;
    private boolean is_adsense;
    private boolean need_money;
    private boolean is_cost_fix;
    /**
     * A reference to another model that stays null unless setLimit_money is called, so readers
     * must check it before use.
     */
    private LimitMoneyModel limit_money;

    private String small_avatar_url;

    public String getCover_url() {
        return cover_url;
    }

    public void setCover_url(String cover_url) {
        this.cover_url = cover_url;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getVerify_type() {
        return verify_type;
    }

    public void setVerify_type(int verify_type) {
        this.verify_type = verify_type;
    }

    public int getLecture_count() {
        return lecture_count;
    }

    public void setLecture_count(int lecture_count) {
        this.lecture_count = lecture_count;
    }

    public int getPopular() {
        return popular;
    }

    public void setPopular(int popular) {
        this.popular = popular;
    }

    public int getMoney() {
        return money;
    }

    public void setMoney(int money) {
        this.money = money;
    }

    public int getAudio_length() {
        return audio_length;
    }

    public void setAudio_length(int audio_length) {
        this.audio_length = audio_length;
    }

    public String getLecture_mode() {
        return lecture_mode;
    }

    public void setLecture_mode(String lecture_mode) {
        this.lecture_mode = lecture_mode;
    }

    public String getImage_mode() {
        return image_mode;
    }

    public void setImage_mode(String image_mode) {
        this.image_mode = image_mode;
    }

    public long getStart_timestamp() {
        return start_timestamp;
    }

    public void setStart_timestamp(long start_timestamp) {
        this.start_timestamp = start_timestamp;
    }

    public int getFans_count() {
        return fans_count;
    }

    public void setFans_count(int fans_count) {
        this.fans_count = fans_count;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getLecture_type() {
        return lecture_type;
    }

    public void setLecture_type(String lecture_type) {
        this.lecture_type = lecture_type;
    }

    /**
     * Returns the raw flag, which is false when never set.
     */
    public boolean isIs_relay() {
        return is_relay;
    }

    public void setIs_relay(boolean is_relay) {
        this.is_relay = is_relay;
    }

    public boolean isIs_adsense() {
        return is_adsense;
    }

    public void setIs_adsense(boolean is_adsense) {
        this.is_adsense = is_adsense;
    }

    public boolean isNeed_money() {
        return need_money;
    }

    public void setNeed_money(boolean need_money) {
        this.need_money = need_money;
    }

    /**
     * Returns -1 when never set, because of the field initializer.
     */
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

    /**
     * May return null; see the field.
     */
    public LimitMoneyModel getLimit_money() {
        return limit_money;
    }

    public void setLimit_money(LimitMoneyModel limit_money) {
        this.limit_money = limit_money;
    }

    public String getSmall_avatar_url() {
        return small_avatar_url;
    }

    public void setSmall_avatar_url(String small_avatar_url) {
        this.small_avatar_url = small_avatar_url;
    }
}
