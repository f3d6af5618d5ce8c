package com.calvonia.order.model;

import java.util.ArrayList;

/**
 * The active coupons of a lecture, channel or live room as the coupon list request returns them.
 * The list stays null until set, so callers test it for null and empty alike.
 */
public class CouponsModel {

    private ArrayList<Coupon> coupons;

    public ArrayList<Coupon> getCoupons() {
        return coupons;
    }

    public void setCoupons(ArrayList<Coupon> coupons) {
        this.coupons = coupons;
    }
}
