/*
 * Holds a VIP fee description string and two ints, vip_fee and vip_resell_persent. Each sits
 * behind a plain getter and setter with no range checks, so any int, negative included, is kept as
 * given.
 */
package com.calvonia.room.model;

public class VipInfoModel {
    private String vip_fee_desc;
    private int vip_fee;
    private int vip_resell_persent;

    public String getVip_fee_desc() {
        return vip_fee_desc;
    }

    public void setVip_fee_desc(String vip_fee_desc) {
        this.vip_fee_desc = vip_fee_desc;
    }

    public int getVip_fee() {
        return vip_fee;
    }

    public void setVip_fee(int vip_fee) {
        this.vip_fee = vip_fee;
    }

    public int getVip_resell_persent() {
        return vip_resell_persent;
    }

    public void setVip_resell_persent(int vip_resell_persent) {
        this.vip_resell_persent = vip_resell_persent;
    }
}
