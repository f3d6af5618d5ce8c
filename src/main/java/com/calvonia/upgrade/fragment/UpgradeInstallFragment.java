/*
 * Shows a dialog once an upgrade is ready to install: a title with the version name, a fixed tips
 * text and a single button whose tap calls the listener's onCancel(). newInstance stores the
 * version name, gray-test flag and force flag in the arguments, and onCreate reads them back into
 * fields before onCreateView builds the view.
 */
package com.calvonia.upgrade.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.calvonia.R;
import com.calvonia.base.fragment.BaseDialogFragment;

/**
 * 版本升级安装界面
 */

public class UpgradeInstallFragment extends BaseDialogFragment {

    private boolean isForceUpgrade = false;
    private String versionName;
    private String versionDesc;
    private boolean isGrayTest ;

    /**
     * Values go into the arguments so they survive recreation; the keys must match those read in
     * onCreate.
     */
    public static UpgradeInstallFragment newInstance(String versionName, boolean isGrayTest, boolean isForceUpgrade) {
        Bundle args = new Bundle();
        args.putBoolean("isForceUpgrade", isForceUpgrade);
        args.putString("versionName", versionName);
        args.putBoolean("isGrayTest", isGrayTest);

        UpgradeInstallFragment fragment = new UpgradeInstallFragment();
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

        // Cancelable only when the upgrade is not forced, so a forced upgrade cannot be dismissed
        // with the back key or a tap outside.
        setCancelable(!isForceUpgrade);
        setStyle(1, R.style.transparent_dialog_fragment_style);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_upgrade_install, container, false);

        ImageView imageView = v.findViewById(R.id.upgrade_head);
        Glide.with(this).asBitmap().load(R.drawable.bg_upgrade_head).into(imageView);

        final TextView title = v.findViewById(R.id.upgrade_title);
        // Formatted like the choice dialog's title but from install_label, again passing the
        // inverse of the gray-test flag to getAboutTitle.
        title.setText(getString(R.string.install_label, versionName, getAboutTitle(!isGrayTest)));

        TextView tips = v.findViewById(R.id.upgrade_tips);
        // The tips are a fixed string resource, not the version description.
        tips.setText(getString(R.string.install_tips));

        TextView confirm = v.findViewById(R.id.upgrade_confirm);
        confirm.setOnClickListener(v1 -> {
            if (listener != null) listener.onCancel();
        });

        return v;
    }
}
