/*
 * Describes one banner (category, title, url, image, object id, banner type and lecture mode) and
 * builds itself from an org.json object through the static formatJson, which CategoryLectureDetail
 * calls once per element of its banner array.
 */
package com.calvonia.main.model;

import org.json.JSONObject;

public class BannerModel {

    private int category;
    private String title;
    private String url;
    private String image;
    private int object_id;
    private String banner_type;
    private String lecture_mode;

    public int getCategory() {
        return category;
    }

    public void setCategory(int category) {
        this.category = category;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public int getObject_id() {
        return object_id;
    }

    public void setObject_id(int object_id) {
        this.object_id = object_id;
    }

    public String getBanner_type() {
        return banner_type;
    }

    public void setBanner_type(String banner_type) {
        this.banner_type = banner_type;
    }

    public String getLecture_mode() {
        return lecture_mode;
    }

    public void setLecture_mode(String lecture_mode) {
        this.lecture_mode = lecture_mode;
    }
    /**
     * Returns null for a null input, so a caller that adds the result to a list, as
     * CategoryLectureDetail does, can end up with null entries.
     */
    public static BannerModel formatJson(JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }
        BannerModel bannerModel = new BannerModel();
        // Each opt call returns a default instead of throwing when a key is missing or has the
        // wrong type: 0 for the int fields and an empty string for the text fields, so a sparse
        // object still yields a full model.
        bannerModel.setCategory(jsonObject.optInt("category"));
        bannerModel.setTitle(jsonObject.optString("title"));
        bannerModel.setImage(jsonObject.optString("image"));
        bannerModel.setUrl(jsonObject.optString("url"));
        bannerModel.setObject_id(jsonObject.optInt("object_id"));
        bannerModel.setBanner_type(jsonObject.optString("banner_type"));
        bannerModel.setLecture_mode(jsonObject.optString("lecture_mode"));
        return bannerModel;
    }
}
