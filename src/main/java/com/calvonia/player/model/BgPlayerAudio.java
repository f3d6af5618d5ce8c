package com.calvonia.player.model;

/**
 * One audio the background player can play: the message it belongs to (-1000 for the live audio
 * of a lecture, else the message or lecture id), its url and its length in seconds.
 */
public class BgPlayerAudio {

    private int msgId;
    private String url;
    private int length;

    public BgPlayerAudio(int msgId, String url, int length) {
        this.msgId = msgId;
        this.url = url;
        this.length = length;
    }

    public int getMsgId() {
        return msgId;
    }

    public void setMsgId(int msgId) {
        this.msgId = msgId;
    }

    public String getUrl() {
        return url;
    }

    public int getLength() {
        return length;
    }
}
