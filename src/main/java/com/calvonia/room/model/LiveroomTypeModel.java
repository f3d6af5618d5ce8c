/*
 * Holds six settings: a multi-type, a has-more type, a title kept both as text and as a string
 * resource id, a total count and a source type. Each has a plain getter and setter.
 */
package com.calvonia.room.model;

import android.support.annotation.StringRes;

public class LiveroomTypeModel {

    private int multiType;
    private int hasMoreType;
    private String title;
    private int totalCount;
    private int titleResId;
    private int sourceType;

    public int getMultiType() {
        return multiType;
    }

    public void setMultiType(int multiType) {
        this.multiType = multiType;
    }

    public int getHasMoreType() {
        return hasMoreType;
    }

    public void setHasMoreType(int hasMoreType) {
        this.hasMoreType = hasMoreType;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public int getTitleResId() {
        return titleResId;
    }

    public void setTitleResId(@StringRes int titleResId) {
        this.titleResId = titleResId;
    }

    public int getSourceType() {
        return sourceType;
    }

    public void setSourceType(int sourceType) {
        this.sourceType = sourceType;
    }

}
