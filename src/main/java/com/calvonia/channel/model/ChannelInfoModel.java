/*
 * Gathers everything shown for one channel into a single holder: the channel, the viewer's role, a
 * live room, access state, stats, share info, the lecture list and resell data. It has no logic of
 * its own, and each accessor pair only reads or replaces its field. Every field is an object type
 * and starts null, so callers must check before using one.
 */
package com.calvonia.channel.model;

import com.calvonia.base.model.BaseShareInfoModel;
import com.calvonia.base.model.BaseStatsInfoModel;
import com.calvonia.classroom.model.Resell;
import com.calvonia.lecture.model.LiveroomModel;

import java.util.List;

public class ChannelInfoModel {
    private ChannelModel channel;
    private ChannelRoleModel role;
    private LiveroomModel liveroom;
    private ChannelAccessModel channel_access;
    private BaseStatsInfoModel stats_info;
    /**
     * The list is kept by reference exactly as passed to setLectures, so later changes to that
     * list show through getLectures.
     */
    private List<ChannelLectureModel> lectures;
    private BaseShareInfoModel share_info;
    /**
     * Unlike every other field, src_liveroom is public and has no accessor pair, so it is read and
     * written directly and is held apart from liveroom.
     */
    public LiveroomModel src_liveroom;
    private Resell resell;

    public BaseStatsInfoModel getStats_info() {
        return stats_info;
    }

    public void setStats_info(BaseStatsInfoModel stats_info) {
        this.stats_info = stats_info;
    }

    public BaseShareInfoModel getShare_info() {
        return share_info;
    }

    public void setShare_info(BaseShareInfoModel share_info) {
        this.share_info = share_info;
    }

    public ChannelAccessModel getChannel_access() {
        return channel_access;
    }

    public void setChannel_access(ChannelAccessModel channel_access) {
        this.channel_access = channel_access;
    }

    public LiveroomModel getLiveroom() {
        return liveroom;
    }

    public void setLiveroom(LiveroomModel liveroom) {
        this.liveroom = liveroom;
    }

    public ChannelRoleModel getRole() {
        return role;
    }

    public void setRole(ChannelRoleModel role) {
        this.role = role;
    }

    public ChannelModel getChannel() {
        return channel;
    }

    public void setChannel(ChannelModel channel) {
        this.channel = channel;
    }

    public List<ChannelLectureModel> getLectures() {
        return lectures;
    }

    public void setLectures(List<ChannelLectureModel> lectures) {
        this.lectures = lectures;
    }

    public Resell getResell() {
        return resell;
    }

    public void setResell(Resell resell) {
        this.resell = resell;
    }
}
