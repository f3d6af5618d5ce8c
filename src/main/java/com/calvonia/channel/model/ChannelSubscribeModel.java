/*
 * Wraps one ChannelAccessModel, the same type ChannelInfoModel carries as channel_access, in a
 * single nullable field.
 */
package com.calvonia.channel.model;

public class ChannelSubscribeModel {
    private ChannelAccessModel channel_access;

    public ChannelAccessModel getChannel_access() {
        return channel_access;
    }

    public void setChannel_access(ChannelAccessModel channel_access) {
        this.channel_access = channel_access;
    }
}
