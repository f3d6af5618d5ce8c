package com.calvonia.main.model;

/**
 * A generated share card (learning achievement or medal invite): the page url that
 * ShareCapturePicActivity captures and shares.
 */
public class LearnShare {
    private String share_url;

    public String getShare_url() {
        return share_url;
    }

    public void setShare_url(String share_url) {
        this.share_url = share_url;
    }
}
