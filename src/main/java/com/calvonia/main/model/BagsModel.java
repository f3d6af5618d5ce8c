package com.calvonia.main.model;

import java.util.List;

/**
 * The new-user gift bag: whether the account is a new user (and at which level), and the
 * exclusive lectures it can receive. BaseStartLearningFragment shows the gift-bag page for a new
 * user at level 2; GiftBagsFragment pages through can_receive.
 */
public class BagsModel {

    private boolean is_new_people;
    private int new_people_level;
    private List<CanReceiveBean> can_receive;

    public boolean isIs_new_people() {
        return is_new_people;
    }

    public void setIs_new_people(boolean is_new_people) {
        this.is_new_people = is_new_people;
    }

    public int getNew_people_level() {
        return new_people_level;
    }

    public void setNew_people_level(int new_people_level) {
        this.new_people_level = new_people_level;
    }

    public List<CanReceiveBean> getCan_receive() {
        return can_receive;
    }

    public void setCan_receive(List<CanReceiveBean> can_receive) {
        this.can_receive = can_receive;
    }

    /**
     * One lecture the user may receive, with the sign text and receive type the claim request
     * sends back, and the original price shown struck through.
     */
    public static class CanReceiveBean {
        private String sign_text;
        private String receive_type;
        private String money;
        private LectureBean lecture;

        public String getSign_text() {
            return sign_text;
        }

        public void setSign_text(String sign_text) {
            this.sign_text = sign_text;
        }

        public String getReceive_type() {
            return receive_type;
        }

        public void setReceive_type(String receive_type) {
            this.receive_type = receive_type;
        }

        public String getMoney() {
            return money;
        }

        public void setMoney(String money) {
            this.money = money;
        }

        public LectureBean getLecture() {
            return lecture;
        }

        public void setLecture(LectureBean lecture) {
            this.lecture = lecture;
        }
    }

    /**
     * The lecture of a gift: its id, mode (which picks the detail page) and channel.
     */
    public static class LectureBean {
        private int id;
        private int channel_id;
        private String lecture_mode;
        private ChannelBean channel;

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public int getChannel_id() {
            return channel_id;
        }

        public void setChannel_id(int channel_id) {
            this.channel_id = channel_id;
        }

        public String getLecture_mode() {
            return lecture_mode;
        }

        public void setLecture_mode(String lecture_mode) {
            this.lecture_mode = lecture_mode;
        }

        public ChannelBean getChannel() {
            return channel;
        }

        public void setChannel(ChannelBean channel) {
            this.channel = channel;
        }
    }

    /**
     * The channel shown on a gift page: cover, name, subtitle and heat.
     */
    public static class ChannelBean {
        private String cover_url;
        private String name;
        private String subtitle;
        private int popular;

        public String getCover_url() {
            return cover_url;
        }

        public void setCover_url(String cover_url) {
            this.cover_url = cover_url;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getSubtitle() {
            return subtitle;
        }

        public void setSubtitle(String subtitle) {
            this.subtitle = subtitle;
        }

        public int getPopular() {
            return popular;
        }

        public void setPopular(int popular) {
            this.popular = popular;
        }
    }
}
