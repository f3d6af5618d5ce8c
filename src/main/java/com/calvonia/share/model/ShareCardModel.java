/*
 * Stores one share card as received: an image URL, QR code content, an expiry time as a long, a
 * role, a template id string and resell data, each with a plain getter and setter and no checks.
 * ShareCardSelfUploadActivity reads card_url to display the card after an upload succeeds.
 */
package com.calvonia.share.model;

import com.calvonia.base.model.BaseRoleModel;
import com.calvonia.classroom.model.Resell;

/**
 * 分享图片模板
 */

public class ShareCardModel {

    private String card_url;                        // 分享图片url
    private String qrcode_content;                  // 二维码内容
    private long expire_time;
    private BaseRoleModel role;
    private String template_id;
    private Resell resell;                          // 分销推广

    public String getCard_url() {
        return card_url;
    }

    public void setCard_url(String card_url) {
        this.card_url = card_url;
    }

    public String getQrcode_content() {
        return qrcode_content;
    }

    public void setQrcode_content(String qrcode_content) {
        this.qrcode_content = qrcode_content;
    }

    public long getExpire_time() {
        return expire_time;
    }

    public void setExpire_time(long expire_time) {
        this.expire_time = expire_time;
    }

    public BaseRoleModel getRole() {
        return role;
    }

    public void setRole(BaseRoleModel role) {
        this.role = role;
    }

    public String getTemplate_id() {
        return template_id;
    }

    public void setTemplate_id(String template_id) {
        this.template_id = template_id;
    }

    public Resell getResell() {
        return resell;
    }

    public void setResell(Resell resell) {
        this.resell = resell;
    }
}
