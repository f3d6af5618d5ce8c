/*
 * A section heading: the constructor takes the name, and the item reports multi-type 1.
 */
package com.calvonia.main.model;

import com.calvonia.main.MultiTypeItem;

public class FindTitleModel implements MultiTypeItem {

    public String name;

    public FindTitleModel(String name) {
        this.name = name;
    }

    @Override
    public int getMultiType() {
        return 1;
    }
}
