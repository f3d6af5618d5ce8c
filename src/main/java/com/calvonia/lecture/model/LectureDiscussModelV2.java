/*
 * Holds one page of discussion entries with its paging data: the offset to request next, a total
 * count, a has-more flag, and separate lists for the viewer's own entries and the general entries.
 * Counts start at 0 and lists at null.
 */
package com.calvonia.lecture.model;

import java.util.ArrayList;

public class LectureDiscussModelV2 {

    private int next_offset;
    private int total_count;
    private boolean has_more;
    private ArrayList<DiscussModel> my_discusses;
    private ArrayList<DiscussModel> discusses;

    public int getNext_offset() {
        return next_offset;
    }

    public void setNext_offset(int next_offset) {
        this.next_offset = next_offset;
    }

    public int getTotal_count() {
        return total_count;
    }

    public void setTotal_count(int total_count) {
        this.total_count = total_count;
    }

    /**
     * The accessors for has_more and my_discusses use camelCase names while the fields stay
     * snake_case; the flag reads false until set.
     */
    public boolean isHasMore() {
        return has_more;
    }

    public void setHasMore(boolean has_more) {
        this.has_more = has_more;
    }

    public ArrayList<DiscussModel> getMyDiscusses() {
        return my_discusses;
    }

    public void setMyDiscusses(ArrayList<DiscussModel> my_discuss) {
        this.my_discusses = my_discuss;
    }

    public ArrayList<DiscussModel> getDiscusses() {
        return discusses;
    }

    public void setDiscusses(ArrayList<DiscussModel> discusses) {
        this.discusses = discusses;
    }
}
