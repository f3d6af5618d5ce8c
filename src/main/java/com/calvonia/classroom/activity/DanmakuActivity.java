package com.calvonia.classroom.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.calvonia.AppCache;
import com.calvonia.R;
import com.calvonia.base.activity.BaseActivity;
import com.calvonia.base.event.TaggedValueBox;
import com.calvonia.classroom.adapter.DiscussAdapter;
import com.calvonia.classroom.discuss.DiscussMenuWindow;
import com.calvonia.classroom.discuss.RemindPopup;
import com.calvonia.classroom.helper.ClassroomHeaderHelper;
import com.calvonia.classroom.model.DiscussMsg;
import com.calvonia.classroom.model.DiscussMsgList;
import com.calvonia.classroom.session.ServerTime;
import com.calvonia.network.ApiService;
import com.calvonia.network.exception.ApiException;
import com.calvonia.network.observer.LoadingObserver;
import com.util.string.GsonKit;
import com.util.toast.ToastUtil;
import com.widget.LoadMoreView2;
import com.widget.toolbar.ToolbarConfig;

import org.greenrobot.eventbus.EventBus;

import java.util.HashMap;
import java.util.LinkedList;

/**
 * All comments of a classroom, newest page first, opened from the danmaku bar. Teachers (managers
 * and guests) reply to a comment, which hands it to the teacher input as the reply target, and
 * manage comments through DiscussMenuWindow: delete, put on the wall, or delete and block the
 * author. Students can delete their own comments. When comments are closed a reminder says so.
 */
public class DanmakuActivity extends BaseActivity {

    private int lectureId;
    private int liveroomId;
    private boolean isRelay;
    private boolean isManager;
    private boolean isGuest;
    private boolean isAllowComment;

    private SwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private DiscussAdapter adapter;
    private DiscussMenuWindow menuWindow;
    private final LinkedList<DiscussMsg> discusses = new LinkedList<>();

    /**
     * Paging cursor sent as "offset"; 0 asks for the first page and each page gives the next one.
     */
    private double offset = 0;

    public static void start(Context context, int lectureId, int liveroomId, boolean isRelay, boolean isManager,
                             boolean isGuest, boolean isAllowComment) {
        Intent intent = new Intent(context, DanmakuActivity.class);
        intent.putExtra("lectureId", lectureId);
        intent.putExtra("liveroomId", liveroomId);
        intent.putExtra("isRelay", isRelay);
        intent.putExtra("isManager", isManager);
        intent.putExtra("isGuest", isGuest);
        intent.putExtra("isAllowComment", isAllowComment);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_danmaku);
        Intent intent = getIntent();
        lectureId = intent.getIntExtra("lectureId", 0);
        liveroomId = intent.getIntExtra("liveroomId", 0);
        isRelay = intent.getBooleanExtra("isRelay", false);
        isManager = intent.getBooleanExtra("isManager", false);
        isGuest = intent.getBooleanExtra("isGuest", false);
        isAllowComment = intent.getBooleanExtra("isAllowComment", false);

        ToolbarConfig config = new ToolbarConfig();
        config.titleResId = R.string.comment;
        config.backEnabled = true;
        setToolBar(R.id.toolbar, config);

        setupList();
        loadDiscusses(true);

        if (!isAllowComment) {
            new RemindPopup(this, getString(R.string.classroom_comment_closed)).showNear(findView(R.id.toolbar));
        }
    }

    private boolean isTeacher() {
        return isManager || isGuest;
    }

    /**
     * Only teachers of a lecture that is not relayed can reply. The more button then shows on the
     * user's own comments, or on every comment where replying is not offered (students and relayed
     * lectures).
     */
    private void setupList() {
        refreshLayout = findView(R.id.refreshLayout);
        refreshLayout.setOnRefreshListener(() -> loadDiscusses(true));
        recyclerView = findView(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        adapter = new DiscussAdapter(discusses, !isTeacher() || isRelay, false);
        View emptyView = LayoutInflater.from(this).inflate(R.layout.empty_classroom_discuss_view, null);
        ((TextView) emptyView.findViewById(R.id.message)).setText(R.string.comment_has_no_yet);
        adapter.setEmptyView(emptyView);
        adapter.setLoadMoreView(new LoadMoreView2());
        adapter.setOnLoadMoreListener(() -> loadDiscusses(false), recyclerView);
        adapter.setOnItemChildClickListener((a, view, position) -> {
            DiscussMsg item = adapter.getItem(position);
            if (item == null) {
                return;
            }
            switch (view.getId()) {
                case R.id.more_function:
                    showMenu(view, position, item);
                    break;
                case R.id.reply:
                    replyTo(item);
                    break;
                case R.id.iv_share:
                    ClassroomHeaderHelper.shareCard(this, lectureId, -1, -1, item.getId());
                    break;
            }
        });
        // A long press on a comment opens the same menu, for the comments that show no more button.
        adapter.setOnItemLongClickListener((a, view, position) -> {
            showMenu(view, position, adapter.getItem(position));
            return true;
        });
        recyclerView.setAdapter(adapter);
    }

    /**
     * A student only gets the menu on a comment of their own, the only one they may delete.
     */
    private void showMenu(View anchor, int position, DiscussMsg item) {
        if (!isTeacher() && (item.getAccount() == null || item.getAccount().getId() != AppCache.getAccount().getId())) {
            return;
        }
        if (menuWindow == null) {
            menuWindow = new DiscussMenuWindow(this, isTeacher());
        }
        menuWindow.show(anchor, position, item);
    }

    /**
     * Hands the comment to the teacher input of the classroom as the reply target (event 6, the one
     * a quoted message uses) and goes back there.
     */
    private void replyTo(DiscussMsg item) {
        Bundle bundle = new Bundle();
        bundle.putInt("lecture_id", lectureId);
        bundle.putString("danmaku", GsonKit.objectToJson(item));
        EventBus.getDefault().post(new TaggedValueBox(6, bundle));
        finish();
    }

    /**
     * A refresh starts again at offset 0 and replaces the list; otherwise the next page is
     * appended.
     */
    private void loadDiscusses(boolean refresh) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("offset", refresh ? 0 : offset);
        ApiService.getInstance().getDiscussMsgList(lectureId, params)
                .subscribe(new LoadingObserver<DiscussMsgList>(this, false) {
                    @Override
                    protected void onResult(DiscussMsgList result) {
                        refreshLayout.setRefreshing(false);
                        if (refresh) {
                            discusses.clear();
                            adapter.notifyDataSetChanged();
                        }
                        if (result.getDiscusses() != null) {
                            adapter.addData(result.getDiscusses());
                        }
                        offset = result.getNext_offset();
                        if (result.isHas_more()) {
                            adapter.loadMoreComplete();
                        } else {
                            adapter.loadMoreEnd();
                        }
                    }

                    @Override
                    protected void onFailure(ApiException e) {
                        super.onFailure(e);
                        refreshLayout.setRefreshing(false);
                        adapter.loadMoreFail();
                    }
                });
    }

    public void deleteComment(int position, DiscussMsg item) {
        if (item == null) {
            return;
        }
        HashMap<String, Object> params = new HashMap<>();
        params.put("ts", ServerTime.formatServerTime());
        ApiService.getInstance().deleteComment(lectureId, item.getId(), params)
                .subscribe(new LoadingObserver<Object>(this) {
                    @Override
                    protected void onResult(Object result) {
                        removeComment(position, item);
                        ToastUtil.showSuccess(DanmakuActivity.this, "删除成功");
                    }
                });
    }

    /**
     * Puts the comment on the wall of the classroom; the row then shows it as published.
     */
    public void sendToWallMessage(int position, DiscussMsg item) {
        if (item == null) {
            return;
        }
        HashMap<String, Object> params = new HashMap<>();
        params.put("ts", ServerTime.formatServerTime());
        ApiService.getInstance().publishDiscuss(lectureId, item.getId(), params)
                .subscribe(new LoadingObserver<Object>(this) {
                    @Override
                    protected void onResult(Object result) {
                        item.setPublished(true);
                        if (position >= 0 && position < discusses.size() && discusses.get(position) == item) {
                            adapter.notifyItemChanged(position + adapter.getHeaderLayoutCount());
                        }
                    }
                });
    }

    /**
     * Blocks the author in the live room, then deletes the comment.
     */
    public void blockAccount(int position, DiscussMsg item) {
        if (item == null || item.getAccount() == null) {
            return;
        }
        HashMap<String, Object> params = new HashMap<>();
        params.put("account_id", item.getAccount().getId());
        ApiService.getInstance().blockAccount(liveroomId, params)
                .subscribe(new LoadingObserver<Object>(this) {
                    @Override
                    protected void onResult(Object result) {
                        deleteComment(position, item);
                    }
                });
    }

    /**
     * The position came from the tap; the comment is looked up again in case the list changed
     * while the request ran.
     */
    private void removeComment(int position, DiscussMsg item) {
        int index = position >= 0 && position < discusses.size() && discusses.get(position) == item
                ? position : discusses.indexOf(item);
        if (index != -1) {
            recyclerView.stopScroll();
            adapter.remove(index);
        }
    }

    @Override
    protected void onDestroy() {
        if (menuWindow != null && menuWindow.isShowing()) {
            menuWindow.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public boolean needShowMediaControl() {
        return false;
    }
}
