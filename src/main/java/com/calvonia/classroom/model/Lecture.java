/*
 * Holds one lecture's data in public fields, which Lecture$$Parcelable reads and writes directly
 * rather than through the getters and setters. The nested LimitMoney is handled the same way by
 * its own wrapper. Both wrappers rebuild objects with the no-argument constructors, so those
 * constructors must stay.
 */
package com.calvonia.classroom.model;

import org.parceler.Parcel;

@Parcel
public class Lecture {
    public String audio_play_url;
    public String qcloud_video_file_id;
    public String chatroom;
    /**
     * Has no getter or setter here, so code reaches it only through the field. It is written ahead
     * of cover_url in the parcel.
     */
    public LimitMoney limit_money;
    public String image_mode;
    public int audio_length;
    /**
     * Boxed so it can be null; the parcel stores null as -1 with no value. The int fields such as
     * id default to 0 and are never null.
     */
    public Integer parent_lecture_id;
    public String status;
    public long start_timestamp;
    public String name;
    public int money;
    public String cover_url;
    public String lecture_type;
    public int account_id;
    public String lecture_mode;
    public int id;
    public String description;

    /**
     * Lecture$$Parcelable.read calls this and then fills every field, so the constructor sets
     * nothing itself.
     */
    public Lecture() {
    }

    /**
     * Has fields only, no accessors. start_timestamp and expire_timestamp are long while money and
     * expire_renew are int, and its wrapper writes each with the matching width.
     */
    @Parcel
    public static class LimitMoney {
        public int money;
        public long start_timestamp;
        public int expire_renew;
        public long expire_timestamp;
        public boolean enabled;
    }

    public String getAudio_play_url() {
        return audio_play_url;
    }

    public void setAudio_play_url(String audio_play_url) {
        this.audio_play_url = audio_play_url;
    }

    public String getQcloud_video_file_id() {
        return qcloud_video_file_id;
    }

    public void setQcloud_video_file_id(String qcloud_video_file_id) {
        this.qcloud_video_file_id = qcloud_video_file_id;
    }

    public String getChatroom() {
        return chatroom;
    }

    public void setChatroom(String chatroom) {
        this.chatroom = chatroom;
    }

    public String getImage_mode() {
        return image_mode;
    }

    public void setImage_mode(String image_mode) {
        this.image_mode = image_mode;
    }

    public int getAudio_length() {
        return audio_length;
    }

    public void setAudio_length(int audio_length) {
        this.audio_length = audio_length;
    }

    /**
     * May return null; assigning the result to an int unboxes it and throws NullPointerException
     * in that case.
     */
    public Integer getParent_lecture_id() {
        return parent_lecture_id;
    }

    public void setParent_lecture_id(Integer parent_lecture_id) {
        this.parent_lecture_id = parent_lecture_id;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public long getStart_timestamp() {
        return start_timestamp;
    }

    public void setStart_timestamp(long start_timestamp) {
        this.start_timestamp = start_timestamp;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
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

    public String getLecture_type() {
        return lecture_type;
    }

    public void setLecture_type(String lecture_type) {
        this.lecture_type = lecture_type;
    }

    public int getAccount_id() {
        return account_id;
    }

    public void setAccount_id(int account_id) {
        this.account_id = account_id;
    }

    public String getLecture_mode() {
        return lecture_mode;
    }

    public void setLecture_mode(String lecture_mode) {
        this.lecture_mode = lecture_mode;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
