/*
 * Wraps a single basic-data summary object, which stays null until setBasic_data is called.
 */
package com.calvonia.room.model;

public class LiveroomDataCenterModel {

    private LiveroomBasicDataModel basic_data;

    public LiveroomBasicDataModel getBasic_data() {
        return basic_data;
    }

    public void setBasic_data(LiveroomBasicDataModel basic_data) {
        this.basic_data = basic_data;
    }
}
