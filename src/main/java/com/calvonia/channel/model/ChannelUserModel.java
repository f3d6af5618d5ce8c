/*
 * Pairs a learning rate that starts at 0 with a LectureAccessModel, both as public fields.
 */
package com.calvonia.channel.model;

import com.calvonia.lecture.model.LectureAccessModel;

public class ChannelUserModel {
    public float learning_rate = 0;
    public LectureAccessModel access;
}
