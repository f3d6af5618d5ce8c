/*
 * Wraps a list of ChannelLectureModel entries, kept by reference and null until set.
 */
package com.calvonia.channel.model;

import java.util.List;

public class ChannelStudyListModel {
    private List<ChannelLectureModel> lectures;

    public List<ChannelLectureModel> getLectures() {
        return lectures;
    }

    public void setLectures(List<ChannelLectureModel> lectures) {
        this.lectures = lectures;
    }
}
