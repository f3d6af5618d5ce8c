/*
 * Adds four lecture-level fields to BaseLectureModel, each with a plain getter and setter. It is
 * the element type of the lecture lists held by ChannelInfoModel and ChannelStudyListModel.
 */
package com.calvonia.channel.model;

import com.calvonia.base.model.BaseLectureModel;
import com.calvonia.lecture.model.LimitMoneyModel;

public class ChannelLectureModel extends BaseLectureModel {
    /**
     * Starts at 0 and is never bounded or checked here, so any float a caller sets, including a
     * negative one, comes back unchanged.
     */
    private float learning_rate = 0;
    private String type;
    private boolean has_uploaded_content;
    private LimitMoneyModel limit_money;

    public LimitMoneyModel getLimit_money() {
        return limit_money;
    }

    public void setLimit_money(LimitMoneyModel limit_money) {
        this.limit_money = limit_money;
    }

    public float getLearning_rate() {
        return learning_rate;
    }

    public void setLearning_rate(float learning_rate) {
        this.learning_rate = learning_rate;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isHas_uploaded_content() {
        return has_uploaded_content;
    }

    public void setHas_uploaded_content(boolean has_uploaded_content) {
        this.has_uploaded_content = has_uploaded_content;
    }
}
