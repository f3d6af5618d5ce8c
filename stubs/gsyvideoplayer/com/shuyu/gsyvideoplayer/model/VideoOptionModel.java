// Stand-in for GSYVideoPlayer 6.x (com.shuyu.gsyvideoplayer): player option model, written from the app's callers.
package com.shuyu.gsyvideoplayer.model;

/**
 * One decoder option (category, name, value) that the app hands to GSYVideoManager.
 */
public class VideoOptionModel {

    private final int category;
    private final String name;
    private final int value;

    public VideoOptionModel(int category, String name, int value) {
        this.category = category;
        this.name = name;
        this.value = value;
    }

    @Override
    public String toString() {
        return category + ":" + name + "=" + value;
    }
}
