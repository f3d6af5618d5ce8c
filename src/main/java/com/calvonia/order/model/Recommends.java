/*
 * Bundles one page of recommendation results: two RecommendModel lists, one LiveroomLectureModel
 * list and a paging offset with a has-more flag. The list fields start as null rather than empty
 * until set, so readers must handle null.
 */
package com.calvonia.order.model;

import com.calvonia.room.model.LiveroomLectureModel;

import java.util.ArrayList;

public class Recommends {

    private ArrayList<RecommendModel> recommends;
    private ArrayList<RecommendModel> channels;
    private ArrayList<LiveroomLectureModel> lectures;
    /**
     * Stored as given; nothing here derives it from the list sizes or ties it to has_more.
     */
    private int next_offset;
    private boolean has_more;

    public ArrayList<RecommendModel> getRecommends() {
        return recommends;
    }

    public void setRecommends(ArrayList<RecommendModel> recommends) {
        this.recommends = recommends;
    }

    public ArrayList<RecommendModel> getChannels() {
        return channels;
    }

    public void setChannels(ArrayList<RecommendModel> channels) {
        this.channels = channels;
    }

    public int getNext_offset() {
        return next_offset;
    }

    public void setNext_offset(int next_offset) {
        this.next_offset = next_offset;
    }

    public boolean isHas_more() {
        return has_more;
    }

    public void setHas_more(boolean has_more) {
        this.has_more = has_more;
    }

    public ArrayList<LiveroomLectureModel> getLectures() {
        return lectures;
    }

    public void setLectures(ArrayList<LiveroomLectureModel> lectures) {
        this.lectures = lectures;
    }
}
