/*
 * Groups app configuration held as one object: a splash, a notice, three ad slots, a list of quick
 * entries and an agreement. The first five sit behind getters and setters, while quick_entries and
 * agreement are public fields read and written directly; all start null.
 */
package com.calvonia.main.model;

import java.util.ArrayList;

public class AppConfigModel {
    private SplashModel splash;
    private NoticeModel notice;
    /**
     * The same AdsModel type serves three slots, so only the field name tells one slot from
     * another.
     */
    private AdsModel profile_ad;
    private AdsModel home_button;
    private AdsModel quality_button;

    public ArrayList<QuickEntryModel> quick_entries;
    public AgreementModel agreement;

    public SplashModel getSplash() {
        return splash;
    }

    public void setSplash(SplashModel splash) {
        this.splash = splash;
    }

    public NoticeModel getNotice() {
        return notice;
    }

    public void setNotice(NoticeModel notice) {
        this.notice = notice;
    }

    public AdsModel getProfile_ad() {
        return profile_ad;
    }

    public void setProfile_ad(AdsModel profile_ad) {
        this.profile_ad = profile_ad;
    }

    public AdsModel getHome_button() {
        return home_button;
    }

    public void setHome_button(AdsModel home_button) {
        this.home_button = home_button;
    }

    public AdsModel getQuality_button() {
        return quality_button;
    }

    public void setQuality_button(AdsModel quality_button) {
        this.quality_button = quality_button;
    }
}
