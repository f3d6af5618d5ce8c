/*
 * Extends the base role model with a lifelong-VIP flag, an int liveroom_vip_remain value and a
 * sub-manager flag.
 */
package com.calvonia.room.model;

import com.calvonia.base.model.BaseRoleModel;

public class LiveroomRoleModel extends BaseRoleModel {

    private boolean is_liveroom_vip_lifelong;
    private int liveroom_vip_remain;
    private boolean is_sub_manager;

    /**
     * The getter carries the field's own name with no get or is prefix, while its setter is named
     * setIs_liveroom_vip_lifelong.
     */
    public boolean is_liveroom_vip_lifelong() {
        return is_liveroom_vip_lifelong;
    }

    public void setIs_liveroom_vip_lifelong(boolean is_liveroom_vip_lifelong) {
        this.is_liveroom_vip_lifelong = is_liveroom_vip_lifelong;
    }

    public int getLiveroom_vip_remain() {
        return liveroom_vip_remain;
    }

    public void setLiveroom_vip_remain(int liveroom_vip_remain) {
        this.liveroom_vip_remain = liveroom_vip_remain;
    }

    public boolean isIs_sub_manager() {
        return is_sub_manager;
    }

    public void setIs_sub_manager(boolean is_sub_manager) {
        this.is_sub_manager = is_sub_manager;
    }

}
