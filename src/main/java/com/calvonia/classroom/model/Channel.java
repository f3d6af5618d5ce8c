/*
 * Data holder for a channel: identity, naming, description and cover fields, payment flags and an
 * optional nested LimitMoney block with its own price and deadline fields. Field names use
 * snake_case and the getters follow them, so a name-based mapper such as Gson reads keys spelled
 * the same way, and renaming a field changes which key fills it. No method here derives or checks
 * anything; each accessor reads or writes exactly one field.
 */
package com.calvonia.classroom.model;

public class Channel {

    private int id;
    private String name;
    private int liveroom_id;
    private String description;
    private String cover_url;

    private boolean need_money;
    /**
     * Boxed Integer rather than int, so it stays null when never set and callers must check it
     * before unboxing.
     */
    private Integer money;
    private boolean is_relay;
    /**
     * Null until setLimit_money is called or a mapper fills it; getLimit_money returns it as is.
     */
    private LimitMoney limit_money;


    /**
     * Static nested class, so instances need no enclosing Channel and can be built on their own.
     */
    public static class LimitMoney {
        /**
         * deadline_timestamp and deadline are independent fields; setting one leaves the other
         * unchanged.
         */
        private long deadline_timestamp;
        private int price;
        private boolean deadline_enabled;
        private String deadline;
        private int deadline_renew;
        private long start_timestamp;
        private boolean enabled;
        private int channel_id;
        private String scope;
        private int lecture_id;
        /**
         * Shares its name with Channel.liveroom_id, but the two are separate fields that are set
         * separately.
         */
        private int liveroom_id;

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

        public int getPrice() {
            return price;
        }

        public void setPrice(int price) {
            this.price = price;
        }

        public boolean isDeadline_enabled() {
            return deadline_enabled;
        }

        public void setDeadline_enabled(boolean deadline_enabled) {
            this.deadline_enabled = deadline_enabled;
        }

        public String getDeadline() {
            return deadline;
        }

        public void setDeadline(String deadline) {
            this.deadline = deadline;
        }

        public int getDeadline_renew() {
            return deadline_renew;
        }

        public void setDeadline_renew(int deadline_renew) {
            this.deadline_renew = deadline_renew;
        }

        public long getStart_timestamp() {
            return start_timestamp;
        }

        public void setStart_timestamp(long start_timestamp) {
            this.start_timestamp = start_timestamp;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public int getChannel_id() {
            return channel_id;
        }

        public void setChannel_id(int channel_id) {
            this.channel_id = channel_id;
        }

        public String getScope() {
            return scope;
        }

        public void setScope(String scope) {
            this.scope = scope;
        }

        public int getLecture_id() {
            return lecture_id;
        }

        public void setLecture_id(int lecture_id) {
            this.lecture_id = lecture_id;
        }
    }

    public boolean isNeed_money() {
        return need_money;
    }

    public void setNeed_money(boolean need_money) {
        this.need_money = need_money;
    }

    public Integer getMoney() {
        return money;
    }

    public void setMoney(Integer money) {
        this.money = money;
    }

    /**
     * Named is_relay() rather than isIs_relay(), and pairs with setIs_relay.
     */
    public boolean is_relay() {
        return is_relay;
    }

    public void setIs_relay(boolean is_relay) {
        this.is_relay = is_relay;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getLiveroom_id() {
        return liveroom_id;
    }

    public void setLiveroom_id(int liveroom_id) {
        this.liveroom_id = liveroom_id;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getCover_url() {
        return cover_url;
    }

    public void setCover_url(String cover_url) {
        this.cover_url = cover_url;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public LimitMoney getLimit_money() {
        return limit_money;
    }

    public void setLimit_money(LimitMoney limit_money) {
        this.limit_money = limit_money;
    }
}
