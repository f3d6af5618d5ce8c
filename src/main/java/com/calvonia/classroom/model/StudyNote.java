/*
 * Holds a study note: author details, lecture name and id, content, integer top and filtered
 * flags, like count and like state, creation time, attached media and a list of DiscussMsg
 * replies. Media arrives either as a list in medias or as JSON text in media, and getMedia turns
 * the text into the list on first use and caches it. The like count is stored as a string and
 * converted to an int when read.
 */
package com.calvonia.classroom.model;

import android.text.TextUtils;

import com.util.string.GsonKit;

import java.util.List;

public class StudyNote {

    private String nickname;
    private int account_id;
    private String lecture_name;
    /**
     * Raw JSON text for the media list, read by getMedia only while medias is still null.
     */
    private String media;
    private List<String> medias ;
    private int is_filtered;
    private String content;
    private int is_top;
    private String avatar_url;
    private double create_time;
    private String like_num;
    private int lecture_id;
    private boolean is_like;
    private int id;
    private List<DiscussMsg> replies;

    public StudyNote(){
    }
    /**
     * Takes medias last, after replies, unlike the field order; passing a non-null medias makes
     * getMedia ignore media entirely.
     */
    public StudyNote(String nickname, int account_id, String lecture_name, String media, int is_filtered,
                     String content, int is_top, String avatar_url, double create_time, String like_num,
                     int lecture_id, boolean is_like, int id, List<DiscussMsg> replies, List<String> medias) {
        this.nickname = nickname;
        this.account_id = account_id;
        this.lecture_name = lecture_name;
        this.media = media;
        this.is_filtered = is_filtered;
        this.content = content;
        this.is_top = is_top;
        this.avatar_url = avatar_url;
        this.create_time = create_time;
        this.like_num = like_num;
        this.lecture_id = lecture_id;
        this.is_like = is_like;
        this.id = id;
        this.replies = replies;
        this.medias = medias;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public int getAccount_id() {
        return account_id;
    }

    public void setAccount_id(int account_id) {
        this.account_id = account_id;
    }

    public String getLecture_name() {
        return lecture_name;
    }

    public void setLecture_name(String lecture_name) {
        this.lecture_name = lecture_name;
    }

    public List<String> getMedia() {
        // A cached or constructor-supplied list wins, so once it is set a later setMedia call no
        // longer changes the result. Otherwise a non-empty media string is passed to
        // GsonKit.jsonToList with String elements and the result is kept in medias, while a null
        // or empty string returns null and leaves medias unset.
        if(medias != null){
            return medias;
        }else {
            if(!TextUtils.isEmpty(media) ){
                medias = GsonKit.jsonToList(media,String.class);
                return medias;
            }else {
                return null;
            }
        }

    }

    public void setMedia(String media) {
        this.media = media;
    }

    public int getIs_filtered() {
        return is_filtered;
    }

    public void setIs_filtered(int is_filtered) {
        this.is_filtered = is_filtered;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getIs_top() {
        return is_top;
    }

    public void setIs_top(int is_top) {
        this.is_top = is_top;
    }

    public String getAvatar_url() {
        return avatar_url;
    }

    public void setAvatar_url(String avatar_url) {
        this.avatar_url = avatar_url;
    }

    public double getCreate_time() {
        return create_time;
    }

    public void setCreate_time(double create_time) {
        this.create_time = create_time;
    }

    public int getLike_num() {
        // A null or empty like_num counts as 0; any other value goes through Integer.parseInt, so
        // "12" gives 12 and a non-numeric string such as "1.2k" throws NumberFormatException.
        if (TextUtils.isEmpty(like_num)) {
            return 0;
        } else {
            return Integer.parseInt(like_num);
        }
    }

    public void setLike_num(String like_num) {
        this.like_num = like_num;
    }

    public int getLecture_id() {
        return lecture_id;
    }

    public void setLecture_id(int lecture_id) {
        this.lecture_id = lecture_id;
    }

    public boolean is_like() {
        return is_like;
    }

    public void setIs_like(boolean is_like) {
        this.is_like = is_like;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public List<DiscussMsg> getReplies() {
        return replies;
    }

    public void setReplies(List<DiscussMsg> replies) {
        this.replies = replies;
    }
}
