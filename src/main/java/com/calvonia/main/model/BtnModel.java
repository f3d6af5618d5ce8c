/*
 * Describes one button: a label, target page and url, live room id, icon, multi-type code, verify
 * type and red-dot flag, each behind a getter and setter with no logic.
 */
package com.calvonia.main.model;

public class BtnModel {

    private String name;
    private String page;
    private String url;
    private int liveroom_id;
    private String icon;
    /**
     * Starts at 3 rather than 0, so a button whose type is never set reports 3, the same code
     * FindSubjectModel.getMultiType returns.
     */
    private int multiType = 3;
    private int verifyType;
    /**
     * Off by default until setShowRedDot(true) is called.
     */
    private boolean isShowRedDot = false;//是否显示小红点

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPage() {
        return page;
    }

    public void setPage(String page) {
        this.page = page;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getLiveroom_id() {
        return liveroom_id;
    }

    public void setLiveroom_id(int liveroom_id) {
        this.liveroom_id = liveroom_id;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public int getMultiType() {
        return multiType;
    }

    public void setMultiType(int multiType) {
        this.multiType = multiType;
    }

    public int getVerifyType() {
        return verifyType;
    }

    public void setVerifyType(int verifyType) {
        this.verifyType = verifyType;
    }

    public boolean isShowRedDot() {
        return isShowRedDot;
    }

    public void setShowRedDot(boolean showRedDot) {
        isShowRedDot = showRedDot;
    }
}
