/*
 * Plain data holder for three integer statistics (popularity, lecture count and fan count), each
 * read and written only through its getter and setter, with no validation and all defaulting to
 * zero.
 */
package com.calvonia.base.model;

/**
 * 统计信息model
 */
public class BaseStatsInfoModel {
    /**
     * 人气
     */
    private int popular;
    /**
     * 课程数
     */
    private int lecture_count;
    /**
     * 粉丝数
     */
    private int fans_count;

    public int getPopular() {
        return popular;
    }

    public void setPopular(int popular) {
        this.popular = popular;
    }

    public int getLecture_count() {
        return lecture_count;
    }

    public void setLecture_count(int lecture_count) {
        this.lecture_count = lecture_count;
    }

    public int getFans_count() {
        return fans_count;
    }

    public void setFans_count(int fans_count) {
        this.fans_count = fans_count;
    }
}
