/*
 * Adds three viewer flags to the base role: lecturer, relayer and favorited. Each is false until
 * set, and the getters keep the field's is_ prefix, as in isIs_lecturer.
 */
package com.calvonia.lecture.model;

import com.calvonia.base.model.BaseRoleModel;

public class LectureRoleModel extends BaseRoleModel {

    private boolean is_lecturer;
    private boolean is_relayer;
    private boolean is_favorited;

    public boolean isIs_relayer() {
        return is_relayer;
    }

    public void setIs_relayer(boolean is_relayer) {
        this.is_relayer = is_relayer;
    }

    public boolean isIs_lecturer() {
        return is_lecturer;
    }

    public void setIs_lecturer(boolean is_lecturer) {
        this.is_lecturer = is_lecturer;
    }

    public boolean isIs_favorited() {
        return is_favorited;
    }

    public void setIs_favorited(boolean is_favorited) {
        this.is_favorited = is_favorited;
    }
}
