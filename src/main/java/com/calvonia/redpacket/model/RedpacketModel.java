/*
 * One red-packet record: the sender account, a creation timestamp held as a double, and the amount
 * as an int.
 */
package com.calvonia.redpacket.model;

import com.calvonia.base.model.BaseAccountModel;

public class RedpacketModel {

    private BaseAccountModel account;
    private double create_timestamp;
    /**
     * Amount in hundredths; RedpacketListAdapter divides it by 100 for display, so 1250 becomes
     * 12.5 before formatting.
     */
    private int fee;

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

    public int getFee() {
        return fee;
    }

    public void setFee(int fee) {
        this.fee = fee;
    }
}
