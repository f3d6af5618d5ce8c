package com.calvonia.base.model;

import org.parceler.Parcel;

/**
 * What a share card or link shows for a lecture, channel or live room: the page url, the icon, the
 * title and the description. A Parceler bean (BaseShareInfoModel$$Parcelable) so it can ride in an
 * intent.
 */
@Parcel(Parcel.Serialization.BEAN)
public class BaseShareInfoModel {

    private String share_url;
    private String share_icon;
    private String share_title;
    private String share_description;

    public String getShare_url() {
        return share_url;
    }

    public void setShare_url(String share_url) {
        this.share_url = share_url;
    }

    public String getShare_icon() {
        return share_icon;
    }

    public void setShare_icon(String share_icon) {
        this.share_icon = share_icon;
    }

    public String getShare_title() {
        return share_title;
    }

    public void setShare_title(String share_title) {
        this.share_title = share_title;
    }

    public String getShare_description() {
        return share_description;
    }

    public void setShare_description(String share_description) {
        this.share_description = share_description;
    }
}
