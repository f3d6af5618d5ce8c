/*
 * Wraps one BaseDiscountModel in a single field with a getter and setter; the field stays null
 * until set.
 */
package com.calvonia.channel.model;

import com.calvonia.base.model.BaseDiscountModel;

public class ChannelDiscountModel {
    private BaseDiscountModel discount;

    public BaseDiscountModel getDiscount() {
        return discount;
    }

    public void setDiscount(BaseDiscountModel discount) {
        this.discount = discount;
    }
}
