/*
 * Carries three VersionModel values (latest, current and gray) plus a boolean gray flag, each
 * behind a getter and setter.
 */
package com.calvonia.main.model;

import com.calvonia.upgrade.model.VersionModel;

public class AppVersionModel {

    private VersionModel latest_ver;
    private VersionModel current_ver;
    /**
     * Defaults to false; gray_ver is a separate field and may be null whatever this flag says,
     * because nothing in this class ties the two together.
     */
    private boolean is_app_gray;
    private VersionModel gray_ver;

    public VersionModel getLatest_ver() {
        return latest_ver;
    }

    public void setLatest_ver(VersionModel latest_ver) {
        this.latest_ver = latest_ver;
    }

    public VersionModel getCurrent_ver() {
        return current_ver;
    }

    public void setCurrent_ver(VersionModel current_ver) {
        this.current_ver = current_ver;
    }

    public boolean isIs_app_gray() {
        return is_app_gray;
    }

    public void setIs_app_gray(boolean is_app_gray) {
        this.is_app_gray = is_app_gray;
    }

    public VersionModel getGray_ver() {
        return gray_ver;
    }

    public void setGray_ver(VersionModel gray_ver) {
        this.gray_ver = gray_ver;
    }
}
