/*
 * Groups four summary figures: a float earn value and three ints, each zero until its setter is
 * called.
 */
package com.calvonia.room.model;

public class LiveroomBasicDataModel {

    /**
     * A float, so this value can hold fractional amounts, with float rounding, unlike the int
     * fields below.
     */
    private float earn;
    private int uv;
    private int order_count;
    private int new_fans;

    public float getEarn() {
        return earn;
    }

    public void setEarn(float earn) {
        this.earn = earn;
    }

    public int getUv() {
        return uv;
    }

    public void setUv(int uv) {
        this.uv = uv;
    }

    public int getOrder_count() {
        return order_count;
    }

    public void setOrder_count(int order_count) {
        this.order_count = order_count;
    }

    public int getNew_fans() {
        return new_fans;
    }

    public void setNew_fans(int new_fans) {
        this.new_fans = new_fans;
    }
}
