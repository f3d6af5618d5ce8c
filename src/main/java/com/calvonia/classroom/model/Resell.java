package com.calvonia.classroom.model;

/**
 * Resell terms: the price in cents and the share in percent; money * percent / 10000 gives the
 * reseller's amount in yuan.
 */
public class Resell {

    private int money;

    private int percent;

    public int getMoney() {
        return money;
    }

    public void setMoney(int money) {
        this.money = money;
    }

    public int getPercent() {
        return percent;
    }

    public void setPercent(int percent) {
        this.percent = percent;
    }
}
