package com.calvonia.record.model;

import java.util.List;

/**
 * Body of the batch lecture edit that follows the creation: each created lecture gets the url of
 * its uploaded recording.
 */
public class PostJsonEditBean {

    private List<LectureDataListBean> lecture_data_list;

    public List<LectureDataListBean> getLecture_data_list() {
        return lecture_data_list;
    }

    public void setLecture_data_list(List<LectureDataListBean> lecture_data_list) {
        this.lecture_data_list = lecture_data_list;
    }

    /**
     * One created lecture, its mode and the url of its audio.
     */
    public static class LectureDataListBean {
        private int lecture_id;
        private String lecture_mode;
        private String audio_url;

        public LectureDataListBean(int lecture_id, String lecture_mode, String audio_url) {
            this.lecture_id = lecture_id;
            this.lecture_mode = lecture_mode;
            this.audio_url = audio_url;
        }

        public int getLecture_id() {
            return lecture_id;
        }

        public String getLecture_mode() {
            return lecture_mode;
        }

        public String getAudio_url() {
            return audio_url;
        }
    }
}
