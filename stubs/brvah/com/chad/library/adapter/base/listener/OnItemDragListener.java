// Stand-in for BaseRecyclerViewAdapterHelper 2.x (com.chad.library): drag callbacks, written from the app's callers.
package com.chad.library.adapter.base.listener;

import android.support.v7.widget.RecyclerView;

/**
 * Told when a row of a BaseItemDraggableAdapter starts moving, each time it passes another row,
 * and when it is dropped. Positions are indexes into the adapter's data (headers not counted).
 */
public interface OnItemDragListener {

    void onItemDragStart(RecyclerView.ViewHolder viewHolder, int pos);

    void onItemDragMoving(RecyclerView.ViewHolder source, int from, RecyclerView.ViewHolder target, int to);

    void onItemDragEnd(RecyclerView.ViewHolder viewHolder, int pos);
}
