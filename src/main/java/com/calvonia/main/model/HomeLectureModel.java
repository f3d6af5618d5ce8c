/*
 * Represents one lecture row for a multi-type list and builds itself from org.json through
 * formatJson. Besides the lecture fields read from JSON, it carries
 * homeLectureTypeForMultiAdapter, a row kind chosen by the caller: CategoryLectureDetail passes 0
 * for starting and 1 for recommended lectures, and addSection creates a field-less row of kind 2.
 * Each JSON value maps to a private field with a plain getter and setter.
 */
package com.calvonia.main.model;

import org.json.JSONObject;

public class HomeLectureModel{

    /**
     * Flags and numbers filled by formatJson fall back to false or 0 when their key is absent, so
     * a default cannot be told apart from a value that was actually sent.
     */
    private boolean need_money;
    private String name;
    private String url;
    private String start_time;
    /**
     * Money values are kept as strings; nothing here parses them into numbers.
     */
    private String limit_money;
    private String avatar;
    private String liveroom_name;
    /**
     * Popularity as a plain int; formatJson fills it with optInt, so a missing or non-numeric
     * value becomes 0.
     */
    private int popular;
    private String lecture_money;
    private int id;
    private boolean has_limitmoney;
    private String status;
    private String status_name;
    private String current_status_display;
    private String cover;
    private String current_status;
    private boolean need_password;
    private int audio_length;//讲座时间

    private String type;
    private String lecture_mode;
    /**
     * Row kind for the list adapter; it is 0 by default, the same value formatJson receives for
     * starting lectures, so a model built with new reads as a starting row.
     */
    private int homeLectureTypeForMultiAdapter = 0;

    public int getHomeLectureTypeForMultiAdapter() {
        return homeLectureTypeForMultiAdapter;
    }

    public void setHomeLectureTypeForMultiAdapter(int homeLectureTypeForMultiAdapter) {
        this.homeLectureTypeForMultiAdapter = homeLectureTypeForMultiAdapter;
    }

    public boolean isNeed_money() {
        return need_money;
    }

    public void setNeed_money(boolean need_money) {
        this.need_money = need_money;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getStart_time() {
        return start_time;
    }

    public void setStart_time(String start_time) {
        this.start_time = start_time;
    }

    public String getLimit_money() {
        return limit_money;
    }

    public void setLimit_money(String limit_money) {
        this.limit_money = limit_money;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getLiveroom_name() {
        return liveroom_name;
    }

    public void setLiveroom_name(String liveroom_name) {
        this.liveroom_name = liveroom_name;
    }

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

    public boolean isHas_limitmoney() {
        return has_limitmoney;
    }

    public void setHas_limitmoney(boolean has_limitmoney) {
        this.has_limitmoney = has_limitmoney;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getStatus_name() {
        return status_name;
    }

    public void setStatus_name(String status_name) {
        this.status_name = status_name;
    }

    public String getCurrent_status_display() {
        return current_status_display;
    }

    public void setCurrent_status_display(String current_status_display) {
        this.current_status_display = current_status_display;
    }

    public String getCover() {
        return cover;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public String getCurrent_status() {
        return current_status;
    }

    public void setCurrent_status(String current_status) {
        this.current_status = current_status;
    }

    public boolean isNeed_password() {
        return need_password;
    }

    public void setNeed_password(boolean need_password) {
        this.need_password = need_password;
    }

    public int getAudio_length() {
        return audio_length;
    }

    public void setAudio_length(int audio_length) {
        this.audio_length = audio_length;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getLecture_mode() {
        return lecture_mode;
    }

    public void setLecture_mode(String lecture_mode) {
        this.lecture_mode = lecture_mode;
    }

    /**
     * Returns null for null input; otherwise every field comes from an opt lookup, so an absent or
     * mistyped key gives 0, false or an empty string rather than an exception.
     */
    public static HomeLectureModel formatJson(JSONObject jsonObject, int type) {
        if (jsonObject == null) {
            return null;
        }
        HomeLectureModel bannerModel = new HomeLectureModel();
        // The kind is set from the argument before any JSON field and is the only value not taken
        // from the object; for example, formatJson(obj, 1) yields a row of kind 1 whatever obj
        // holds.
        bannerModel.setHomeLectureTypeForMultiAdapter(type);
        bannerModel.setNeed_money(jsonObject.optBoolean("need_money"));
        bannerModel.setName(jsonObject.optString("name"));
        bannerModel.setUrl(jsonObject.optString("url"));
        // start_time stays the string as sent; no date parsing happens here.
        bannerModel.setStart_time(jsonObject.optString("start_time"));
        bannerModel.setLimit_money(jsonObject.optString("limit_money"));
        bannerModel.setAvatar(jsonObject.optString("avatar"));
        bannerModel.setLiveroom_name(jsonObject.optString("liveroom_name"));
        bannerModel.setPopular(jsonObject.optInt("popular"));
        bannerModel.setLecture_money(jsonObject.optString("lecture_money"));
        // optInt also converts a numeric string, so an id sent as "42" becomes 42.
        bannerModel.setId(jsonObject.optInt("id"));
        bannerModel.setHas_limitmoney((jsonObject.optBoolean("has_limitmoney")));
        bannerModel.setStatus(jsonObject.optString("status"));
        bannerModel.setName(jsonObject.optString("name"));
        bannerModel.setStatus_name(jsonObject.optString("status_name"));
        bannerModel.setCurrent_status_display(jsonObject.optString("current_status_display"));
        bannerModel.setCover(jsonObject.optString("cover"));
        bannerModel.setCurrent_status(jsonObject.optString("current_status"));
        // optBoolean also accepts the strings "true" and "false", ignoring case; any other value
        // gives false.
        bannerModel.setNeed_password(jsonObject.optBoolean("need_password"));
        // Read through optInt, so a fractional number is truncated toward zero.
        bannerModel.setAudio_length(jsonObject.optInt("audio_length"));
        bannerModel.setType(jsonObject.optString("type"));
        bannerModel.setLecture_mode(jsonObject.optString("lecture_mode"));

        return bannerModel;
    }

    /**
     * Makes an empty model of kind 2 so the list can show a section row; all lecture fields stay
     * at their defaults of null, 0 or false.
     */
    public static HomeLectureModel addSection(){
        HomeLectureModel homeLectureModel = new HomeLectureModel();
        homeLectureModel.setHomeLectureTypeForMultiAdapter(2);
        return homeLectureModel;
    }
}
