/*
 * Carries one page of lecture items together with paging and count figures. has_more and
 * next_offset tell whether another page follows and where it starts. total_count and all_count are
 * two separate totals kept side by side.
 */
package com.calvonia.room.model;

import java.util.ArrayList;

public class LectureListModel {

    private boolean has_more;
    private int next_offset;
    /**
     * The setter stores the given list reference and the getter returns that same list, so both
     * share any change to it. It stays null until setLectures is called.
     */
    private ArrayList<LiveroomLectureModel> lectures;
    private int total_count;
    private int all_count;

    public boolean isHas_more() {
        return has_more;
    }

    public void setHas_more(boolean has_more) {
        this.has_more = has_more;
    }

    public int getNext_offset() {
        return next_offset;
    }

    public void setNext_offset(int next_offset) {
        this.next_offset = next_offset;
    }

    public ArrayList<LiveroomLectureModel> getLectures() {
        return lectures;
    }

    public void setLectures(ArrayList<LiveroomLectureModel> lectures) {
        this.lectures = lectures;
    }

    public int getTotal_count() {
        return total_count;
    }

    public void setTotal_count(int total_count) {
        this.total_count = total_count;
    }

    public int getAll_count() {
        return all_count;
    }

    public void setAll_count(int all_count) {
        this.all_count = all_count;
    }

}
