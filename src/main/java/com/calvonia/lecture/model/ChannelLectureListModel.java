/*
 * Holds a list of lectures in one field; the list is stored and returned as given and stays null
 * until set.
 */
package com.calvonia.lecture.model;

import com.calvonia.base.model.BaseLectureModel;

import java.util.List;

public class ChannelLectureListModel {

    private List<BaseLectureModel> lectures;

    public List<BaseLectureModel> getLectures() {
        return lectures;
    }

    public void setLectures(List<BaseLectureModel> lectures) {
        this.lectures = lectures;
    }
}
