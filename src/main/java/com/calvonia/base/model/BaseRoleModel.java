/*
 * Mutable holder for one account's role flags, each exposed through a plain getter and setter.
 */
package com.calvonia.base.model;

public class BaseRoleModel {

    /**
     * A new instance reads false for every flag and 0 for account_id until set.
     */
    private boolean is_fans;
    private int account_id;
    private boolean is_manager;
    private boolean is_liveroom_vip;

    public boolean isIs_fans() {
        return is_fans;
    }

    public void setIs_fans(boolean is_fans) {
        this.is_fans = is_fans;
    }

    public int getAccount_id() {
        return account_id;
    }

    public void setAccount_id(int account_id) {
        this.account_id = account_id;
    }

    public boolean isIs_manager() {
        return is_manager;
    }

    public void setIs_manager(boolean is_manager) {
        this.is_manager = is_manager;
    }

    public boolean isIs_liveroom_vip() {
        return is_liveroom_vip;
    }

    public void setIs_liveroom_vip(boolean is_liveroom_vip) {
        this.is_liveroom_vip = is_liveroom_vip;
    }
}
