/*
 * Holds three string ids that LikeMsg$$Parcelable writes and reads directly.
 */
package com.calvonia.classroom.model;

import org.parceler.Parcel;

@Parcel
public class LikeMsg {
    public String lecture_id;
    public String account_id;
    public String message_id;

    public LikeMsg() {
    }
}
