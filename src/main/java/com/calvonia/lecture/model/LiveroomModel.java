/*
 * Adds a lecture count and a follower count to the base live room data. Both are ints that start
 * at 0 and are set without checks.
 */
package com.calvonia.lecture.model;

import com.calvonia.base.model.BaseLiveroomModel;

public class LiveroomModel extends BaseLiveroomModel {

    private int lecture_count;
    private int follower_count;

    public int getLecture_count() {
        return lecture_count;
    }

    public void setLecture_count(int lecture_count) {
        this.lecture_count = lecture_count;
    }

    public int getFollower_count() {
        return follower_count;
    }

    public void setFollower_count(int follower_count) {
        this.follower_count = follower_count;
    }
}
