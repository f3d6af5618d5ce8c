/*
 * Holds a video detail response: play URL, type, cover URL, size, duration, a return code and
 * error message, an untyped play_list, a typed play_list2 of URL and definition pairs, and a
 * nested FileStateInfo with its own return code and a file status string. Apart from
 * PlayListBean.getDefinition, which derives a quality label from the URL when none was set, every
 * member is a plain field with a getter and setter.
 */
package com.calvonia.classroom.model;

import android.text.TextUtils;

import java.util.List;

/**
 * 视频详情
 */
public class QCVideoFileModel {

    private String err_msg;
    private String type;
    private String play_url;
    private int retcode;
    private String cover_url;
    private long video_size;
    private int duration;
    /**
     * Typed as Object, so getPlay_list hands back whatever was stored unchanged and callers must
     * check or cast it themselves; the typed entries live in play_list2.
     */
    private Object play_list;
    /**
     * Nested status block whose retcode is kept apart from this object's own retcode field.
     */
    private FileStateInfo data;
    private List<PlayListBean> play_list2;

    public FileStateInfo getData() {
        return data;
    }

    public void setData(FileStateInfo data) {
        this.data = data;
    }

    public void setPlay_list(Object play_list) {
        this.play_list = play_list;
    }

    public List<PlayListBean> getPlay_list2() {
        return play_list2;
    }

    public void setPlay_list2(List<PlayListBean> play_list2) {
        this.play_list2 = play_list2;
    }

    /**
     * One playable variant: a URL plus an optional definition label.
     */
    public static class PlayListBean{
        private String url;
        private String definition;

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getDefinition() {
            // A label that was set wins; only when definition is null or empty is one picked from
            // substrings of url, which then has to be non-null. Checks run in the order f20, f40,
            // f30, so a URL holding both f20 and f40 gets "流畅". For example "v.f40.mp4" yields
            // "高清", and a URL with none of the three yields "原画".
            if(TextUtils.isEmpty(definition)){
                if(url.contains("f20")){
                    return "流畅";
                }else if(url.contains("f40")){
                    return "高清";
                }
                // Reached only when neither f20 nor f40 matched; f30 gets the same label as f40.
                if(url.contains("f30")){
                    return "高清";
                }else {
                    return "原画";
                }
            }else {
                return definition;
            }

        }

        public void setDefinition(String definition) {
            this.definition = definition;
        }
    }

    public int getRetcode() {
        return retcode;
    }

    public void setRetcode(int retcode) {
        this.retcode = retcode;
    }

    public String getPlay_url() {
        return play_url;
    }

    public void setPlay_url(String play_url) {
        this.play_url = play_url;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getErr_msg() {
        return err_msg;
    }

    public void setErr_msg(String err_msg) {
        this.err_msg = err_msg;
    }

    public String getCover_url() {
        return cover_url;
    }

    public void setCover_url(String cover_url) {
        this.cover_url = cover_url;
    }

    public long getVideo_size() {
        return video_size;
    }

    public void setVideo_size(long video_size) {
        this.video_size = video_size;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public Object getPlay_list() {
        return play_list;
    }


    /**
     * Carries a FileInfoBean and a return code; the status inside is kept as a raw string and is
     * not parsed here.
     */
    public static class FileStateInfo{
        private FileInfoBean file_info;
        private int retcode;

        public FileInfoBean getFile_info() {
            return file_info;
        }

        public void setFile_info(FileInfoBean file_info) {
            this.file_info = file_info;
        }

        public int getRetcode() {
            return retcode;
        }

        public void setRetcode(int retcode) {
            this.retcode = retcode;
        }

        public static class FileInfoBean{
            private String status;

            public String getStatus() {
                return status;
            }

            public void setStatus(String status) {
                this.status = status;
            }
        }
    }
}
