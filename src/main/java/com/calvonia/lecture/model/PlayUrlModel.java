package com.calvonia.lecture.model;

/**
 * The pull addresses of a live stream, one per protocol; any of them may be missing.
 */
public class PlayUrlModel {
    private String flv;
    private String rtmp;
    private String hls;

    public String getFlv() {
        return flv;
    }

    public void setFlv(String flv) {
        this.flv = flv;
    }

    public String getRtmp() {
        return rtmp;
    }

    public void setRtmp(String rtmp) {
        this.rtmp = rtmp;
    }

    public String getHls() {
        return hls;
    }

    public void setHls(String hls) {
        this.hls = hls;
    }
}
