package com.calvonia.record.model;

import java.util.List;

/**
 * Body of the batch lecture creation: one item per recording, in the order the replies are paired
 * back with the recordings.
 */
public class PostJsonCreateBean {

    private List<LectureDataListBean> lecture_data_list;

    public List<LectureDataListBean> getLecture_data_list() {
        return lecture_data_list;
    }

    public void setLecture_data_list(List<LectureDataListBean> lecture_data_list) {
        this.lecture_data_list = lecture_data_list;
    }

    /**
     * One lecture to create: its mode, title and start time (ISO text).
     */
    public static class LectureDataListBean {
        private String lecture_mode;
        private String title;
        private String start_time;

        public String getLecture_mode() {
            return lecture_mode;
        }

        public void setLecture_mode(String lecture_mode) {
            this.lecture_mode = lecture_mode;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getStart_time() {
            return start_time;
        }

        public void setStart_time(String start_time) {
            this.start_time = start_time;
        }
    }
}
