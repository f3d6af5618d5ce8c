/*
 * Aggregate for one classroom, bundling the lecture, its channel, liveroom, role, access models,
 * share data, stats, lecturers, share rank, options, audio info, resell data and a ts value. Every
 * accessor reads or writes a single field directly. The lists returned by getLecturers and
 * getShare_rank are therefore the stored instances, and editing them changes this object. Fields
 * left unset stay null, and ts stays 0.0.
 */
package com.calvonia.classroom.model;

import com.calvonia.base.model.BaseShareInfoModel;
import com.calvonia.channel.model.ChannelAccessModel;
import com.calvonia.lecture.model.AudioInfo;
import com.calvonia.lecture.model.LectureAccessModel;
import com.calvonia.lecture.model.LectureModel;
import com.calvonia.lecture.model.LectureRoleModel;
import com.calvonia.lecture.model.ShareRankModel;

import java.util.ArrayList;

public class ClassroomInfo {

    private AudioInfo audio_info;
    private Channel channel;
    private Resell resell;
    private LectureModel lecture;
    private LectureRoleModel role;
    private BaseShareInfoModel share_info;

    private Liveroom liveroom;
    /**
     * Holds a single QRCode even though the field is named qrcodes.
     */
    private QRCode qrcodes;
    private ChannelAccessModel channel_access;
    private LectureAccessModel lecture_access;
    private Stats stats;
    /**
     * Null until set, so callers that iterate it must check for null first.
     */
    private ArrayList<Lecturer> lecturers;

    private ArrayList<ShareRankModel> share_rank;





    /**
     * ts is declared below its accessors, which has no effect on Java field access.
     */
    public double getTs() {
        return ts;
    }

    public void setTs(double ts) {
        this.ts = ts;
    }

    private double ts;



    public BaseShareInfoModel getShare_info() {
        return share_info;
    }

    public void setShare_info(BaseShareInfoModel share_info) {
        this.share_info = share_info;
    }


    public LectureAccessModel getLecture_access() {
        return lecture_access;
    }

    public void setLecture_access(LectureAccessModel lecture_access) {
        this.lecture_access = lecture_access;
    }



    public ArrayList<ShareRankModel> getShare_rank() {
        return share_rank;
    }

    public void setShare_rank(ArrayList<ShareRankModel> share_rank) {
        this.share_rank = share_rank;
    }

    public ArrayList<Lecturer> getLecturers() {
        return lecturers;
    }

    public void setLecturers(ArrayList<Lecturer> lecturers) {
        this.lecturers = lecturers;
    }

    public Stats getStats() {
        return stats;
    }

    public void setStats(Stats stats) {
        this.stats = stats;
    }

    public ChannelAccessModel getChannel_access() {
        return channel_access;
    }

    public void setChannel_access(ChannelAccessModel channel_access) {
        this.channel_access = channel_access;
    }

    public QRCode getQrcodes() {
        return qrcodes;
    }

    public void setQrcodes(QRCode qrcodes) {
        this.qrcodes = qrcodes;
    }


    public Liveroom getLiveroom() {
        return liveroom;
    }

    public void setLiveroom(Liveroom liveroom) {
        this.liveroom = liveroom;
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



    /**
     * Declared mid-class like ts, and null until setOptions or a mapper fills it.
     */
    private Option options;

    public Option getOptions() {
        return options;
    }

    public void setOptions(Option options) {
        this.options = options;
    }

    public Channel getChannel() {
        return channel;
    }

    public void setChannel(Channel channel) {
        this.channel = channel;
    }


    public AudioInfo getAudio_info() {
        return audio_info;
    }

    public void setAudio_info(AudioInfo audio_info) {
        this.audio_info = audio_info;
    }

    public Resell getResell() {
        return resell;
    }

    public void setResell(Resell resell) {
        this.resell = resell;
    }

}
