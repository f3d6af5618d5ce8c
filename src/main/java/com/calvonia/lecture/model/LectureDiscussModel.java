/*
 * Wraps one list of discussion entries; the setter stores the given ArrayList as is, and the
 * getter returns it, or null.
 */
package com.calvonia.lecture.model;

import java.util.ArrayList;

public class LectureDiscussModel {
    private ArrayList<DiscussModel> discusses;

    public ArrayList<DiscussModel> getDiscusses() {
        return discusses;
    }

    public void setDiscusses(ArrayList<DiscussModel> discuss) {
        this.discusses = discuss;
    }
}
