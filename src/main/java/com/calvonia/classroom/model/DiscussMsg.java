package com.calvonia.classroom.model;

import com.calvonia.base.model.BaseAccountModel;

/**
 * One discussion (comment) in a classroom: who wrote it, the text, when, and whether the teacher
 * put it on the wall. meta is kept as parsed and may carry is_ask; it is null when absent. meta and
 * timestamp are public because the adapters read them directly.
 */
public class DiscussMsg {

    private int id;

    private String content;

    private BaseAccountModel account;

    public Object meta;

    /**
     * Milliseconds, as DateUtil.formatIso takes them.
     */
    public long timestamp;

    private boolean is_published;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public BaseAccountModel getAccount() {
        return account;
    }

    public void setAccount(BaseAccountModel account) {
        this.account = account;
    }

    public Object getMeta() {
        return meta;
    }

    public boolean isPublished() {
        return is_published;
    }

    public void setPublished(boolean published) {
        this.is_published = published;
    }
}
