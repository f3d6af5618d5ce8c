/*
 * Collects what is known about one lecture in a single holder: audio and video info, the lecture
 * and its channel, access for both, the live room, the viewer's role, stats, share info, a share
 * ranking, the lecturers and resale data. Every private field has an unchecked getter and setter,
 * so any of them is null until set. Lists are stored and returned by reference.
 */
package com.calvonia.lecture.model;

import com.calvonia.base.model.BaseShareInfoModel;
import com.calvonia.base.model.BaseStatsInfoModel;
import com.calvonia.channel.model.ChannelAccessModel;
import com.calvonia.channel.model.ChannelModel;
import com.calvonia.classroom.model.Resell;

import java.util.List;

public class LectureInfoModel {
    /**
     * Audio info and video info are separate fields; either, both or neither may be set, and this
     * class does not tie them together.
     */
    private AudioInfo audio_info;
    private VideoInfo video_info;
    private ChannelModel channel;
    private ChannelAccessModel channel_access;
    private LectureModel lecture;
    private LectureAccessModel lecture_access;
    private LiveroomModel liveroom;
    /**
     * Unlike liveroom, this second LiveroomModel is a public field with no accessors, so it is
     * read and written directly.
     */
    public LiveroomModel src_liveroom;
    private LectureRoleModel role;
    private BaseStatsInfoModel stats;
    private BaseShareInfoModel share_info;
    /**
     * The share ranking and lecturers lists are the same references passed to the setters, so a
     * change made through either side shows in both.
     */
    private List<ShareRankModel> share_rank;
    private List<LecturersModel> lecturers;
    private Resell resell;

    public AudioInfo getAudio_info() {
        return audio_info;
    }

    public void setAudio_info(AudioInfo audio_info) {
        this.audio_info = audio_info;
    }

    public VideoInfo getVideo_info() {
        return video_info;
    }

    public void setVideo_info(VideoInfo video_info) {
        this.video_info = video_info;
    }

    public ChannelModel getChannel() {
        return channel;
    }

    public void setChannel(ChannelModel channel) {
        this.channel = channel;
    }

    public ChannelAccessModel getChannel_access() {
        return channel_access;
    }

    public void setChannel_access(ChannelAccessModel channel_access) {
        this.channel_access = channel_access;
    }

    public LectureModel getLecture() {
        return lecture;
    }

    public void setLecture(LectureModel lecture) {
        this.lecture = lecture;
    }

    public LectureAccessModel getLecture_access() {
        return lecture_access;
    }

    public void setLecture_access(LectureAccessModel lecture_access) {
        this.lecture_access = lecture_access;
    }

    public LiveroomModel getLiveroom() {
        return liveroom;
    }

    public void setLiveroom(LiveroomModel liveroom) {
        this.liveroom = liveroom;
    }

    public LectureRoleModel getRole() {
        return role;
    }

    public void setRole(LectureRoleModel role) {
        this.role = role;
    }

    public BaseStatsInfoModel getStats() {
        return stats;
    }

    public void setStats(BaseStatsInfoModel stats) {
        this.stats = stats;
    }

    public BaseShareInfoModel getShare_info() {
        return share_info;
    }

    public void setShare_info(BaseShareInfoModel share_info) {
        this.share_info = share_info;
    }

    public List<ShareRankModel> getShare_rank() {
        return share_rank;
    }

    public void setShare_rank(List<ShareRankModel> share_rank) {
        this.share_rank = share_rank;
    }

    public List<LecturersModel> getLecturers() {
        return lecturers;
    }

    public void setLecturers(List<LecturersModel> lecturers) {
        this.lecturers = lecturers;
    }

    public Resell getResell() {
        return resell;
    }

    public void setResell(Resell resell) {
        this.resell = resell;
    }
}
