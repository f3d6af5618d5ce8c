package com.calvonia.channel.model;

import java.util.List;

/**
 * One page of a live room's channels in their short form, for pickers that attach a new lecture
 * to a channel. num_pages is the number of pages in all; channels is edited in place by filters.
 */
public class ChannelBasicListModel {

    private int num_pages;
    private List<ChannelsBean> channels;

    public int getNum_pages() {
        return num_pages;
    }

    public void setNum_pages(int num_pages) {
        this.num_pages = num_pages;
    }

    public List<ChannelsBean> getChannels() {
        return channels;
    }

    public void setChannels(List<ChannelsBean> channels) {
        this.channels = channels;
    }

    /**
     * A channel's id, title and price (in cents, 0 when free); parent_id is above 0 for a
     * sub-channel.
     */
    public static class ChannelsBean {
        private int id;
        private String title;
        private int price;
        private int parent_id;

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public int getPrice() {
            return price;
        }

        public void setPrice(int price) {
            this.price = price;
        }

        public int getParent_id() {
            return parent_id;
        }

        public void setParent_id(int parent_id) {
            this.parent_id = parent_id;
        }
    }
}
