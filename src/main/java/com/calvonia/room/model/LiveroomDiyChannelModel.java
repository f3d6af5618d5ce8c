/*
 * Holds a channel's settings as private fields, each with a getter and setter and no checks. Only
 * the cost-fix accessors do any logic. Every field starts at its Java default: zero for ints,
 * false for booleans and null for strings. Unlike LiveroomChannelModel, this class extends
 * nothing, and nominal_money starts at 0.
 */
package com.calvonia.room.model;

public class LiveroomDiyChannelModel {

    private int id;
    private String title;
    private String sid;
    private boolean is_new_resell;

    private int liveroom_id;
    private String subtitle;
    private String cover_url;
    private boolean is_relay;
    private String description;
    /**
     * need_money is a boolean here, while LiveroomDiyLectureModel stores its need_money as an int.
     */
    private boolean need_money;
    /**
     * Stored as an int but read back only as a boolean through getIs_cost_fix, so no accessor
     * returns the raw number.
     */
    private int is_cost_fix;
    private String channel_type;
    private int price;
    private int popular;
    private int lecture_count;
    private boolean is_resell_center;
    private boolean is_preffered;
    /**
     * Defaults to 0, so an unset value reads the same as an explicit 0, unlike the -1 default in
     * LiveroomChannelModel.
     */
    private int nominal_money;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSid() {
        return sid;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public boolean isIs_new_resell() {
        return is_new_resell;
    }

    public void setIs_new_resell(boolean is_new_resell) {
        this.is_new_resell = is_new_resell;
    }

    public int getLiveroom_id() {
        return liveroom_id;
    }

    public void setLiveroom_id(int liveroom_id) {
        this.liveroom_id = liveroom_id;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getCover_url() {
        return cover_url;
    }

    public void setCover_url(String cover_url) {
        this.cover_url = cover_url;
    }

    public boolean isIs_relay() {
        return is_relay;
    }

    public void setIs_relay(boolean is_relay) {
        this.is_relay = is_relay;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isNeed_money() {
        return need_money;
    }

    public void setNeed_money(boolean need_money) {
        this.need_money = need_money;
    }

    /**
     * True only when the stored value is exactly 1: 1 gives true, while 0, 2 or -1 all give false.
     * The getter returns a boolean while the setter takes an int, so a value read here cannot be
     * passed straight back to setIs_cost_fix.
     */
    public boolean getIs_cost_fix() {
        return is_cost_fix == 1;
    }

    public void setIs_cost_fix(int is_cost_fix) {
        this.is_cost_fix = is_cost_fix;
    }

    public String getChannel_type() {
        return channel_type;
    }

    public void setChannel_type(String channel_type) {
        this.channel_type = channel_type;
    }

    public int getPrice() {
        return price;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    public int getPopular() {
        return popular;
    }

    public void setPopular(int popular) {
        this.popular = popular;
    }

    public int getLecture_count() {
        return lecture_count;
    }

    public void setLecture_count(int lecture_count) {
        this.lecture_count = lecture_count;
    }

    public boolean isIs_resell_center() {
        return is_resell_center;
    }

    public void setIs_resell_center(boolean is_resell_center) {
        this.is_resell_center = is_resell_center;
    }

    public boolean isIs_preffered() {
        return is_preffered;
    }

    public void setIs_preffered(boolean is_preffered) {
        this.is_preffered = is_preffered;
    }

    public int getNominal_money() {
        return nominal_money;
    }

    public void setNominal_money(int nominal_money) {
        this.nominal_money = nominal_money;
    }

}
