package com.calvonia.lecture.model;

import java.util.List;

/**
 * When live video lectures may be started: an hour window for weekends and one for workdays,
 * each with the toast shown outside it, and the accounts and live rooms that may start at any
 * hour.
 */
public class LiveVideoSetting {
    private TimeRange weekend;
    private TimeRange workday;
    private List<Integer> white_account_ids;
    private List<Integer> white_liveroom_ids;

    public TimeRange getWeekend() {
        return weekend;
    }

    public void setWeekend(TimeRange weekend) {
        this.weekend = weekend;
    }

    public TimeRange getWorkday() {
        return workday;
    }

    public void setWorkday(TimeRange workday) {
        this.workday = workday;
    }

    public List<Integer> getWhite_account_ids() {
        return white_account_ids;
    }

    public void setWhite_account_ids(List<Integer> white_account_ids) {
        this.white_account_ids = white_account_ids;
    }

    public List<Integer> getWhite_liveroom_ids() {
        return white_liveroom_ids;
    }

    public void setWhite_liveroom_ids(List<Integer> white_liveroom_ids) {
        this.white_liveroom_ids = white_liveroom_ids;
    }

    /**
     * Hours of the day, start included and end excluded; toast is null when none is configured.
     */
    public static class TimeRange {
        private int start_time;
        private int end_time;
        private String toast;

        public int getStart_time() {
            return start_time;
        }

        public void setStart_time(int start_time) {
            this.start_time = start_time;
        }

        public int getEnd_time() {
            return end_time;
        }

        public void setEnd_time(int end_time) {
            this.end_time = end_time;
        }

        public String getToast() {
            return toast;
        }

        public void setToast(String toast) {
            this.toast = toast;
        }
    }
}
