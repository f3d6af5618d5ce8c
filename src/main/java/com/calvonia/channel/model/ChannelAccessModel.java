/*
 * Plain holder for five independent access values, each with a getter and setter and no logic, so
 * a flag keeps whatever was last set.
 */
package com.calvonia.channel.model;

public class ChannelAccessModel {

    /**
     * The three booleans default to false and the two strings to null until a setter runs.
     */
    private boolean granted;
    /**
     * grant_type and source_type are free strings; nothing here checks or limits their values.
     */
    private String grant_type;
    private boolean permanent;
    private boolean subscribed;
    private String source_type;

    public String getSource_type() {
        return source_type;
    }

    public void setSource_type(String source_type) {
        this.source_type = source_type;
    }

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

    public boolean isPermanent() {
        return permanent;
    }

    public void setPermanent(boolean permanent) {
        this.permanent = permanent;
    }

    public boolean isSubscribed() {
        return subscribed;
    }

    public void setSubscribed(boolean subscribed) {
        this.subscribed = subscribed;
    }

}
