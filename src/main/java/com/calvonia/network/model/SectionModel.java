/*
 * List row holding one section heading; it reports row type 1, apart from types 2 and 3.
 */
package com.calvonia.network.model;

import com.calvonia.network.MultipleItem;

public class SectionModel implements MultipleItem {

    public String sectionText;


    public SectionModel(String text) {
        this.sectionText = text;
    }

    @Override
    public int getMultipleItemType() {
        return 1;
    }
}
