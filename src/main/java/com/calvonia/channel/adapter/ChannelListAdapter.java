/*
 * Binds channel lecture rows, choosing for each row the type icon, title indent, time text, live
 * indicator and a price, password or learning-progress label, using the channel, role, access and
 * per-user data passed in through setters. The constructor registers the adapter with the shared
 * BgPlayerHelper, and release() unregisters it. Player callbacks redraw the whole list and update
 * the audition button on the host ChannelDetailActivity, while updateAuditionState records which
 * row holds the current lecture. roleModel and channelModel must be set before any row binds,
 * because convertLecture dereferences both.
 */
package com.calvonia.channel.adapter;

import android.graphics.drawable.Drawable;
import android.support.annotation.DrawableRes;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.LeadingMarginSpan;
import android.view.View;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseViewHolder;
import com.calvonia.R;
import com.calvonia.base.adapter.WeikeQuickAdapter;
import com.calvonia.channel.activity.ChannelDetailActivity;
import com.calvonia.channel.model.ChannelAccessModel;
import com.calvonia.channel.model.ChannelLectureModel;
import com.calvonia.channel.model.ChannelModel;
import com.calvonia.channel.model.ChannelRoleModel;
import com.calvonia.channel.model.ChannelUserModel;
import com.calvonia.network.exception.ApiException;
import com.calvonia.player.BgPlayerHelper;
import com.calvonia.player.model.BgPlayerModel;
import com.calvonia.util.LectureInfoKt;
import com.util.display.DateUtil;
import com.util.display.ScreenUtil;

import java.util.List;
import java.util.Map;

public class ChannelListAdapter extends WeikeQuickAdapter<ChannelLectureModel, BaseViewHolder>
        implements BgPlayerHelper.OnPlayerStateListener {

    private ChannelAccessModel accessModel;
    private ChannelRoleModel roleModel;
    private ChannelModel channelModel;

    /**
     * updateAuditionState stores the holder's adapter position here while binding, whereas
     * setPlayingPosition takes a data index and adds the header count when it notifies; -1 means
     * no row.
     */
    private int playingPosition = -1;
    /**
     * Written by refreshAuditionState only when playingPosition is set; it keeps the pause icon on
     * the playing row.
     */
    private boolean started = false;
    /**
     * Keyed by lecture id as a string; read for per-user grant status and learning rate.
     */
    public Map<String, ChannelUserModel> userMap;
    /**
     * When true, a completion with a recorded row and an idle player asks the activity to check
     * payment.
     */
    private boolean checkPayOnComplete = true;

    @Override
    protected void convert(BaseViewHolder helper, ChannelLectureModel item) {
        convertLecture(helper, item);
    }

    public ChannelListAdapter(@Nullable List<ChannelLectureModel> data) {
        super(R.layout.item_channel_lecture, data);
        // Registers with the player singleton; pair with release() to unregister.
        BgPlayerHelper.getInstance().addPlayerStateListener(this);
    }

    public void setAccessModel(ChannelAccessModel accessModel) {
        this.accessModel = accessModel;
    }

    public void setRoleModel(ChannelRoleModel roleModel) {
        this.roleModel = roleModel;
    }

    public void setChannelModel(ChannelModel channelModel) {
        this.channelModel = channelModel;
    }

    public void setUserMap(Map<String, ChannelUserModel> userMap) {
        this.userMap = userMap;
    }

    /**
     * 处理课程列表类型
     */
    protected void convertLecture(BaseViewHolder helper, ChannelLectureModel lecture) {
        // isPay is false when no access model was set, and isVip is false for relayed channels.
        boolean isPay = accessModel != null && accessModel.isGranted();
        boolean isVip = roleModel.isIs_liveroom_vip() && !channelModel.isIs_relay();
        // Live mode means default or live_v; other rows take the uploaded-content path or, if
        // nothing is uploaded, the price-only path at the end.
        boolean isLiveMode = "default".equals(lecture.getLecture_mode()) || "live_v".equals(lecture.getLecture_mode());
        boolean isUploader = lecture.isHas_uploaded_content();
        int titleColor = getColorById( R.color.record_item_text_color);

        //精选
        if (lecture.isIs_preffered() && (isLiveMode || isUploader)) {
            helper.setImageResource(R.id.preferenceType, R.drawable.ic_find_linear_prefer_channel);
        }

        // channel item type icon
        @DrawableRes int iconResource = getLectureIconRes(lecture);

        //收费标签
        boolean showPayTag = channelModel.isNeed_money() && lecture.getLecture_type().equals("open_lecture") && (isLiveMode || isUploader) && !isPay;
        // getLectureIconRes returns 0 for picture and -1 for unmatched modes, and both mean no
        // icon.
        boolean showIcon = iconResource != -1 && iconResource != 0;

        // The preference badge's visibility depends only on the preferred flag, while its image is
        // set above only for live or uploaded lectures.
        helper.setGone(R.id.preferenceType, lecture.isIs_preffered());
        helper.setGone(R.id.lectureType, showIcon);
        // The pay tag and the time/price view are mutually exclusive.
        helper.setGone(R.id.lectureTypeText, showPayTag);
        helper.setGone(R.id.lecture_time_price, !showPayTag);

        // First-line indent in dp so the title clears the overlaid icons: 29 for the type icon and
        // 40 for the badge, so a row with both uses 69.
        int titleStartPadding = 0;

        if (showIcon) {
            helper.setImageResource(R.id.lectureType, iconResource);
            titleStartPadding += 16 + 13;
        }

        if (lecture.isIs_preffered()) {
            titleStartPadding += 40;
        }

        SpannableString span = new SpannableString(lecture.getName());
        // LeadingMarginSpan.Standard(first, rest) indents only the first line, and the span covers
        // the whole title.
        LeadingMarginSpan.Standard mMarginSpan = new LeadingMarginSpan.Standard(ScreenUtil.dp2px(titleStartPadding), 0);
        span.setSpan(mMarginSpan, 0, span.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        helper.setText(R.id.lectureTitle, span);

        int lectureTitleColor = !isLiveMode && !isUploader ? titleColor : getColorById( R.color.record_item_text_color);
        helper.setTextColor(R.id.lectureTitle, lectureTitleColor);

        updateLiveAnimView(helper, lecture);

        // Live modes use getTimeText, uploaded lectures show their audio length, and the rest show
        // the no-upload text.
        helper.setText(R.id.lectureTime, isLiveMode ? getTimeText(lecture) :
                (isUploader ? getFormattedString(R.string.lecture_audio_length2, lecture.getAudio_length()) :
                        getStringRes(R.string.lecture_no_upload_time2)));

        TextView tv = (TextView) helper.getView(R.id.lectureTime);
        Drawable drawable = ContextCompat.getDrawable(
                mContext, R.drawable.icon_has_lecture_time);
        // setCompoundDrawables does not size the drawable, so its bounds must be set first.
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        tv.setCompoundDrawables(drawable, null, null, null);
        tv.setCompoundDrawablePadding(ScreenUtil.dp2px(5.0F));

        int lectureTimeColor = isLiveMode || isUploader ? getColorById( R.color.record_item_text_color) : titleColor;
        helper.setTextColor(R.id.lectureTime, lectureTimeColor);

        helper.setImageResource(R.id.lectureIcon, R.drawable.channel_icon_play);

        // Neither live nor uploaded: progress and price are hidden, then setLecturePrice may
        // reveal a password or price label. Live or uploaded rows take the audition path instead.
        if (!isLiveMode && !isUploader) {
            helper.setGone(R.id.lectureProgress, false);
            helper.setGone(R.id.lecturePrice, false);

            setLecturePrice(helper, lecture, isPay, isVip);

        } else {
            updateAuditionState(helper, lecture, isPay, isVip);
        }
    }

    /**
     * Only states 2 and 3 change the label; other states leave it hidden as convertLecture set it.
     */
    private void setLecturePrice(BaseViewHolder helper, ChannelLectureModel item, boolean isPay, boolean isVip) {
        TextView tv_price = (TextView) helper.getView(R.id.lecturePrice);

        switch (getLectureState(helper, item, isPay, isVip)) {
            case 2: {
                tv_price.setVisibility(View.VISIBLE);
                tv_price.setText(getStringRes(R.string.password_channel_lecture));
                break;
            }
            case 3: {
                tv_price.setVisibility(View.VISIBLE);
                // Amounts are divided by 100, so 1990 becomes 19.9f before rmb_short formats it. A
                // positive limit price takes priority, a zero limit shows limit_free, and a
                // negative limit falls back to the regular money.
                if (item.getLimit_money() == null) {
                    tv_price.setText(getFormattedString(
                            R.string.rmb_short, item.getMoney() / 100f));
                } else {
                    if (item.getLimit_money().getMoney() > 0) {
                        tv_price.setText(getFormattedString(R.string.rmb_short,
                                item.getLimit_money().getMoney() / 100f));
                    } else if (item.getLimit_money().getMoney() == 0) {
                        tv_price.setText(getStringRes( R.string.limit_free));
                    } else {
                        tv_price.setText(getFormattedString(
                                R.string.rmb_short, item.getMoney() / 100f));
                    }
                }
                break;
            }
        }
    }

    /**
     * Returns the data index, without the header offset, of the lecture whose id matches the
     * player's current id, or -1 if none matches.
     */
    public int getPlayingIndex() {
        for (ChannelLectureModel lecture : getData()) {
            if (lecture.getId() == BgPlayerHelper.getInstance().getCurrentLectureId()) {
                return mData.indexOf(lecture);
            }
        }
        return -1;
    }

    /**
     * Takes a data index and refreshes the old and new rows at header-shifted positions; the new
     * row is refreshed only when the index is below getItemCount().
     */
    public void setPlayingPosition(int position) {
        if (playingPosition != position) {
            int oldPosition = playingPosition;
            playingPosition = position;
            if (oldPosition != -1) {
                notifyItemChanged(oldPosition + getHeaderLayoutCount());
            }
            if (playingPosition != -1 && playingPosition < getItemCount()) {
                notifyItemChanged(playingPosition + getHeaderLayoutCount());
            }
        }
    }

    private String getTimeText(ChannelLectureModel lecture) {
        // For live_v lectures whose status code is 0x103, a positive audio length is shown; a
        // length of 0 with attend status "01" shows the replay-pending text; otherwise the length
        // is shown. Closed lectures show their length, and the rest show the start time, formatted
        // from seconds.
        if ("live_v".equals(lecture.getLecture_mode()) && LectureInfoKt.getChannelLectureStatus(lecture) == 0x103) {
            return lecture.getAudio_length() > 0 ?
                    String.format(getStringRes( R.string.lecture_audio_length), lecture.getAudio_length()) :
                    (lecture.getAudio_length() == 0 && lecture.getRemark().getAttend_status() != null && lecture.getRemark().getAttend_status().equals("01") ? "回放生成中" : String.format(getStringRes( R.string.lecture_audio_length), lecture.getAudio_length()));
        }
        if ("closed".equals(lecture.getStatus())) {
            return getFormattedString( R.string.lecture_audio_length2, lecture.getAudio_length());
        }
        return DateUtil.formatSecondsWith(lecture.getStart_timestamp(), "yyyy-MM-dd HH:mm");
    }

    private void updateAuditionState(BaseViewHolder helper, ChannelLectureModel lecture, boolean isPay, boolean isVip) {
        // A row is playing when its lecture id equals the player's current id. Binding that row
        // records its adapter position and, if audio is running, sets the activity button to the
        // pause label.
        boolean isPlaying = lecture.getId() == BgPlayerHelper.getInstance().getCurrentLectureId();
        if (isPlaying) {
            playingPosition = helper.getAdapterPosition();
            if (BgPlayerHelper.getInstance().isPlaying()) updateStartButton(false, "暂停");
        }

        // Lets taps on the play icon reach the adapter's child-click listener.
        helper.addOnClickListener(R.id.lectureIcon);
        TextView tv_progress = (TextView) helper.getView(R.id.lectureProgress);
        TextView tv_price = (TextView) helper.getView(R.id.lecturePrice);

        // The pause icon shows on the playing row while the player runs or while the started flag
        // is set. onStart sets that flag to true.
        helper.setImageResource(R.id.lectureIcon, isPlaying && (started || BgPlayerHelper.getInstance().isPlaying()) ?
                R.drawable.channel_icon_audition_pause : R.drawable.channel_icon_audition_play);
        // Replaces the title color set in convertLecture: the playing row uses the audition color.
        helper.setTextColor(R.id.lectureTitle, getColorById(isPlaying ?
                R.color.channel_audition_color : R.color.weike_list_base_item_title_color));

        // State 1 hides both labels, 2 shows the password label, 3 shows the price and 4 shows
        // learning progress.
        switch (getLectureState(helper, lecture, isPay, isVip)) {
            case 1: {
                tv_price.setVisibility(View.GONE);
                tv_progress.setVisibility(View.GONE);
                break;
            }
            case 2: {
                tv_price.setVisibility(View.VISIBLE);
                tv_progress.setVisibility(View.GONE);
                tv_price.setText(getStringRes( R.string.password_channel_lecture));
                break;
            }
            case 3: {
                tv_price.setVisibility(View.VISIBLE);
                tv_progress.setVisibility(View.GONE);
                if (lecture.getLimit_money() == null) {
                    tv_price.setText(getFormattedString(
                            R.string.rmb_short, lecture.getMoney() / 100f));
                } else {
                    if (lecture.getLimit_money().getMoney() > 0) {
                        tv_price.setText(getFormattedString(R.string.rmb_short,
                                lecture.getLimit_money().getMoney() / 100f));
                    } else if (lecture.getLimit_money().getMoney() == 0) {
                        tv_price.setText(getStringRes( R.string.limit_free));
                    } else {
                        tv_price.setText(getFormattedString(
                                R.string.rmb_short, lecture.getMoney() / 100f));
                    }
                }
                break;
            }
            case 4: {
                tv_price.setVisibility(View.GONE);
                // Live rows show progress only once closed, and other rows always show it. A
                // rounded rate outside 1..100 then hides it, so 0.4 rounds to 0 and is hidden,
                // while 99.6 rounds to 100 and reads as finished.
                if ("default".equals(lecture.getLecture_mode())
                        || "live_v".equals(lecture.getLecture_mode())) {
                    tv_progress.setVisibility("closed".equals(lecture.getStatus()) ?
                            View.VISIBLE : View.GONE);
                } else {
                    tv_progress.setVisibility(View.VISIBLE);
                }
                int progress = roundToInt(getLearningRate(lecture.getId()));
                if (progress == 100) {
                    tv_progress.setText("已学完");
                } else if (progress > 0 && progress < 100) {
                    tv_progress.setText(String.format("已学%s%%", progress));
                } else {
                    tv_progress.setVisibility(View.GONE);
                }
                break;
            }
            default:
                tv_price.setVisibility(View.GONE);
                tv_progress.setVisibility(View.GONE);
        }
    }

    /**
     * Managers get 1 for open and pay_channel, 2 for password and 3 for pay_lecture, so they never
     * see progress. Other users get 4 for open lectures; for password lectures when the user map
     * grants access; and for pay types when they are VIP, have channel access or are granted.
     * Otherwise they get the label state. Unknown types give 1.
     */
    private int getLectureState(BaseViewHolder helper, ChannelLectureModel lecture, boolean isPay, boolean isVip) {
        switch (lecture.getLecture_type()) {
            case "open_lecture":
                return roleModel.isIs_manager() ? 1 : 4;
            case "password_lecture":
                return roleModel.isIs_manager() || !isUserGranted(lecture.getId()) ? 2 : 4;
            case "pay_lecture":
                return roleModel.isIs_manager()
                        || !(isVip || isPay || isUserGranted(lecture.getId())) ? 3 : 4;
            case "pay_channel":
                return roleModel.isIs_manager()
                        || !(isVip || isPay || isUserGranted(lecture.getId())) ? 1 : 4;
            default:
                return 1;
        }
    }

    /**
     * True only when the map has an entry for the id whose access object reports granted; a null
     * or empty map means not granted.
     */
    private boolean isUserGranted(int id) {
        return userMap != null && !userMap.isEmpty() && userMap.get(String.valueOf(id)) != null
                && userMap.get(String.valueOf(id)).access != null
                && userMap.get(String.valueOf(id)).access.isGranted();
    }

    /**
     * Rate from the user map entry for the id, or 0 when the map or the entry is missing.
     */
    private float getLearningRate(int id) {
        return userMap == null || userMap.isEmpty() ? 0
                : userMap.get(String.valueOf(id)) != null ?
                userMap.get(String.valueOf(id)).learning_rate : 0;
    }

    private int roundToInt(float value) {
        return Math.round(value);
    }

    private void updateLiveAnimView(BaseViewHolder helper, ChannelLectureModel lecture) {
        View liveAnimView = helper.getView(R.id.lectureLiveAnimLayout);
        // live_v lectures with status code 0x103 hide the animation and return early, leaving the
        // progress and time views untouched. Other live-mode rows show it once approved and past
        // the start time; the start is in seconds, so it is multiplied by 1000 before the
        // comparison with milliseconds.
        if ("live_v".equals(lecture.getLecture_mode()) && LectureInfoKt.getChannelLectureStatus(lecture) == 0x103) {
            if (liveAnimView.getVisibility() != View.GONE) {
                liveAnimView.setVisibility(View.GONE);
            }
            return;
        } else if ("default".equals(lecture.getLecture_mode()) ||
                "live_v".equals(lecture.getLecture_mode())) {
            if ("approved".equals(lecture.getStatus())
                    && (long) (lecture.getStart_timestamp() * 1000) < System.currentTimeMillis()) {
                if (liveAnimView.getVisibility() != View.VISIBLE) {
                    liveAnimView.setVisibility(View.VISIBLE);
                }
            } else {
                if (liveAnimView.getVisibility() != View.GONE) {
                    liveAnimView.setVisibility(View.GONE);
                }
            }
        } else {
            if (liveAnimView.getVisibility() != View.GONE) {
                liveAnimView.setVisibility(View.GONE);
            }
        }

        // For live modes, progress and time are hidden once the lecture is approved and has
        // started, and shown before that.
        if ("default".equals(lecture.getLecture_mode()) ||
                "live_v".equals(lecture.getLecture_mode())) {
            helper.setGone(R.id.lectureProgress,
                    !("approved".equals(lecture.getStatus()) &&
                            (long) (lecture.getStart_timestamp() * 1000) < System.currentTimeMillis()));
            helper.setGone(R.id.lectureTime,
                    !("approved".equals(lecture.getStatus()) &&
                            (long) (lecture.getStart_timestamp() * 1000) < System.currentTimeMillis()));
        }
    }

    @DrawableRes
    private int getLectureIconRes(ChannelLectureModel lecture) {
        //live lectures
        if (!TextUtils.isEmpty(lecture.getLecture_mode())) {
            switch (lecture.getLecture_mode()) {
                case "audio":
                    return R.drawable.icon_channel_audio_lecture;
                case "video":
                    return R.drawable.icon_channel_video_lecture;
            }
        }

        //index lectures
        switch (lecture.getImage_mode()) {
            case "ppt":
                return R.drawable.icon_channel_ppt_lecture;
            case "video":
                return R.drawable.icon_channel_video_lecture;
            case "audio":
                return R.drawable.icon_channel_audio_lecture;
            case "picture":
                return 0;
        }
        return -1;
    }

    /**
     * Casts the context to ChannelDetailActivity, so any other host context fails the cast.
     */
    private void updateStartButton(boolean isStart, String playStr) {
        if (mContext != null) {
            ((ChannelDetailActivity) mContext).updateAuditionButton(isStart, playStr);
        }
    }

    @Override
    public void onStart(boolean isLast, long max) {
        // Starting playback marks the recorded row as started and sets the button to the pause
        // label.
        refreshAuditionState(true, false, "暂停");
    }

    /**
     * Every row is redrawn first, but the started flag and the button change only when a row has
     * been recorded as playing.
     */
    private void refreshAuditionState(boolean started, boolean showStartIcon, String playStr) {
        notifyDataSetChanged();
        if (playingPosition != -1) {
            this.started = started;
            updateStartButton(showStartIcon, playStr);
        }
    }

    @Override
    public void onProgress(boolean isLast, long position, long duration) {

    }

    @Override
    public void onPrepare(boolean isLast) {

    }

    @Override
    public void onPause(boolean isLast, long progress) {
        // Pause, stop, completion, error and waiting all clear the started flag and set the button
        // to show the start icon with the audition label.
        refreshAuditionState(false, true, "试听");
    }

    @Override
    public void onStop(boolean isLast, long progress) {
        refreshAuditionState(false, true, "试听");
    }

    @Override
    public void onFuckChangeSpeedUpdateUI(boolean isLast, float speed, int messageId) {

    }

    @Override
    public void onCompletion(boolean isLast) {
        refreshAuditionState(false, true, "试听");
        // After completion, the activity re-checks payment only when a row was recorded, the
        // player is idle and the auto-check is on.
        if (mContext != null && playingPosition != -1 && !BgPlayerHelper.getInstance().isPlaying() && checkPayOnComplete) {
            ((ChannelDetailActivity) mContext).checkIsPay();
        }
    }

    @Override
    public void onError(boolean isLast, ApiException e) {
        refreshAuditionState(false, true, "试听");
    }

    @Override
    public void onWaiting(boolean isLast, BgPlayerModel model, int messageId) {
        refreshAuditionState(false, true, "试听");
    }

    @Override
    public void onMsgCompletion(boolean isLast, int messageId) {

    }

    @Override
    public void onContinue(boolean isLast, BgPlayerModel model, int messageId) {

    }

    /**
     * Switches the post-completion payment check on or off; it starts on.
     */
    public void setAutoCheckPay(boolean checkPayOnComplete) {
        this.checkPayOnComplete = checkPayOnComplete;
    }

    public void release() {
        // Unregisters from the player singleton, undoing the constructor's registration.
        BgPlayerHelper.getInstance().removePlayerStateListener(this);
    }
}
