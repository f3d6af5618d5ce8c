/*
 * Mutable holder for promotional price fields with plain accessors and no validation.
 */
package com.calvonia.base.model;

public class BasePromoPriceModel {

    private int channel_id;
    private int lecture_id;
    /**
     * deadline keeps a string form and deadline_timestamp a long; each setter changes only its own
     * field, so nothing keeps the two in agreement.
     */
    private String deadline;
    private int liveroom_id;
    private long deadline_timestamp;
    private String scope;
    /**
     * Any int is accepted; enabled and deadline_enabled are separate flags that read false until
     * they are set.
     */
    private int price;
    private boolean enabled;
    private boolean deadline_enabled;


    public int getChannel_id() {
        return channel_id;
    }

    public void setChannel_id(int channel_id) {
        this.channel_id = channel_id;
    }

    public int getLecture_id() {
        return lecture_id;
    }

    public void setLecture_id(int lecture_id) {
        this.lecture_id = lecture_id;
    }

    public String getDeadline() {
        return deadline;
    }

    public void setDeadline(String deadline) {
        this.deadline = deadline;
    }

    public int getLiveroom_id() {
        return liveroom_id;
    }

    public void setLiveroom_id(int liveroom_id) {
        this.liveroom_id = liveroom_id;
    }

    public long getDeadline_timestamp() {
        return deadline_timestamp;
    }

    public void setDeadline_timestamp(long deadline_timestamp) {
        this.deadline_timestamp = deadline_timestamp;
    }

    public String getScope() {
        return scope;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

    public int getPrice() {
        return price;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isDeadline_enabled() {
        return deadline_enabled;
    }

    public void setDeadline_enabled(boolean deadline_enabled) {
        this.deadline_enabled = deadline_enabled;
    }
}
