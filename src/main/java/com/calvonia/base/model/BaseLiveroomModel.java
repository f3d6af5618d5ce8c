package com.calvonia.base.model;

/**
 * The fields every live room carries (the lecture page's room, the user's managed rooms, a room's
 * own page). verify_type picks the verification badge; is_pass tells whether the room passed
 * review, and is also a public field because callers read it directly.
 */
public class BaseLiveroomModel {

    private int id;
    private String name;
    private String description;
    private String avatar_url;
    private String cover_url;
    private int verify_type;
    public boolean is_pass;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getAvatar_url() {
        return avatar_url;
    }

    public void setAvatar_url(String avatar_url) {
        this.avatar_url = avatar_url;
    }

    public String getCover_url() {
        return cover_url;
    }

    public void setCover_url(String cover_url) {
        this.cover_url = cover_url;
    }

    public int getVerify_type() {
        return verify_type;
    }

    public void setVerify_type(int verify_type) {
        this.verify_type = verify_type;
    }

    public boolean isIs_pass() {
        return is_pass;
    }

    public void setIs_pass(boolean is_pass) {
        this.is_pass = is_pass;
    }
}
