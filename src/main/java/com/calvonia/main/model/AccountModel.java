/*
 * Holds an account as the base model plus a lecturer flag and introduction text; the constructor
 * passes all five arguments straight to the superclass.
 */
package com.calvonia.main.model;

import com.calvonia.base.model.BaseAccountModel;

public class AccountModel extends BaseAccountModel{

    /**
     * Stays false until setIs_lecturer is called, since the constructor does not set it.
     */
    private boolean is_lecturer;// 是否为讲师
    private String introduction;// 讲师介绍

    public AccountModel(int id, int gender, String name, String avatar, String anonymousAvatar) {
        super(id, gender, name, avatar, anonymousAvatar);
    }

    public boolean is_lecturer() {
        return is_lecturer;
    }

    public void setIs_lecturer(boolean is_lecturer) {
        this.is_lecturer = is_lecturer;
    }

    public String getIntroduction() {
        return introduction;
    }

    public void setIntroduction(String introduction) {
        this.introduction = introduction;
    }
}
