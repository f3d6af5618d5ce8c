/*
 * Holds one share request, filled once through ShareBuilder and then only read through its
 * getters, since the class has no setters of its own. ShareBuilder gathers the values with chained
 * setters, and builder() hands itself to the private constructor, which copies every field across
 * one for one. The logo list is the one value copied into a list of its own. ShareManager.share
 * reads getPlatform to choose between the panel and a direct share, and the panel reads the
 * heading and the custom logos.
 */
package com.calvonia.share.model;

import java.util.ArrayList;
import java.util.List;

import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.onekeyshare.CustomerLogo;

/**
 * What one share carries, as ShareManager hands it to ShareSDK: the target platform (none = let
 * the user pick it in the share panel), the title and its link, text, image (a local path or a
 * URL), the page, music and site links, the WeChat mini program path and type, the panel's own
 * heading (diy title), extra panel buttons and the result listener. Built with {@link ShareBuilder}
 * and not changed afterwards.
 */
public class ShareOptions {

    /**
     * Null or empty (as TextUtils.isEmpty sees it) makes ShareManager show the panel; the name
     * "csb" is sent through WeChat.
     */
    private String platform;
    private String diyShareTitle;
    private String title;
    private String titleUrl;
    private String text;
    private boolean silent;
    private String site;
    private String siteUrl;
    /**
     * The image can come as a URL here or a local file in imagePath; ShareManager puts both into
     * the share parameters.
     */
    private String imageUrl;
    private String imagePath;
    private String url;
    private String musicUrl;
    private String wxMiniPath;
    /**
     * Stays 0 when the builder never sets it.
     */
    private int wxMiniType;
    /**
     * Never null: the builder's list is created empty, and the constructor always copies it, so
     * showPanel can loop over it without a null check.
     */
    private List<CustomerLogo> customLogos;
    /**
     * May be null; ResultListener checks it before passing each result on.
     */
    private PlatformActionListener platformActionListener;

    private ShareOptions(ShareBuilder builder) {
        platform = builder.platform;
        diyShareTitle = builder.diyShareTitle;
        title = builder.title;
        titleUrl = builder.titleUrl;
        text = builder.text;
        silent = builder.silent;
        site = builder.site;
        siteUrl = builder.siteUrl;
        imageUrl = builder.imageUrl;
        imagePath = builder.imagePath;
        url = builder.url;
        musicUrl = builder.musicUrl;
        wxMiniPath = builder.wxMiniPath;
        wxMiniType = builder.wxMiniType;
        // A shallow copy: the CustomerLogo objects are shared, but logos added to the builder
        // later do not reach options that were already built.
        customLogos = new ArrayList<>(builder.customLogos);
        platformActionListener = builder.platformActionListener;
    }

    public String getPlatform() {
        return platform;
    }

    public String getDiyShareTitle() {
        return diyShareTitle;
    }

    public String getTitle() {
        return title;
    }

    public String getTitleUrl() {
        return titleUrl;
    }

    public String getText() {
        return text;
    }

    public boolean isSilent() {
        return silent;
    }

    public String getSite() {
        return site;
    }

    public String getSiteUrl() {
        return siteUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getImagePath() {
        return imagePath;
    }

    public String getUrl() {
        return url;
    }

    public String getMusicUrl() {
        return musicUrl;
    }

    public String getWXMiniPath() {
        return wxMiniPath;
    }

    public int getWXMiniType() {
        return wxMiniType;
    }

    public List<CustomerLogo> getCustomLogos() {
        return customLogos;
    }

    public PlatformActionListener getPlatformActionListener() {
        return platformActionListener;
    }

    /**
     * Chained setters, each returning the builder; builder() gives the options.
     */
    public static class ShareBuilder {

        private String platform;
        private String diyShareTitle;
        private String title;
        private String titleUrl;
        private String text;
        private boolean silent;
        private String site;
        private String siteUrl;
        private String imageUrl;
        private String imagePath;
        private String url;
        private String musicUrl;
        private String wxMiniPath;
        private int wxMiniType;
        /**
         * Final and created empty, so addCustomLogo never sees null; the order of the adds is the
         * order of the buttons after the platforms.
         */
        private final List<CustomerLogo> customLogos = new ArrayList<>();
        private PlatformActionListener platformActionListener;

        /**
         * Passing null or "" leaves the choice of platform to the panel.
         */
        public ShareBuilder setPlatform(String platform) {
            this.platform = platform;
            return this;
        }

        public ShareBuilder setDiyShareTitle(String diyShareTitle) {
            this.diyShareTitle = diyShareTitle;
            return this;
        }

        public ShareBuilder setTitle(String title) {
            this.title = title;
            return this;
        }

        public ShareBuilder setTitleUrl(String titleUrl) {
            this.titleUrl = titleUrl;
            return this;
        }

        public ShareBuilder setText(String text) {
            this.text = text;
            return this;
        }

        public ShareBuilder setSilent(boolean silent) {
            this.silent = silent;
            return this;
        }

        public ShareBuilder setSite(String site) {
            this.site = site;
            return this;
        }

        public ShareBuilder setSiteUrl(String siteUrl) {
            this.siteUrl = siteUrl;
            return this;
        }

        public ShareBuilder setImageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
            return this;
        }

        public ShareBuilder setImagePath(String imagePath) {
            this.imagePath = imagePath;
            return this;
        }

        public ShareBuilder setUrl(String url) {
            this.url = url;
            return this;
        }

        public ShareBuilder setMusicUrl(String musicUrl) {
            this.musicUrl = musicUrl;
            return this;
        }

        public ShareBuilder setWXMiniPath(String wxMiniPath) {
            this.wxMiniPath = wxMiniPath;
            return this;
        }

        public ShareBuilder setWXMiniType(int wxMiniType) {
            this.wxMiniType = wxMiniType;
            return this;
        }

        /**
         * Adds a button of the app's own (invite card, copy link, ...) after the platforms of the
         * share panel.
         */
        public ShareBuilder addCustomLogo(CustomerLogo logo) {
            customLogos.add(logo);
            return this;
        }

        public ShareBuilder setPlatformActionListener(PlatformActionListener listener) {
            this.platformActionListener = listener;
            return this;
        }

        /**
         * May be called more than once; each call gives a new ShareOptions from the builder's
         * current values, and the builder keeps them, so they carry into later calls.
         */
        public ShareOptions builder() {
            return new ShareOptions(this);
        }
    }
}
