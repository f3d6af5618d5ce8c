/*
 * Holds one lecture as a tree of plain mutable beans. LectureInfo wraps a LectureBean, a
 * ResellerConfigBean and a RelatedObjsBean, and the last of these nests a message, a modify-count
 * record, a lecturer and an access record. No method computes anything: each getter returns its
 * field and each setter overwrites it, so the tree is filled field by field and read back
 * unchanged. No call order is enforced and nothing is shared between instances, so a field read
 * before its setter runs yields null for objects and 0 or false for primitives.
 */
package com.calvonia.record.model;

/**
 * A new instance has all three children null, so getLecture().getTitle() throws
 * NullPointerException until setLecture has stored a LectureBean; callers check or set each level
 * before reaching into it.
 */
public class LectureInfo {

    private LectureBean lecture;

    /**
     * The underscore in the field name carries straight into the accessor names, giving
     * getReseller_config and setReseller_config rather than a camel-case pair.
     */
    private ResellerConfigBean reseller_config;

    private RelatedObjsBean related_objs;

    public LectureBean getLecture() {
        return lecture;
    }

    public void setLecture(LectureBean lecture) {
        this.lecture = lecture;
    }

    public ResellerConfigBean getReseller_config() {
        return reseller_config;
    }

    public void setReseller_config(ResellerConfigBean reseller_config) {
        this.reseller_config = reseller_config;
    }

    public RelatedObjsBean getRelated_objs() {
        return related_objs;
    }

    public void setRelated_objs(RelatedObjsBean related_objs) {
        this.related_objs = related_objs;
    }

    /**
     * A flat record of one lecture's settings. The status, mode and time values are kept as raw
     * strings and never parsed or checked here, so any format rule is left to whoever reads them.
     */
    public static class LectureBean {
        /**
         * Held as a double, which stores whole numbers exactly only up to 2^53
         * (9,007,199,254,740,992). String.valueOf on it gives a trailing ".0", so 42 prints as
         * "42.0", unlike the int id further down, which prints as "42".
         */
        private double account_id;
        private String liveroom_id;
        private String status;
        /**
         * Like create_time and update_time, this is plain text with no parsing, so comparing two
         * times here compares strings, not instants.
         */
        private String start_time;
        private String lecture_type;
        private boolean need_money;
        private boolean need_password;
        /**
         * Independent of need_password: setting either one never changes the other, and both start
         * out as null and false.
         */
        private String password;
        private String lecture_mode;
        private String image_mode;
        private String channel_id;
        private String subtitle;
        private String description;
        /**
         * An int that defaults to 0 until setDuration runs, so a 0 read back cannot be told apart
         * from a value that was never set.
         */
        private int duration;
        private boolean can_speak;
        private boolean can_discuss;
        private boolean show_reward_message;
        private boolean show_in_liveroom_list;
        private boolean need_signup;
        private String signup_condition;
        private int popular;
        private int priority;
        private int liveroom_priority;
        private int push_count;
        private String reward_config;
        /**
         * An int, so only whole values fit; in int arithmetic 30 / 100 gives 0, and a caller needs
         * a cast before dividing.
         */
        private int reward_percent;
        /**
         * Because this field name already begins with "is", its boolean getter becomes
         * isIs_invite_custom_active; is_show_qrcode follows the same pattern.
         */
        private boolean is_invite_custom_active;
        private boolean can_public_relay;
        private boolean is_show_qrcode;
        private String n_status;
        private String create_time;
        private String update_time;
        /**
         * The lecture's own id is an int, while account_id above and the lecture_id fields in the
         * nested beans are doubles. Comparing them widens the int, so id 42 equals lecture_id
         * 42.0.
         */
        private int id;
        private String cover_url;
        /**
         * Declared after the other flags, but its accessors come first in the class. Field and
         * method order has no effect on behaviour.
         */
        private boolean need_pay_channel;
        /**
         * A whole-number int that defaults to 0, so an unset price reads the same as a price of
         * zero.
         */
        private int price;
        private String title;

        public boolean isNeed_pay_channel() {
            return need_pay_channel;
        }

        public void setNeed_pay_channel(boolean need_pay_channel) {
            this.need_pay_channel = need_pay_channel;
        }

        public double getAccount_id() {
            return account_id;
        }

        public void setAccount_id(double account_id) {
            this.account_id = account_id;
        }

        public String getLiveroom_id() {
            return liveroom_id;
        }

        public void setLiveroom_id(String liveroom_id) {
            this.liveroom_id = liveroom_id;
        }

        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public String getStart_time() {
            return start_time;
        }

        public void setStart_time(String start_time) {
            this.start_time = start_time;
        }

        public String getLecture_type() {
            return lecture_type;
        }

        public void setLecture_type(String lecture_type) {
            this.lecture_type = lecture_type;
        }

        public boolean isNeed_money() {
            return need_money;
        }

        public void setNeed_money(boolean need_money) {
            this.need_money = need_money;
        }

        public boolean isNeed_password() {
            return need_password;
        }

        public void setNeed_password(boolean need_password) {
            this.need_password = need_password;
        }

        public String getPassword() {
            return password;
        }

        public void setPassword(String password) {
            this.password = password;
        }

        public String getLecture_mode() {
            return lecture_mode;
        }

        public void setLecture_mode(String lecture_mode) {
            this.lecture_mode = lecture_mode;
        }

        public String getImage_mode() {
            return image_mode;
        }

        public void setImage_mode(String image_mode) {
            this.image_mode = image_mode;
        }

        public String getChannel_id() {
            return channel_id;
        }

        public void setChannel_id(String channel_id) {
            this.channel_id = channel_id;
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

        public int getDuration() {
            return duration;
        }

        public void setDuration(int duration) {
            this.duration = duration;
        }

        public boolean isCan_speak() {
            return can_speak;
        }

        public void setCan_speak(boolean can_speak) {
            this.can_speak = can_speak;
        }

        public boolean isCan_discuss() {
            return can_discuss;
        }

        public void setCan_discuss(boolean can_discuss) {
            this.can_discuss = can_discuss;
        }

        public boolean isShow_reward_message() {
            return show_reward_message;
        }

        public void setShow_reward_message(boolean show_reward_message) {
            this.show_reward_message = show_reward_message;
        }

        public boolean isShow_in_liveroom_list() {
            return show_in_liveroom_list;
        }

        public void setShow_in_liveroom_list(boolean show_in_liveroom_list) {
            this.show_in_liveroom_list = show_in_liveroom_list;
        }

        public boolean isNeed_signup() {
            return need_signup;
        }

        public void setNeed_signup(boolean need_signup) {
            this.need_signup = need_signup;
        }

        public String getSignup_condition() {
            return signup_condition;
        }

        public void setSignup_condition(String signup_condition) {
            this.signup_condition = signup_condition;
        }

        public int getPopular() {
            return popular;
        }

        public void setPopular(int popular) {
            this.popular = popular;
        }

        public int getPriority() {
            return priority;
        }

        public void setPriority(int priority) {
            this.priority = priority;
        }

        public int getLiveroom_priority() {
            return liveroom_priority;
        }

        public void setLiveroom_priority(int liveroom_priority) {
            this.liveroom_priority = liveroom_priority;
        }

        public int getPush_count() {
            return push_count;
        }

        public void setPush_count(int push_count) {
            this.push_count = push_count;
        }

        public String getReward_config() {
            return reward_config;
        }

        public void setReward_config(String reward_config) {
            this.reward_config = reward_config;
        }

        public int getReward_percent() {
            return reward_percent;
        }

        public void setReward_percent(int reward_percent) {
            this.reward_percent = reward_percent;
        }

        /**
         * The getter name is built from the field name unchanged, hence the doubled "Is".
         */
        public boolean isIs_invite_custom_active() {
            return is_invite_custom_active;
        }

        public void setIs_invite_custom_active(boolean is_invite_custom_active) {
            this.is_invite_custom_active = is_invite_custom_active;
        }

        public boolean isCan_public_relay() {
            return can_public_relay;
        }

        public void setCan_public_relay(boolean can_public_relay) {
            this.can_public_relay = can_public_relay;
        }

        public boolean isIs_show_qrcode() {
            return is_show_qrcode;
        }

        public void setIs_show_qrcode(boolean is_show_qrcode) {
            this.is_show_qrcode = is_show_qrcode;
        }

        public String getN_status() {
            return n_status;
        }

        public void setN_status(String n_status) {
            this.n_status = n_status;
        }

        public String getCreate_time() {
            return create_time;
        }

        public void setCreate_time(String create_time) {
            this.create_time = create_time;
        }

        public String getUpdate_time() {
            return update_time;
        }

        public void setUpdate_time(String update_time) {
            this.update_time = update_time;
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

        public int getPrice() {
            return price;
        }

        public void setPrice(int price) {
            this.price = price;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }
    }

    /**
     * Ties a resale setting to a lecture through lecture_id, a double, while its own id is an int.
     * Matching it against LectureBean.getId() widens that int, so 42 matches 42.0.
     */
    public static class ResellerConfigBean {

        private int id;
        private boolean enabled;
        private double lecture_id;
        /**
         * An int that defaults to 0. As with reward_percent, a division by 100 in int arithmetic
         * truncates, so 15 / 100 gives 0.
         */
        private int resell_percent;

        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public double getLecture_id() {
            return lecture_id;
        }

        public void setLecture_id(double lecture_id) {
            this.lecture_id = lecture_id;
        }

        public int getResell_percent() {
            return resell_percent;
        }

        public void setResell_percent(int resell_percent) {
            this.resell_percent = resell_percent;
        }

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }
    }

    /**
     * Groups four sub-objects that each start null and are set separately, so any of them may be
     * present while the others are still null.
     */
    public static class RelatedObjsBean {
        private LecturerMessageBean lecturer_message;
        private ModifyInfoBean modify_info;
        private LecturerBean lecturer;
        private AccessBean access;

        public LecturerMessageBean getLecturer_message() {
            return lecturer_message;
        }

        public void setLecturer_message(LecturerMessageBean lecturer_message) {
            this.lecturer_message = lecturer_message;
        }

        public ModifyInfoBean getModify_info() {
            return modify_info;
        }

        public void setModify_info(ModifyInfoBean modify_info) {
            this.modify_info = modify_info;
        }

        public LecturerBean getLecturer() {
            return lecturer;
        }

        public void setLecturer(LecturerBean lecturer) {
            this.lecturer = lecturer;
        }

        public AccessBean getAccess() {
            return access;
        }

        public void setAccess(AccessBean access) {
            this.access = access;
        }

        /**
         * One message whose ids and client_time are all doubles. client_time can keep a fractional
         * part, unlike the string timestamps elsewhere in this class.
         */
        public static class LecturerMessageBean {

            private double id;
            private double lecture_id;
            private double sender_id;
            private String content;
            private double client_time;
            /**
             * Null until setMeta runs, so getMeta().getLength() throws NullPointerException on a
             * bean whose meta was never set.
             */
            private MetaBean meta;
            private String msg_type;

            public String getMsg_type() {
                return msg_type;
            }

            public void setMsg_type(String msg_type) {
                this.msg_type = msg_type;
            }

            public double getLecture_id() {
                return lecture_id;
            }

            public void setLecture_id(double lecture_id) {
                this.lecture_id = lecture_id;
            }

            public double getSender_id() {
                return sender_id;
            }

            public void setSender_id(double sender_id) {
                this.sender_id = sender_id;
            }

            public String getContent() {
                return content;
            }

            public void setContent(String content) {
                this.content = content;
            }

            public double getClient_time() {
                return client_time;
            }

            public void setClient_time(double client_time) {
                this.client_time = client_time;
            }

            public MetaBean getMeta() {
                return meta;
            }

            public void setMeta(MetaBean meta) {
                this.meta = meta;
            }

            public double getId() {
                return id;
            }

            public void setId(double id) {
                this.id = id;
            }

            /**
             * Carries a single int length, which is 0 when unset.
             */
            public static class MetaBean {

                private int length;

                public int getLength() {
                    return length;
                }

                public void setLength(int length) {
                    this.length = length;
                }
            }
        }

        /**
         * Two int counters with plain setters and no increment helper. To bump a count, a caller
         * reads it, adds one and sets it back. Any int is accepted, negative values included.
         */
        public static class ModifyInfoBean {

            private double lecture_id;
            private int modify_count;
            private int notify_count;
            private String create_time;
            private int id;

            public double getLecture_id() {
                return lecture_id;
            }

            public void setLecture_id(double lecture_id) {
                this.lecture_id = lecture_id;
            }

            public int getModify_count() {
                return modify_count;
            }

            public void setModify_count(int modify_count) {
                this.modify_count = modify_count;
            }

            public int getNotify_count() {
                return notify_count;
            }

            public void setNotify_count(int notify_count) {
                this.notify_count = notify_count;
            }

            public String getCreate_time() {
                return create_time;
            }

            public void setCreate_time(String create_time) {
                this.create_time = create_time;
            }

            public int getId() {
                return id;
            }

            public void setId(int id) {
                this.id = id;
            }
        }

        /**
         * The lecturer entry keeps percent as an int and its ids as doubles, so its id prints as
         * "5.0" through String.valueOf where an int id would print "5".
         */
        public static class LecturerBean {

            private double lecture_id;
            private double account_id;
            private int percent;
            private String title;
            private String introduction;
            private String create_time;
            private double id;

            public double getLecture_id() {
                return lecture_id;
            }

            public void setLecture_id(double lecture_id) {
                this.lecture_id = lecture_id;
            }

            public double getAccount_id() {
                return account_id;
            }

            public void setAccount_id(double account_id) {
                this.account_id = account_id;
            }

            public int getPercent() {
                return percent;
            }

            public void setPercent(int percent) {
                this.percent = percent;
            }

            public String getTitle() {
                return title;
            }

            public void setTitle(String title) {
                this.title = title;
            }

            public String getIntroduction() {
                return introduction;
            }

            public void setIntroduction(String introduction) {
                this.introduction = introduction;
            }

            public String getCreate_time() {
                return create_time;
            }

            public void setCreate_time(String create_time) {
                this.create_time = create_time;
            }

            public double getId() {
                return id;
            }

            public void setId(double id) {
                this.id = id;
            }
        }

        /**
         * granted and subscribed are separate booleans, both false by default, so an AccessBean
         * built without setters reads as neither granted nor subscribed.
         */
        public static class AccessBean {

            private double id;
            private double account_id;
            private double lecture_id;
            private String grant_type;
            private boolean granted;
            private boolean subscribed;
            private String source_type;
            /**
             * The only id in this bean held as an int; the other ids here are doubles.
             */
            private int source_id;
            private String create_time;
            private String update_time;

            public double getAccount_id() {
                return account_id;
            }

            public void setAccount_id(double account_id) {
                this.account_id = account_id;
            }

            public double getLecture_id() {
                return lecture_id;
            }

            public void setLecture_id(double lecture_id) {
                this.lecture_id = lecture_id;
            }

            public String getGrant_type() {
                return grant_type;
            }

            public void setGrant_type(String grant_type) {
                this.grant_type = grant_type;
            }

            public boolean isGranted() {
                return granted;
            }

            public void setGranted(boolean granted) {
                this.granted = granted;
            }

            public boolean isSubscribed() {
                return subscribed;
            }

            public void setSubscribed(boolean subscribed) {
                this.subscribed = subscribed;
            }

            public String getSource_type() {
                return source_type;
            }

            public void setSource_type(String source_type) {
                this.source_type = source_type;
            }

            public int getSource_id() {
                return source_id;
            }

            public void setSource_id(int source_id) {
                this.source_id = source_id;
            }

            public String getCreate_time() {
                return create_time;
            }

            public void setCreate_time(String create_time) {
                this.create_time = create_time;
            }

            public String getUpdate_time() {
                return update_time;
            }

            public void setUpdate_time(String update_time) {
                this.update_time = update_time;
            }

            public double getId() {
                return id;
            }

            public void setId(double id) {
                this.id = id;
            }
        }
    }
}
