/*
 * Holds a study note on a lecture with its author, counters and replies. Its getters convert
 * stored text: media becomes a list of strings through GsonKit, and like_num becomes an int.
 * toStudyNo copies the state into a StudyNote. setMedia keeps the parsed list in step with media.
 */
package com.calvonia.classroom.model;

import android.text.TextUtils;

import com.util.string.GsonKit;

import java.util.List;

public class LectureStudyNote {

    private String nickname;
    private int account_id;
    private String lecture_name;
    private String media;
    private boolean is_filtered;
    private String content;
    private boolean is_top;
    private List<DiscussMsg> replies;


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

    /**
     * Null or empty media gives null and caches nothing, so every later call checks media again.
     */
    public List<String> getMedia() {
        if(medias != null){
            return medias;
        }
        // media holds a JSON list, parsed once and cached
        if(!TextUtils.isEmpty(media)) {
            medias = GsonKit.jsonToList(media, String.class);
            return medias;
        }
        return null;
    }

    public void setMedia(String media) {
        this.media = media;
        // Dropping the cached list makes the next getMedia parse the new text instead of returning
        // the old list.
        this.medias = null;
    }

    public boolean getIs_filtered() {
        return is_filtered;
    }

    public void setIs_filtered(boolean is_filtered) {
        this.is_filtered = is_filtered;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public boolean getIs_top() {
        return is_top;
    }

    public void setIs_top(boolean is_top) {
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

    /**
     * Null or empty text counts as 0; otherwise Integer.parseInt decides. So "12" gives 12, and
     * text that is not a whole number throws NumberFormatException.
     */
    public int getLike_num() {
        if(TextUtils.isEmpty(like_num)){
            return 0;
        }
        return Integer.parseInt(like_num);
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

    private String avatar_url;
    private double create_time;
    private String like_num;
    private int lecture_id;
    private boolean is_like;
    private int id;
    /**
     * Filled only by getMedia; setMedia clears it.
     */
    private List<String> medias;

    /**
     * Booleans become 1 or 0 here, so is_top true passes 1. medias is passed as it stands, which
     * is null unless getMedia already ran on non-empty media. like_num goes as its raw text.
     */
    public StudyNote toStudyNo(){
        return new StudyNote(nickname,account_id,lecture_name,media,is_filtered? 1:0,
                content,is_top? 1:0,avatar_url,create_time,like_num,lecture_id,is_like,id,replies,medias);
    }

}
