/*
 * Holds a list of comments with a fractional next offset and a has-more flag used for paging.
 */
package com.calvonia.room.model;

import java.util.LinkedList;

public class LiveroomCommentListModel {
    public LinkedList<LiveroomCommentModel> discusses;
    public double next_offset;
    public boolean has_more;
}
