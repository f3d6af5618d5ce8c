package com.calvonia.classroom.model;

import java.util.ArrayList;

/**
 * One page of the cards promoted in a classroom. Only the list of the requested type is filled;
 * the others stay null; has_more and next_offset page through them.
 */
public class CardInfo {

    private boolean has_more;

    /**
     * Offset to ask for the next page with.
     */
    private int next_offset;

    private ArrayList<Channel> channels;

    private ArrayList<Lecture> lectures;

    private ArrayList<Liveroom> liverooms;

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

    public ArrayList<Channel> getChannels() {
        return channels;
    }

    public void setChannels(ArrayList<Channel> channels) {
        this.channels = channels;
    }

    public ArrayList<Lecture> getLectures() {
        return lectures;
    }

    public void setLectures(ArrayList<Lecture> lectures) {
        this.lectures = lectures;
    }

    public ArrayList<Liveroom> getLiverooms() {
        return liverooms;
    }

    public void setLiverooms(ArrayList<Liveroom> liverooms) {
        this.liverooms = liverooms;
    }
}
