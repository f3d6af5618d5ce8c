/*
 * Holds a red packet's state, description, sender nickname and avatar URL, and its total and
 * available counts and fees. The @Parcel mark lets RedpacketNewModel$$Parcelable carry it through
 * Android parcels, while the getters and setters expose the same fields.
 */
package com.calvonia.classroom.model;

import org.parceler.Parcel;

@Parcel
public class RedpacketNewModel {

    /**
     * These public fields are read and assigned directly by RedpacketNewModel$$Parcelable, so
     * adding, renaming or retyping one means changing both its write and its read there, in
     * matching positions.
     */
    public String state;
    public int available_count;
    public String sender_headimgurl;
    public String sender_nickname;
    public int total_count;
    public int total_fee;
    public String description;
    public int available_fee;

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getTotal_fee() {
        return total_fee;
    }

    public void setTotal_fee(int total_fee) {
        this.total_fee = total_fee;
    }

    public int getAvailable_fee() {
        return available_fee;
    }

    public void setAvailable_fee(int available_fee) {
        this.available_fee = available_fee;
    }

    public int getTotal_count() {
        return total_count;
    }

    public void setTotal_count(int total_count) {
        this.total_count = total_count;
    }

    public String getSender_nickname() {
        return sender_nickname;
    }

    public void setSender_nickname(String sender_nickname) {
        this.sender_nickname = sender_nickname;
    }

    public int getAvailable_count() {
        return available_count;
    }

    public void setAvailable_count(int available_count) {
        this.available_count = available_count;
    }

    public String getSender_headimgurl() {
        return sender_headimgurl;
    }

    public void setSender_headimgurl(String sender_headimgurl) {
        this.sender_headimgurl = sender_headimgurl;
    }
}
