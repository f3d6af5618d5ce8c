/*
 * Extends the base lecture model with two public fields, learning progress and a limit-money
 * model, and acts as a multiple-item entry. The constructor sets multi-type 3, while
 * getMultipleItemType always returns 18, whatever the fields hold.
 */
package com.calvonia.room.model;

import com.calvonia.base.model.BaseLectureModel;
import com.calvonia.lecture.model.LimitMoneyModel;
import com.calvonia.network.MultipleItem;

public class LiveroomLectureModel extends BaseLectureModel implements MultipleItem {

    public String sid;
    public boolean is_new_resell;
    private float learning_rate;
    /**
     * A long, unlike the double timestamps in LiveroomDiyLectureModel. No unit conversion happens
     * here.
     */
    private long learning_timestamp;
    private LimitMoneyModel limit_money;

    public LiveroomLectureModel() {
        setMultiType(3);
    }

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

    public long getLearning_timestamp() {
        return learning_timestamp;
    }

    public void setLearning_timestamp(long learning_timestamp) {
        this.learning_timestamp = learning_timestamp;
    }

    @Override
    public int getMultipleItemType() {
        return 18;
    }
}
