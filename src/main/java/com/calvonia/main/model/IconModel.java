package com.calvonia.main.model;

/**
 * A quick-entry icon of a category page: the image, the in-app page it names ("free",
 * "quality") and the deep-link target used otherwise.
 */
public class IconModel {
    private String icon;
    private String page;
    private String target;

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getPage() {
        return page;
    }

    public void setPage(String page) {
        this.page = page;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }
}
