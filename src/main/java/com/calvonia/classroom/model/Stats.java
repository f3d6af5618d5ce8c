/*
 * Holds three integer counters, popular, reward_count and discuss_count, each with a plain getter
 * and setter and each 0 until it is set.
 */
package com.calvonia.classroom.model;

public class Stats {

    private int popular;
    private int reward_count;
    private int discuss_count;

    public int getPopular() {
        return popular;
    }

    public void setPopular(int popular) {
        this.popular = popular;
    }

    public int getReward_count() {
        return reward_count;
    }

    public void setReward_count(int reward_count) {
        this.reward_count = reward_count;
    }

    public int getDiscuss_count() {
        return discuss_count;
    }

    public void setDiscuss_count(int discuss_count) {
        this.discuss_count = discuss_count;
    }
}
