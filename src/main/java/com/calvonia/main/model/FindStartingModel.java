/*
 * Public fields for one upcoming lecture item, with money values held as strings and popularity as
 * an int; it reports multi-type 4, the highest code among the find models here.
 */
package com.calvonia.main.model;

import com.calvonia.main.MultiTypeItem;

public class FindStartingModel implements MultiTypeItem{
    public String name;
    public String url;
    public String start_time;
    public boolean need_money;
    public String limit_money;
    public String avatar;
    public String liveroom_name;
    public int popular;
    public String lecture_money;
    public int id;
    public boolean has_limitmoney;
    public String image_mode;
    public String start_name;
    public String type;
    public String lecture_mode;
    public String lecture_type;
    public String cover;
    public boolean is_preffered;//是否是优先展示

    @Override
    public int getMultiType() {
        return 4;
    }
}
