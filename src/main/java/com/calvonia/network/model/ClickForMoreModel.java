/*
 * List row holding a line of text and a visibility flag that starts true; it reports row type 2.
 */
package com.calvonia.network.model;

import com.calvonia.network.MultipleItem;

public class ClickForMoreModel implements MultipleItem {

    public String text;
    public boolean canSee = true;


    public ClickForMoreModel(String text) {
        this.text = text;
    }

    @Override
    public int getMultipleItemType() {
        return 2;
    }
}
