/*
 * Carries one discount model together with a status string and a flag saying whether active
 * coupons exist, as plain get/set pairs; nothing in the class links the three values, so callers
 * keep them consistent themselves.
 */
package com.calvonia.order.model;

import com.calvonia.base.model.BaseDiscountModel;

public class Coupon {
    private BaseDiscountModel coupon;

    private String coupon_status;

    private boolean has_active_coupons;

    public BaseDiscountModel getCoupon() {
        return coupon;
    }

    public void setCoupon(BaseDiscountModel coupon) {
        this.coupon = coupon;
    }

    public String getCoupon_status() {
        return coupon_status;
    }

    public void setCoupon_status(String coupon_status) {
        this.coupon_status = coupon_status;
    }

    public boolean isHas_active_coupons() {
        return has_active_coupons;
    }

    public void setHas_active_coupons(boolean has_active_coupons) {
        this.has_active_coupons = has_active_coupons;
    }
}
