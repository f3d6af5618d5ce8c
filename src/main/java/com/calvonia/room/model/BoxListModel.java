package com.calvonia.room.model;

import java.util.List;

/**
 * One page of the items of a single live-room box. A page shorter than the requested size is the
 * last one.
 */
public class BoxListModel {

    private List<BoxShowListModel.BoxListBean.ContentBean> box_data;

    public List<BoxShowListModel.BoxListBean.ContentBean> getBox_data() {
        return box_data;
    }

    public void setBox_data(List<BoxShowListModel.BoxListBean.ContentBean> box_data) {
        this.box_data = box_data;
    }
}
