/*
 * Carries a wide set of public fields, mixing identifiers, URLs, amounts, flags and a list of
 * integer points, all reachable directly and some also through getters and setters.
 * Meta$$Parcelable reads and writes every field directly and creates the object through the
 * implicit no-argument constructor, so adding, removing or retyping a field needs matching changes
 * to both its write and read sequences.
 */
package com.calvonia.classroom.model;

import com.calvonia.lecture.model.LiveRecommendModel;

import java.util.List;

import org.parceler.Parcel;

/**
 * Has no explicit constructor, so the default one is what the parcel reader calls; declaring any
 * constructor with parameters would remove that default.
 */
@Parcel
public class Meta {
    /**
     * is_mark is an int, not a boolean, and is parcelled with writeInt.
     */
    public int is_mark;
    public String reply;
    public String status;
    public String lecture_type;
    public String lecture_mode;
    public int liveroom_id;
    /**
     * need_money is a separate boolean and is not derived from money anywhere in this class.
     */
    public int money;
    public boolean need_money;
    public int account_id;
    public String cover_url;
    public String name;
    public String small_avatar_url;
    public String avatar_url;
    public int id;
    public String description;
    /**
     * length is the one long field; the parcel carries it with writeLong rather than writeInt.
     */
    public long length;
    /**
     * Both the list and its elements may be null; the parcel format keeps null elements in place.
     */
    public List<Integer> wave_points;
    public int songid;
    public String singername;
    public String play_url;
    public String thumb_url;
    public String songname;
    public int check_in_id;
    public int redpack_id;
    public String src;
    public String video_url;
    public String object_name;
    public String scope;
    public String deadline;
    public String doc_ext;
    public int threshold_price;
    public boolean deadline_enabled;
    public int number;
    public String doc_url;
    public String doc_name;
    public int price;
    public boolean threshold_enabled;
    public int lecture_id;
    /**
     * Its type belongs to another package and must be Parcelable, since the parcel writer hands it
     * to writeParcelable.
     */
    public LiveRecommendModel.RecommendObj.Meta.LimitMoney limit_money;
    public String choice_model;
    public boolean number_enabled;
    public int channel_id;
    public String code;
    public int options_count;
    public String title;
    /**
     * Strings such as doc_size stay null until assigned, and the parcel writer carries null
     * through writeString.
     */
    public String doc_size;

    //同传相关
    public int translateStatus;
    public String translateMsg;
    public String translationProvider;

    /**
     * Getters and setters exist only for the fields from is_mark through video_url; the fields
     * from object_name on have no accessors and are read and written as public fields.
     */
    public int getIs_mark() {
        return is_mark;
    }

    public void setIs_mark(int is_mark) {
        this.is_mark = is_mark;
    }

    public String getReply() {
        return reply;
    }

    public void setReply(String reply) {
        this.reply = reply;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getLecture_type() {
        return lecture_type;
    }

    public void setLecture_type(String lecture_type) {
        this.lecture_type = lecture_type;
    }

    public String getLecture_mode() {
        return lecture_mode;
    }

    public void setLecture_mode(String lecture_mode) {
        this.lecture_mode = lecture_mode;
    }

    public int getLiveroom_id() {
        return liveroom_id;
    }

    public void setLiveroom_id(int liveroom_id) {
        this.liveroom_id = liveroom_id;
    }

    public int getMoney() {
        return money;
    }

    public void setMoney(int money) {
        this.money = money;
    }

    public boolean isNeed_money() {
        return need_money;
    }

    public void setNeed_money(boolean need_money) {
        this.need_money = need_money;
    }

    public int getAccount_id() {
        return account_id;
    }

    public void setAccount_id(int account_id) {
        this.account_id = account_id;
    }

    public String getCover_url() {
        return cover_url;
    }

    public void setCover_url(String cover_url) {
        this.cover_url = cover_url;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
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

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public long getLength() {
        return length;
    }

    public void setLength(long length) {
        this.length = length;
    }

    /**
     * Returns the stored list reference itself, so changes made through it alter this Meta.
     */
    public List<Integer> getWave_points() {
        return wave_points;
    }

    /**
     * Stores the given reference as is; a null argument makes the parcel writer emit -1 for the
     * list.
     */
    public void setWave_points(List<Integer> wave_points) {
        this.wave_points = wave_points;
    }

    public int getSongid() {
        return songid;
    }

    public void setSongid(int songid) {
        this.songid = songid;
    }

    public String getSingername() {
        return singername;
    }

    public void setSingername(String singername) {
        this.singername = singername;
    }

    public String getPlay_url() {
        return play_url;
    }

    public void setPlay_url(String play_url) {
        this.play_url = play_url;
    }

    public String getThumb_url() {
        return thumb_url;
    }

    public void setThumb_url(String thumb_url) {
        this.thumb_url = thumb_url;
    }

    public String getSongname() {
        return songname;
    }

    public void setSongname(String songname) {
        this.songname = songname;
    }

    public int getCheck_in_id() {
        return check_in_id;
    }

    public void setCheck_in_id(int check_in_id) {
        this.check_in_id = check_in_id;
    }

    public int getRedpack_id() {
        return redpack_id;
    }

    public void setRedpack_id(int redpack_id) {
        this.redpack_id = redpack_id;
    }

    public String getSrc() {
        return src;
    }

    public void setSrc(String src) {
        this.src = src;
    }

    public String getVideo_url() {
        return video_url;
    }

    public void setVideo_url(String video_url) {
        this.video_url = video_url;
    }

}
