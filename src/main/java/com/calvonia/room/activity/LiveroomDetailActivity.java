/*
 * Builds a live room's home page from five separate requests, all keyed by the room id taken from
 * the launching intent. The room info fills the header (name, avatar, badge, fan count, follow
 * button and banners) and decides whether the manage button or the follow button shows. The custom
 * info fills only the navigation grid. Boxes, the first channels and the first lectures are kept
 * in fields and flattened by rebuildList into the one listItems list the adapter draws, and
 * boxLabels maps each box title row back to its box. Taps on header views, rows, title links and
 * the manager menu open other screens and pass the invite parameters on.
 */
package com.calvonia.room.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.calvonia.R;
import com.calvonia.base.activity.BaseActivity;
import com.calvonia.base.model.BaseHandleBtnModel;
import com.calvonia.base.model.BaseShareInfoModel;
import com.calvonia.base.util.DeepLinkUtils;
import com.calvonia.base.util.InviteParamsUtil;
import com.calvonia.channel.activity.ChannelDetailActivity;
import com.calvonia.channel.model.ChannelListModel;
import com.calvonia.lecture.activity.LectureDetailActivity;
import com.calvonia.lecture.activity.RecordLectureDetailActivity;
import com.calvonia.main.utils.LectureOpener;
import com.calvonia.network.ApiService;
import com.calvonia.network.audio.ApiConfig;
import com.calvonia.network.exception.ApiException;
import com.calvonia.network.observer.ToastDialogObserver;
import com.calvonia.order.activity.CouponCenterActivity;
import com.calvonia.room.adapter.DiyInfoAdapter;
import com.calvonia.room.adapter.LiveroomBannerAdapter;
import com.calvonia.room.adapter.LiveroomDetailAdapter;
import com.calvonia.room.helper.LiveroomHelper;
import com.calvonia.room.model.BoxShowListModel;
import com.calvonia.room.model.DiyInfoModel;
import com.calvonia.room.model.LectureListModel;
import com.calvonia.room.model.LiveroomBannerModel;
import com.calvonia.room.model.LiveroomChannelModel;
import com.calvonia.room.model.LiveroomDiyChannelModel;
import com.calvonia.room.model.LiveroomDiyLectureModel;
import com.calvonia.room.model.LiveroomInfoModel;
import com.calvonia.room.model.LiveroomLectureModel;
import com.calvonia.room.model.LiveroomLiveroomModel;
import com.calvonia.room.model.LiveroomRoleModel;
import com.calvonia.room.model.LiveroomTypeModel;
import com.calvonia.room.transformer.ScaleInTransformer;
import com.calvonia.share.ShareManager;
import com.calvonia.share.model.ShareOptions;
import com.calvonia.webview.BaseX5WebActivity;
import com.calvonia.widget.dialog.HandlePanelDialog;
import com.util.display.ScreenUtil;
import com.util.string.GsonKit;
import com.util.toast.ToastUtil;
import com.widget.toolbar.ToolbarConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A live room's home page: the room's header (follow, intro), its banners and custom navigation,
 * then its custom boxes, channels and lectures in one LiveroomDetailAdapter list, each section
 * with a "more" link to ChannelListActivity, LectureListActivity or DiyBoxListActivity. Managers
 * get the HandlePanel menu (settings, comments, refunds, new lecture).
 */
public class LiveroomDetailActivity extends BaseActivity implements View.OnClickListener,
        BaseQuickAdapter.OnItemClickListener, BaseQuickAdapter.OnItemChildClickListener {

    /**
     * 2 and 3 are the codes HandlePanelDialog uses for web pages and for creating a lecture; 4 and
     * 5 are those of the other live-room lists for channel and lecture details.
     */
    private static final int REQUEST_SETTING = 2;
    private static final int REQUEST_ADD_LECTURE = 3;
    private static final int REQUEST_CHANNEL = 4;
    private static final int REQUEST_LECTURE = 5;
    /**
     * 6 is shared by every list screen opened from here: search, the channel list, the lecture
     * list and the box list.
     */
    private static final int REQUEST_LIST = 6;
    /**
     * onActivityResult does not tell the request codes apart, so any of them coming back with
     * RESULT_OK leads to the same reload.
     */
    private static final int REQUEST_REFUND = 7;
    private static final int REQUEST_COMMENT = 8;

    /**
     * Number of channels and lectures shown on the home page; the rest are behind "more".
     */
    private static final int SECTION_SIZE = 4;

    /**
     * Opens the room without invite parameters, so newIntent leaves the "map" extra out.
     */
    public static void start(Context context, int liveroomId) {
        context.startActivity(newIntent(context, liveroomId, null));
    }

    /**
     * map holds the invite parameters; they go with the room request and on to what is opened here.
     */
    public static void start(Context context, int liveroomId, HashMap<String, Object> map) {
        context.startActivity(newIntent(context, liveroomId, map));
    }

    /**
     * "liveroom_id" is read back in onCreate. The map is added as a Serializable extra only when
     * it is non-null, so a missing map means no extra at all rather than a null one.
     */
    public static Intent newIntent(Context context, int liveroomId, HashMap<String, Object> map) {
        Intent intent = new Intent(context, LiveroomDetailActivity.class);
        intent.putExtra("liveroom_id", liveroomId);
        if (map != null) {
            intent.putExtra("map", map);
        }
        return intent;
    }

    /**
     * Read once in onCreate and then used as the key of every request and of every screen opened
     * from here.
     */
    private int liveroomId;

    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;
    private LiveroomDetailAdapter adapter;
    private FloatingActionButton manageButton;
    private ImageView avatarView;
    private TextView nameView;
    private ImageView verifyView;
    private TextView fansView;
    private TextView followView;
    private TextView introView;
    private View bannerLayout;
    private ViewPager bannerPager;
    private RecyclerView navRecyclerView;

    /**
     * Latest answers of the requests. Each stays null until its request succeeds, and every
     * onFailure here leaves the field unchanged, so bindHeader and rebuildList must cope with any
     * of them being null.
     */
    private LiveroomInfoModel liveroomInfo;
    private DiyInfoModel diyInfo;
    private BoxShowListModel boxShowList;
    private ChannelListModel channelList;
    private LectureListModel lectureList;
    /**
     * Handed to the adapter in initViews and then cleared and refilled in place by rebuildList,
     * which redraws the rows with notifyDataSetChanged.
     */
    private final List<LiveroomTypeModel> listItems = new ArrayList<>();
    /**
     * The box behind each box title row, so its "more" opens that box.
     */
    private final Map<LiveroomTypeModel, BoxShowListModel.BoxListBean> boxLabels = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_liveroom_detail);
        // 0 is also the default when the extra is missing, so a missing id lands in the check
        // below as well.
        liveroomId = getIntent().getIntExtra("liveroom_id", 0);
        // A missing or non-positive id shows a warning and closes the screen, as the room's lists
        // do.
        if (liveroomId <= 0) {
            ToastUtil.showWarning(this, getString(R.string.liveroom_id_invalid, liveroomId));
            finish();
            // Returning here skips initViews and refresh, so a closing screen binds no views and
            // sends no requests.
            return;
        }
        initViews();
        refresh();
    }

    @Override
    public View getWillScrollView() {
        return recyclerView;
    }

    private void initViews() {
        ToolbarConfig toolbarConfig = new ToolbarConfig();
        toolbarConfig.titleRes = R.string.liveroom;
        toolbarConfig.showBack = true;
        toolbarConfig.backIcon = R.drawable.ic_back_light;
        setToolBar(R.id.toolbar, toolbarConfig);
        findView(R.id.iv_search).setOnClickListener(this);
        findView(R.id.iv_share).setOnClickListener(this);
        manageButton = findView(R.id.fab_manage);
        manageButton.setOnClickListener(this);

        swipeRefreshLayout = findView(com.shifang.edu.R.id.swipe_refresh_layout);
        // A pull calls clearRequest before refresh, whereas onActivityResult calls refresh alone.
        swipeRefreshLayout.setOnRefreshListener(() -> {
            clearRequest();
            refresh();
        });
        swipeRefreshLayout.setColorSchemeResources(R.color.srl_color1, R.color.srl_color2, R.color.srl_color3);

        recyclerView = findView(com.shifang.edu.R.id.recycler_view);
        adapter = new LiveroomDetailAdapter(listItems);
        // Price texts read the role, so a plain role is set until the room's own arrives.
        adapter.setRoleModel(new LiveroomRoleModel());
        adapter.setOnItemClickListener(this);
        adapter.setOnItemChildClickListener(this);
        // The header carries the room info, the banner pager and the navigation grid, so all of
        // these scroll together with the sections below them.
        adapter.addHeaderView(createHeaderView());
        recyclerView.setAdapter(adapter);
    }

    private View createHeaderView() {
        // Inflated against recyclerView without attaching it, so its layout params fit the list;
        // addHeaderView attaches it afterwards.
        View header = getLayoutInflater().inflate(R.layout.liveroom_detail_header, recyclerView, false);
        avatarView = header.findViewById(R.id.iv_liveroom_avatar);
        nameView = header.findViewById(R.id.tv_liveroom_name);
        verifyView = header.findViewById(R.id.iv_liveroom_verify);
        fansView = header.findViewById(R.id.tv_liveroom_fans);
        followView = header.findViewById(R.id.tv_liveroom_follow);
        introView = header.findViewById(R.id.tv_liveroom_intro);
        bannerLayout = header.findViewById(R.id.layout_banner);
        bannerPager = header.findViewById(R.id.vp_banner);
        navRecyclerView = header.findViewById(R.id.rv_diy_nav);
        // Four navigation entries per row.
        navRecyclerView.setLayoutManager(new GridLayoutManager(this, 4));
        bannerPager.setPageMargin(ScreenUtil.dp2px(10.0F));
        // Keeps three banner pages on each side of the current one built.
        bannerPager.setOffscreenPageLimit(3);
        bannerPager.setPageTransformer(true, new ScaleInTransformer());
        followView.setOnClickListener(this);
        introView.setOnClickListener(this);
        header.findViewById(R.id.tv_liveroom_coupon).setOnClickListener(this);
        return header;
    }

    /**
     * Each part is requested on its own; the list is rebuilt from whatever has arrived whenever
     * one answers.
     */
    private void refresh() {
        // Shows the spinner. Only the room-info answer stops it, on success or failure, so the
        // other four requests may still be loading after the spinner is gone.
        startRefresh();
        loadLiveroomInfo();
        loadDiyInfo();
        loadBoxes();
        loadChannels();
        loadLectures();
    }

    private void loadLiveroomInfo() {
        // The invite map is copied into a new HashMap, so the request gets a map of its own rather
        // than the intent's.
        ApiService.getInstance().getLiveroomInfo(liveroomId, new HashMap<>(InviteParamsUtil.getMapExtra(getIntent())))
                .subscribe(new ToastDialogObserver<LiveroomInfoModel>(this) {
                    @Override
                    protected void onResult(LiveroomInfoModel model) {
                        stopRefresh();
                        liveroomInfo = model;
                        // The header is bound first, then the list, because rebuildList hands the
                        // adapter the role that this answer carries.
                        bindHeader();
                        rebuildList();
                    }

                    @Override
                    protected void onFailure(ApiException e) {
                        stopRefresh();
                    }
                });
    }

    private void loadDiyInfo() {
        ApiService.getInstance().getDiyInfo(liveroomId)
                .subscribe(new ToastDialogObserver<DiyInfoModel>(this, false) {
                    @Override
                    protected void onResult(DiyInfoModel model) {
                        diyInfo = model;
                        // Only the navigation grid depends on this answer, so the sections are not
                        // rebuilt here.
                        bindNavigation();
                    }

                    @Override
                    protected void onFailure(ApiException e) {
                    }
                });
    }

    private void loadBoxes() {
        ApiService.getInstance().getBoxShowList(liveroomId, new HashMap<>())
                .subscribe(new ToastDialogObserver<BoxShowListModel>(this, false) {
                    @Override
                    protected void onResult(BoxShowListModel model) {
                        boxShowList = model;
                        // Every section answer rebuilds all the sections, so boxes always come
                        // first whichever request answers first.
                        rebuildList();
                    }

                    @Override
                    protected void onFailure(ApiException e) {
                    }
                });
    }

    private void loadChannels() {
        Map<String, Object> params = new HashMap<>();
        // Asks only for the first SECTION_SIZE channels (offset 0); the total_count in the answer
        // tells rebuildList whether "more" shows.
        params.put("limit", SECTION_SIZE);
        params.put("offset", 0);
        ApiService.getInstance().getChannelList(liveroomId, params)
                .subscribe(new ToastDialogObserver<ChannelListModel>(this, false) {
                    @Override
                    protected void onResult(ChannelListModel model) {
                        channelList = model;
                        rebuildList();
                    }

                    @Override
                    protected void onFailure(ApiException e) {
                    }
                });
    }

    private void loadLectures() {
        Map<String, Object> params = new HashMap<>();
        // Same first page of SECTION_SIZE as the channels, with total_count again deciding "more".
        params.put("limit", SECTION_SIZE);
        params.put("offset", 0);
        ApiService.getInstance().getLectureList(liveroomId, params)
                .subscribe(new ToastDialogObserver<LectureListModel>(this, false) {
                    @Override
                    protected void onResult(LectureListModel model) {
                        lectureList = model;
                        rebuildList();
                    }

                    @Override
                    protected void onFailure(ApiException e) {
                    }
                });
    }

    private void bindHeader() {
        LiveroomLiveroomModel liveroom = liveroomInfo.getLiveroom();
        // With no room object the header keeps its previous state, and so do the banners.
        if (liveroom == null) {
            return;
        }
        setTitle(liveroom.getName());
        nameView.setText(liveroom.getName());
        Glide.with(this).asBitmap().load(liveroom.getAvatar_url())
                .apply(getRequestOptions().placeholder(R.drawable.placeholder_default_avatar)
                        .error(R.drawable.placeholder_default_avatar))
                .into(avatarView);
        // Verify type 1 is a person and 2 an organization; other values have no badge.
        switch (liveroom.getVerify_type()) {
            case 1:
                verifyView.setImageResource(R.drawable.ic_vip_person);
                verifyView.setVisibility(View.VISIBLE);
                break;
            case 2:
                verifyView.setImageResource(R.drawable.ic_vip_organization);
                verifyView.setVisibility(View.VISIBLE);
                break;
            default:
                verifyView.setVisibility(View.GONE);
                break;
        }
        // A missing stats object counts as 0 fans. For example, 23456 fans gives 23456 / 10000 = 2
        // in the vague text, while 9999 fans is shown exactly.
        int fans = liveroomInfo.getStats_info() == null ? 0 : liveroomInfo.getStats_info().getFans_count();
        // 10000 and up are shown in whole units of 10000, like the channel footer.
        fansView.setText(fans >= 10000 ? getString(R.string.liveroom_vague_follows, fans / 10000)
                : getString(R.string.liveroom_definite_follows, fans));
        introView.setText(liveroom.getDescription());
        introView.setVisibility(TextUtils.isEmpty(liveroom.getDescription()) ? View.GONE : View.VISIBLE);
        // Managers get the manage button and no follow button, everyone else the reverse;
        // isManager stays false until a role has loaded.
        boolean isManager = isManager();
        followView.setVisibility(isManager ? View.GONE : View.VISIBLE);
        manageButton.setVisibility(isManager ? View.VISIBLE : View.GONE);
        // Without a role the button shows the unfollowed state.
        setFollowState(liveroomInfo.getRole() != null && liveroomInfo.getRole().isIs_fans());
        bindBanners(liveroom);
    }

    private void bindBanners(LiveroomLiveroomModel liveroom) {
        List<LiveroomBannerModel> banners = liveroom.getBanner_info();
        // Banners show only when the room flags them and the list has at least one entry; in any
        // other case the whole banner block is hidden.
        if (!liveroom.isHas_banner() || banners == null || banners.isEmpty()) {
            bannerLayout.setVisibility(View.GONE);
            return;
        }
        bannerLayout.setVisibility(View.VISIBLE);
        // Each header bind sets a new adapter, so a reload replaces the banner pages rather than
        // adding to them.
        LiveroomBannerAdapter bannerAdapter = new LiveroomBannerAdapter(this, banners);
        bannerAdapter.setListener((model, position) -> openLink(model.getLink()));
        bannerPager.setAdapter(bannerAdapter);
    }

    private void bindNavigation() {
        // A missing answer, a missing nav list or an empty one hides the grid.
        if (diyInfo == null || diyInfo.getNav_data() == null || diyInfo.getNav_data().isEmpty()) {
            navRecyclerView.setVisibility(View.GONE);
            return;
        }
        navRecyclerView.setVisibility(View.VISIBLE);
        DiyInfoAdapter navAdapter = new DiyInfoAdapter(diyInfo.getNav_data());
        navAdapter.setOnItemClickListener((navListAdapter, view, position) ->
                openLink(diyInfo.getNav_data().get(position).getUrl()));
        navRecyclerView.setAdapter(navAdapter);
    }

    /**
     * Opens a banner or navigation link the way the app routes links: lectures by their mode,
     * channels and rooms by their screens, anything else in the web page.
     */
    private void openLink(String url) {
        DeepLinkUtils.routeUrl(this, url, InviteParamsUtil.getMapExtra(getIntent()), (pageType, pageValue, intent, params) -> {
            // An empty url, or one for which the router returns no intent, shows a warning and
            // opens nothing.
            if (TextUtils.isEmpty(url) || intent == null) {
                ToastUtil.showWarning(this, "数据出错(url为空)");
                return;
            }
            if ("lecture".equals(pageType)) {
                // Lectures go through LectureOpener with the id parsed from pageValue and the
                // params the router passed back.
                LectureOpener.openLectureRoute(this, DeepLinkUtils.parseIntSafe(pageValue), params);
            } else {
                // Every other page type starts the intent the router built.
                startActivity(intent);
            }
        });
    }

    /**
     * Boxes first, then channels, then lectures; each non-empty section starts with a title row
     * (source type 3, 1 and 2) whose "more" shows when the section has more than is listed, and
     * divider rows separate the sections.
     */
    private void rebuildList() {
        // Halts any running fling before the rows under it are replaced.
        recyclerView.stopScroll();
        listItems.clear();
        // The box map is cleared along with the rows, because its keys are the title row objects
        // created below.
        boxLabels.clear();
        if (boxShowList != null && boxShowList.getBox_list() != null) {
            for (BoxShowListModel.BoxListBean box : boxShowList.getBox_list()) {
                // A missing or empty box gets no title row and no map entry, so it leaves no trace
                // in the list.
                if (box.getContent() == null || box.getContent().isEmpty()) {
                    continue;
                }
                LiveroomTypeModel label = new LiveroomTypeModel();
                label.setMultiType(0);
                label.setSourceType(3);
                label.setTitle(box.getName());
                label.setTotalCount(box.getTotal_count());
                // For example, a box with total_count 7 and 4 items listed gets 1 and shows
                // "more"; a total of 4 with 4 items listed gets 0.
                label.setHasMoreType(box.getTotal_count() > box.getContent().size() ? 1 : 0);
                addSection(label, box.getContent());
                // Stored under the same label object that went into the list, which
                // onItemChildClick later reads back from the adapter.
                boxLabels.put(label, box);
            }
        }
        if (channelList != null && channelList.getChannels() != null && !channelList.getChannels().isEmpty()) {
            LiveroomTypeModel label = new LiveroomTypeModel();
            label.setMultiType(0);
            label.setSourceType(1);
            // Channels and lectures take their titles from string resources, while box titles are
            // the box names.
            label.setTitleResId(R.string.channel_list_total);
            label.setTotalCount(channelList.getTotal_count());
            // Because loadChannels asks for SECTION_SIZE items, a room with 10 channels lists 4
            // and gets 1, and one with 3 channels lists 3 and gets 0.
            label.setHasMoreType(channelList.getTotal_count() > channelList.getChannels().size() ? 1 : 0);
            addSection(label, channelList.getChannels());
        }
        if (lectureList != null && lectureList.getLectures() != null && !lectureList.getLectures().isEmpty()) {
            LiveroomTypeModel label = new LiveroomTypeModel();
            label.setMultiType(0);
            label.setSourceType(2);
            label.setTitleResId(R.string.lecture_list_total);
            label.setTotalCount(lectureList.getTotal_count());
            label.setHasMoreType(lectureList.getTotal_count() > lectureList.getLectures().size() ? 1 : 0);
            addSection(label, lectureList.getLectures());
        }
        // Before the redraw, the adapter gets the loaded role, or a plain one if the room info has
        // not arrived yet.
        adapter.setRoleModel(getRoleModel());
        adapter.notifyDataSetChanged();
    }

    private void addSection(LiveroomTypeModel label, List<? extends LiveroomTypeModel> items) {
        // A divider row (multiType 5) goes before every section except the first. For example, two
        // boxes plus channels give: box A title and items, divider, box B title and items,
        // divider, channel title and channels.
        if (!listItems.isEmpty()) {
            LiveroomTypeModel divider = new LiveroomTypeModel();
            divider.setMultiType(5);
            listItems.add(divider);
        }
        listItems.add(label);
        // The section's items follow their title row in the order the answer lists them.
        listItems.addAll(items);
    }

    /**
     * The room's role, or a plain one (neither manager nor VIP) before it has loaded.
     */
    private LiveroomRoleModel getRoleModel() {
        if (liveroomInfo == null || liveroomInfo.getRole() == null) {
            // A new plain role is made on each call in this case, so callers never receive null.
            return new LiveroomRoleModel();
        }
        return liveroomInfo.getRole();
    }

    private boolean isManager() {
        return liveroomInfo != null && liveroomInfo.getRole() != null && liveroomInfo.getRole().isIs_manager();
    }

    private void setFollowState(boolean isFollow) {
        followView.setText(isFollow ? R.string.liveroom_followed : R.string.liveroom_follow);
        // The button is in the selected state while the room is not followed.
        followView.setSelected(!isFollow);
    }

    private void toggleFollow() {
        // Without a loaded role the follow state is unknown, so the tap does nothing.
        if (liveroomInfo == null || liveroomInfo.getRole() == null) {
            return;
        }
        if (liveroomInfo.getRole().isIs_fans()) {
            // The local role and the button change only in the callback handed to LiveroomHelper;
            // the page itself is not reloaded.
            LiveroomHelper.unfollowLiveroom(this, liveroomId, () -> {
                liveroomInfo.getRole().setIs_fans(false);
                setFollowState(false);
                return null;
            });
        } else {
            LiveroomHelper.followLiveroom(this, liveroomId, -1, () -> {
                liveroomInfo.getRole().setIs_fans(true);
                setFollowState(true);
                return null;
            });
        }
    }

    private void openIntro() {
        // The intro page needs the share info, so until the room info brings it the tap does
        // nothing.
        if (liveroomInfo == null || liveroomInfo.getShare_info() == null) {
            return;
        }
        LiveroomIntroActivity.start(this, getString(R.string.url_liveroom_intro, ApiConfig.baseUrl, liveroomId),
                liveroomInfo.getShare_info());
    }

    private void share() {
        // Nothing is shared before room info carrying share info has loaded.
        if (liveroomInfo == null || liveroomInfo.getShare_info() == null) {
            return;
        }
        BaseShareInfoModel shareInfo = liveroomInfo.getShare_info();
        // The share url serves as the title url, the link and the site url alike; the site name is
        // the app name.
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

    public void goRefund() {
        // Passes the loaded role, or a plain one if the room info has not arrived.
        RefundActivity.startForResult(this, liveroomId, getRoleModel(), REQUEST_REFUND);
    }

    public void goComment() {
        CommentManagementActivity.startForResult(this, liveroomId, REQUEST_COMMENT);
    }

    public void goSetting() {
        // The settings screen is a web page whose url is built from the base url and the room id.
        BaseX5WebActivity.startForResult(this, getString(R.string.url_liveroom_info, ApiConfig.baseUrl, liveroomId), REQUEST_SETTING);
    }

    /**
     * The manager menu: settings, comments and refunds in the edit row; a new lecture and the
     * room's data in the promotion row.
     */
    private void showManagePanel() {
        ArrayList<BaseHandleBtnModel> buttons = new ArrayList<>();
        // The page keys set here are what the callback below sorts into rows; only the data-center
        // entry carries a url.
        buttons.add(new BaseHandleBtnModel(getString(R.string.liveroom_manage), "liveroom_setting",
                "", R.drawable.ic_manager_liveroom_teacher_center));
        buttons.add(new BaseHandleBtnModel(getString(R.string.comment), "liveroom_comment",
                "", R.drawable.ic_comment_manager_more_button));
        buttons.add(new BaseHandleBtnModel(getString(R.string.refund), "liveroom_refund",
                "", R.drawable.ic_refund_teacher_center));
        buttons.add(new BaseHandleBtnModel(getString(R.string.channel_add_lecture), "liveroom_add_lecture",
                "", R.drawable.menu_icon_manage_lecture));
        buttons.add(new BaseHandleBtnModel(getString(R.string.data_analyse), "data_center",
                getString(R.string.url_liveroom_data_center, ApiConfig.baseUrl, liveroomId), R.drawable.ic_data_center_more_button));
        HandlePanelDialog dialog = new HandlePanelDialog(this, buttons, liveroomId);
        dialog.setCallback(new HandlePanelDialog.EmptyHandlePanelCallback() {
            @Override
            public String getTitle() {
                return getString(R.string.liveroom_manage);
            }

            @Override
            public boolean isEditItem(String page) {
                // For sub-managers the refund entry fails this test, and since it is not a
                // promotion item either, it falls in neither group for them.
                return "liveroom_setting".equals(page) || "liveroom_comment".equals(page)
                        // Sub-managers see no refund entry, as in the refund list itself.
                        || ("liveroom_refund".equals(page) && !getRoleModel().isIs_sub_manager());
            }

            @Override
            public boolean isPromotionItem(String page) {
                return "liveroom_add_lecture".equals(page) || "data_center".equals(page);
            }
        });
        dialog.show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_search:
                // Search gets the role and the invite map, or null, just as the section lists do.
                LiveroomSearchActivity.startForResult(this, liveroomId, getRoleModel(), REQUEST_LIST,
                        InviteParamsUtil.getMapExtraOrNull(getIntent()));
                break;
            case R.id.iv_share:
                share();
                break;
            case R.id.fab_manage:
                showManagePanel();
                break;
            case R.id.tv_liveroom_follow:
                toggleFollow();
                break;
            case R.id.tv_liveroom_intro:
                openIntro();
                break;
            case R.id.tv_liveroom_coupon:
                // The coupon center opens for this room as a plain start, with no result expected.
                startActivity(CouponCenterActivity.newIntent(this, "liveroom", liveroomId));
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemClick(BaseQuickAdapter baseQuickAdapter, View view, int position) {
        LiveroomTypeModel item = adapter.getItem(position);
        // When the adapter has no item at the position, nothing opens.
        if (item == null) {
            return;
        }
        // 2 is a channel, 3 a lecture and 8 a box item; title and divider rows open nothing.
        switch (item.getMultiType()) {
            case 2:
                // These casts rely on rows of multiType 2, 3 and 8 being the matching model types.
                openChannel((LiveroomChannelModel) item);
                break;
            case 3:
                openLecture((LiveroomLectureModel) item);
                break;
            case 8:
                openBoxItem((BoxShowListModel.BoxListBean.ContentBean) item);
                break;
            default:
                break;
        }
    }

    /**
     * "more" of a title row opens the whole section: channels (1), lectures (2) or the box (3).
     */
    @Override
    public void onItemChildClick(BaseQuickAdapter baseQuickAdapter, View view, int position) {
        LiveroomTypeModel item = adapter.getItem(position);
        // Only the "more" view of a row is handled; every other child click is ignored.
        if (item == null || view.getId() != R.id.more) {
            return;
        }
        // The map may be null here, and the list screens receive it as it is.
        HashMap<String, Object> map = InviteParamsUtil.getMapExtraOrNull(getIntent());
        switch (item.getSourceType()) {
            case 1:
                ChannelListActivity.startForResult(this, liveroomId, getRoleModel(), REQUEST_LIST, map);
                break;
            case 2:
                LectureListActivity.startForResult(this, liveroomId, getRoleModel(), REQUEST_LIST, map);
                break;
            case 3:
                // The box is looked up by the title row object that rebuildList stored; when
                // nothing is stored, nothing opens.
                BoxShowListModel.BoxListBean box = boxLabels.get(item);
                if (box != null) {
                    DiyBoxListActivity.startForResult(this, liveroomId, box.getId(), box.getName(), getRoleModel(),
                            REQUEST_LIST, map);
                }
                break;
            default:
                break;
        }
    }

    private void openChannel(LiveroomChannelModel item) {
        // Resold channels also pass their sid and this room's id.
        if (item.is_new_resell) {
            // For a resold channel the call also carries true, the item's sid and this room's id.
            ChannelDetailActivity.startForResult(this, item.getId(), REQUEST_CHANNEL, true, item.sid,
                    liveroomId, InviteParamsUtil.getMapExtraOrNull(getIntent()));
        } else {
            ChannelDetailActivity.startForResult(this, item.getId(), REQUEST_CHANNEL,
                    InviteParamsUtil.getMapExtraOrNull(getIntent()));
        }
    }

    private void openLecture(LiveroomLectureModel item) {
        // "default" and "live_v" open the live lecture screen, every other mode the recorded one.
        if ("default".equals(item.getLecture_mode()) || "live_v".equals(item.getLecture_mode())) {
            if (item.is_new_resell) {
                LectureDetailActivity.startForResult(this, item.getId(), REQUEST_LECTURE, true, item.sid,
                        liveroomId, InviteParamsUtil.getMapExtraOrNull(getIntent()));
            } else {
                LectureDetailActivity.startForResult(this, item.getId(), REQUEST_LECTURE,
                        InviteParamsUtil.getMapExtraOrNull(getIntent()));
            }
        } else if (item.is_new_resell) {
            RecordLectureDetailActivity.startForResult(this, item.getId(), REQUEST_LECTURE, true, item.sid,
                    liveroomId, InviteParamsUtil.getMapExtraOrNull(getIntent()));
        } else {
            RecordLectureDetailActivity.startForResult(this, item.getId(), REQUEST_LECTURE,
                    InviteParamsUtil.getMapExtraOrNull(getIntent()));
        }
    }

    /**
     * obj_data is parsed by the item's type, as DiyBoxListActivity does: "channel" or a lecture.
     */
    private void openBoxItem(BoxShowListModel.BoxListBean.ContentBean bean) {
        // obj_data is turned back into JSON and then parsed into the typed model for its kind.
        String json = GsonKit.objectToJson(bean.getObj_data());
        if ("channel".equals(bean.getType())) {
            LiveroomDiyChannelModel model = GsonKit.jsonToBean(json, LiveroomDiyChannelModel.class);
            // A parse that yields null opens nothing.
            if (model == null) {
                return;
            }
            if (model.isIs_new_resell()) {
                ChannelDetailActivity.startForResult(this, model.getId(), REQUEST_CHANNEL, true, model.getSid(),
                        liveroomId, InviteParamsUtil.getMapExtraOrNull(getIntent()));
            } else {
                ChannelDetailActivity.startForResult(this, model.getId(), REQUEST_CHANNEL,
                        InviteParamsUtil.getMapExtraOrNull(getIntent()));
            }
        } else {
            // Every type other than "channel" is read as a lecture.
            LiveroomDiyLectureModel model = GsonKit.jsonToBean(json, LiveroomDiyLectureModel.class);
            if (model == null) {
                return;
            }
            // Uses the same mode rule as openLecture, with the resell flag again choosing the
            // longer call.
            boolean live = "default".equals(model.getLecture_mode()) || "live_v".equals(model.getLecture_mode());
            if (live && model.isIs_new_resell()) {
                LectureDetailActivity.startForResult(this, model.getId(), REQUEST_LECTURE, true, model.getSid(),
                        liveroomId, InviteParamsUtil.getMapExtraOrNull(getIntent()));
            } else if (live) {
                LectureDetailActivity.startForResult(this, model.getId(), REQUEST_LECTURE,
                        InviteParamsUtil.getMapExtraOrNull(getIntent()));
            } else if (model.isIs_new_resell()) {
                RecordLectureDetailActivity.startForResult(this, model.getId(), REQUEST_LECTURE, true, model.getSid(),
                        liveroomId, InviteParamsUtil.getMapExtraOrNull(getIntent()));
            } else {
                RecordLectureDetailActivity.startForResult(this, model.getId(), REQUEST_LECTURE,
                        InviteParamsUtil.getMapExtraOrNull(getIntent()));
            }
        }
    }

    private void startRefresh() {
        // Acts only when the layout is not already spinning, which leaves a pull alone because it
        // shows its own spinner; the change is posted to the handler rather than made in place.
        if (swipeRefreshLayout != null && !swipeRefreshLayout.isRefreshing()) {
            getHandler().post(() -> swipeRefreshLayout.setRefreshing(true));
        }
    }

    private void stopRefresh() {
        if (swipeRefreshLayout != null) {
            // Posted through the same handler as startRefresh, so it runs after any start that is
            // already queued.
            getHandler().post(() -> swipeRefreshLayout.setRefreshing(false));
        }
    }

    /**
     * Any screen opened from here that reports a change (RESULT_OK) reloads the whole page.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        // Reloads all five parts without calling clearRequest first, unlike a pull.
        refresh();
    }
}
