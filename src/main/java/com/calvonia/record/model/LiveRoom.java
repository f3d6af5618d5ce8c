package com.calvonia.record.model;

/**
 * Reply of the live-room creation made before a first batch publish: the id of the new room.
 */
public class LiveRoom {

    private int liveroom_id;

    public int getLiveroom_id() {
        return liveroom_id;
    }

    public void setLiveroom_id(int liveroom_id) {
        this.liveroom_id = liveroom_id;
    }
}
