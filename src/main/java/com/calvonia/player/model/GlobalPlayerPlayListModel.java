/*
 * Builds a play-list entry from a BgPlayerModel by copying its scalar fields once in the
 * constructor, then exposes the same mutable getters and setters. Later changes to the source
 * model do not reach this object, and changes here do not reach the source. The play type and the
 * three audio fields are not read from the source and are left for their setters.
 */
package com.calvonia.player.model;

import java.util.List;

public class GlobalPlayerPlayListModel {

    /**
     * Keeps this default even when the source model has a different play type, because the
     * constructor never calls getPlayType.
     */
    private String playType = "play_list_type_free_lecture";
    private String cover;
    private int lectureId;
    private String lectureName;
    private long ts;
    private String lectureType;
    private String lectureMode;
    private String imageMode;
    private List<BgPlayerAudio> audioList;
    private BgPlayerAudio audio;
    private BgPlayerAudio liveAudio;

    public GlobalPlayerPlayListModel(BgPlayerModel bgPlayerModel) {
        // With a null source the constructor returns at once, leaving playType at its default,
        // lectureId and ts at 0, and every other field null.
        if (bgPlayerModel == null) {
            return;
        }
        // Copies seven values; audioList, audio and liveAudio stay null here, so for example
        // getAudio returns null until setAudio is called.
        this.cover = bgPlayerModel.getCover();
        this.lectureId = bgPlayerModel.getLectureId();
        this.lectureName = bgPlayerModel.getLectureName();
        this.ts = bgPlayerModel.getTs();
        this.lectureType = bgPlayerModel.getLectureType();
        this.lectureMode = bgPlayerModel.getLectureMode();
        this.imageMode = bgPlayerModel.getImageMode();

    }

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

    public String getPlayType() {
        return playType;
    }

    public void setPlayType(String playType) {
        this.playType = playType;
    }
}
