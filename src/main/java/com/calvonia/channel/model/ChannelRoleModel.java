/*
 * Adds two viewer flags to BaseRoleModel; both default to false and are read through isIs_
 * accessors that follow the field names.
 */
package com.calvonia.channel.model;

import com.calvonia.base.model.BaseRoleModel;

public class ChannelRoleModel extends BaseRoleModel {
    private boolean is_favorited;
    private boolean is_relayer;

    public boolean isIs_relayer() {
        return is_relayer;
    }

    public void setIs_relayer(boolean is_relayer) {
        this.is_relayer = is_relayer;
    }

    public boolean isIs_favorited() {
        return is_favorited;
    }

    public void setIs_favorited(boolean is_favorited) {
        this.is_favorited = is_favorited;
    }

}
