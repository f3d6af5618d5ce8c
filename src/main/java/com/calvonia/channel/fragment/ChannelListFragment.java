/*
 * Shows a channel's lectures in a RecyclerView, with an empty view and a footer that holds the
 * liveroom card, follow button, notes entry and price. Data comes in through setChannelData, but
 * it is bound only after the lazy loadData has run and created the player, so whichever of the two
 * calls comes second does the binding. bindData works out hasPlayAccess, which later gates item
 * clicks and audition playback. Row taps open the lecture through the host ChannelDetailActivity
 * or show a toast. Audition taps, startAudition and playNextAudition drive playback through
 * ChannelLecturePlayer and the BgPlayerHelper singleton.
 */
package com.calvonia.channel.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.calvonia.MTA;
import com.calvonia.R;
import com.calvonia.base.decoration.DecorationStyle;
import com.calvonia.base.decoration.SimpleItemDecoration;
import com.calvonia.base.fragment.BaseLazyFragment;
import com.calvonia.channel.activity.ChannelDetailActivity;
import com.calvonia.channel.adapter.ChannelListAdapter;
import com.calvonia.channel.model.ChannelInfoModel;
import com.calvonia.channel.model.ChannelLectureModel;
import com.calvonia.channel.model.ChannelUserInfoModel;
import com.calvonia.channel.view.ChannelLecturePlayer;
import com.calvonia.lecture.activity.LectureDetailActivity;
import com.calvonia.lecture.activity.RecordLectureDetailActivity;
import com.calvonia.lecture.model.LectureAccessModel;
import com.calvonia.lecture.model.LiveroomModel;
import com.calvonia.player.BgPlayerHelper;
import com.calvonia.utils.floatvideo.FloatVideoManager;
import com.util.display.ScreenUtil;
import com.util.toast.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The fragment is its own listener for the footer views and for the adapter's row and child
 * clicks; most of those handlers act only when the host is a ChannelDetailActivity.
 */
public class ChannelListFragment extends BaseLazyFragment implements
        View.OnClickListener,
        BaseQuickAdapter.OnItemChildClickListener,
        BaseQuickAdapter.OnItemClickListener {

    private RecyclerView recyclerView;
    private View popularPanel;
    private TextView discountPriceView;
    private View subscribeLayout;
    private ImageView subscribeAvatar;
    private TextView subscribeName;
    private ImageView subscribeOrganization;
    private TextView subscribeSum;
    private TextView subscribeBtn;
    private TextView notesView;
    private ImageView emptyIcon;
    private TextView emptyTips;
    /**
     * Set to true once in loadData and never cleared; setChannelData reads it to choose between
     * binding at once and leaving the stored data for loadData.
     */
    private boolean isLazyLoaded = false;


    /**
     * This same list instance is handed to the adapter, so the code changes it in place and then
     * notifies; assigning a new list would detach it from the adapter.
     */
    private List<ChannelLectureModel> lectureList = new ArrayList<>();
    /**
     * Holds the latest values from setChannelData so that loadData can bind them later; userInfo
     * may be null.
     */
    private ChannelInfoModel channelInfo;
    private ChannelUserInfoModel userInfo;
    private ChannelListAdapter adapter;
    private View footerView;

    /**
     * Stays false until a bind gets past the null guard, so taps before that treat pay lectures as
     * locked.
     */
    private boolean hasPlayAccess;
    /**
     * Created in loadData, so it is null before the first lazy load; bindData reaches it only
     * after loadData has set it.
     */
    private ChannelLecturePlayer lecturePlayer;

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.fragment_channel_list, container, false);
        recyclerView = view.findViewById(com.shifang.edu.R.id.recycler_view);
        adapter = new ChannelListAdapter(lectureList);
        adapter.setOnItemClickListener(this);
        adapter.setOnItemChildClickListener(this);
        adapter.setEmptyView(createEmptyView(inflater, container));
        // In BaseQuickAdapter this keeps the footer visible while the empty view shows, with no
        // header, so the liveroom card still appears for a channel with no lectures.
        adapter.setHeaderFooterEmpty(false, true);
        adapter.addFooterView(createFooterView(inflater, container));
        DecorationStyle decorationStyle = new DecorationStyle();
        decorationStyle.startInset = ScreenUtil.dp2px(15.0F);
        recyclerView.addItemDecoration(SimpleItemDecoration.create(getContext(), decorationStyle));
        // Binding attaches the adapter to the RecyclerView; the empty view and footer were
        // registered before this so they are in place on the first layout.
        adapter.bindToRecyclerView(recyclerView);
        return view;
    }

    @Override
    public View getScrollableView() {
        return recyclerView;
    }

    /**
     * 懒加载：初始化播放器并在已有数据时绑定数据
     */
    @Override
    protected void loadData() {
        // The flag is set before the null check, so a later setChannelData binds at once even when
        // no data had arrived yet.
        isLazyLoaded = true;
        // The player has to exist before bindData runs, because bindData calls setDialogSuppressed
        // on it.
        lecturePlayer = new ChannelLecturePlayer();
        if (channelInfo == null) {
            return;
        }
        bindData(channelInfo, userInfo);
    }

    @Override
    protected void parseArguments(@NonNull Bundle savedInstanceState) {

    }

    private View createEmptyView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.channel_empty_detail, container, false);
        emptyIcon = view.findViewById(R.id.empty_icon);
        emptyTips = view.findViewById(R.id.empty_tips);
        return view;
    }

    private View createFooterView(LayoutInflater inflater, ViewGroup container) {
        footerView = inflater.inflate(R.layout.channel_footer_detail, container, false);
        // The footer starts hidden and bindData makes it visible, so an unbound fragment shows no
        // empty liveroom card.
        footerView.setVisibility(View.GONE);
        popularPanel = footerView.findViewById(R.id.popular_panel);
        discountPriceView = footerView.findViewById(R.id.discount_price);
        subscribeLayout = footerView.findViewById(R.id.subscribeLayout);
        subscribeAvatar = footerView.findViewById(R.id.subscribeAvatar);
        subscribeName = footerView.findViewById(R.id.subscribeName);
        subscribeOrganization = footerView.findViewById(R.id.subscribeOrganization);
        subscribeSum = footerView.findViewById(R.id.subscribeSum);
        subscribeBtn = footerView.findViewById(R.id.subscribeBtn);
        subscribeLayout.setOnClickListener(this);
        subscribeAvatar.setOnClickListener(this);
        subscribeBtn.setOnClickListener(this);
        notesView = footerView.findViewById(R.id.notes);
        popularPanel.setOnClickListener(this);
        notesView.setOnClickListener(this);
        return footerView;
    }

    /**
     * The values are always stored; they are bound now only if the lazy load has already happened,
     * otherwise loadData binds them.
     */
    public void setChannelData(ChannelInfoModel channelInfo, ChannelUserInfoModel userInfo) {
        this.channelInfo = channelInfo;
        this.userInfo = userInfo;
        if (!isLazyLoaded) {
            return;
        }
        bindData(channelInfo, userInfo);
    }

    private void bindData(ChannelInfoModel channelInfo, ChannelUserInfoModel userInfo) {
        // The footer is shown before the completeness check, so it becomes visible even when the
        // model is missing its channel, role or access part.
        if (footerView != null && footerView.getVisibility() != View.VISIBLE) {
            footerView.setVisibility(View.VISIBLE);
        }
        // With incomplete data the method stops here, leaving hasPlayAccess, the footer contents
        // and the rows as the last full bind left them.
        if (channelInfo.getChannel() == null || channelInfo.getRole() == null || channelInfo.getChannel_access() == null) {
            return;
        }

        //是否有课程内容的播放权限
        hasPlayAccess = channelInfo.getRole().isIs_manager()
                || (channelInfo.getRole().isIs_liveroom_vip() && !channelInfo.getChannel().isIs_relay())
                || channelInfo.getChannel_access().isGranted();
        // Access is granted to a manager, to a liveroom VIP when the channel is not a relay, or
        // when channel access is granted. For example, a VIP on a relay channel without granted
        // access gets false. The result also decides whether the player's purchase dialog is
        // suppressed.
        lecturePlayer.setDialogSuppressed(hasPlayAccess);
        setupEmptyView(channelInfo);
        setupLiveroom(channelInfo);
        setupNotes(channelInfo);
        // The adapter is filled last, after role, access and footer state are set.
        setupAdapter(channelInfo, userInfo);
    }

    /**
     * 根据角色设置空视图
     */
    private void setupEmptyView(ChannelInfoModel channelInfo) {
        // Guards against a bind before createView has inflated the empty view.
        if (emptyIcon == null || emptyTips == null) {
            return;
        }
        // Managers see the lecturer image and tip; every other role sees the student version.
        if (channelInfo.getRole().isIs_manager()) {
            Glide.with(this).asBitmap().load(R.drawable.ic_channel_list_empty_lecturer).into(emptyIcon);
            emptyTips.setText(getString(R.string.channel_list_empty_lecturer_tips));
        } else {
            Glide.with(this).asBitmap().load(R.drawable.ic_channel_list_empty_student).into(emptyIcon);
            emptyTips.setText(getString(R.string.channel_empty_student_tips));
        }
    }

    /**
     * 非主播时才显示笔记入口
     */
    private void setupNotes(ChannelInfoModel channelInfo) {
        if (channelInfo.getRole().isIs_manager()) {
            notesView.setVisibility(View.GONE);
        } else {
            notesView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 底部直播间信息及关注按钮
     */
    private void setupLiveroom(ChannelInfoModel channelInfo) {
        // Only the follow button is hidden for managers; its follow text and selection state are
        // still set below.
        if (channelInfo.getRole().isIs_manager()) {
            subscribeBtn.setVisibility(View.GONE);
        } else {
            subscribeBtn.setVisibility(View.VISIBLE);
        }
        setFollowState(channelInfo.getRole().isIs_fans());
        // The source liveroom takes priority over the channel's own liveroom. If both are null the
        // name, avatar, badge and count keep whatever they showed before.
        LiveroomModel liveroomModel = channelInfo.src_liveroom;
        if (liveroomModel == null) {
            liveroomModel = channelInfo.getLiveroom();
        }
        if (liveroomModel == null) {
            return;
        }
        subscribeName.setText(liveroomModel.getName());
        Glide.with(this).asBitmap().load(liveroomModel.getAvatar_url()).into(subscribeAvatar);
        subscribeOrganization.setVisibility(View.VISIBLE);
        // Verify type 1 gets the person badge and 2 the organization badge; any other value hides
        // the badge.
        switch (liveroomModel.getVerify_type()) {
            case 1:
                subscribeOrganization.setImageDrawable(getResources().getDrawable(R.drawable.ic_vip_person));
                break;
            case 2:
                subscribeOrganization.setImageDrawable(getResources().getDrawable(R.drawable.ic_vip_organization));
                break;
            default:
                subscribeOrganization.setVisibility(View.GONE);
                break;
        }
        subscribeSum.setText(formatFollowerCount(liveroomModel.getFollower_count()));
    }

    /**
     * Counts from 10000 up use the vague format with whole ten-thousands, rounded down by integer
     * division: 25600 gives 2. Below that the exact count is used, so 9999 gives 9999.
     */
    private String formatFollowerCount(int count) {
        if (count >= 10000) {
            return String.format(getString(R.string.liveroom_vague_follows), count / 10000);
        } else {
            return String.format(getString(R.string.liveroom_definite_follows), count);
        }
    }

    /**
     * The selected state is the inverse of followed: it is false when following and true when not.
     */
    public void setFollowState(boolean isFollow) {
        if (isFollow) {
            subscribeBtn.setText(getString(R.string.liveroom_followed));
            subscribeBtn.setSelected(false);
        } else {
            subscribeBtn.setText(getString(R.string.liveroom_follow));
            subscribeBtn.setSelected(true);
        }
    }

    /**
     * Clearing the shared list before refilling it replaces the rows, so a repeated bind does not
     * duplicate lectures.
     */
    private void setupAdapter(ChannelInfoModel channelInfo, ChannelUserInfoModel userInfo) {
        // The adapter gets the channel, role, access model and per-lecture access map before the
        // list is refilled, so the notify below draws rows with the current permissions; with no
        // userInfo the map is null.
        adapter.setChannelModel(channelInfo.getChannel());
        adapter.setRoleModel(channelInfo.getRole());
        adapter.setAccessModel(channelInfo.getChannel_access());
        adapter.setUserMap(userInfo == null ? null : userInfo.access_datas);
        lectureList.clear();
        lectureList.addAll(channelInfo.getLectures());
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        // getItemCount includes the footer, so a footer position passes this check; getItem
        // returns null for positions outside the data, which the null check below catches.
        if (position < 0 || position >= adapter.getItemCount()) {
            return;
        }
        ChannelLectureModel data = (ChannelLectureModel) adapter.getItem(position);
        if (data == null) {
            return;
        }
        trackItemClick(data);
        // Lecture modes "default" and "live_v" count as live and can open without uploaded
        // content; any other mode needs uploaded content.
        boolean isLive = ("default".equals(data.getLecture_mode())
                || "live_v".equals(data.getLecture_mode()))
                ? true : false;

        boolean hasUpload = data.isHas_uploaded_content();
        // A pay_channel lecture opens only with channel-wide access or a lecture-level grant. For
        // example, with no channel access but a granted "lecturer" entry for that lecture id, it
        // opens; otherwise the toast asks the user to buy the column.
        if (isLive || hasUpload) {
            if ("pay_channel".equals(data.getLecture_type())
                    && !hasPlayAccess
                    && !hasLectureAccess(userInfo, data.getId())) {
                ToastUtil.showNormal(getContext(), "点击底部按钮购买专栏");
                return;
            }
            if (getActivity() != null && getActivity() instanceof ChannelDetailActivity) {
                ((ChannelDetailActivity) getActivity()).goLectureDetailByList(data);
            }
        } else {
            // A recorded lecture with nothing uploaded opens in RecordLectureDetailActivity, with
            // the flag set, only for a manager; other users get a toast.
            if (channelInfo != null && channelInfo.getRole() != null && channelInfo.getRole().isIs_manager()) {
                RecordLectureDetailActivity.start(getContext(), data.getId(), true);
            } else {
                ToastUtil.showNormal(getContext(), getString(R.string.lecture_no_upload_tinps_student));
            }
        }
    }

    /**
     * 课程条目点击埋点
     */
    private void trackItemClick(ChannelLectureModel data) {
        // The event carries oid as "ch_" plus the channel id, left out when the channel is
        // missing, and le_type as the lecture mode.
        HashMap<String, String> map = new HashMap<>(1);
        if (channelInfo != null && channelInfo.getChannel() != null) {
            map.put("oid", "ch_" + channelInfo.getChannel().getId());
        }
        map.put("le_type", data.getLecture_mode());
        MTA.trackIntentEventWithParams(getActivity() != null ? getActivity().getIntent() : null, "ch_item_ck", map);
    }

    /**
     * 是否有对应课程的播放权
     */
    private boolean hasLectureAccess(ChannelUserInfoModel userInfo, int lectureId) {
        // The access map is keyed by the lecture id as a string, so lecture 42 is looked up as
        // "42"; a missing user, map or entry means no access.
        if (userInfo == null || userInfo.access_datas == null || userInfo.access_datas.get(String.valueOf(lectureId)) == null) {
            return false;
        }
        LectureAccessModel access = userInfo.access_datas.get(String.valueOf(lectureId)).access;
        // Only a grant of type "lecturer" counts; any other grant type returns false even when
        // granted.
        if ("lecturer".equals(access.getGrant_type())) {
            return access.isGranted();
        } else {
            return false;
        }
    }

    @Override
    public void onClick(View v) {
        // Footer clicks are passed to the host only when it is a ChannelDetailActivity; with any
        // other host they do nothing.
        if (getActivity() == null) {
            return;
        }
        if (getActivity() instanceof ChannelDetailActivity) {
            ChannelDetailActivity activity = (ChannelDetailActivity) getActivity();
            switch (v.getId()) {
                case R.id.popular_panel:
                    activity.showShareRank();
                    break;
                case R.id.subscribeAvatar:
                case R.id.subscribeLayout:
                    activity.goLiveroom();
                    break;
                case R.id.subscribeBtn:
                    activity.showFollowLiveroom();
                    break;
                case R.id.notes:
                    activity.goChannelNotes();
                default:
                    break;
            }
        }
    }

    /**
     * 更新底部显示的价格
     */
    public void setDiscountPrice(String text) {
        // This may be called before createView has run, when the price view does not exist yet.
        if (discountPriceView != null) {
            discountPriceView.setText(text);
        }
    }

    @Override
    public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
        // Every child click runs an audition with playNext false, so a locked row brings up the
        // buy dialog instead of moving to a free item.
        if (getActivity() == null) {
            return;
        }
        //试听
        audition(position, false);
    }


    @Override
    public void onResume() {
        super.onResume();
        // On resume the rows are redrawn and the adapter's pay check is turned on; onPause turns
        // it off again, so it is on only while the fragment is resumed.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
            adapter.setAutoCheckPay(true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (adapter != null) {
            adapter.setAutoCheckPay(false);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the player's disposables and releases the adapter when the fragment is destroyed.
        if (lecturePlayer != null) {
            lecturePlayer.clearDisposables();
        }
        if (adapter != null) {
            adapter.release();
        }
    }

    //开始试听
    public void startAudition() {
        // An index of -1 means no row is playing, so playback starts from row 0; otherwise the
        // current row goes through audition with playNext true.
        int playingIndex = adapter.getPlayingIndex();
        if (playingIndex == -1) {
            lecturePlayer.playAuditionFrom(getActivity(), adapter, 0, false);
        } else {
            audition(playingIndex, true);
        }
    }

    //下一节试听
    public void playNextAudition() {
        // With full play access there is no audition chain, so nothing is queued.
        if (getActivity() == null || hasPlayAccess == true) {
            return;
        }
        // For example, with 5 rows and row 4 playing, 5 is not below 5, so the buy dialog reports
        // that the audition has ended.
        if (adapter.getPlayingIndex() + 1 < adapter.getData().size()) {
            lecturePlayer.playAuditionFrom(getActivity(), adapter, adapter.getPlayingIndex() + 1, true);
        } else {
            if (!hasPlayAccess) {
                lecturePlayer.showBuyDialog(getActivity(), "试听已结束");
            }
        }
    }

    /**
     * 试听
     */
    private void audition(int position, boolean playNext) {
        // Audition taps are ignored while the floating video window is showing.
        if (FloatVideoManager.isShowing()) {
            return;
        }
        if (getActivity() instanceof ChannelDetailActivity) {
            ChannelLectureModel item = adapter.getItem(position);
            if (item == null) {
                return;
            }
            ChannelDetailActivity activity = (ChannelDetailActivity) getActivity();
            // 判断权限
            boolean canGoClassroom = activity.isCanGoClassroom(item);
            // 需要购买且无权进入课堂
            if (lecturePlayer.needsPurchase(item) && !canGoClassroom) {
                // A locked row opens the buy dialog when the user tapped it; during automatic
                // continuation it passes to playFirstFreeItem starting at this position.
                if (!playNext) {
                    lecturePlayer.showBuyDialog(getActivity(), getString(R.string.channel_need_buy));
                } else {
                    lecturePlayer.playFirstFreeItem(getActivity(), adapter, position, false);
                }
            } else {
                // The tapped row matches the background player's lecture: pause it if playing,
                // fake-pause it if its current message is still downloading, or otherwise resume
                // it by mode.
                if (BgPlayerHelper.getInstance().getCurrentLectureId() == item.getId()) {
                    if (BgPlayerHelper.getInstance().isPlaying()) {
                        BgPlayerHelper.getInstance().pausePlayback();
                        activity.updateAuditionButton(true, "试听");
                    } else {
                        if (BgPlayerHelper.getInstance().hasDownloadTask(BgPlayerHelper.getInstance().getCurrentMessageId())) {
                            BgPlayerHelper.getInstance().fakePauseCurrentMessage();
                            activity.updateAuditionButton(true, "试听");
                        } else {
                            trackPlayClick();
                            // Video lectures reopen in RecordLectureDetailActivity and live_v
                            // lectures in LectureDetailActivity; any other mode replays in the
                            // background player and shows the loading state.
                            if (BgPlayerHelper.getInstance().getCurrentModel().getLectureMode().equals("video")) {
                                RecordLectureDetailActivity.start(getActivity(), BgPlayerHelper.getInstance().getCurrentLectureId());
                                activity.updateAuditionButton(true, "试听");
                            } else if (BgPlayerHelper.getInstance().getCurrentModel().getLectureMode().equals("live_v")) {
                                LectureDetailActivity.start(getActivity(), BgPlayerHelper.getInstance().getCurrentLectureId());
                            } else {
                                BgPlayerHelper.getInstance().playLecture(getActivity(), BgPlayerHelper.getInstance().getCurrentModel());
                                adapter.notifyDataSetChanged();
                                activity.showAuditionLoading();
                            }
                        }
                    }
                } else {
                    // A different lecture shows loading first, then playByType starts it according
                    // to its lecture mode.
                    activity.showAuditionLoading();
                    lecturePlayer.playByType(activity, item.getId(), item.getLecture_mode());
                }
            }
        }
    }


    /**
     * MTA - 纯播放
     */
    private void trackPlayClick() {
        // Same event shape as the item click, but le_type comes from the background player's
        // current model rather than from a row.
        HashMap<String, String> map = new HashMap<>(1);
        if (channelInfo != null && channelInfo.getChannel() != null) {
            map.put("oid", "ch_" + channelInfo.getChannel().getId());
        }
        map.put("le_type", BgPlayerHelper.getInstance().getCurrentModel().getLectureMode());
        MTA.trackIntentEventWithParams(getActivity() != null ? getActivity().getIntent() : null, "ch_item_play_ck", map);
    }

    /**
     * Redraws the rows from the current list without changing the data.
     */
    public void refreshList() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
}
