/*
 * Data-free list row that reports row type 3.
 */
package com.calvonia.network.model;

import com.calvonia.network.MultipleItem;

public class EmptyDataModel implements MultipleItem {

    @Override
    public int getMultipleItemType() {
        return 3;
    }
}
