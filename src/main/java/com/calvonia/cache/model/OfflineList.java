package com.calvonia.cache.model;

import java.util.List;

/**
 * One page of a channel's downloadable lectures, as the download list endpoint returns it. The
 * channel fields (title, cover, total) are copied onto each lecture before it is stored, so a
 * cached lecture still knows its channel.
 */
public class OfflineList {

    private String title;
    private String cover;
    private int total;
    private int num_pages;
    private List<LecturesBean> lectures;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getCover() {
        return cover;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getNum_pages() {
        return num_pages;
    }

    public void setNum_pages(int num_pages) {
        this.num_pages = num_pages;
    }

    public List<LecturesBean> getLectures() {
        return lectures;
    }

    public void setLectures(List<LecturesBean> lectures) {
        this.lectures = lectures;
    }

    /**
     * One lecture of the page. lla_url and lla_type ("audio" or "video") name the file to cache;
     * advance_length is its length in seconds and advance_status "normal" once it is ready. download
     * and downloaded are not sent by the server: the list screen sets them from the local cache,
     * like channelId, liveRoomId, cover, total and channelName.
     */
    public static class LecturesBean {

        private int id;
        private String title;
        private String cover_url;
        private String lla_url;
        private String lla_type;
        private int advance_length;
        private String advance_status;
        private boolean grant;
        private boolean download;
        private boolean downloaded;
        private String channelId;
        private String liveRoomId;
        private String cover;
        private int total;
        private String channelName;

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

        public String getCover_url() {
            return cover_url;
        }

        public void setCover_url(String cover_url) {
            this.cover_url = cover_url;
        }

        public String getLla_url() {
            return lla_url;
        }

        public void setLla_url(String lla_url) {
            this.lla_url = lla_url;
        }

        public String getLla_type() {
            return lla_type;
        }

        public void setLla_type(String lla_type) {
            this.lla_type = lla_type;
        }

        public int getAdvance_length() {
            return advance_length;
        }

        public void setAdvance_length(int advance_length) {
            this.advance_length = advance_length;
        }

        public String getAdvance_status() {
            return advance_status;
        }

        public void setAdvance_status(String advance_status) {
            this.advance_status = advance_status;
        }

        public boolean isGrant() {
            return grant;
        }

        public void setGrant(boolean grant) {
            this.grant = grant;
        }

        public boolean isDownload() {
            return download;
        }

        public void setDownload(boolean download) {
            this.download = download;
        }

        public boolean isDownloaded() {
            return downloaded;
        }

        public void setDownloaded(boolean downloaded) {
            this.downloaded = downloaded;
        }

        public String getChannelId() {
            return channelId;
        }

        public void setChannelId(String channelId) {
            this.channelId = channelId;
        }

        public String getLiveRoomId() {
            return liveRoomId;
        }

        public void setLiveRoomId(String liveRoomId) {
            this.liveRoomId = liveRoomId;
        }

        public String getCover() {
            return cover;
        }

        public void setCover(String cover) {
            this.cover = cover;
        }

        public int getTotal() {
            return total;
        }

        public void setTotal(int total) {
            this.total = total;
        }

        public String getChannelName() {
            return channelName;
        }

        public void setChannelName(String channelName) {
            this.channelName = channelName;
        }
    }
}
