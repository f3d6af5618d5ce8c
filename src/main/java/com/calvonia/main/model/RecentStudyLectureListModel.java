/*
 * Holds a paging flag, an int offset and a list of RecentStudyModel items, with plain getters and
 * setters.
 */
package com.calvonia.main.model;

import java.util.ArrayList;

/**
 * 最近学习课堂集合
 */

public class RecentStudyLectureListModel {
    private boolean has_more;
    private int next_offset;
    /**
     * lectures stays null until setLectures runs, and getLectures hands back that same list
     * instance.
     */
    private ArrayList<RecentStudyModel> lectures;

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

    public ArrayList<RecentStudyModel> getLectures() {
        return lectures;
    }

    public void setLectures(ArrayList<RecentStudyModel> lectures) {
        this.lectures = lectures;
    }
}
