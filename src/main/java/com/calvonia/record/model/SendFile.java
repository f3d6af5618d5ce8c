package com.calvonia.record.model;

/**
 * A recording whose upload finished: url is where the uploaded file is reached, audioUrl the
 * local file it came from. Posted with event 1285 to the record page, which creates a lecture from
 * it or hands the url back to its caller.
 */
public class SendFile {

    private String url;
    private String audioUrl;

    public SendFile(String url, String audioUrl) {
        this.url = url;
        this.audioUrl = audioUrl;
    }

    public String getUrl() {
        return url;
    }

    public String getAudioUrl() {
        return audioUrl;
    }
}
