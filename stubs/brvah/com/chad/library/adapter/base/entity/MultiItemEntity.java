// Stand-in for BaseRecyclerViewAdapterHelper 2.x (com.chad.library): multi-type item model, written from the app's callers.
package com.chad.library.adapter.base.entity;

/**
 * A list item that names its own row type, for adapters whose MultiTypeDelegate maps that type
 * to a layout.
 */
public interface MultiItemEntity {

    int getItemType();
}
