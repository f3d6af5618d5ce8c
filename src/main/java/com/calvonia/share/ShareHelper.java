package com.calvonia.share;

import com.calvonia.R;
import com.calvonia.share.model.BaseShareItemModel;
import com.calvonia.share.model.ShareOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the rows of the lecture share panel (SharePanelDialog) and shares what the panel picked.
 * An item's platform is either a ShareSDK platform name or a key the panel's listener handles
 * itself (SHARE_CARD, CopyLink, Liveroom, Channel, favourites, consult, complain).
 */
public class ShareHelper {

    private static final ShareHelper INSTANCE = new ShareHelper();

    private ShareHelper() {
    }

    public static ShareHelper getInstance() {
        return INSTANCE;
    }

    /**
     * Shares through ShareManager: to the platform the options name, else from its share panel.
     */
    public void shareTo(ShareOptions options) {
        ShareManager.getInstance().share(options);
    }

    /**
     * The ShareSDK platforms the app shares to, in panel order.
     */
    static List<BaseShareItemModel> buildPlatformList() {
        List<BaseShareItemModel> list = new ArrayList<>();
        list.add(new BaseShareItemModel("Wechat", R.drawable.ic_share_wechat, "微信", ""));
        list.add(new BaseShareItemModel("WechatMoments", R.drawable.ic_share_wechat_moments, "朋友圈", ""));
        list.add(new BaseShareItemModel("QQ", R.drawable.ic_share_qq, "QQ", ""));
        list.add(new BaseShareItemModel("QZone", R.drawable.ic_share_qzone, "QQ空间", ""));
        list.add(new BaseShareItemModel("SinaWeibo", R.drawable.ic_share_weibo, "微博", ""));
        return list;
    }

    /**
     * Header row: the platforms, then the invite card and copy link. With resell shown, WeChat,
     * Moments and the invite card (in its high-reward look) carry the high-profit mark.
     */
    public static List<BaseShareItemModel> buildShareItemList(boolean showResell) {
        List<BaseShareItemModel> list = buildPlatformList();
        list.get(0).setHasExtra(showResell);
        list.get(1).setHasExtra(showResell);
        list.add(new BaseShareItemModel("SHARE_CARD", showResell ? R.drawable.ic_invite_card_high : R.drawable.ic_invite_card, "邀请卡", "", showResell));
        list.add(new BaseShareItemModel("CopyLink", R.drawable.ic_copy_link, "复制链接", ""));
        return list;
    }

    /**
     * Content row: the live room, the channel, favourite (its look follows isFavourite), consult
     * and complain, each only when asked for.
     */
    public static List<BaseShareItemModel> buildShareList(boolean showLiveroom, boolean showChannel, boolean showFavourite,
                                                          boolean isFavourite, boolean showConsult, boolean showComplain) {
        List<BaseShareItemModel> list = new ArrayList<>();
        if (showLiveroom) {
            list.add(new BaseShareItemModel("Liveroom", R.drawable.ic_share_panel_liveroom, "直播间", ""));
        }
        if (showChannel) {
            list.add(new BaseShareItemModel("Channel", R.drawable.ic_share_panel_channel, "专栏", ""));
        }
        if (showFavourite) {
            list.add(new BaseShareItemModel("favourites", isFavourite ? R.drawable.ic_faved_share_panel : R.drawable.ic_fav_share_panel,
                    isFavourite ? "已收藏" : "收藏", ""));
        }
        if (showConsult) {
            list.add(new BaseShareItemModel("consult", R.drawable.ic_share_panel_consult, "咨询", ""));
        }
        if (showComplain) {
            list.add(new BaseShareItemModel("complain", R.drawable.student_icon_complain, "投诉", ""));
        }
        return list;
    }

    /**
     * Content row of a lecture outside any channel: everything but the channel.
     */
    public static List<BaseShareItemModel> buildFavoriteList(boolean isFavourite) {
        return buildShareList(true, false, true, isFavourite, true, true);
    }
}
