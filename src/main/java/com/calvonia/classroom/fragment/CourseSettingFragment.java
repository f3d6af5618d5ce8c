/*
 * Shows a lecture's comment and reward switches in a four-column grid, seeded from two argument
 * flags. loadSettings runs once the view exists. It rebuilds the two setting rows and creates a
 * fresh Option holding the same flags. Each toggle then writes its new state into that Option,
 * matched by the row's title string id. The Option is kept in a field, and nothing in this class
 * reads it back.
 */
package com.calvonia.classroom.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calvonia.R;
import com.calvonia.base.fragment.BaseFragment;
import com.calvonia.classroom.adapter.SettingAdapter;
import com.calvonia.classroom.model.Option;
import com.calvonia.classroom.model.SettingModel;
import com.util.toast.ToastUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Note：课堂设置
 */
public class CourseSettingFragment extends BaseFragment {

    private int lectureId;
    private boolean allowComment;
    private boolean canReward;

    private RecyclerView recyclerView;
    private Option option;
    private List<SettingModel> settings;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Missing boolean keys default to false, so both switches start off.
        lectureId = getArguments().getInt("lecture_id");
        allowComment = getArguments().getBoolean("isAllowComment");
        canReward = getArguments().getBoolean("isCanReward");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return createView(inflater, container);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        loadSettings();
    }

    private View createView(LayoutInflater inflater, @Nullable ViewGroup container) {
        View view = inflater.inflate(R.layout.fragment_material_input, container, false);
        recyclerView = view.findViewById(com.shifang.edu.R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        // The cast requires the layout's RecyclerView to already use a GridLayoutManager.
        GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
        layoutManager.setSpanCount(4);
        return view;
    }

    private void loadSettings() {
        // Reuses and clears the list so that a second view creation does not double the rows.
        if (settings != null) {
            settings.clear();
        } else {
            settings = new ArrayList<>();
        }
        settings.add(new SettingModel(R.string.classroom_setting_title_comment, allowComment));
        settings.add(new SettingModel(R.string.classroom_setting_title_reward, canReward));
        // The option starts from the argument flags and collects the toggles.
        option = new Option();
        option.setCan_discuss(allowComment);
        option.setCan_reward(canReward);

        SettingAdapter adapter = new SettingAdapter(settings);
        adapter.setListener((button, checked, item) -> {
            // Guards against a toggle arriving with no Option and shows a warning instead.
            if (option == null) {
                ToastUtil.showWarning(getContext(), "数据出错，请返回上一页再试试");
                return;
            }
            // Rows are matched by title string id. A row with any other id changes nothing.
            switch (item.nameId) {
                case R.string.classroom_setting_title_comment:
                    option.setCan_discuss(checked);
                    break;
                case R.string.classroom_setting_title_reward:
                    option.setCan_reward(checked);
                    break;
            }
        });
        recyclerView.setAdapter(adapter);
    }
}
