/*
 * Holds a batch of LiveroomChannelModel entries together with has_more, next_offset and two
 * counts. Nothing ties these values together, so has_more, next_offset and the list size stay
 * consistent only if whoever fills the object sets them that way.
 */
package com.calvonia.channel.model;

import com.calvonia.room.model.LiveroomChannelModel;

import java.util.List;

public class ChannelListModel {

    private boolean has_more;
    private int next_offset;
    private List<LiveroomChannelModel> channels;
    /**
     * total_count and all_count are separate ints that are set independently; neither is computed
     * from the channels list, and both default to 0.
     */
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

    public List<LiveroomChannelModel> getChannels() {
        return channels;
    }

    public void setChannels(List<LiveroomChannelModel> channels) {
        this.channels = channels;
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
