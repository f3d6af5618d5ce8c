/*
 * Base class for draggable list adapters that gives subclasses two helpers. One loads a drawable
 * by resource id through the adapter's context. The other returns a RequestOptions object that is
 * created on the first request and reused for every later call on the same adapter.
 */
package com.calvonia.base.adapter;

import android.graphics.drawable.Drawable;
import android.support.annotation.DrawableRes;

import com.bumptech.glide.request.RequestOptions;
import com.chad.library.adapter.base.BaseItemDraggableAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.util.List;

public abstract class WeikeItemDraggableAdapter<T, K extends BaseViewHolder> extends BaseItemDraggableAdapter<T, K> {
    private RequestOptions requestOptions;

    public WeikeItemDraggableAdapter(int layoutResId, List<T> data) {
        super(layoutResId, data);
    }

    protected Drawable loadDrawable(@DrawableRes int id) {
        return mContext.getResources().getDrawable(id);
    }
    /**
     * The first call builds the options, and later calls return that same object.
     */
    protected RequestOptions getRequestOptions(){
        if (requestOptions == null) {
            requestOptions = new RequestOptions();
        }
        return requestOptions;
    }
}
