/*
 * One page of red-packet records with its paging state, next_offset and has_more; records stays
 * null until it is set.
 */
package com.calvonia.redpacket.model;

import java.util.ArrayList;

public class RedpacketListInfo {
    /**
     * Offset for requesting the following page, kept as a double.
     */
    private double next_offset;
    private boolean has_more;
    private ArrayList<RedpacketModel> records;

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

    public ArrayList<RedpacketModel> getRecords() {
        return records;
    }

    public void setRecords(ArrayList<RedpacketModel> records) {
        this.records = records;
    }
}
