/*
 * Shows a dialog offering an upgrade to a newer version. newInstance copies the version name,
 * description and gray-test flag out of a VersionModel, plus the force flag, into the arguments;
 * onCreate reads them back into fields, and onCreateView builds the title, sizes the description
 * area to its text and hides the cancel button for a forced upgrade. Button taps are forwarded to
 * the listener inherited from BaseDialogFragment.
 */
package com.calvonia.upgrade.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.calvonia.R;
import com.calvonia.base.fragment.BaseDialogFragment;
import com.calvonia.config.preference.PreferenceHelper;
import com.calvonia.upgrade.model.VersionModel;
import com.util.display.ScreenUtil;

/**
 * 版本升级选择界面
 */

public class UpgradeChooseFragment extends BaseDialogFragment {

    private boolean isForceUpgrade = false;
    private String versionName;
    private String versionDesc;
    private boolean isGrayTest;

    /**
     * Values go into the arguments Bundle so they survive fragment recreation; the keys must match
     * the ones read in onCreate.
     */
    public static UpgradeChooseFragment newInstance(VersionModel data, boolean isForce) {
        Bundle args = new Bundle();
        args.putBoolean("isForceUpgrade", isForce);
        args.putString("versionName", data.getVersion());
        args.putString("versionDesc", data.getDescription());
        args.putBoolean("isGrayTest", data.isIs_gray_test());

        UpgradeChooseFragment fragment = new UpgradeChooseFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isForceUpgrade = getArguments().getBoolean("isForceUpgrade");
        versionName = getArguments().getString("versionName", "");
        versionDesc = getArguments().getString("versionDesc", "");
        isGrayTest = getArguments().getBoolean("isGrayTest", false);

        // Not cancelable: the back key and taps outside do not close the dialog, so it can only be
        // left through its buttons.
        setCancelable(false);
        setStyle(1, R.style.transparent_dialog_fragment_style);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_upgrade_choose, container, false);

        ImageView imageView = v.findViewById(R.id.upgrade_head);
        Glide.with(this).asBitmap().load(R.drawable.bg_upgrade_head).into(imageView);

        TextView title = v.findViewById(R.id.upgrade_title);
        // The title is formatted from choose_label with the version name and the text from
        // getAboutTitle, which receives the inverse of the gray-test flag.
        title.setText(getString(R.string.choose_label, versionName, getAboutTitle(!isGrayTest)));

        ScrollView textLayout = v.findViewById(R.id.upgrade_text_layout);
        TextView tips = v.findViewById(R.id.upgrade_tips);
        // The description's height is measured at the dialog's content width before the scroll
        // area is sized from it.
        int tipsHeight = measureTextHeight(tips, versionDesc, getContentWidth());
        adjustScrollHeight(textLayout, tipsHeight);
        tips.setText(versionDesc);

        final TextView cancel = v.findViewById(R.id.upgrade_cancel);
        TextView confirm = v.findViewById(R.id.upgrade_confirm);
        // For a forced upgrade the cancel button is removed entirely (GONE), leaving confirm as
        // the only choice.
        cancel.setVisibility(isForceUpgrade ? View.GONE : View.VISIBLE);

        cancel.setOnClickListener(v1 -> {
            if (listener != null) listener.onConfirm();
            // Records the moment of the tap as epoch milliseconds under key_upgrade_cancel_time.
            PreferenceHelper.putLong("key_upgrade_cancel_time", System.currentTimeMillis());
        });

        confirm.setOnClickListener(v1 -> {
            if (listener != null) listener.onCancel();
        });

        return v;
    }

    /**
     * Dialog width minus the content padding on both sides; for example 300 px wide with 24 px
     * padding gives 252 px.
     */
    private int getContentWidth() {
        return getContext().getResources().getDimensionPixelSize(R.dimen.weike_upgrade_dialog_width)
                - getContext().getResources().getDimensionPixelSize(R.dimen.weike_upgrade_dialog_content_padding) * 2;
    }

    /**
     * Text under 90 dp leaves the layout height as it is; from 90 up to 120 dp the area takes the
     * text's height; at 120 dp or more it is capped at 120 dp so longer text scrolls. For example
     * 60 dp stays unchanged, 100 dp gives 100 dp, 200 dp gives 120 dp.
     */
    private void adjustScrollHeight(ScrollView scrollView, int height) {
        ViewGroup.LayoutParams params = scrollView.getLayoutParams();
        if (height < ScreenUtil.dp2px(90f)) return;

        if (height < ScreenUtil.dp2px(120f)) {
            params.height = height;
            scrollView.setLayoutParams(params);
        } else {
            params.height = ScreenUtil.dp2px(120f);
            scrollView.setLayoutParams(params);
        }
    }
}
