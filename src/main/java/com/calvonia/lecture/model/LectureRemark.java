/*
 * Holds live-class details for a lecture: attendance status, an IM group id, video stream
 * settings, an online user limit, a duration and a class close time. Fields start at null, 0 or 0L
 * and change only through plain setters.
 */
package com.calvonia.lecture.model;

public class LectureRemark {
    private String attend_status;
    private String im_group_id;

    /**
     * The video prefix URL, stream id and pull mode are separate strings; this class does not join
     * them into one address.
     */
    private String video_prefix_url;
    private String stream_id;
    private String pull_video_mode;

    private int max_online; // 在线人数上限
    /**
     * The unit is not fixed here; the value is stored as given and is 0 until set.
     */
    private int duration;

    /**
     * Stored as a long, so a millisecond-scale timestamp fits without overflow; 0 until set.
     */
    private long class_close_timestamp;

    public String getAttend_status() {
        return attend_status;
    }

    public void setAttend_status(String attend_status) {
        this.attend_status = attend_status;
    }

    public String getIm_group_id() {
        return im_group_id;
    }

    public void setIm_group_id(String im_group_id) {
        this.im_group_id = im_group_id;
    }

    public String getVideo_prefix_url() {
        return video_prefix_url;
    }

    public void setVideo_prefix_url(String video_prefix_url) {
        this.video_prefix_url = video_prefix_url;
    }

    public String getStream_id() {
        return stream_id;
    }

    public void setStream_id(String stream_id) {
        this.stream_id = stream_id;
    }

    public String getPull_video_mode() {
        return pull_video_mode;
    }

    public void setPull_video_mode(String pull_video_mode) {
        this.pull_video_mode = pull_video_mode;
    }


    public int getMax_online() {
        return max_online;
    }

    public void setMax_online(int max_online) {
        this.max_online = max_online;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public long getClass_close_timestamp() {
        return class_close_timestamp;
    }

    public void setClass_close_timestamp(long class_close_timestamp) {
        this.class_close_timestamp = class_close_timestamp;
    }
}
