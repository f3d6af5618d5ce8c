/*
 * One check-in record: an id, the account that checked in, and a creation timestamp stored as a
 * double, so a fractional value is kept.
 */
package com.calvonia.classroom.model;

import com.calvonia.base.model.BaseAccountModel;

public class CheckinModel {

    private double create_timestamp;

    private int id;

    private BaseAccountModel account;

    public BaseAccountModel getAccount() {
        return account;
    }

    public void setAccount(BaseAccountModel account) {
        this.account = account;
    }

    public double getCreate_timestamp() {
        return create_timestamp;
    }

    public void setCreate_timestamp(double create_timestamp) {
        this.create_timestamp = create_timestamp;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
}
