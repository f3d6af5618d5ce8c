/*
 * Pairs a string resource id with an optional color resource id.
 */
package com.calvonia.base.model;

import android.support.annotation.ColorRes;
import android.support.annotation.StringRes;

public class BaseListItemModel {

    @StringRes
    public int nameId;

    @ColorRes
    public int colorId;

    public BaseListItemModel(@StringRes int nameId) {
        // Stores -1 as colorId when no color is given.
        this(nameId, -1);
    }

    public BaseListItemModel(@StringRes int nameId, @ColorRes int colorId) {
        this.nameId = nameId;
        this.colorId = colorId;
    }

}
