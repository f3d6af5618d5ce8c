/*
 * Carries one page of refund entries with an int next offset and a has-more flag. The list is
 * stored by reference and stays null until set.
 */
package com.calvonia.room.model;

import java.util.ArrayList;

public class RefundListModel {

    private ArrayList<RefundModel> invoices;
    private int next_offset;
    private boolean has_more;

    public ArrayList<RefundModel> getInvoices() {
        return invoices;
    }

    public void setInvoices(ArrayList<RefundModel> invoices) {
        this.invoices = invoices;
    }

    public int getNext_offset() {
        return next_offset;
    }

    public void setNext_offset(int next_offset) {
        this.next_offset = next_offset;
    }

    public boolean isHas_more() {
        return has_more;
    }

    public void setHas_more(boolean has_more) {
        this.has_more = has_more;
    }
}
