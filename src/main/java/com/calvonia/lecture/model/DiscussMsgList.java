package com.calvonia.lecture.model;

import java.util.ArrayList;

/**
 * One group of the lecture discussion list as the page shows it: the tab label it is shown under
 * (type), the total number of discussions in it (count, which can exceed the loaded ones) and the
 * discussions loaded so far.
 */
public class DiscussMsgList {
    private String type;
    private int count;
    private ArrayList<DiscussModel> discusses = new ArrayList<>();

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public ArrayList<DiscussModel> getDiscusses() {
        return discusses;
    }

    public void setDiscusses(ArrayList<DiscussModel> discusses) {
        this.discusses = discusses;
    }
}
