/*
 * Implementers report an int item type so callers can tell kinds apart.
 */
package com.calvonia.network;

public interface MultipleItem {

    int getMultipleItemType();
}
