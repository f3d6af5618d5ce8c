/*
 * Holds one lecture's data for background playback as a plain mutable bean, with a getter and
 * setter per field and no logic; GlobalPlayerPlayListModel copies its scalar fields through these
 * getters.
 */
package com.calvonia.player.model;

import java.util.List;

public class BgPlayerModel {

    /**
     * Starts as "play_list_type_free_lecture", so an instance whose setPlayType is never called
     * reports that value, while every other field starts as null or zero.
     */
    private String playType = "play_list_type_free_lecture";
    private String cover;
    private int lectureId;
    private String lectureName;
    private long ts;
    private String lectureType;
    private String lectureMode;
    private String imageMode;
    /**
     * Stored by reference: setAudioList keeps the caller's list and getAudioList hands back that
     * same list, so edits made through either side show up in both.
     */
    private List<BgPlayerAudio> audioList;
    private BgPlayerAudio audio;
    private BgPlayerAudio liveAudio;

    public String getCover() {
        return cover;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public int getLectureId() {
        return lectureId;
    }

    public void setLectureId(int lectureId) {
        this.lectureId = lectureId;
    }

    public String getLectureName() {
        return lectureName;
    }

    public void setLectureName(String lectureName) {
        this.lectureName = lectureName;
    }

    public long getTs() {
        return ts;
    }

    public void setTs(long ts) {
        this.ts = ts;
    }

    public String getLectureType() {
        return lectureType;
    }

    public void setLectureType(String lectureType) {
        this.lectureType = lectureType;
    }

    public String getLectureMode() {
        return lectureMode;
    }

    public void setLectureMode(String lectureMode) {
        this.lectureMode = lectureMode;
    }

    public String getImageMode() {
        return imageMode;
    }

    public void setImageMode(String imageMode) {
        this.imageMode = imageMode;
    }

    public List<BgPlayerAudio> getAudioList() {
        return audioList;
    }

    public void setAudioList(List<BgPlayerAudio> audioList) {
        this.audioList = audioList;
    }

    public BgPlayerAudio getAudio() {
        return audio;
    }

    public void setAudio(BgPlayerAudio audio) {
        this.audio = audio;
    }

    public BgPlayerAudio getLiveAudio() {
        return liveAudio;
    }

    public void setLiveAudio(BgPlayerAudio liveAudio) {
        this.liveAudio = liveAudio;
    }

    /**
     * Can return null, since setPlayType accepts any value without checks.
     */
    public String getPlayType() {
        return playType;
    }

    public void setPlayType(String playType) {
        this.playType = playType;
    }
}
