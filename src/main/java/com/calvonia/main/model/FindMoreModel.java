/*
 * Carries no data; it only reports multi-type 2, which falls between title (1) and subject (3).
 */
package com.calvonia.main.model;

import com.calvonia.main.MultiTypeItem;

public class FindMoreModel implements MultiTypeItem {

    @Override
    public int getMultiType() {
        return 2;
    }
}
