/*
 * Binds each SettingModel to a labelled switch that shows its current on/off state. User toggles
 * are forwarded, with the model they belong to, to the optional listener set through setListener.
 * Without a listener, a toggle changes only the switch.
 */
package com.calvonia.classroom.adapter;

import android.support.annotation.Nullable;
import android.support.v7.widget.SwitchCompat;
import android.widget.CompoundButton;

import com.chad.library.adapter.base.BaseViewHolder;
import com.calvonia.R;
import com.calvonia.base.adapter.WeikeQuickAdapter;
import com.calvonia.classroom.model.SettingModel;

import java.util.List;

public class SettingAdapter extends WeikeQuickAdapter {

    private OnSettingChangedListener listener;

    public SettingAdapter(@Nullable List data) {
        super(R.layout.classroom_item_setting, data);
    }

    public void setListener(OnSettingChangedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void convert(BaseViewHolder helper, Object item) {
        bindSetting(helper, (SettingModel) item);
    }

    protected void bindSetting(BaseViewHolder helper, SettingModel item) {
        if (item == null) {
            return;
        }
        SwitchCompat view = helper.getView(R.id.settingSwitch);
        view.setText(item.nameId);
        // Clearing the listener first stops setChecked on a recycled switch from firing the
        // previous item's callback with the new item's state.
        view.setOnCheckedChangeListener(null);
        view.setChecked(item.isOpen);
        // The lambda captures this bind's item, so each toggle reports the model the row currently
        // shows.
        view.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (listener != null) {
                listener.onSettingChanged(buttonView, isChecked, item);
            }
        });
    }


    public interface OnSettingChangedListener {
        void onSettingChanged(CompoundButton buttonView, boolean isChecked, SettingModel item);
    }
}
