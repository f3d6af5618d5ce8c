/*
 * Groups what a lecture's audio view works with into one holder: the lecture, its access and the
 * channel's access, share info, the viewer's role, background-player audio entries and resale
 * data. Each field has a plain getter and setter with no checks, so any part is null until set.
 */
package com.calvonia.lecture.model;

import com.calvonia.base.model.BaseShareInfoModel;
import com.calvonia.channel.model.ChannelAccessModel;
import com.calvonia.classroom.model.Resell;
import com.calvonia.player.model.BgPlayerAudio;

import java.util.List;

public class LectureAudioModel {
    private LectureAccessModel lecture_access;
    private ChannelAccessModel channel_access;
    private BaseShareInfoModel share_info;
    private LectureRoleModel role;
    private LectureModel lecture;
    /**
     * The list is kept by reference, so changes made through the list returned by getAudios show
     * up in this holder too.
     */
    private List<BgPlayerAudio> audios;
    private Resell resell;

    public LectureAccessModel getLecture_access() {
        return lecture_access;
    }

    public void setLecture_access(LectureAccessModel lecture_access) {
        this.lecture_access = lecture_access;
    }

    public ChannelAccessModel getChannel_access() {
        return channel_access;
    }

    public void setChannel_access(ChannelAccessModel channel_access) {
        this.channel_access = channel_access;
    }

    public BaseShareInfoModel getShare_info() {
        return share_info;
    }

    public void setShare_info(BaseShareInfoModel share_info) {
        this.share_info = share_info;
    }

    public LectureRoleModel getRole() {
        return role;
    }

    public void setRole(LectureRoleModel role) {
        this.role = role;
    }

    public LectureModel getLecture() {
        return lecture;
    }

    public void setLecture(LectureModel lecture) {
        this.lecture = lecture;
    }

    public List<BgPlayerAudio> getAudios() {
        return audios;
    }

    public void setAudios(List<BgPlayerAudio> audios) {
        this.audios = audios;
    }

    /**
     * Resale data uses one-line accessors but behaves like the other fields: a plain get and set.
     */
    public Resell getResell() { return resell; }

    public void setResell(Resell resell) { this.resell = resell; }
}
