package com.calvonia.classroom.model;

import com.calvonia.base.model.BaseLiveroomModel;

/**
 * The live room a classroom or a promoted card belongs to: the common live room fields plus the
 * small avatar the classroom's room card shows. Strings are null until set.
 */
public class Liveroom extends BaseLiveroomModel {

    private String small_avatar_url;

    public String getSmall_avatar_url() {
        return small_avatar_url;
    }

    public void setSmall_avatar_url(String small_avatar_url) {
        this.small_avatar_url = small_avatar_url;
    }
}
