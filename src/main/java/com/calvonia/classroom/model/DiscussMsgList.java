/*
 * Holds a batch of DiscussMsg items with a next_offset value and a has_more flag, plus one
 * separate discuss entry. Fields are public as well as exposed through accessors, so writing a
 * field directly bypasses the setters.
 */
package com.calvonia.classroom.model;

import java.util.ArrayList;

public class DiscussMsgList {

    public double next_offset;

    public boolean has_more;

    public ArrayList<DiscussMsg> discusses;

    /**
     * Separate from the discusses list; setting one does not change the other.
     */
    public DiscussMsg discuss;

    public double getNext_offset() {
        return next_offset;
    }

    public void setNext_offset(double next_offset) {
        this.next_offset = next_offset;
    }

    public boolean isHas_more() {
        return has_more;
    }

    public void setHas_more(boolean has_more) {
        this.has_more = has_more;
    }

    public ArrayList<DiscussMsg> getDiscusses() {
        return discusses;
    }

    public void setDiscusses(ArrayList<DiscussMsg> discusses) {
        this.discusses = discusses;
    }

    public DiscussMsg getDiscuss() {
        return discuss;
    }

    public void setDiscuss(DiscussMsg discuss) {
        this.discuss = discuss;
    }
}
