/*
 * Holds access data for a lecture: a grant type string plus granted and subscribed flags. The
 * flags are false and grant_type is null until their setters run.
 */
package com.calvonia.lecture.model;

public class LectureAccessModel {

    private String grant_type;
    private boolean granted;
    private boolean subscribed;

    public boolean isGranted() {
        return granted;
    }

    public void setGranted(boolean granted) {
        this.granted = granted;
    }

    public String getGrant_type() {
        return grant_type;
    }

    public void setGrant_type(String grant_type) {
        this.grant_type = grant_type;
    }

    public boolean isSubscribed() {
        return subscribed;
    }

    public void setSubscribed(boolean subscribed) {
        this.subscribed = subscribed;
    }
}
