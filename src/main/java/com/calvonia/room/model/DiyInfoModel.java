package com.calvonia.room.model;

import java.util.List;

/**
 * The custom navigation of a live room's home page: an icon grid whose entries each open a link.
 */
public class DiyInfoModel {

    private List<NavDataBean> nav_data;

    public List<NavDataBean> getNav_data() {
        return nav_data;
    }

    public void setNav_data(List<NavDataBean> nav_data) {
        this.nav_data = nav_data;
    }

    /**
     * One navigation entry: the icon and title shown in the grid and the link a tap opens.
     */
    public static class NavDataBean {
        private String icon;
        private String title;
        private String url;

        public String getIcon() {
            return icon;
        }

        public void setIcon(String icon) {
            this.icon = icon;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }
    }
}
