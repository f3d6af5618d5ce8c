/*
 * A plain holder with a getter and a setter for each field and no logic of its own. The fields
 * keep their snake_case names and the accessors mirror them, so renaming a field changes the
 * accessor names callers use. Fields that are never set stay at Java defaults: null strings, 0 and
 * false.
 */
package com.calvonia.upgrade.model;

/**
 * One app version as the version endpoint reports it (latest, current or gray). The upgrade
 * checks compare ver_num, read status and os_type, and download app_url checked against md5.
 */
public class VersionModel {

    private String version;
    /**
     * The number the checks compare, rather than the version text; it reads 0 if never set.
     */
    private int ver_num;
    private String os_type;
    private String status;
    private String description;
    private String app_url;
    private String md5;
    /**
     * Reads false unless set, so a version counts as non-gray by default.
     */
    private boolean is_gray_test;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public int getVer_num() {
        return ver_num;
    }

    public void setVer_num(int ver_num) {
        this.ver_num = ver_num;
    }

    public String getOs_type() {
        return os_type;
    }

    public void setOs_type(String os_type) {
        this.os_type = os_type;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getApp_url() {
        return app_url;
    }

    public void setApp_url(String app_url) {
        this.app_url = app_url;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public boolean isIs_gray_test() {
        return is_gray_test;
    }

    public void setIs_gray_test(boolean is_gray_test) {
        this.is_gray_test = is_gray_test;
    }
}
