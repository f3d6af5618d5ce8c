package com.calvonia.base.model;

import com.calvonia.lecture.model.LectureRemark;
import com.calvonia.room.model.LiveroomTypeModel;

/**
 * The fields every kind of lecture shares (a lecture's own page, a channel's lecture list, a
 * live room's lecture list); the subclasses add their prices and progress. Plain holder: values
 * are stored unchecked, objects are null and numbers 0 until set, and accessor names keep the
 * snake_case field names (isIs_relay for is_relay).
 */
public class BaseLectureModel extends LiveroomTypeModel {

    private int id;
    private String name;
    private String subtitle;
    private String description;
    private String cover_url;
    private String lecture_type;
    private String lecture_mode;
    private String image_mode;
    private String status;
    private String start_time;
    private double start_timestamp;
    private boolean is_relay;
    private boolean is_preffered;
    private int popular;
    private int money;
    private int audio_length;
    private LectureRemark remark;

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

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getCover_url() {
        return cover_url;
    }

    public void setCover_url(String cover_url) {
        this.cover_url = cover_url;
    }

    public String getLecture_type() {
        return lecture_type;
    }

    public void setLecture_type(String lecture_type) {
        this.lecture_type = lecture_type;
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

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getStart_time() {
        return start_time;
    }

    public void setStart_time(String start_time) {
        this.start_time = start_time;
    }

    public double getStart_timestamp() {
        return start_timestamp;
    }

    public void setStart_timestamp(double start_timestamp) {
        this.start_timestamp = start_timestamp;
    }

    public boolean isIs_relay() {
        return is_relay;
    }

    public void setIs_relay(boolean is_relay) {
        this.is_relay = is_relay;
    }

    public boolean isIs_preffered() {
        return is_preffered;
    }

    public void setIs_preffered(boolean is_preffered) {
        this.is_preffered = is_preffered;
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

    public LectureRemark getRemark() {
        return remark;
    }

    public void setRemark(LectureRemark remark) {
        this.remark = remark;
    }
}
