package com.calvonia.base.model;

import android.support.annotation.DrawableRes;

/**
 * One button of a management panel: its label, the page key the panel switches on, the web url
 * it opens (empty when the panel handles the page itself), its icon and an optional extra text
 * shown as a red-dot hint.
 */
public class BaseHandleBtnModel {

    private String name;
    private String page;
    private String url;
    @DrawableRes
    private int resId;
    private String extra;

    public BaseHandleBtnModel(String name, String page, String url, @DrawableRes int resId) {
        this(name, page, url, resId, null);
    }

    public BaseHandleBtnModel(String name, String page, String url, @DrawableRes int resId, String extra) {
        this.name = name;
        this.page = page;
        this.url = url;
        this.resId = resId;
        this.extra = extra;
    }

    public String getName() {
        return name;
    }

    public String getPage() {
        return page;
    }

    public String getUrl() {
        return url;
    }

    public int getResId() {
        return resId;
    }

    public String getExtra() {
        return extra;
    }
}
