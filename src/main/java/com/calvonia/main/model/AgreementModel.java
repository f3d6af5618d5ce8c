/*
 * Two public fields, an update time and a URL, with no logic; AppConfigModel carries one.
 */
package com.calvonia.main.model;

/**
 * 服务用户协议的model
 */
public class AgreementModel {

    public long update_time;
    public String url;
}
