/*
 * Holds one lecture's display and pricing data as private fields. Each field has a plain getter
 * and setter with no checks and no derived values. Two fields hold objects from the lecture
 * package, a limit-money model and a remark, and both stay null until set. The start time is kept
 * twice, as a string and as a fractional timestamp, and the two are stored independently.
 */
package com.calvonia.room.model;

import com.calvonia.lecture.model.LectureRemark;
import com.calvonia.lecture.model.LimitMoneyModel;

public class LiveroomDiyLectureModel {

    private int id;
    private String title;
    private String subtitle;
    private String cover_url;
    /**
     * Stored apart from start_timestamp, and setting one never updates the other. Code that
     * changes the start time has to set both for them to agree.
     */
    private String start_time;
    private String lecture_type;
    private boolean is_relay;
    private int popular;
    /**
     * An int here, returned as set with no conversion, unlike the boolean need_money in
     * LiveroomDiyChannelModel.
     */
    private int need_money;
    private int price;
    private String status;
    /**
     * Both the limit-money model and the remark are stored by reference, so each getter returns
     * the same object its setter received.
     */
    private LimitMoneyModel limit_money;
    /**
     * A double, so the timestamp can carry a fractional part. It reads 0.0 until set.
     */
    private double start_timestamp;
    private String image_mode;
    private String lecture_mode;
    /**
     * A plain int with no unit conversion. The getter returns exactly what was set, or 0 if
     * nothing was.
     */
    private int audio_length;
    private boolean is_preffered;
    private boolean is_new_resell;
    private LectureRemark remark;
    /**
     * sid is private with accessors here, while LiveroomLectureModel exposes it as a public field.
     */
    private String sid;

    public LectureRemark getRemark() {
        return remark;
    }

    public void setRemark(LectureRemark remark) {
        this.remark = remark;
    }

    public double getStart_timestamp() {
        return start_timestamp;
    }

    public void setStart_timestamp(double start_timestamp) {
        this.start_timestamp = start_timestamp;
    }

    public LimitMoneyModel getLimit_money() {
        return limit_money;
    }

    public void setLimit_money(LimitMoneyModel limit_money) {
        this.limit_money = limit_money;
    }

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

    public String getStart_time() {
        return start_time;
    }

    public void setStart_time(String start_time) {
        this.start_time = start_time;
    }

    public String getLecture_type() {
        return lecture_type;
    }

    public void setLecture_type(String lecture_type) {
        this.lecture_type = lecture_type;
    }

    public boolean isIs_relay() {
        return is_relay;
    }

    public void setIs_relay(boolean is_relay) {
        this.is_relay = is_relay;
    }

    public int getPopular() {
        return popular;
    }

    public void setPopular(int popular) {
        this.popular = popular;
    }

    public int getNeed_money() {
        return need_money;
    }

    public void setNeed_money(int need_money) {
        this.need_money = need_money;
    }

    public int getPrice() {
        return price;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getImage_mode() {
        return image_mode;
    }

    public void setImage_mode(String image_mode) {
        this.image_mode = image_mode;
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

    public boolean isIs_preffered() {
        return is_preffered;
    }

    public void setIs_preffered(boolean is_preffered) {
        this.is_preffered = is_preffered;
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
}
