/*
 * Searches one live room's channels and lectures by keyword and shows either the merged results or
 * the saved search history in a single RecyclerView. onCreate reads the room id and role flags,
 * builds the views, then loads the history from DiskCache. Submitting a search prepends the
 * keyword to that history and starts the channel and lecture requests side by side. Both request
 * callbacks record completion in shared flags, and the result rows are rebuilt only when both
 * flags are set. listItems is the one list reused for history rows and result rows, which are told
 * apart by multi-type codes that the click handlers switch on.
 */
package com.calvonia.room.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.calvonia.R;
import com.calvonia.base.activity.BaseActivity;
import com.calvonia.base.util.InviteParamsUtil;
import com.calvonia.channel.activity.ChannelDetailActivity;
import com.calvonia.channel.model.ChannelListModel;
import com.calvonia.lecture.activity.LectureDetailActivity;
import com.calvonia.lecture.activity.RecordLectureDetailActivity;
import com.calvonia.network.ApiService;
import com.calvonia.network.exception.ApiException;
import com.calvonia.network.observer.ToastDialogObserver;
import com.calvonia.room.adapter.LiveroomDetailAdapter;
import com.calvonia.room.model.LectureListModel;
import com.calvonia.room.model.LiveroomChannelModel;
import com.calvonia.room.model.LiveroomLectureModel;
import com.calvonia.room.model.LiveroomRoleModel;
import com.calvonia.room.model.LiveroomTypeModel;
import com.util.StatusBarUtil;
import com.util.disk.DiskCache;
import com.util.toast.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 直播间搜索
 */
public class LiveroomSearchActivity extends BaseActivity implements BaseQuickAdapter.OnItemChildClickListener, BaseQuickAdapter
        .OnItemClickListener {
    private int liveroomId;
    /**
     * isManager and isLiveroomVip are copied into a fresh LiveroomRoleModel on every refreshList
     * so the adapter can render rows by role.
     */
    private boolean isManager;
    private boolean isLiveroomVip;

    /**
     * Last searched keyword; the retry button in the empty layout searches it again.
     */
    private String keyword;
    private EditText searchEdit;
    private TextView cancelView;

    private RecyclerView recyclerView;
    /**
     * Shared rows for both history and results. It is null until the first build, then cleared and
     * refilled in place, and refreshList hands this same instance to the adapter.
     */
    private List<LiveroomTypeModel> listItems;
    private LiveroomDetailAdapter adapter;
    private View emptyLayout;
    private TextView emptyTips;
    private Button emptyButton;

    /**
     * Cached keywords split on newlines, newest first because saveKeyword prepends each new
     * search.
     */
    private String[] historyKeywords;
    private ChannelListModel channelList;// 专栏列表
    private LectureListModel lectureList;// 课程列表

    private boolean dataChanged = false;
    /**
     * Set in both the success and the failure callbacks, so a failed request still counts as
     * finished; isLoadFinished needs both flags.
     */
    private boolean channelsLoaded = false;
    private boolean lecturesLoaded = false;

    /**
     * Reused buffer for rewriting the history string after one keyword is removed.
     */
    private StringBuilder keywordBuilder = new StringBuilder();

    /**
     * model must be non-null because its role flags are read here. extraData is stored under
     * "map", and openChannel and openLecture later forward
     * InviteParamsUtil.getMapExtraOrNull(getIntent()) to the detail screens.
     */
    public static void startForResult(Activity context, int liveroomId, LiveroomRoleModel model, int
            requestCode, HashMap extraData) {
        Intent intent = new Intent(context, LiveroomSearchActivity.class);
        intent.putExtra("liveroom_id", liveroomId);
        intent.putExtra("map", extraData);
        intent.putExtra("isManager", model.isIs_manager());
        intent.putExtra("isLiveroomVip", model.isIs_liveroom_vip());
        context.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The content view must be set before initViews looks up its views, and parseIntent fills
        // liveroomId, which both search requests send.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_liveroom_search);
        initStatusBar();
        parseIntent();
        initViews();
        initData();
    }

    @Override
    public View getWillScrollView() {
        return recyclerView;
    }

    private void parseIntent() {
        Intent intent = getIntent();
        liveroomId = intent.getIntExtra("liveroom_id", 0);
        // A missing extra defaults to 0, so an absent id and a non-positive one both show a
        // warning and finish the screen.
        if (liveroomId <= 0) {
            ToastUtil.showWarning(this, getString(R.string.liveroom_id_invalid, liveroomId));
            finish();
            return;
        }
        isManager = intent.getBooleanExtra("isManager", false);
        isLiveroomVip = intent.getBooleanExtra("isLiveroomVip", false);
    }

    private void initViews() {
        initSearchBar();
        initEmptyViews();
        initRecyclerView();
    }

    private void initSearchBar() {
        searchEdit = findViewById(R.id.search_edittext);
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the search IME action does anything. Returning false leaves the event to
                // the default handling as well.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    String key = searchEdit.getText().toString().trim();
                    // The keyword is merged into the history before the requests start. An empty
                    // keyword is not saved but is still searched.
                    saveKeyword(key, true);
                    search(key);
                    hideSearchKeyboard();
                }
                return false;
            }
        });
        cancelView = findViewById(R.id.search_cancel);
        cancelView.setOnClickListener(v -> closeSearch());
    }

    private void initEmptyViews() {
        emptyLayout = findViewById(R.id.empty_layout);
        emptyTips = findViewById(R.id.empty_tips);
        emptyButton = findViewById(R.id.empty_btn);
        // Retry reads the keyword field, not the edit text, so edits typed since the last search
        // are not used.
        emptyButton.setOnClickListener(v -> search(keyword));
    }

    private void initRecyclerView() {
        recyclerView = findViewById(com.shifang.edu.R.id.recycler_view);
        // listItems is still null here; rows reach the adapter through setNewData in refreshList.
        adapter = new LiveroomDetailAdapter(listItems);
        adapter.setOnItemClickListener(this);
        adapter.setOnItemChildClickListener(this);
        recyclerView.setAdapter(adapter);
    }

    private void initStatusBar() {
        // Tinting happens only on API 21 and later. A nonzero result from setStatusBarLightMode
        // picks the light toolbar colour, and zero picks the compatibility colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (StatusBarUtil.setStatusBarLightMode(this) != 0) {
                StatusBarUtil.setStatusBarColorRes(this, R.color.bg_toolbar_light);
            } else {
                StatusBarUtil.setStatusBarColorRes(this, R.color.bg_toolbar_compatibility);
            }
        }
    }

    private void initData() {
        loadSearchHistory();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Any touch anywhere on the screen hides the keyboard first, then dispatches normally.
        hideSearchKeyboard();
        return super.dispatchTouchEvent(ev);
    }

    private void hideSearchKeyboard() {
        hideSoftInput(searchEdit);
    }

    /**
     * 搜索历史记录
     */
    private void loadSearchHistory() {
        // The cache is read asynchronously. A missing or empty value shows the never-searched
        // message instead of a list. For example, a cached "c\nb\na" yields three keyword rows
        // plus the clear row.
        DiskCache.getAsync("key_liveroom_search_keyword", keywordsCache -> {
            if (TextUtils.isEmpty(keywordsCache)) {
                showEmptyMessage("亲，你还未搜索过");
            } else {
                historyKeywords = keywordsCache.split("\n");
                onLoadComplete(4);
            }
        });
    }

    /**
     * 保存搜索关键字的历史记录
     */
    private void saveKeyword(final String key, final boolean merge) {
        // Empty keywords are never written.
        if (TextUtils.isEmpty(key)) {
            return;
        }
        // merge=false overwrites the whole cached string with key; removeHistoryItem uses it to
        // rewrite the history. merge=true prepends key after an async read of the current value.
        if (!merge) {
            DiskCache.put("key_liveroom_search_keyword", key);
        } else {
            DiskCache.getAsync("key_liveroom_search_keyword", cacheValue -> {
                String newCacheValue;
                if (TextUtils.isEmpty(cacheValue)) {
                    newCacheValue = key;
                } else {
                    // Example: cached "b\na" with key "c" stores "c\nb\na". Repeated keywords are
                    // kept, not deduplicated.
                    newCacheValue = key + "\n" + cacheValue;
                }
                DiskCache.put("key_liveroom_search_keyword", newCacheValue);
            });
        }
    }

    private void closeSearch() {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // RESULT_OK is set only when dataChanged is true; otherwise the default result is left in
        // place.
        if (dataChanged) {
            setResult(Activity.RESULT_OK);
        }
        super.onBackPressed();
    }

    private void search(String keyword) {
        // The keyword is stored first because the retry button and both request builders read this
        // field.
        this.keyword = keyword;
        onSearchReset();
        searchChannels();
        searchLectures();
    }

    private void onSearchReset() {

    }

    private void searchChannels() {
        Map<String, Object> params = new HashMap<>();
        // Results are fetched as one page of up to 1000 rows starting at offset 0.
        params.put("limit", 1000);
        params.put("offset", 0);
        params.put("keyword", keyword);
        ApiService.getInstance().getChannelList(this.liveroomId, params).subscribe(new
                ToastDialogObserver<ChannelListModel>(this, false) {
            @Override
            protected void onFailure(ApiException e) {
                // The flag is set before handleLoadError so that isLoadFinished already counts
                // this request as done.
                channelsLoaded = true;
                handleLoadError(2, e.getMsg());
            }

            @Override
            protected void onResult(ChannelListModel result) {
                channelsLoaded = true;
                channelList = result;
                onLoadComplete(2);
            }
        });
    }

    private void searchLectures() {
        Map<String, Object> params = new HashMap<>();
        params.put("limit", 1000);
        params.put("offset", 0);
        params.put("keyword", keyword);
        ApiService.getInstance().getLectureList(this.liveroomId, params).subscribe(new
                ToastDialogObserver<LectureListModel>(this, false) {
            @Override
            protected void onFailure(ApiException e) {
                lecturesLoaded = true;
                handleLoadError(3, e.getMsg());
            }

            @Override
            protected void onResult(LectureListModel result) {
                lecturesLoaded = true;
                lectureList = result;
                onLoadComplete(3);
            }
        });
    }

    /**
     * The message is shown only when both requests are finished. If the other request is still
     * pending, nothing happens here and that request's own callback updates the screen.
     */
    private void handleLoadError(int code, String msg) {
        switch (code) {
            case 2: // 专栏
            case 3: // 课程
            {
                if (isLoadFinished()) {
                    showErrorMessage(msg);
                }
            }
            break;
        }
    }

    /**
     * Codes 2 (channels) and 3 (lectures) wait for isLoadFinished and then rebuild the result
     * rows; code 4 (history) renders at once.
     */
    private void onLoadComplete(int code) {
        switch (code) {
            case 2: // 专栏
            {
                if (!isLoadFinished()) {
                    return;
                }
                buildSearchResults();
                refreshList();
            }
            break;
            case 3: // 课程
            {
                if (!isLoadFinished()) {
                    return;
                }
                buildSearchResults();
                refreshList();
            }
            break;
            case 4: // 搜索历史
            {
                buildHistoryItems();
                refreshList();
            }
            break;
        }
    }

    /**
     * Builds one type 6 row per keyword in cached order and a single trailing type 7 clear row.
     * With no keywords the list stays empty, and refreshList then shows the empty message.
     */
    private void buildHistoryItems() {
        if (listItems == null) {
            listItems = new ArrayList<>();
        } else {
            // Any scroll in progress is stopped before the list the adapter holds is emptied.
            recyclerView.stopScroll();
            listItems.clear();
        }
        if (historyKeywords != null && historyKeywords.length > 0) {
            for (int i = 0; i < historyKeywords.length; i++) {
                LiveroomTypeModel model = new LiveroomTypeModel();
                model.setMultiType(6);
                model.setTitle(historyKeywords[i]);
                listItems.add(model);
            }
            // 最底部添加清除按钮
            LiveroomTypeModel model = new LiveroomTypeModel();
            model.setMultiType(7);
            listItems.add(model);
        }
    }

    /**
     * A list not loaded yet (its first request failed) is null and adds no block. Each block adds
     * a type 0 title row (source type 1 for channels, 2 for lectures)
     * followed by its items, and type 5 divider rows separate the blocks.
     */
    private void buildSearchResults() {
        if (listItems == null) {
            listItems = new ArrayList<>();
        } else {
            recyclerView.stopScroll();
            listItems.clear();
        }
        // 专栏列表数据的整合
        List<LiveroomChannelModel> channels = channelList != null ? channelList.getChannels() : null;
        // The title row shows the server's total_count rather than channels.size().
        int channelTotalCount = channelList != null ? channelList.getTotal_count() : 0;
        if (channels != null && channels.size() > 0) {
            LiveroomTypeModel model = new LiveroomTypeModel();
            // 始终在第一项添加一项title对象
            model.setMultiType(0);
            model.setHasMoreType(0);
            model.setTitleResId(R.string.channel_list_total);
            model.setTotalCount(channelTotalCount);
            model.setSourceType(1);
            // listItems is empty at this point, so index 0 is simply the start.
            listItems.add(0, model);
            // 添加专栏列表数据
            listItems.addAll(channels);
        }
        // 专栏列表与其他板块之间的分割线添加
        if (listItems.size() > 0) {
            LiveroomTypeModel model = new LiveroomTypeModel();
            model.setMultiType(5);
            listItems.add(model);
        }
        // 课程列表数据的整合
        List lectures = lectureList != null ? lectureList.getLectures() : null;
        int lectureTotalCount = lectureList != null ? lectureList.getTotal_count() : 0;
        if (lectures != null && lectures.size() > 0) {
            LiveroomTypeModel model = new LiveroomTypeModel();
            // 始终在第一项添加一项title对象
            model.setMultiType(0);
            model.setHasMoreType(0);
            model.setTitleResId(R.string.lecture_list_total);
            model.setTotalCount(lectureTotalCount);
            model.setSourceType(2);
            listItems.add(model);
            // 添加课程列表数据
            listItems.addAll(lectures);
        }
        // 课程列表与其他板块之间的分割线添加
        if (listItems.size() > 0) {
            LiveroomTypeModel model = new LiveroomTypeModel();
            model.setMultiType(5);
            listItems.add(0, model);
        }
    }

    /**
     * Both history and results are shown through here. A non-empty list hides the empty layout and
     * pushes the role flags and rows to the adapter; an empty list shows the no-results message.
     */
    private void refreshList() {
        if (listItems != null && listItems.size() > 0) {
            hideEmptyView();
            LiveroomRoleModel roleModel = new LiveroomRoleModel();
            roleModel.setIs_manager(isManager);
            roleModel.setIs_liveroom_vip(isLiveroomVip);
            adapter.setRoleModel(roleModel);
            adapter.setNewData(listItems);
        } else {
            showEmptyMessage("未搜索到相关课程或专栏");
        }
    }

    private boolean isLoadFinished() {
        return channelsLoaded && lecturesLoaded;
    }

    private void openChannel(LiveroomChannelModel item) {
        // is_new_resell picks the overload that also passes sid and liveroomId. Both branches use
        // request code 4.
        if (item.is_new_resell) {
            ChannelDetailActivity.startForResult(this, item.getId(), 4, true, item.sid,
                    liveroomId, InviteParamsUtil.getMapExtraOrNull(getIntent()));
        } else {
            ChannelDetailActivity.startForResult(this, item.getId(), 4, InviteParamsUtil
                    .getMapExtraOrNull(getIntent()));
        }
    }

    private void openLecture(LiveroomLectureModel item) {
        // Lecture mode "default" or "live_v" opens LectureDetailActivity. Any other mode,
        // including null, opens RecordLectureDetailActivity. Every branch uses request code 5.
        if ("default".equals(item.getLecture_mode()) || "live_v"
                .equals(item.getLecture_mode())) {
            if (item.is_new_resell) {
                LectureDetailActivity.startForResult(this, item.getId(), 5, true, item.sid,
                        liveroomId, InviteParamsUtil.getMapExtraOrNull(getIntent()));
            } else {
                LectureDetailActivity.startForResult(this, item.getId(), 5, InviteParamsUtil
                        .getMapExtraOrNull(getIntent()));
            }
        } else {
            if (item.is_new_resell) {
                RecordLectureDetailActivity.startForResult(this, item.getId(), 5, true, item
                        .sid, liveroomId, InviteParamsUtil.getMapExtraOrNull(getIntent()));
            } else {
                RecordLectureDetailActivity.startForResult(this, item.getId(), 5,
                        InviteParamsUtil.getMapExtraOrNull(getIntent()));
            }
        }
    }

    /**
     * Differs from showErrorMessage only in hiding the retry button instead of showing it.
     */
    private void showEmptyMessage(String message) {
        if (emptyLayout != null && emptyLayout.getVisibility() != View.VISIBLE) {
            emptyLayout.setVisibility(View.VISIBLE);
        }
        if (emptyTips != null) {
            emptyTips.setText(message);
        }
        if (emptyButton != null && emptyButton.getVisibility() != View.GONE) {
            emptyButton.setVisibility(View.GONE);
        }
    }

    private void showErrorMessage(String message) {
        if (emptyLayout != null && emptyLayout.getVisibility() != View.VISIBLE) {
            emptyLayout.setVisibility(View.VISIBLE);
        }
        if (emptyTips != null) {
            emptyTips.setText(message);
        }
        if (emptyButton != null && emptyButton.getVisibility() != View.VISIBLE) {
            emptyButton.setVisibility(View.VISIBLE);
        }
    }

    private void hideEmptyView() {
        if (emptyLayout != null && emptyLayout.getVisibility() != View.GONE) {
            emptyLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        // Type 2 and 3 rows are cast to the channel and lecture models. Type 6 re-runs the search
        // with the row title without saving it again, and type 7 clears the history. Title rows
        // (0) and dividers (5) do nothing.
        LiveroomTypeModel item = this.adapter.getItem(position);
        if (item == null) {
            return;
        }
        switch (item.getMultiType()) {
            case 2: {
                LiveroomChannelModel channel = (LiveroomChannelModel) item;
                openChannel(channel);
            }
            break;
            case 3: {
                LiveroomLectureModel lecture = (LiveroomLectureModel) item;
                openLecture(lecture);
            }
            break;
            case 6: {
                search(item.getTitle());
            }
            break;
            case 7: {
                clearHistory();
            }
            break;
        }
    }

    @Override
    public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
        LiveroomTypeModel item = this.adapter.getItem(position);
        if (item == null) {
            return;
        }
        switch (view.getId()) {
            case R.id.history_clear: {
                // 只剩一条历史记录（加清除项）时直接清空全部历史
                if (listItems != null && listItems.size() > 1) {
                    if (listItems.size() == 2) {
                        clearHistory();
                    } else {
                        removeHistoryItem(item, position);
                    }
                } else {
                    clearHistory();
                }
            }
            break;
        }
    }

    private void clearHistory() {
        // Removes the cached history and empties the rows, then notifies the adapter so the list
        // redraws empty.
        DiskCache.remove("key_liveroom_search_keyword");
        if (listItems != null) {
            recyclerView.stopScroll();
            listItems.clear();
        }
        adapter.notifyDataSetChanged();
    }

    private void removeHistoryItem(LiveroomTypeModel item, int position) {
        // The adapter removes the row first. The checks below read listItems, the same list
        // instance refreshList handed to the adapter.
        adapter.remove(position);
        // Size 2 means one keyword plus the clear row remain, and that keyword alone overwrites
        // the cache.
        if (listItems.size() == 2) {
            // 只剩一条关键字和清除项，保存剩下的那条关键字
            saveKeyword(listItems.get(0).getTitle(), false);
        } else {
            if (keywordBuilder == null) {
                keywordBuilder = new StringBuilder();
            } else {
                keywordBuilder.delete(0, keywordBuilder.length());
            }
            // The loop stops before the trailing clear row and joins titles with "\n". Example:
            // removing b from [a, b, c, clear] writes "a\nc\n", and String.split drops the
            // trailing empty string when the history is next loaded.
            for (int i = 0; i < listItems.size() - 1; i++) {
                if (i == listItems.size() - 1) {
                    keywordBuilder.append(listItems.get(i).getTitle());
                } else {
                    keywordBuilder.append(listItems.get(i).getTitle()).append("\n");
                }
            }
            saveKeyword(keywordBuilder.toString(), false);
        }
    }
}
