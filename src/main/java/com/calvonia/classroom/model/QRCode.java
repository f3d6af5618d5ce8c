/*
 * Holds two QR code strings, one for the live room and one for the lecture, each behind a plain
 * getter and setter.
 */
package com.calvonia.classroom.model;

public class QRCode {

    private String liveroom_qrcode;
    private String lecture_qrcode;

    public String getLiveroom_qrcode() {
        return liveroom_qrcode;
    }

    public void setLiveroom_qrcode(String liveroom_qrcode) {
        this.liveroom_qrcode = liveroom_qrcode;
    }

    public String getLecture_qrcode() {
        return lecture_qrcode;
    }

    public void setLecture_qrcode(String lecture_qrcode) {
        this.lecture_qrcode = lecture_qrcode;
    }
}
