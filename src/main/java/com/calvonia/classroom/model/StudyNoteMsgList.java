package com.calvonia.classroom.model;

import java.util.ArrayList;

/**
 * A group of study notes of a channel; type is the group's label, set by the screen that shows it.
 */
public class StudyNoteMsgList {

    private String type;

    private ArrayList<StudyNote> discusses;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public ArrayList<StudyNote> getDiscusses() {
        return discusses;
    }

    public void setDiscusses(ArrayList<StudyNote> discusses) {
        this.discusses = discusses;
    }
}
