/*
 * Holds a limited-time price and the time it expires.
 */
package com.calvonia.lecture.model;

public class LimitMoneyModel {
    /**
     * Starts at -1 rather than 0, so an unset amount stays distinct from a price of 0.
     */
    private int money = -1;
    private long expire_timestamp;

    public int getMoney() {
        return money;
    }


    public void setMoney(int money) {
        this.money = money;
    }

    public long getExpire_timestamp() {
        return expire_timestamp;
    }

    public void setExpire_timestamp(long expire_timestamp) {
        this.expire_timestamp = expire_timestamp;
    }
}
