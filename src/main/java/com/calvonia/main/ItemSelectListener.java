/*
 * Callback reporting a selected item by type string, position and key.
 */
package com.calvonia.main;

public interface ItemSelectListener {
    void onItemSelected(String type, int position, String key);
}
