/*
 * Collects one category page's content into lists that start empty: banners, starting lectures,
 * recommended lectures and icons. formatJson appends parsed items to this instance's lists and
 * sets the starting has-more flag. reset clears the three lecture-related lists and the flag so
 * that the next formatJson does not stack on earlier data; icons are replaced on each parse rather
 * than appended.
 */
package com.calvonia.main.model;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CategoryLectureDetail {
    private ArrayList<BannerModel> banners = new ArrayList<>();
    private ArrayList<HomeLectureModel> starting = new ArrayList<>();
    private ArrayList<HomeLectureModel> recommend = new ArrayList<>();
    private ArrayList<IconModel> icons = new ArrayList<>();
    private boolean isStartingHasMore;

    public CategoryLectureDetail() {
    }

    public ArrayList<BannerModel> getBanners() {
        return banners;
    }

    public void setBanners(ArrayList<BannerModel> banners) {
        this.banners = banners;
    }

    public ArrayList<HomeLectureModel> getStarting() {
        return starting;
    }

    public void setStarting(ArrayList<HomeLectureModel> starting) {
        this.starting = starting;
    }

    public ArrayList<HomeLectureModel> getRecommend() {
        return recommend;
    }

    public void setRecommend(ArrayList<HomeLectureModel> recommend) {
        this.recommend = recommend;
    }

    public ArrayList<IconModel> getIcons() {
        return icons;
    }

    public void setIcons(ArrayList<IconModel> icons) {
        this.icons = icons;
    }

    /**
     * Expects banners, starting and recommend each to hold data.ret as an array; for starting,
     * data.has_more also supplies the flag.
     */
    public CategoryLectureDetail formatJson(CategoryLectureDetail categoryLectureDetail, JSONObject result) {
        if (result == null) {
            return categoryLectureDetail;
        }
        JSONArray bannersJsonArray = result.optJSONObject("banners").optJSONObject("data").optJSONArray("ret");
        for (int i = 0; i < bannersJsonArray.length(); i++) {
            banners.add(BannerModel.formatJson(bannersJsonArray.optJSONObject(i)));
        }
        JSONArray starging = result.optJSONObject("starting").optJSONObject("data").optJSONArray("ret");
        for (int i = 0; i < starging.length(); i++) {
            // The second argument tags each lecture for the multi-type list: 0 for starting here
            // and 1 for recommend below, while HomeLectureModel.addSection uses 2.
            starting.add(HomeLectureModel.formatJson(starging.optJSONObject(i), 0));
        }
        // optBoolean gives false when has_more is absent.
        categoryLectureDetail.setStartingHasMore(result.optJSONObject("starting").optJSONObject("data").optBoolean("has_more"));
        JSONArray recommendJSONArray = result.optJSONObject("recommend").optJSONObject("data").optJSONArray("ret");
        for (int i = 0; i < recommendJSONArray.length(); i++) {
            recommend.add(HomeLectureModel.formatJson(recommendJSONArray.optJSONObject(i), 1));
        }
        // Assigned rather than appended, so icons from an earlier call are dropped.
        icons = getIconFromJson(result.optJSONArray("icons"));
        return categoryLectureDetail;
    }

    /**
     * Uses Gson with a TypeToken because a plain ArrayList class literal would lose the IconModel
     * element type to erasure; a null or empty array yields a fresh empty list, never null.
     */
    private ArrayList<IconModel> getIconFromJson(JSONArray array) {
        if (array != null && array.length() > 0) {
            Gson gson = new Gson();
            return gson.fromJson(array.toString(), new TypeToken<ArrayList<IconModel>>() {
            }.getType());
        } else {
            return new ArrayList<>();
        }
    }


    public void setStartingHasMore(boolean isStarting) {
        isStartingHasMore = isStarting;
    }

    public boolean isStartingHasMore() {
        return isStartingHasMore;
    }

    public void reset() {
        banners.clear();
        starting.clear();
        recommend.clear();
        // Set to true, not false, so a cleared page reads as having more starting items until the
        // next parse says otherwise.
        isStartingHasMore = true;
    }
}
