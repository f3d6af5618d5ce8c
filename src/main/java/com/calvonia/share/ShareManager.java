package com.calvonia.share;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.BottomSheetDialog;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvonia.AnalyticsTracker;
import com.calvonia.AppCache;
import com.calvonia.R;
import com.calvonia.base.util.ActivityStackHelper;
import com.calvonia.share.model.BaseShareItemModel;
import com.calvonia.share.model.ShareOptions;
import com.util.toast.ToastUtil;

import java.util.HashMap;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.CustomerLogo;
import cn.sharesdk.wechat.friends.Wechat;

/**
 * The app's one way into ShareSDK. share(options) shares straight to the platform the options
 * name; without one it shows the share panel (the platforms, then the options' own buttons) on the
 * screen in front, and the tapped platform is shared to. A share that completes is reported to
 * the analytics, one that fails shows "分享失败"; either way the options' own listener hears of it
 * too. release() closes the panel and lets go of the screen that opened it.
 */
public class ShareManager {

    /**
     * The platform name the app gives a WeChat mini program share; it goes out through WeChat.
     */
    private static final String PLATFORM_WECHAT_MINI_PROGRAM = "csb";

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private BottomSheetDialog panel;

    private ShareManager() {
    }

    public static ShareManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public void share(ShareOptions options) {
        if (TextUtils.isEmpty(options.getPlatform())) {
            showPanel(options);
        } else {
            shareToPlatform(options.getPlatform(), options);
        }
    }

    /**
     * Closes the share panel if one is open and drops it with the buttons it holds.
     */
    public void release() {
        if (panel != null && panel.isShowing()) {
            panel.dismiss();
        }
        panel = null;
    }

    private void showPanel(final ShareOptions options) {
        Activity activity = ActivityStackHelper.getTopActivity();
        if (activity == null) {
            return;
        }
        release();
        final BottomSheetDialog dialog = new BottomSheetDialog(activity, R.style.transparent_video_bottom_dialog_fragment_style);
        LayoutInflater inflater = LayoutInflater.from(activity);
        View dialogView = inflater.inflate(R.layout.dialog_share_platforms, null);
        TextView titleView = dialogView.findViewById(R.id.tv_share_title);
        if (!TextUtils.isEmpty(options.getDiyShareTitle())) {
            titleView.setText(options.getDiyShareTitle());
            titleView.setVisibility(View.VISIBLE);
        }
        ViewGroup platformList = dialogView.findViewById(R.id.ll_share_platforms);
        for (final BaseShareItemModel item : ShareHelper.buildPlatformList()) {
            View itemView = inflater.inflate(R.layout.item_share_share_panel, platformList, false);
            ((ImageView) itemView.findViewById(R.id.iv_icon)).setImageDrawable(ContextCompat.getDrawable(activity, item.getIconRes()));
            ((TextView) itemView.findViewById(R.id.tv_item)).setText(item.getItemTitle());
            itemView.setOnClickListener(v -> {
                dialog.dismiss();
                shareToPlatform(item.getPlatform(), options);
            });
            platformList.addView(itemView);
        }
        for (final CustomerLogo logo : options.getCustomLogos()) {
            View itemView = inflater.inflate(R.layout.item_share_share_panel, platformList, false);
            ((ImageView) itemView.findViewById(R.id.iv_icon)).setImageBitmap(logo.logo);
            ((TextView) itemView.findViewById(R.id.tv_item)).setText(logo.label);
            itemView.setOnClickListener(v -> {
                dialog.dismiss();
                if (logo.listener != null) {
                    logo.listener.onClick(v);
                }
            });
            platformList.addView(itemView);
        }
        dialogView.findViewById(R.id.tv_share_cancel).setOnClickListener(v -> dialog.dismiss());
        dialog.setContentView(dialogView);
        panel = dialog;
        dialog.show();
    }

    /**
     * Hands the options to the named ShareSDK platform. The mini program path and type and the
     * music link have no place in the platform's share parameters and are not passed on.
     */
    private void shareToPlatform(final String platformName, ShareOptions options) {
        String name = PLATFORM_WECHAT_MINI_PROGRAM.equals(platformName) ? Wechat.NAME : platformName;
        Platform.ShareParams params = new Platform.ShareParams();
        params.setTitle(options.getTitle());
        params.setTitleUrl(options.getTitleUrl());
        params.setText(options.getText());
        params.setImagePath(options.getImagePath());
        params.setImageUrl(options.getImageUrl());
        params.setUrl(options.getUrl());
        params.setSite(options.getSite());
        params.setSiteUrl(options.getSiteUrl());
        Platform platform = ShareSDK.getPlatform(name);
        platform.setPlatformActionListener(new ResultListener(name, options.getPlatformActionListener()));
        platform.share(params);
    }

    /**
     * Reports a completed share, shows the failure of one, and passes every result on to the
     * caller's listener, if it gave one.
     */
    private class ResultListener implements PlatformActionListener {

        private final String platformName;
        private final PlatformActionListener callerListener;

        ResultListener(String platformName, PlatformActionListener callerListener) {
            this.platformName = platformName;
            this.callerListener = callerListener;
        }

        @Override
        public void onComplete(Platform platform, int action, HashMap<String, Object> result) {
            AnalyticsTracker.reportShareSuccess(platformName);
            if (callerListener != null) {
                callerListener.onComplete(platform, action, result);
            }
        }

        @Override
        public void onError(Platform platform, int action, Throwable throwable) {
            mainHandler.post(() -> ToastUtil.showError(AppCache.getAppContext(), AppCache.getAppContext().getString(R.string.share_error)));
            if (callerListener != null) {
                callerListener.onError(platform, action, throwable);
            }
        }

        @Override
        public void onCancel(Platform platform, int action) {
            if (callerListener != null) {
                callerListener.onCancel(platform, action);
            }
        }
    }

    private static class SingletonHolder {
        private static final ShareManager INSTANCE = new ShareManager();
    }
}
