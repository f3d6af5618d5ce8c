/*
 * Mutable holder for channel fields on top of LiveroomTypeModel, exposing each private field
 * through a getter and a setter with no checks or side effects. Accessor names keep the snake_case
 * field names, so boolean fields starting with is_ get accessors such as isIs_relay and
 * setIs_relay.
 */
package com.calvonia.base.model;

import com.calvonia.room.model.LiveroomTypeModel;

public class BaseChannelModel extends LiveroomTypeModel {

    private int id;
    private String name;
    private boolean is_relay;
    private boolean is_cost_fix;
    private String channel_type;
    private String subtitle;
    private String description;

    private int liveroom_id;

    /**
     * money and need_money are stored independently and nothing here keeps them consistent; unset
     * ints read 0, booleans false and strings null.
     */
    private int money;
    private boolean need_money;

    private String cover_url;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isIs_cost_fix() {
        return is_cost_fix;
    }

    public void setIs_cost_fix(boolean is_cost_fix) {
        this.is_cost_fix = is_cost_fix;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getLiveroom_id() {
        return liveroom_id;
    }

    public void setLiveroom_id(int liveroom_id) {
        this.liveroom_id = liveroom_id;
    }

    public int getMoney() {
        return money;
    }

    public void setMoney(int money) {
        this.money = money;
    }

    public boolean isNeed_money() {
        return need_money;
    }

    public void setNeed_money(boolean need_money) {
        this.need_money = need_money;
    }

    public String getCover_url() {
        return cover_url;
    }

    public void setCover_url(String cover_url) {
        this.cover_url = cover_url;
    }

    public String getChannel_type() {
        return channel_type;
    }

    public void setChannel_type(String channel_type) {
        this.channel_type = channel_type;
    }

    public boolean isIs_relay() {
        return is_relay;
    }

    public void setIs_relay(boolean is_relay) {
        this.is_relay = is_relay;
    }
}
