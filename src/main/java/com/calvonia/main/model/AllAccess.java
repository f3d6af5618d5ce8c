/*
 * Mutable bean for one accessible item: it pairs an object id and type with display data (name,
 * cover, image and lecture mode, status) and progress data (audio length, lecture count, start
 * timestamp, learning rate). Every field is private behind a plain getter and setter with no
 * validation, so values are stored exactly as given and numeric fields read 0 until set.
 */
package com.calvonia.main.model;

public class AllAccess {

    private int audio_length;
    private String lecture_mode;
    private int object_id;
    private String object_type;
    private String name;
    private String image_mode;
    private String status;
    /**
     * Kept as a long so a timestamp beyond the int range fits; this class does not fix its unit.
     */
    private long start_timestamp;
    private String cover_url;
    private int lecture_count;
    /**
     * A float with no range check; the setter accepts any value, including a negative number or
     * NaN.
     */
    private float learning_rate;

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

    public int getObject_id() {
        return object_id;
    }

    public void setObject_id(int object_id) {
        this.object_id = object_id;
    }

    public String getObject_type() {
        return object_type;
    }

    public void setObject_type(String object_type) {
        this.object_type = object_type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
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

    public long getStart_timestamp() {
        return start_timestamp;
    }

    public void setStart_timestamp(long start_timestamp) {
        this.start_timestamp = start_timestamp;
    }

    public String getCover_url() {
        return cover_url;
    }

    public void setCover_url(String cover_url) {
        this.cover_url = cover_url;
    }

    public int getLecture_count() {
        return lecture_count;
    }

    public void setLecture_count(int lecture_count) {
        this.lecture_count = lecture_count;
    }

    public float getLearning_rate() {
        return learning_rate;
    }

    public void setLearning_rate(float learning_rate) {
        this.learning_rate = learning_rate;
    }
}
