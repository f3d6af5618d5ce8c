package com.calvonia.lecture.model;

/**
 * The video of a recorded lecture: the cloud video file id it is played from and its status
 * ("normal" once it can be played).
 */
public class VideoInfo {
    private String qcloud_video_file_id;
    private String status;

    public String getQcloud_video_file_id() {
        return qcloud_video_file_id;
    }

    public void setQcloud_video_file_id(String qcloud_video_file_id) {
        this.qcloud_video_file_id = qcloud_video_file_id;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
