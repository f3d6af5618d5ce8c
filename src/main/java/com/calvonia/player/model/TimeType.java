package com.calvonia.player.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One choice of the sleep timer: its label and what it does. minutes is the countdown length;
 * 0 turns the timer off and -1 stops after the current lecture.
 */
public class TimeType {

    private final String name;
    private final int minutes;

    public TimeType(String name, int minutes) {
        this.name = name;
        this.minutes = minutes;
    }

    /**
     * The choices in the order the timer dialogs list them.
     */
    public static List<TimeType> getTimeTypeList() {
        List<TimeType> list = new ArrayList<>();
        list.add(new TimeType("不开启", 0));
        list.add(new TimeType("播放完当前课程", -1));
        list.add(new TimeType("15分钟", 15));
        list.add(new TimeType("30分钟", 30));
        list.add(new TimeType("60分钟", 60));
        list.add(new TimeType("90分钟", 90));
        return list;
    }

    public String getName() {
        return name;
    }

    public int getMinutes() {
        return minutes;
    }
}
