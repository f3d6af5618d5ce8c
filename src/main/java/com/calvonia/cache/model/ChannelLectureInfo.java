/*
 * Plain holder of public mutable fields: identifiers, title, time, URLs, size text, byte total,
 * progress, two flags and a creation time; it has no behavior.
 */
package com.calvonia.cache.model;

public class ChannelLectureInfo {
    public String id;
    public String title;
    public String time;
    public String url;
    public String audioUrl;
    public String size;
    public long totalBytes;
    public int progress;
    public String liveRoomId;
    public String channelId;
    public boolean isAudio;
    public boolean isSingLecture;
    public long createTime;

}
