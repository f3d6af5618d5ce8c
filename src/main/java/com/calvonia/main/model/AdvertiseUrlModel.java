/*
 * Plain holder of two public URL strings, both null until assigned; FindSubjectModel keeps a list
 * of these.
 */
package com.calvonia.main.model;

public class AdvertiseUrlModel {

    public String advertisement_url_1;
    public String cover_url;

}
