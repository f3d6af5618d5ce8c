/*
 * Holds the fields of one material item in a flat bean with getters and setters and no logic. The
 * fields fall into groups: a document (name, url, extension, size, local path), a choice question
 * with its options, image and thumbnail urls, iframe, video and media urls, song details, and an
 * audio url. A selected flag and a source sit beside them. Nothing here checks which group is
 * filled; unset strings are null, ints are 0 and selected is false.
 */
package com.calvonia.classroom.model;

import java.util.HashMap;

public class MaterialContent {
    /**
     * A flag with its own accessors, separate from any content group; it stays false until
     * setSelected(true).
     */
    private boolean selected;
    private String source;
    private String doc_name;
    private String doc_url;
    private String doc_ext;
    /**
     * The size is kept as text, not a number, so callers must parse it themselves.
     */
    private String doc_size;

    /**
     * A path separate from doc_url; no code here links the two.
     */
    private String doc_path;

    /**
     * Stored on its own; nothing in this class keeps it equal to the size of options.
     */
    private int options_count;
    private String question;
    private String choice_model;
    /**
     * Options are keyed by a String. getOptions returns this same map, so changes made through it
     * change this object.
     */
    private HashMap<String, ChoiceOption> options;

    /**
     * thumb_url is set independently; nothing derives it from image_url.
     */
    private String image_url;
    private String thumb_url;

    private String iframe_url;

    private String video_url;

    private String media_url;

    /**
     * The only int among the song fields; the rest are strings.
     */
    private int songid;
    private String singername;
    private String play_url;
    private String singmid;
    private String albumname;

    private String songname;

    /**
     * Kept apart from play_url; the class does not choose between the two.
     */
    private String audio_url;


    public String getDoc_name() {
        return doc_name;
    }

    public void setDoc_name(String doc_name) {
        this.doc_name = doc_name;
    }

    public String getDoc_url() {
        return doc_url;
    }

    public void setDoc_url(String doc_url) {
        this.doc_url = doc_url;
    }

    public String getDoc_ext() {
        return doc_ext;
    }

    public void setDoc_ext(String doc_ext) {
        this.doc_ext = doc_ext;
    }

    public String getDoc_size() {
        return doc_size;
    }

    public void setDoc_size(String doc_size) {
        this.doc_size = doc_size;
    }

    public String getDoc_path() {
        return doc_path;
    }

    public void setDoc_path(String doc_path) {
        this.doc_path = doc_path;
    }

    public int getOptions_count() {
        return options_count;
    }

    public void setOptions_count(int options_count) {
        this.options_count = options_count;
    }

    public String getQuestion() {
        return question;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    public String getChoice_model() {
        return choice_model;
    }

    public void setChoice_model(String choice_model) {
        this.choice_model = choice_model;
    }

    public HashMap<String, ChoiceOption> getOptions() {
        return options;
    }

    public void setOptions(HashMap<String, ChoiceOption> options) {
        this.options = options;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getThumb_url() {
        return thumb_url;
    }

    public void setThumb_url(String thumb_url) {
        this.thumb_url = thumb_url;
    }

    public String getImage_url() {
        return image_url;
    }

    public void setImage_url(String image_url) {
        this.image_url = image_url;
    }

    public String getIframe_url() {
        return iframe_url;
    }

    public void setIframe_url(String iframe_url) {
        this.iframe_url = iframe_url;
    }

    public String getVideo_url() {
        return video_url;
    }

    public void setVideo_url(String video_url) {
        this.video_url = video_url;
    }

    public String getMedia_url() {
        return media_url;
    }

    public void setMedia_url(String media_url) {
        this.media_url = media_url;
    }

    public int getSongid() {
        return songid;
    }

    public void setSongid(int songid) {
        this.songid = songid;
    }

    public String getSingername() {
        return singername;
    }

    public void setSingername(String singername) {
        this.singername = singername;
    }

    public String getPlay_url() {
        return play_url;
    }

    public void setPlay_url(String play_url) {
        this.play_url = play_url;
    }

    public String getSingmid() {
        return singmid;
    }

    public void setSingmid(String singmid) {
        this.singmid = singmid;
    }

    public String getAlbumname() {
        return albumname;
    }

    public void setAlbumname(String albumname) {
        this.albumname = albumname;
    }

    public String getAudio_url() {
        return audio_url;
    }

    public void setAudio_url(String audio_url) {
        this.audio_url = audio_url;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getSongname() {
        return songname;
    }

    public void setSongname(String songname) {
        this.songname = songname;
    }
}
