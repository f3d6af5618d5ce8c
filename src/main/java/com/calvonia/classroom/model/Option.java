/*
 * Holds three boolean flags and a list of integer rewards as public fields that Option$$Parcelable
 * reads and writes directly, creating instances through the implicit no-argument constructor.
 */
package com.calvonia.classroom.model;

import java.util.ArrayList;

import org.parceler.Parcel;

@Parcel
public class Option {
    public boolean can_reward;
    public boolean can_discuss;
    public boolean ppt_open;
    /**
     * Declared as ArrayList, not List, and both it and its elements may be null.
     */
    public ArrayList<Integer> rewards;

    public boolean isCan_reward() {
        return can_reward;
    }

    public void setCan_reward(boolean can_reward) {
        this.can_reward = can_reward;
    }

    public ArrayList<Integer> getRewards() {
        return rewards;
    }

    public void setRewards(ArrayList<Integer> rewards) {
        this.rewards = rewards;
    }

    public boolean isCan_discuss() {
        return can_discuss;
    }

    public void setCan_discuss(boolean can_discuss) {
        this.can_discuss = can_discuss;
    }

    public boolean isPpt_open() {
        return ppt_open;
    }

    public void setPpt_open(boolean ppt_open) {
        this.ppt_open = ppt_open;
    }
}
