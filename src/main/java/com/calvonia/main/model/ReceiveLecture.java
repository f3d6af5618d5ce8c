/*
 * Holds a lecture id and an inviter id as plain int fields with getters and setters; both stay 0
 * until set.
 */
package com.calvonia.main.model;

public class ReceiveLecture {

    private int lecture_id;
    private int inviter_id;

    public int getLecture_id() {
        return lecture_id;
    }

    public void setLecture_id(int lecture_id) {
        this.lecture_id = lecture_id;
    }

    public int getInviter_id() {
        return inviter_id;
    }

    public void setInviter_id(int inviter_id) {
        this.inviter_id = inviter_id;
    }
}
