/*
 * Adds lecture-specific fields to the base lecture data: a limited-time price, a listen value, a
 * discount flag, a chat room, a cloud video file id, an audio play URL and the lecture's source.
 * All are plain get/set fields with no checks.
 */
package com.calvonia.lecture.model;

import com.calvonia.base.model.BaseLectureModel;

public class LectureModel extends BaseLectureModel {

    /**
     * This is null until set. A present LimitMoneyModel starts its money at -1, so it can still
     * carry no amount.
     */
    private LimitMoneyModel limit_money;
    private String listen;
    private boolean has_discount;
    private String chatroom;
    /**
     * Kept as an opaque string; nothing here checks or parses it.
     */
    private String qcloud_video_file_id;
    private String audio_play_url;
    /**
     * Where the lecture comes from; "training_camp" marks a training-camp lecture, which the live
     * screens do not support.
     */
    private String from;

    public LimitMoneyModel getLimit_money() {
        return limit_money;
    }

    public void setLimit_money(LimitMoneyModel limit_money) {
        this.limit_money = limit_money;
    }

    public String getListen() {
        return listen;
    }

    public void setListen(String listen) {
        this.listen = listen;
    }

    /**
     * The getter keeps the field's has_ prefix after the is-prefix, giving isHas_discount.
     */
    public boolean isHas_discount() {
        return has_discount;
    }

    public void setHas_discount(boolean has_discount) {
        this.has_discount = has_discount;
    }

    public String getChatroom() {
        return chatroom;
    }

    public void setChatroom(String chatroom) {
        this.chatroom = chatroom;
    }

    public String getQcloud_video_file_id() {
        return qcloud_video_file_id;
    }

    public void setQcloud_video_file_id(String qcloud_video_file_id) {
        this.qcloud_video_file_id = qcloud_video_file_id;
    }

    public String getAudio_play_url() {
        return audio_play_url;
    }

    public void setAudio_play_url(String audio_play_url) {
        this.audio_play_url = audio_play_url;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }
}
