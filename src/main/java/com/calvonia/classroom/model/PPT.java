/*
 * Holds an id and two URL strings; it declares only a three-argument constructor, so the parcel
 * reader builds instances through the create factory rather than a no-argument constructor.
 */
package com.calvonia.classroom.model;

import org.parceler.Parcel;
import org.parceler.ParcelFactory;

@Parcel
public class PPT {
    public int id;
    public String ppt_url;
    public String small_ppt_url;

    /**
     * Marked as the factory the parcel reader calls; its parameter order must match the order the
     * fields are written in.
     */
    @ParcelFactory
    public static PPT create(int id, String ppt_url, String small_ppt_url){
        return new PPT(id,ppt_url,small_ppt_url);
    }

    public PPT(int id, String ppt_url, String small_ppt_url) {
        this.id = id;
        this.ppt_url = ppt_url;
        this.small_ppt_url = small_ppt_url;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getPpt_url() {
        return ppt_url;
    }

    public void setPpt_url(String ppt_url) {
        this.ppt_url = ppt_url;
    }

    public String getSmall_ppt_url() {
        return small_ppt_url;
    }

    public void setSmall_ppt_url(String small_ppt_url) {
        this.small_ppt_url = small_ppt_url;
    }
}
