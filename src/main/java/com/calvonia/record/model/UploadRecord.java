package com.calvonia.record.model;

/**
 * A recording uploaded for batch publishing: the local audio path, the url the upload gave, the
 * recording's name and length, the lecture title the user edits (the name to begin with) and the
 * id of the lecture created for it. Travels to BatchCreateActivity as JSON.
 */
public class UploadRecord {

    private String audioUrl;
    private String uploadUrl;
    private String audioName;
    private int audioLength;
    private String title;
    private int lectureId;

    public UploadRecord(String audioUrl, String uploadUrl, String audioName, int audioLength) {
        this.audioUrl = audioUrl;
        this.uploadUrl = uploadUrl;
        this.audioName = audioName;
        this.audioLength = audioLength;
        this.title = audioName == null ? "" : audioName;
    }

    public String getAudioUrl() {
        return audioUrl;
    }

    public String getUploadUrl() {
        return uploadUrl;
    }

    public String getAudioName() {
        return audioName;
    }

    public int getAudioLength() {
        return audioLength;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getLectureId() {
        return lectureId;
    }

    public void setLectureId(int lectureId) {
        this.lectureId = lectureId;
    }
}
