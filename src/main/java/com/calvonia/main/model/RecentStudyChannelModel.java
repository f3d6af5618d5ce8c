package com.calvonia.main.model;

/**
 * The channel of a recently studied lecture: what the recent-study list shows for it (name and
 * heading image), the id the channel page opens with, and the lecture to start with, if any.
 */
public class RecentStudyChannelModel {
    private int channel_id;
    private String channel_name;
    private String channel_headingimgurl;
    private StartingLecture starting_lecture;

    public int getChannel_id() {
        return channel_id;
    }

    public void setChannel_id(int channel_id) {
        this.channel_id = channel_id;
    }

    public String getChannel_name() {
        return channel_name;
    }

    public void setChannel_name(String channel_name) {
        this.channel_name = channel_name;
    }

    public String getChannel_headingimgurl() {
        return channel_headingimgurl;
    }

    public void setChannel_headingimgurl(String channel_headingimgurl) {
        this.channel_headingimgurl = channel_headingimgurl;
    }

    public StartingLecture getStarting_lecture() {
        return starting_lecture;
    }

    public void setStarting_lecture(StartingLecture starting_lecture) {
        this.starting_lecture = starting_lecture;
    }

    /**
     * The channel lecture to start with; only its name is shown.
     */
    public static class StartingLecture {
        private int id;
        private String name;

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }
}
