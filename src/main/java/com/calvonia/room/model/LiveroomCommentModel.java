/*
 * Describes one comment as public fields: an account, a lecture, its type and text, a fractional
 * timestamp and several state flags.
 */
package com.calvonia.room.model;

import com.calvonia.base.model.BaseAccountModel;
import com.calvonia.base.model.BaseLectureModel;

public class LiveroomCommentModel {
    public int id;
    public BaseAccountModel account;
    public BaseLectureModel lecture;
    public String type;
    public String content;
    public boolean is_top;
    public double timestamp;
    public boolean published;
    public boolean unread;
    public boolean is_filtered;
    public boolean private_reply;

}
