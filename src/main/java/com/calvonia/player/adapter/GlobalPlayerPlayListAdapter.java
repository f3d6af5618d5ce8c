/*
 * Binds play-list rows for the global player, marking the lecture that is playing and flagging
 * audition lectures. For each row, bindItem sets the name and recomputes the item's play type from
 * the shared channel info, storing it back on the item. It then shows or hides the play-type view
 * from that type and the channel access. Last, it colors the name and toggles the animation for
 * the playing lecture. channelInfo is fixed at construction, and playingLectureId changes only
 * through its setter.
 */
package com.calvonia.player.adapter;

import android.support.annotation.Nullable;
import android.widget.ImageView;

import com.chad.library.adapter.base.BaseViewHolder;
import com.calvonia.R;
import com.calvonia.base.adapter.WeikeQuickAdapter;
import com.calvonia.channel.model.ChannelInfoModel;
import com.calvonia.player.model.BgPlayerModel;

import java.util.List;

public class GlobalPlayerPlayListAdapter extends WeikeQuickAdapter<BgPlayerModel, BaseViewHolder> {

    private int playingLectureId;

    private ChannelInfoModel channelInfo;

    /**
     * Only stores the id; rows reflect it when next bound. The default of 0 highlights any item
     * whose lecture id is 0.
     */
    public void setPlayingLectureId(int playingLectureId) {
        this.playingLectureId = playingLectureId;
    }

    public GlobalPlayerPlayListAdapter(@Nullable List<BgPlayerModel> data, ChannelInfoModel channelInfo) {
        super(R.layout.item_global_player_play_list, data);
        this.channelInfo = channelInfo;
    }

    @Override
    protected void convert(BaseViewHolder helper, BgPlayerModel item) {
        bindItem(helper, item);
    }

    protected void bindItem(BaseViewHolder helper, BgPlayerModel item) {
        if (item == null) {
            return;
        }
        helper.setText(R.id.name, item.getLectureName());
        // Overwrites whatever play type the item carried, so after binding the model matches the
        // current channel info.
        item.setPlayType(resolvePlayType(item, channelInfo));
        switch (item.getPlayType()) {
            case "play_list_type_audition":
                // The flag given to setGone is true only when channel access is not granted, which
                // includes a null channelInfo or a null access object.
                helper.setGone(R.id.view_play_type, !hasChannelAccess(channelInfo));
                break;
            case "play_list_type_free_lecture":
            default:
                // Free lectures and any unknown play type pass false.
                helper.setGone(R.id.view_play_type, false);
                break;
        }
        helper.setTextColor(R.id.name, getColorById(playingLectureId == item.getLectureId() ? R.color.weike_third_color : R.color.weike_text_second));
        setAnimationVisible((ImageView) helper.getView(R.id.live_anim), playingLectureId == item.getLectureId());
    }

    /**
     * Example: a pay_channel item of lecture type open_lecture gives play_list_type_audition. The
     * same item in an open_channel gives play_list_type_free_lecture, and so does a non-open
     * lecture in a pay_channel, as does a missing channel or channel type.
     */
    private String resolvePlayType(BgPlayerModel item, ChannelInfoModel channelInfo) {
        if (channelInfo != null && channelInfo.getChannel() != null && channelInfo.getChannel().getChannel_type() != null) {
            boolean paidChannel = false;
            switch (channelInfo.getChannel().getChannel_type()) {
                case "open_channel":
                    // 免费专栏
                    break;
                case "pay_channel":
                    // 付费专栏
                    paidChannel = true;
                    break;
            }
            if (paidChannel) {
                if ("open_lecture".equals(item.getLectureType())) {
                    return "play_list_type_audition";
                }
            }
            return "play_list_type_free_lecture";
        }
        return "play_list_type_free_lecture";
    }

    private boolean hasChannelAccess(ChannelInfoModel channelInfo) {
        if (channelInfo != null && channelInfo.getChannel_access() != null) {
            return channelInfo.getChannel_access().isGranted();
        }
        return false;
    }
}
