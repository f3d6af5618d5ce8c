/*
 * Holds a like flag and a count for Like$$Parcelable; @Keep keeps the class and its members
 * through code shrinking.
 */
package com.calvonia.classroom.model;

import android.support.annotation.Keep;

import org.parceler.Parcel;

@Parcel
@Keep
public class Like {
    public boolean is_like;
    public int count;

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public boolean isIs_like() {
        return is_like;
    }

    public void setIs_like(boolean is_like) {
        this.is_like = is_like;
    }
}
