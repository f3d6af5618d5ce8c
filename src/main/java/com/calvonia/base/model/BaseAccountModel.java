/*
 * Holds an account's public fields and is marked for Parceler, which rebuilds it through the
 * @ParcelFactory create method. The wrapper reads and writes the public fields directly, so
 * renaming or retyping one needs the matching change in both its write and read.
 * telephone_validate is not a factory argument; it is assigned after creation.
 */
package com.calvonia.base.model;

import org.parceler.Parcel;
import org.parceler.ParcelFactory;

@Parcel
public class BaseAccountModel {
    public int sex;
    public int id;
    public String small_avatar_url;
    public String avatar_url;
    public String nickname;
    public boolean telephone_validate;

    @ParcelFactory
    public static BaseAccountModel create(int sex, int id, String small_avatar_url, String avatar_url, String nickname) {
        return new BaseAccountModel(sex, id, small_avatar_url, avatar_url, nickname);
    }

    public BaseAccountModel(int sex, int id, String small_avatar_url, String avatar_url, String nickname) {
        // Defaults telephone_validate to false.
        this(sex, id, small_avatar_url, avatar_url, nickname, false);
    }

    public BaseAccountModel(int sex, int id, String small_avatar_url, String avatar_url, String nickname, boolean telephone_validate) {
        this.sex = sex;
        this.id = id;
        this.small_avatar_url = small_avatar_url;
        this.avatar_url = avatar_url;
        this.nickname = nickname;
        this.telephone_validate = telephone_validate;
    }

    public int getSex() {
        return sex;
    }

    public void setSex(int sex) {
        this.sex = sex;
    }

    public String getSmall_avatar_url() {
        return small_avatar_url;
    }

    public void setSmall_avatar_url(String small_avatar_url) {
        this.small_avatar_url = small_avatar_url;
    }

    public String getAvatar_url() {
        return avatar_url;
    }

    public void setAvatar_url(String avatar_url) {
        this.avatar_url = avatar_url;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public boolean getTelephone_validate() {
        return telephone_validate;
    }

    public void setTelephone_validate(boolean telephone_validate) {
        this.telephone_validate = telephone_validate;
    }
}
