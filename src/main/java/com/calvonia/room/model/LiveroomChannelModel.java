/*
 * Extends the base channel model with two int fields, a nominal amount and two public fields.
 * Every instance is tagged with multi-type 2 when it is built.
 */
package com.calvonia.room.model;

import com.calvonia.base.model.BaseChannelModel;

public class LiveroomChannelModel extends BaseChannelModel {

    private int lecture_count;
    private int popular;
    /**
     * Starts at -1 instead of 0, so a reading of -1 means the setter was never called or was
     * passed -1.
     */
    private int nominal_money = -1;
    /**
     * sid and is_new_resell are public fields with no accessors, unlike the private fields above.
     */
    public String sid;
    public boolean is_new_resell;

    public LiveroomChannelModel() {
        setMultiType(2);
    }

    public int getLecture_count() {
        return lecture_count;
    }

    public void setLecture_count(int lecture_count) {
        this.lecture_count = lecture_count;
    }

    public int getPopular() {
        return popular;
    }

    public void setPopular(int popular) {
        this.popular = popular;
    }

    public int getNominal_money() {
        return nominal_money;
    }

    public void setNominal_money(int nominal_money) {
        this.nominal_money = nominal_money;
    }

}
