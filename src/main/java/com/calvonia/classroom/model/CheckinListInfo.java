/*
 * Holds a batch of CheckinModel records together with a next_offset value and a has_more flag. The
 * is_checkin flag is stored privately and has no accessor.
 */
package com.calvonia.classroom.model;

import java.util.ArrayList;

public class CheckinListInfo {

    private double next_offset;

    private boolean has_more;

    private boolean is_checkin;

    private ArrayList<CheckinModel> records;

    public double getNext_offset() {
        return next_offset;
    }

    public void setNext_offset(double next_offset) {
        this.next_offset = next_offset;
    }

    public boolean isHas_more() {
        return has_more;
    }

    public void setHas_more(boolean has_more) {
        this.has_more = has_more;
    }

    public ArrayList<CheckinModel> getRecords() {
        return records;
    }

    public void setRecords(ArrayList<CheckinModel> records) {
        this.records = records;
    }
}
