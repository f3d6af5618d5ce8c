/*
 * Carries one recently studied lecture: its name, id, a float learning rate, a lecturer head image
 * URL, a mode string and a nested channel model. It implements MultipleItem with a fixed item
 * type, so it can sit in a mixed item list.
 */
package com.calvonia.main.model;

import com.calvonia.network.MultipleItem;

public class RecentStudyModel implements MultipleItem{
    private String name;
    private int id;
    private float learning_rate;
    private String lecturer_headimgurl;
    private String lecture_mode;

    public String getLecture_mode() {
        return lecture_mode;
    }

    public void setLecture_mode(String lecture_mode) {
        this.lecture_mode = lecture_mode;
    }

    /**
     * channel is an ordinary field even though it is declared between accessors; it stays null
     * until setChannel runs.
     */
    private RecentStudyChannelModel channel;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public float getLearning_rate() {
        return learning_rate;
    }

    public void setLearning_rate(float learning_rate) {
        this.learning_rate = learning_rate;
    }

    public String getLecturer_headimgurl() {
        return lecturer_headimgurl;
    }

    public void setLecturer_headimgurl(String lecturer_headimgurl) {
        this.lecturer_headimgurl = lecturer_headimgurl;
    }

    public RecentStudyChannelModel getChannel() {
        return channel;
    }

    public void setChannel(RecentStudyChannelModel channel) {
        this.channel = channel;
    }


    /**
     * Every instance reports the same constant 17, so code that branches on getMultipleItemType
     * treats all of these objects as one kind.
     */
    @Override
    public int getMultipleItemType() {
        return 17;
    }
}
