/*
 * Holds one discussion as plain fields with bean getters and setters and no logic of its own.
 * Nothing here validates or links the values, so the like count, the liked flag and the pinned and
 * hand-picked flags can each be set independently. Reply threads nest through this same type.
 */
package com.calvonia.lecture.model;

import com.calvonia.base.model.BaseAccountModel;

import java.util.ArrayList;
import java.util.List;

/**
 * One discussion (comment) on a lecture with its author, likes, images and replies. is_top marks
 * a pinned discussion and is_filtered a hand-picked one; replies are discussions themselves.
 */
public class DiscussModel {
    private int id;
    private BaseAccountModel account;
    private String content;
    private long timestamp;
    /**
     * Kept apart from is_liked: setting the flag does not change this count, so a caller that
     * likes or unlikes must update both.
     */
    private int like_count;
    private boolean is_liked;
    private boolean is_top;
    private boolean is_filtered;
    /**
     * Has no initializer, so it stays null until set and must be checked before iterating, unlike
     * the list in DiscussMsgList, which starts empty.
     */
    private List<String> medias;
    /**
     * Uses the parent's own type, so a reply may hold replies of its own; it is also null until
     * set.
     */
    private ArrayList<DiscussModel> replies;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public BaseAccountModel getAccount() {
        return account;
    }

    public void setAccount(BaseAccountModel account) {
        this.account = account;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public int getLike_count() {
        return like_count;
    }

    public void setLike_count(int like_count) {
        this.like_count = like_count;
    }

    public boolean isIs_liked() {
        return is_liked;
    }

    public void setIs_liked(boolean is_liked) {
        this.is_liked = is_liked;
    }

    public boolean isIs_top() {
        return is_top;
    }

    public void setIs_top(boolean is_top) {
        this.is_top = is_top;
    }

    public boolean isIs_filtered() {
        return is_filtered;
    }

    public void setIs_filtered(boolean is_filtered) {
        this.is_filtered = is_filtered;
    }

    public List<String> getMedias() {
        return medias;
    }

    public void setMedias(List<String> medias) {
        this.medias = medias;
    }

    /**
     * Returns the stored list itself, so changes made through it alter this discussion's replies.
     */
    public ArrayList<DiscussModel> getReplies() {
        return replies;
    }

    public void setReplies(ArrayList<DiscussModel> replies) {
        this.replies = replies;
    }
}
