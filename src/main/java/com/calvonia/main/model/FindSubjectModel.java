/*
 * A broad public-field record for one find-feed content item, covering module style, lecture data,
 * prices, trial-listening ids and cover images; it reports multi-type 3.
 */
package com.calvonia.main.model;

import com.calvonia.main.MultiTypeItem;

import java.util.ArrayList;

public class FindSubjectModel implements MultiTypeItem {

    public boolean is_preffered;//是否是优先展示
    public int obj_id;
    public String title;
    public String title_cover_url;
    public String type;
    public String sub_title;
    public String module_style;
    public String style_name;
    public String stype;
    public String liveroom_name;

    public boolean can_listen;
    public String lecture_mode;
    public String idx_model_type;//模块类型
    public String object_type;//模块对象类型
    public String image_mode;
    /**
     * Starts at 103 instead of 0, and nothing in this class changes it, so readers see 103 until
     * another class assigns a value.
     */
    public int playState = 103;
    public int inviter_id;
    public String name;
    public String current_status;
    public String current_status_display;
    public int audio_length;//讲座时间
    public String lecture_type;
    /**
     * Price appears in several types: lecture_money as a string, price and real_money as doubles,
     * and return_money as an int.
     */
    public String lecture_money;//讲座价格
    public double price;
    public int lecture_count;
    public double real_money;
    public int popular;
    public int return_money;
    public FindDiscountMeta meta;
    public String url;
    public String cover_url;

    public int content_id;
    public String cover;
    public boolean has_redpack;

    public int listen_lecture_id;//试听的讲座id
    public String listen_lecture_mode;
    public String listen_url;

    public int id;
    public String obj_url;

    public String avatar;
    public int priority;

    public boolean need_money;
    public boolean has_limitmoney;
    public String limit_money;

    public boolean is_anniversary;

    public String avatar_url;
    /**
     * Null until assigned; each entry holds two strings, a cover url and an advertisement url.
     */
    public ArrayList<AdvertiseUrlModel> cover_urls;


    @Override
    public int getMultiType() {
        return 3;
    }
}
