/*
 * Holds a user's counters as a plain bean, and UserCenterAPIModel embeds it as its stats. Most
 * counts are ints, but sum_popular and listen_lecture_count are strings. Two accessor pairs read
 * and write the single listen_lecture_count field, so the two names always agree.
 */
package com.calvonia.main.model;

public class StatsModel {
    private int coupon_number;
    private int all_earn;
    private int balance;
    private String sum_popular;
    /**
     * This count is a String, unlike the int counts, so a caller must parse it before doing
     * arithmetic.
     */
    private String listen_lecture_count;
    private int favourite_lecture_count;
    private int follow_liveroom_count;
    private int unread_message_count;

    public String getListen_lecture_count() {
        return listen_lecture_count;
    }

    public void setListen_lecture_count(String listen_lecture_count) {
        this.listen_lecture_count = listen_lecture_count;
    }

    public int getCoupon_number() {
        return coupon_number;
    }

    public void setCoupon_number(int coupon_number) {
        this.coupon_number = coupon_number;
    }

    public int getAll_earn() {
        return all_earn;
    }

    public void setAll_earn(int all_earn) {
        this.all_earn = all_earn;
    }

    public int getBalance() {
        return balance;
    }

    public void setBalance(int balance) {
        this.balance = balance;
    }

    public String getSum_popular() {
        return sum_popular;
    }

    public void setSum_popular(String sum_popular) {
        this.sum_popular = sum_popular;
    }

    /**
     * getSum_listen has no field of its own; it returns listen_lecture_count and so always equals
     * getListen_lecture_count.
     */
    public String getSum_listen() {
        return listen_lecture_count;
    }

    /**
     * Both setters write the same field, so the last one called wins: setListen_lecture_count("5")
     * followed by setSum_listen("8") makes both getters return "8".
     */
    public void setSum_listen(String sum_listen) {
        this.listen_lecture_count = sum_listen;
    }

    public int getFavourite_lecture_count() {
        return favourite_lecture_count;
    }

    public void setFavourite_lecture_count(int favourite_lecture_count) {
        this.favourite_lecture_count = favourite_lecture_count;
    }

    public int getFollow_liveroom_count() {
        return follow_liveroom_count;
    }

    public void setFollow_liveroom_count(int follow_liveroom_count) {
        this.follow_liveroom_count = follow_liveroom_count;
    }

    public int getUnread_message_count() {
        return unread_message_count;
    }

    public void setUnread_message_count(int unread_message_count) {
        this.unread_message_count = unread_message_count;
    }
}
