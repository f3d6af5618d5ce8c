package com.calvonia.record.model;

/**
 * Reply of the batch lecture edit: the channel the lectures were published into, which the channel
 * page then opens.
 */
public class EditLectureInfo {

    private int channel_id;

    public int getChannel_id() {
        return channel_id;
    }

    public void setChannel_id(int channel_id) {
        this.channel_id = channel_id;
    }
}
