/*
 * Contract for items that report an integer type through getMultiType.
 */
package com.calvonia.main;

public interface MultiTypeItem {
    int getMultiType();
}
