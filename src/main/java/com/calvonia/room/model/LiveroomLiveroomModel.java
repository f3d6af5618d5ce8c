/*
 * Extends the base room model with a custom QR code URL, VIP info and banner data. has_banner and
 * banner_info are set separately, and nothing here keeps the flag in line with the list, so a true
 * flag can sit beside a null or empty list.
 */
package com.calvonia.room.model;

import com.calvonia.base.model.BaseLiveroomModel;

import java.util.List;

public class LiveroomLiveroomModel extends BaseLiveroomModel {

    private String custom_qrcode_url;
    private VipInfoModel vip_info;
    private boolean has_banner;
    private List<LiveroomBannerModel> banner_info;

    public String getCustom_qrcode_url() {
        return custom_qrcode_url;
    }

    public void setCustom_qrcode_url(String custom_qrcode_url) {
        this.custom_qrcode_url = custom_qrcode_url;
    }

    public VipInfoModel getVip_info() {
        return vip_info;
    }

    public void setVip_info(VipInfoModel vip_info) {
        this.vip_info = vip_info;
    }

    public boolean isHas_banner() {
        return has_banner;
    }

    public void setHas_banner(boolean has_banner) {
        this.has_banner = has_banner;
    }

    public List<LiveroomBannerModel> getBanner_info() {
        return banner_info;
    }

    public void setBanner_info(List<LiveroomBannerModel> banner_info) {
        this.banner_info = banner_info;
    }
}
