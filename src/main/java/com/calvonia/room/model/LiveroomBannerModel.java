package com.calvonia.room.model;

/**
 * One banner of a live room's home page: the cover shown in the pager and the link a tap opens.
 */
public class LiveroomBannerModel {

    private String cover;
    private String link;

    public String getCover() {
        return cover;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }
}
