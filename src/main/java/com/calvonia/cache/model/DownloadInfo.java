/*
 * Each field is bound to a column of the downloadInfo table by the simxutils annotations, and the
 * database layer fills and reads a row through the getters and setters, which only store and
 * return the values. The public no-argument constructor lets it create an instance before filling
 * it.
 */
package com.calvonia.cache.model;

import me.shetj.simxutils.db.annotation.Column;
import me.shetj.simxutils.db.annotation.Table;

/**
 * One cached lecture of one account: a row of the download database that DownloadCache reads and
 * writes. The id is the FileDownloader task id, set by the caller, so a saved row is replaced in
 * place. state holds the FileDownloader status (6 started, -2 paused, -3 completed).
 */
@Table(name = "downloadInfo")
public class DownloadInfo {

    /**
     * autoGen is false, so the id must be set before saving; saving a row with an existing id
     * overwrites that row instead of adding one.
     */
    @Column(name = "id", isId = true, autoGen = false)
    private int id;

    @Column(name = "downloadId")
    private int downloadId;

    /**
     * Scopes the row to one account, so one lecture cached by two accounts makes two rows.
     */
    @Column(name = "userId")
    private String userId;

    @Column(name = "lectureId")
    private String lectureId;

    @Column(name = "channelId")
    private String channelId;

    @Column(name = "liveRoomId")
    private String liveRoomId;

    @Column(name = "singClass")
    private boolean singClass;

    @Column(name = "audio")
    private boolean audio;

    /**
     * Written as the download moves between the FileDownloader states, so a list read from the
     * table shows the last saved state.
     */
    @Column(name = "state")
    private int state;

    @Column(name = "label")
    private String label;

    @Column(name = "url")
    private String url;

    @Column(name = "audio_length")
    private String audio_length;

    @Column(name = "downloadUrl")
    private String downloadUrl;

    @Column(name = "fileSavePath")
    private String fileSavePath;

    @Column(name = "rawJson")
    private String rawJson;

    /**
     * A long, since a cached video can exceed the int range of about 2 GiB.
     */
    @Column(name = "totalBytes")
    private long totalBytes;

    @Column(name = "progress")
    private int progress;

    @Column(name = "createTime")
    private long createTime;

    /**
     * Needed by the database layer, which creates the object before filling its columns.
     */
    public DownloadInfo() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getDownloadId() {
        return downloadId;
    }

    public void setDownloadId(int downloadId) {
        this.downloadId = downloadId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getLectureId() {
        return lectureId;
    }

    public void setLectureId(String lectureId) {
        this.lectureId = lectureId;
    }

    public String getChannelId() {
        return channelId;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public String getLiveRoomId() {
        return liveRoomId;
    }

    public void setLiveRoomId(String liveRoomId) {
        this.liveRoomId = liveRoomId;
    }

    public boolean isSingClass() {
        return singClass;
    }

    public void setSingClass(boolean singClass) {
        this.singClass = singClass;
    }

    public boolean isAudio() {
        return audio;
    }

    public void setAudio(boolean audio) {
        this.audio = audio;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getAudio_length() {
        return audio_length;
    }

    public void setAudio_length(String audio_length) {
        this.audio_length = audio_length;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public String getFileSavePath() {
        return fileSavePath;
    }

    public void setFileSavePath(String fileSavePath) {
        this.fileSavePath = fileSavePath;
    }

    public String getRawJson() {
        return rawJson;
    }

    public void setRawJson(String rawJson) {
        this.rawJson = rawJson;
    }

    public long getTotalBytes() {
        return totalBytes;
    }

    public void setTotalBytes(long totalBytes) {
        this.totalBytes = totalBytes;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }
}
