package com.calvonia.lecture.model;

/**
 * The audio of a recorded lecture: its play URL, its review/transcode status ("normal",
 * "checking", "transcode", "reject", ...) and its length in seconds.
 */
public class AudioInfo {
    private String audio_url;
    private String audio_status;
    private int audio_length;

    public String getAudio_url() {
        return audio_url;
    }

    public void setAudio_url(String audio_url) {
        this.audio_url = audio_url;
    }

    public String getAudio_status() {
        return audio_status;
    }

    public void setAudio_status(String audio_status) {
        this.audio_status = audio_status;
    }

    public int getAudio_length() {
        return audio_length;
    }

    public void setAudio_length(int audio_length) {
        this.audio_length = audio_length;
    }
}
