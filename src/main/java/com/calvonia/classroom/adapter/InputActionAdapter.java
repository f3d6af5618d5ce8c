/*
 * Grid of input actions, each showing an icon and a name taken from resource ids on the model.
 */
package com.calvonia.classroom.adapter;

import com.chad.library.adapter.base.BaseViewHolder;
import com.calvonia.R;
import com.calvonia.base.adapter.WeikeQuickAdapter;
import com.calvonia.classroom.model.ActionModel;

public class InputActionAdapter extends WeikeQuickAdapter<ActionModel, BaseViewHolder> {

    protected InputActionAdapter() {
        super(null);
    }

    @Override
    protected void convert(BaseViewHolder helper, ActionModel item) {
        bindAction(helper, item);
    }

    protected void bindAction(BaseViewHolder helper, ActionModel action) {
        // The drawable id is resolved through getDrawableById; the name id is passed to setText as
        // a string resource.
        helper.setImageDrawable(R.id.actionImage, getDrawableById(action.getDrawableId()));
        helper.setText(R.id.actionName, action.getActionNameId());
    }
}
