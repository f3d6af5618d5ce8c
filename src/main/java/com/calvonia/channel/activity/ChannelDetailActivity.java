package com.calvonia.channel.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.calvonia.R;
import com.calvonia.base.activity.BaseActivity;
import com.calvonia.base.event.TaggedValueSlot;
import com.calvonia.base.model.BaseHandleBtnModel;
import com.calvonia.base.model.BaseShareInfoModel;
import com.calvonia.base.util.InviteParamsUtil;
import com.calvonia.channel.fragment.ChannelDetailFragment;
import com.calvonia.channel.fragment.ChannelListFragment;
import com.calvonia.channel.fragment.StudyNotesFragment;
import com.calvonia.channel.model.ChannelInfoModel;
import com.calvonia.channel.model.ChannelLectureModel;
import com.calvonia.channel.model.ChannelModel;
import com.calvonia.channel.model.ChannelSubscribeModel;
import com.calvonia.channel.model.ChannelUserInfoModel;
import com.calvonia.channel.model.ChannelUserModel;
import com.calvonia.channel.model.PushStateModel;
import com.calvonia.channel.studynote.StudyNotePresenter;
import com.calvonia.lecture.activity.LectureDetailActivity;
import com.calvonia.lecture.activity.RecordLectureDetailActivity;
import com.calvonia.network.ApiService;
import com.calvonia.network.audio.ApiConfig;
import com.calvonia.network.exception.ApiException;
import com.calvonia.network.observer.LoadingObserver;
import com.calvonia.network.observer.ToastDialogObserver;
import com.calvonia.order.activity.CashierActivity;
import com.calvonia.room.activity.LiveroomDetailActivity;
import com.calvonia.room.helper.LiveroomHelper;
import com.calvonia.settings.activity.GeneralSettingWebActivity;
import com.calvonia.share.ShareManager;
import com.calvonia.share.activity.ShareCardActivity;
import com.calvonia.share.model.ShareOptions;
import com.calvonia.webview.BaseX5WebActivity;
import com.calvonia.widget.dialog.HandlePanelDialog;
import com.util.toast.ToastUtil;
import com.widget.dialog.CustomDialog;
import com.widget.toolbar.ToolbarConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A channel's page: its intro, its lectures and the study notes on it, with a bottom bar to
 * audition, buy (or subscribe to a free channel) and start learning. The three tabs are
 * ChannelDetailFragment, ChannelListFragment and StudyNotesFragment; they call back into this
 * screen for whatever needs the whole channel (access, following the live room, the cashier, the
 * audition button). A paid channel opens only through the cashier; managers get the HandlePanel
 * menu.
 */
public class ChannelDetailActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Request codes HandlePanelDialog uses for the edit pages (2) and for creating a lecture (3).
     */
    private static final int REQUEST_EDIT = 2;
    private static final int REQUEST_ADD_LECTURE = 3;

    public static void start(Context context, int channelId) {
        context.startActivity(newIntent(context, channelId, null));
    }

    /**
     * map holds the invite parameters (inviter_id, st, discount_code, is_new_coupon, sid); they go
     * with the channel request and on to the cashier and the lectures opened from here.
     */
    public static void start(Context context, int channelId, HashMap<String, Object> map) {
        context.startActivity(newIntent(context, channelId, map));
    }

    /**
     * isFirstCreate opens the lecture tab first, for a channel that lectures were just added to.
     */
    public static void start(Context context, int channelId, boolean isFirstCreate) {
        Intent intent = newIntent(context, channelId, null);
        intent.putExtra("is_first_create", isFirstCreate);
        context.startActivity(intent);
    }

    public static Intent newIntent(Context context, int channelId, HashMap<String, Object> map) {
        Intent intent = new Intent(context, ChannelDetailActivity.class);
        intent.putExtra("channel_id", channelId);
        if (map != null) {
            intent.putExtra("map", map);
        }
        return intent;
    }

    /**
     * The caller gets RESULT_OK back when the channel was changed or deleted here.
     */
    public static void startForResult(Activity activity, int channelId, int requestCode, HashMap<String, Object> map) {
        activity.startActivityForResult(newIntent(activity, channelId, map), requestCode);
    }

    /**
     * For a resold channel: sid names the resale and liveroomId the live room it is sold in.
     */
    public static void startForResult(Activity activity, int channelId, int requestCode, boolean isNewResell,
                                      String sid, int liveroomId, HashMap<String, Object> map) {
        Intent intent = newIntent(activity, channelId, map);
        intent.putExtra("is_new_resell", isNewResell);
        intent.putExtra("sid", sid);
        intent.putExtra("liveroom_id", liveroomId);
        activity.startActivityForResult(intent, requestCode);
    }

    private int channelId;
    /**
     * The invite parameters of the intent, plus the resale ones; sent with every channel request.
     */
    private HashMap<String, Object> params;
    private ChannelInfoModel channelInfo;
    private ChannelUserInfoModel userInfo;

    private ImageView coverView;
    private TextView nameView;
    private TextView popularView;
    private ViewPager viewPager;
    private View noteRedDot;
    private ImageView auditionIcon;
    private ProgressBar auditionLoading;
    private TextView auditionText;
    private TextView buyButton;
    private FloatingActionButton manageButton;

    private ChannelDetailFragment detailFragment;
    private ChannelListFragment listFragment;
    private StudyNotesFragment notesFragment;
    private StudyNotePresenter notePresenter;
    private ChannelPagerAdapter pagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_channel_detail);
        if (!readArguments()) {
            finish();
            return;
        }
        initViews();
        loadChannel();
    }

    /**
     * A missing or non-positive channel id shows a warning and closes the screen.
     */
    private boolean readArguments() {
        Intent intent = getIntent();
        channelId = intent.getIntExtra("channel_id", 0);
        if (channelId <= 0) {
            ToastUtil.showWarning(this, getString(R.string.channel_id_invalid, channelId));
            return false;
        }
        params = InviteParamsUtil.getMapExtra(intent);
        // Resale extras join the invite map, and the map is written back under "map" so the
        // cashier and the lectures opened from here send them too.
        if (intent.getBooleanExtra("is_new_resell", false)) {
            params.put("is_new_resell", true);
            params.put("sid", intent.getStringExtra("sid") == null ? "" : intent.getStringExtra("sid"));
            params.put("lfr", intent.getIntExtra("liveroom_id", 0));
            intent.putExtra("map", params);
        }
        return true;
    }

    private void initViews() {
        ToolbarConfig toolbarConfig = new ToolbarConfig();
        toolbarConfig.titleRes = R.string.channel;
        toolbarConfig.showBack = true;
        toolbarConfig.backIcon = R.drawable.ic_back_light;
        setToolBar(R.id.toolbar, toolbarConfig);

        coverView = findView(R.id.iv_channel_cover);
        nameView = findView(R.id.tv_channel_name);
        popularView = findView(R.id.tv_channel_popular);
        noteRedDot = findView(R.id.view_note_red_dot);
        auditionIcon = findView(R.id.iv_audition);
        auditionLoading = findView(R.id.pb_audition);
        auditionText = findView(R.id.tv_audition);
        buyButton = findView(R.id.tv_buy);
        manageButton = findView(R.id.fab_manage);
        findView(R.id.iv_share).setOnClickListener(this);
        findView(R.id.layout_audition).setOnClickListener(this);
        buyButton.setOnClickListener(this);
        manageButton.setOnClickListener(this);

        detailFragment = new ChannelDetailFragment();
        listFragment = new ChannelListFragment();
        notesFragment = new StudyNotesFragment();
        notePresenter = new StudyNotePresenter(this, notesFragment, channelId);

        pagerAdapter = new ChannelPagerAdapter(getSupportFragmentManager());
        pagerAdapter.addPage(detailFragment, getString(R.string.channel_detail_intro));
        pagerAdapter.addPage(listFragment, getString(R.string.channel_detail_lectures));
        pagerAdapter.addPage(notesFragment, getString(R.string.channel_detail_notes));
        viewPager = findView(R.id.view_pager);
        // All three pages stay created, so the tabs can be updated before they are first shown.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(pagerAdapter);
        TabLayout tabLayout = findView(R.id.tab_layout);
        tabLayout.setupWithViewPager(viewPager);
        noteRedDot.setVisibility(notePresenter.getShowRedDot() ? View.VISIBLE : View.GONE);
        if (getIntent().getBooleanExtra("is_first_create", false)) {
            viewPager.setCurrentItem(1);
        }
    }

    /**
     * Loads the channel, then the user's per-lecture access and the notes. A 404 closes the
     * screen.
     */
    private void loadChannel() {
        ApiService.getInstance().getChannelInfo(channelId, new HashMap<>(params))
                .subscribe(new ToastDialogObserver<ChannelInfoModel>(this) {
                    @Override
                    protected void onResult(ChannelInfoModel model) {
                        channelInfo = model;
                        bindChannel();
                        loadUserInfo();
                        loadNotes();
                    }

                    @Override
                    protected void onFailure(ApiException e) {
                        if (e.getCode() == 404) {
                            ToastUtil.showError(ChannelDetailActivity.this, getString(R.string.channel_not_exist));
                            finish();
                        }
                    }
                });
    }

    /**
     * The lecture list is bound once the user info answers; without it only channel-wide access
     * counts.
     */
    private void loadUserInfo() {
        ApiService.getInstance().getChannelUserInfo(channelId, new HashMap<>())
                .subscribe(new ToastDialogObserver<ChannelUserInfoModel>(this, false) {
                    @Override
                    protected void onResult(ChannelUserInfoModel model) {
                        userInfo = model;
                        listFragment.setChannelData(channelInfo, userInfo);
                    }

                    @Override
                    protected void onFailure(ApiException e) {
                        listFragment.setChannelData(channelInfo, null);
                    }
                });
    }

    /**
     * My notes first, since StudyNotesFragment.addMyNote clears the list; the featured notes are
     * requested once that answer is in.
     */
    private void loadNotes() {
        notePresenter.loadMyNotes(success -> {
            notePresenter.loadNotes(null);
            return null;
        });
    }

    private void bindChannel() {
        ChannelModel channel = channelInfo.getChannel();
        if (channel == null) {
            return;
        }
        nameView.setText(channel.getName());
        popularView.setText(buildPopularText(channel.getPopular()));
        Glide.with(this).load(channel.getCover_url())
                .apply(getRequestOptions().placeholder(R.drawable.placeholder_detail_default_cover)
                        .error(R.drawable.placeholder_detail_default_cover))
                .into(coverView);
        detailFragment.setChannelInfo(channelInfo);
        notesFragment.updateFooterVisibility(channelInfo);
        String price = getPriceText(channel);
        detailFragment.setDiscountPrice(price);
        listFragment.setDiscountPrice(price);
        manageButton.setVisibility(isManager() ? View.VISIBLE : View.GONE);
        updateBuyButton();
    }

    /**
     * Prices are in cents; an enabled promo price replaces the regular one, e.g. 1990 shows 19.9.
     */
    private String getPriceText(ChannelModel channel) {
        if (!channel.isNeed_money()) {
            return "";
        }
        int price = channel.getPromoprice() != null && channel.getPromoprice().isEnabled()
                ? channel.getPromoprice().getPrice() : channel.getMoney();
        return getString(R.string.rmb_short, price / 100.0);
    }

    private void updateBuyButton() {
        if (hasChannelAccess()) {
            buyButton.setText(R.string.channel_start_learning);
        } else if (!channelInfo.getChannel().isNeed_money()) {
            buyButton.setText(R.string.channel_subscribe_free);
        } else {
            buyButton.setText(R.string.channel_buy);
        }
    }

    /**
     * The whole channel is open to managers, to VIPs of the live room unless the channel is
     * relayed, and to users whose access is granted (bought or subscribed).
     */
    private boolean hasChannelAccess() {
        if (channelInfo == null || channelInfo.getRole() == null || channelInfo.getChannel() == null) {
            return false;
        }
        return channelInfo.getRole().isIs_manager()
                || (channelInfo.getRole().isIs_liveroom_vip() && !channelInfo.getChannel().isIs_relay())
                || (channelInfo.getChannel_access() != null && channelInfo.getChannel_access().isGranted());
    }

    public ChannelInfoModel getCurrentChannelInfo() {
        return channelInfo;
    }

    public boolean isManager() {
        return channelInfo != null && channelInfo.getRole() != null && channelInfo.getRole().isIs_manager();
    }

    /**
     * A lecture can be played without buying when the whole channel is open or that lecture was
     * bought on its own.
     */
    public boolean isCanGoClassroom(ChannelLectureModel item) {
        if (hasChannelAccess()) {
            return true;
        }
        if (userInfo == null || userInfo.access_datas == null) {
            return false;
        }
        ChannelUserModel user = userInfo.access_datas.get(String.valueOf(item.getId()));
        return user != null && user.access != null && user.access.isGranted();
    }

    /**
     * Live lectures ("default", "live_v") open LectureDetailActivity, the others
     * RecordLectureDetailActivity; isFromChannel makes their "back to channel" return here.
     */
    public void goLectureDetailByList(ChannelLectureModel lecture) {
        Intent intent;
        if ("default".equals(lecture.getLecture_mode()) || "live_v".equals(lecture.getLecture_mode())) {
            intent = LectureDetailActivity.newIntent(this, lecture.getId(), InviteParamsUtil.getMapExtra(getIntent()));
        } else {
            intent = RecordLectureDetailActivity.newIntent(this, lecture.getId(), InviteParamsUtil.getMapExtra(getIntent()));
        }
        intent.putExtra("isFromChannel", true);
        startActivity(intent);
    }

    /**
     * isStart shows the play icon (nothing playing), otherwise the pause icon; playStr is the
     * label, "试听" or "暂停".
     */
    public void updateAuditionButton(boolean isStart, String playStr) {
        auditionLoading.setVisibility(View.GONE);
        auditionIcon.setVisibility(View.VISIBLE);
        auditionIcon.setImageResource(isStart ? R.drawable.channel_icon_audition_play : R.drawable.channel_icon_audition_pause);
        auditionText.setText(playStr);
    }

    public void showAuditionLoading() {
        auditionIcon.setVisibility(View.GONE);
        auditionLoading.setVisibility(View.VISIBLE);
    }

    /**
     * Called when an audited lecture ends: without access the audition goes on to the next free
     * lecture, and at the end the buy dialog shows.
     */
    public void checkIsPay() {
        listFragment.playNextAudition();
    }

    public void refreshLectureList() {
        listFragment.refreshList();
    }

    /**
     * The cashier takes the channel and the invite parameters; the purchase itself happens there.
     */
    public void goCashier() {
        if (channelInfo == null || channelInfo.getChannel() == null || channelInfo.getLiveroom() == null) {
            return;
        }
        startActivity(CashierActivity.BuyFromChannel(this, channelInfo, InviteParamsUtil.getMapExtra(getIntent())));
    }

    public void previewImage(ImageView view, ArrayList<String> urls, int position) {
        notePresenter.previewImages(view, urls, position);
    }

    /**
     * The notes tab was opened, so its red dot goes for good.
     */
    public void setNotShowRed() {
        notePresenter.clearRedDot();
        noteRedDot.setVisibility(View.GONE);
    }

    /**
     * Both note lists came back empty: the notes tab is removed.
     */
    public void notShowNoteFragment() {
        noteRedDot.setVisibility(View.GONE);
        pagerAdapter.removePage(notesFragment);
    }

    public void showShareRank() {
        BaseX5WebActivity.start(this, getString(R.string.url_channel_detail_share_rank, ApiConfig.baseUrl, channelId));
    }

    public void goChannelNotes() {
        GeneralSettingWebActivity.goWhichSetting(this, GeneralSettingWebActivity.TYPE_PURCHASE_NOTES);
    }

    /**
     * The source live room of a resold channel, else its own.
     */
    public void goLiveroom() {
        if (channelInfo == null || (channelInfo.src_liveroom == null && channelInfo.getLiveroom() == null)) {
            return;
        }
        LiveroomDetailActivity.start(this, LiveroomHelper.getRoomId(channelInfo), InviteParamsUtil.getMapExtraOrNull(getIntent()));
    }

    /**
     * Follows the live room, or unfollows it when already followed; both tabs show the new state.
     */
    public void showFollowLiveroom() {
        if (channelInfo == null || channelInfo.getRole() == null
                || (channelInfo.src_liveroom == null && channelInfo.getLiveroom() == null)) {
            return;
        }
        int liveroomId = LiveroomHelper.getRoomId(channelInfo);
        if (channelInfo.getRole().isIs_fans()) {
            LiveroomHelper.unfollowLiveroom(this, liveroomId, () -> {
                onFollowChanged(false);
                return null;
            });
        } else {
            LiveroomHelper.followLiveroom(this, liveroomId, -1, () -> {
                onFollowChanged(true);
                return null;
            });
        }
    }

    private void onFollowChanged(boolean isFollow) {
        channelInfo.getRole().setIs_fans(isFollow);
        detailFragment.setFollowState(isFollow);
        listFragment.setFollowState(isFollow);
    }

    /**
     * Shows the remaining pushes and asks before pushing; a channel that cannot be pushed gets
     * the server's message only.
     */
    public void checkChannelPushState() {
        ApiService.getInstance().getPushStateV2(channelId, new HashMap<>())
                .subscribe(new LoadingObserver<PushStateModel>(this) {
                    @Override
                    protected void onResult(PushStateModel pushModel) {
                        if (pushModel.isCan_push()) {
                            new CustomDialog.Builder(ChannelDetailActivity.this)
                                    .setTitle(getString(R.string.lecture_push_state, pushModel.getPush_time()))
                                    .setContent(pushModel.getMsg())
                                    .setNegativeText(R.string.cancel)
                                    .setPositiveText(R.string.push)
                                    .setPositiveListener((dialog, tag) -> pushChannel())
                                    .show();
                        } else {
                            new CustomDialog.Builder(ChannelDetailActivity.this)
                                    .setTitle(pushModel.getMsg())
                                    .setPositiveText(R.string.close)
                                    .show();
                        }
                    }
                });
    }

    private void pushChannel() {
        ApiService.getInstance().updatePushStateV2(channelId, new HashMap<>())
                .subscribe(new LoadingObserver<Object>(this) {
                    @Override
                    protected void onResult(Object result) {
                        ToastUtil.showSuccess(ChannelDetailActivity.this, getString(R.string.push_success));
                    }
                });
    }

    /**
     * After a confirmed delete the screen closes with RESULT_OK, so the list it came from reloads.
     */
    public void showDeleteChannelDialog() {
        new CustomDialog.Builder(this)
                .setTitle(R.string.delete_channel)
                .setContent(R.string.delete_channel_confirm)
                .setNegativeText(R.string.cancel)
                .setPositiveText(R.string.ok)
                .setPositiveListener((dialog, tag) -> deleteChannel())
                .show();
    }

    private void deleteChannel() {
        ApiService.getInstance().deleteChannel(channelId, new HashMap<>())
                .subscribe(new LoadingObserver<Object>(this) {
                    @Override
                    protected void onResult(Object result) {
                        ToastUtil.showSuccess(ChannelDetailActivity.this, getString(R.string.delete_success));
                        setResult(RESULT_OK);
                        finish();
                    }
                });
    }

    /**
     * Subscribing is only offered for free channels; it opens the channel to the user.
     */
    private void subscribeChannel() {
        ApiService.getInstance().getChannelSubscribe(channelId, new HashMap<>(params))
                .subscribe(new LoadingObserver<ChannelSubscribeModel>(this) {
                    @Override
                    protected void onResult(ChannelSubscribeModel model) {
                        channelInfo.setChannel_access(model.getChannel_access());
                        updateBuyButton();
                        listFragment.setChannelData(channelInfo, userInfo);
                    }
                });
    }

    private void onBuyClick() {
        if (channelInfo == null || channelInfo.getChannel() == null) {
            return;
        }
        if (hasChannelAccess()) {
            // Start learning: the first lecture opens, or the lecture tab when there is none.
            List<ChannelLectureModel> lectures = channelInfo.getLectures();
            if (lectures != null && !lectures.isEmpty()) {
                goLectureDetailByList(lectures.get(0));
            } else {
                viewPager.setCurrentItem(1);
            }
        } else if (!channelInfo.getChannel().isNeed_money()) {
            subscribeChannel();
        } else {
            goCashier();
        }
    }

    /**
     * The audition runs from the lecture tab, which is shown first so its player is ready.
     */
    private void onAuditionClick() {
        if (channelInfo == null) {
            return;
        }
        viewPager.setCurrentItem(1);
        listFragment.startAudition();
    }

    private void share() {
        if (channelInfo == null || channelInfo.getShare_info() == null) {
            return;
        }
        BaseShareInfoModel shareInfo = channelInfo.getShare_info();
        ShareOptions shareOptions = (new ShareOptions.ShareBuilder())
                .setTitle(shareInfo.getShare_title())
                .setTitleUrl(shareInfo.getShare_url())
                .setText(shareInfo.getShare_description())
                .setSilent(false)
                .setSite(getString(R.string.app_name))
                .setImageUrl(shareInfo.getShare_icon())
                .setUrl(shareInfo.getShare_url())
                .setSiteUrl(shareInfo.getShare_url())
                .builder();
        ShareManager.getInstance().share(shareOptions);
    }

    /**
     * The manager menu: edit, add lecture and delete in the edit row; data, push and invite card
     * in the promotion row.
     */
    private void showManagePanel() {
        if (channelInfo == null || (channelInfo.src_liveroom == null && channelInfo.getLiveroom() == null)) {
            return;
        }
        ArrayList<BaseHandleBtnModel> buttons = new ArrayList<>();
        buttons.add(new BaseHandleBtnModel(getString(R.string.channel_edit), "edit",
                getString(R.string.url_channel_detail_edit, ApiConfig.baseUrl, channelId), R.drawable.ic_channel_edit_more_button));
        buttons.add(new BaseHandleBtnModel(getString(R.string.channel_add_lecture), "channel_add_lecture",
                "", R.drawable.menu_icon_manage_lecture));
        buttons.add(new BaseHandleBtnModel(getString(R.string.delete_channel), "channel_delete",
                "", R.drawable.menu_icon_delete));
        buttons.add(new BaseHandleBtnModel(getString(R.string.data_analyse), "data_center",
                getString(R.string.url_channel_detail_data_center, ApiConfig.baseUrl, channelId), R.drawable.ic_data_center_more_button));
        buttons.add(new BaseHandleBtnModel(getString(R.string.channel_push), "channel_push",
                "", R.drawable.ic_channel_push_more_button));
        buttons.add(new BaseHandleBtnModel(getString(R.string.invited_card), "invitedCard",
                "", R.drawable.ic_share_card_more_button));
        HandlePanelDialog dialog = new HandlePanelDialog(this, buttons, LiveroomHelper.getRoomId(channelInfo), channelId);
        dialog.setCallback(new HandlePanelDialog.EmptyHandlePanelCallback() {
            @Override
            public String getTitle() {
                return getString(R.string.channel_manage);
            }

            @Override
            public boolean isEditItem(String page) {
                return "edit".equals(page) || "channel_add_lecture".equals(page) || "channel_delete".equals(page);
            }

            @Override
            public boolean isPromotionItem(String page) {
                return "data_center".equals(page) || "channel_push".equals(page) || "invitedCard".equals(page);
            }

            @Override
            public void onInvitedCard() {
                startActivity(ShareCardActivity.newIntent(ChannelDetailActivity.this, "channel", channelId));
            }

            @Override
            public void onBackToLiveroom() {
                goLiveroom();
            }
        });
        dialog.show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_share:
                share();
                break;
            case R.id.layout_audition:
                onAuditionClick();
                break;
            case R.id.tv_buy:
                onBuyClick();
                break;
            case R.id.fab_manage:
                showManagePanel();
                break;
            default:
                break;
        }
    }

    /**
     * A paid channel (event 279 with its id) is reloaded so the new access shows.
     */
    @Override
    public void onEvent(TaggedValueSlot event) {
        super.onEvent(event);
        if (event.getIndex() == 279 && event.getValue() != null && event.getValue().equals(channelId)) {
            loadChannel();
        }
    }

    /**
     * An edited channel or an added lecture reloads the page and is reported to the caller.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) {
            return;
        }
        if (requestCode == REQUEST_EDIT || requestCode == REQUEST_ADD_LECTURE) {
            setResult(RESULT_OK);
            loadChannel();
        }
    }

    /**
     * The channel's pages with their tab titles. A page removed while shown (the notes) answers
     * POSITION_NONE, so the pager drops it.
     */
    private static class ChannelPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        ChannelPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        void addPage(Fragment fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }

        void removePage(Fragment fragment) {
            int index = fragments.indexOf(fragment);
            if (index < 0) {
                return;
            }
            fragments.remove(index);
            titles.remove(index);
            notifyDataSetChanged();
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }

        @Override
        public int getItemPosition(Object object) {
            int index = fragments.indexOf(object);
            return index < 0 ? PagerAdapter.POSITION_NONE : index;
        }
    }
}
