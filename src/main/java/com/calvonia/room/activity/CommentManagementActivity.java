/*
 * Lists a live room's comments page by page and lets the user act on each one through a
 * bottom-sheet menu and then a confirmation dialog. loadComments fetches a page at the stored
 * offset and passes it to showComments. showComments shows unread comments first and holds read
 * ones behind a "see more" footer until it is tapped; load-more stays off while the footer waits.
 * Tapping a row's action view builds the actions allowed for its lecture mode, and confirmAction
 * and performAction route the choice to a block, delete, state-update or private-reply request.
 * Each request updates or removes the adapter row at the stored position when it succeeds.
 */
package com.calvonia.room.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.calvonia.AppCache;
import com.calvonia.R;
import com.calvonia.base.activity.BaseActivity;
import com.calvonia.base.decoration.DecorationStyle;
import com.calvonia.base.decoration.SimpleItemDecoration;
import com.calvonia.classroom.activity.ClassroomActivity;
import com.calvonia.lecture.activity.RecordLectureDetailActivity;
import com.calvonia.network.ApiService;
import com.calvonia.network.exception.ApiException;
import com.calvonia.network.observer.LoadingObserver;
import com.calvonia.network.observer.ToastDialogObserver;
import com.calvonia.room.adapter.CommentManageAdapter;
import com.calvonia.room.model.LiveroomCommentListModel;
import com.calvonia.room.model.LiveroomCommentModel;
import com.calvonia.widget.dialog.EasyBottomSheetDialog;
import com.util.display.ScreenUtil;
import com.util.toast.ToastUtil;
import com.widget.LoadMoreView2;
import com.widget.dialog.WeikeDialog;
import com.widget.toolbar.ToolbarConfig;

import java.util.HashMap;
import java.util.LinkedList;

/**
 * 评论管理
 */
public class CommentManagementActivity extends BaseActivity implements
        View.OnClickListener,
        BaseQuickAdapter.OnItemChildClickListener {

    /**
     * Read from the "liveroom_id" extra, which defaults to -1 when missing; any negative value
     * closes the screen in onCreate.
     */
    private int liveroomId;
    /**
     * The signed-in account's id, compared with each comment's author so that no private-reply
     * action is offered on the user's own comments.
     */
    private int currentUserId;
    private RecyclerView recyclerView;
    private TextView seeMoreView;
    private CommentManageAdapter commentAdapter;
    /**
     * Created on the first action tap and then reused; its selected index carries the tapped row
     * position into the select listener.
     */
    private EasyBottomSheetDialog actionDialog;
    /**
     * Offset sent with the next page request. It starts at 0 and is replaced by the server's
     * next_offset after each successful load.
     */
    private double nextOffset;

    /**
     * These literals are the strings sent to the server as "action" in updateCommentState and the
     * items shown in the bottom sheet. Because they are final fields with constant initializers,
     * they can serve as switch case labels; making any of them non-constant would break those
     * switches.
     */
    private final String ACTION_TOP = "top";
    private final String ACTION_CANCEL_TOP = "cancel_top";
    private final String ACTION_FILTERED = "filtered";
    private final String ACTION_CANCEL_FILTERED = "cancel_filtered";
    private final String ACTION_PRIVATE_REPLY = "private_reply";
    private final String ACTION_DELETE = "delete";
    private final String ACTION_BLOCK = "block";

    /**
     * Data list handed to the adapter; showComments and onClick grow it through addData, and
     * deleteComment shrinks it through remove.
     */
    private LinkedList<LiveroomCommentModel> commentList = new LinkedList<>();
    /**
     * Scratch lists that showComments rebuilds for each page. readList also keeps the last page's
     * held-back read comments until "see more" appends them.
     */
    private LinkedList<LiveroomCommentModel> unreadList = new LinkedList<>();
    private LinkedList<LiveroomCommentModel> readList = new LinkedList<>();
    /**
     * Rebuilt by buildActionList on every action tap and passed to the dialog as its items.
     */
    private LinkedList<String> actionList = new LinkedList<>();
    /**
     * False while unread comments are shown first. It becomes true when "see more" is tapped, or
     * when the first page has no unread comments; from then on, every page is appended whole.
     */
    private boolean showingAllComments = false;

    public static void startForResult(Activity activity, int liveroomId, int requestCode) {
        Intent intent = new Intent(activity, CommentManagementActivity.class);
        intent.putExtra("liveroom_id", liveroomId);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_comment_management);

        ToolbarConfig toolbarConfig = new ToolbarConfig();
        toolbarConfig.title = getString(R.string.comment);
        setToolBar(R.id.toolbar, toolbarConfig);

        // The default of -1 and any other negative id finish the screen, and the return skips the
        // adapter setup and the first load.
        liveroomId = getIntent().getIntExtra("liveroom_id", -1);
        if (liveroomId < 0) {
            finish();
            return;
        }
        currentUserId = AppCache.getAccount().getId();

        // Shown by the adapter in place of rows while its data is empty.
        View emptyView = getLayoutInflater().inflate(R.layout.empty_data_view, null);
        ((TextView) emptyView.findViewById(R.id.message)).setText(R.string.comment_has_no_yet);
        recyclerView = findView(com.shifang.edu.R.id.recycler_view);
        DecorationStyle decorationStyle = new DecorationStyle();
        decorationStyle.startInset = 0;
        decorationStyle.space = ScreenUtil.dp2px(10.0F);
        recyclerView.addItemDecoration(SimpleItemDecoration.create(this, decorationStyle));

        // The footer holds the "see more" button. showComments makes it visible only when read
        // comments are being held back.
        View footerView = getLayoutInflater().inflate(R.layout.see_more_has_read_comment_footer_view, null);
        seeMoreView = footerView.findViewById(R.id.see_more_has_read_comment);
        seeMoreView.setOnClickListener(this);
        commentAdapter = new CommentManageAdapter(commentList);
        commentAdapter.setOnItemChildClickListener(this);
        commentAdapter.setEmptyView(emptyView);
        commentAdapter.addFooterView(footerView);
        commentAdapter.setLoadMoreView(new LoadMoreView2(LoadMoreView2.TYPE_END_GONE));
        // Each load-more request calls loadComments, which uses whatever nextOffset the previous
        // page set.
        commentAdapter.setOnLoadMoreListener(new BaseQuickAdapter.RequestLoadMoreListener() {
            @Override
            public void onLoadMoreRequested() {
                loadComments();
            }
        }, recyclerView);
        recyclerView.setAdapter(commentAdapter);

        // First page, requested at offset 0.
        loadComments();
    }

    @Override
    public View getWillScrollView() {
        return recyclerView;
    }

    @Override
    public void onClick(View view) {
        // Shows the read comments held back from the last page and hides the footer. It then
        // fetches the next page, which showComments appends whole because showingAllComments is
        // now true, and re-enables load-more there.
        if (view.getId() == R.id.see_more_has_read_comment) {
            recyclerView.stopScroll();
            showingAllComments = true;
            seeMoreView.setVisibility(View.GONE);
            commentAdapter.addData(readList);
            loadComments();
        }
    }


    @Override
    public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
        // Returns null for a position outside the current data, for example after rows have
        // changed, so the click is ignored.
        LiveroomCommentModel commentModel = commentAdapter.getItem(position);
        if (commentModel == null) {
            return;
        }
        // A title tap opens the lecture: "default" mode goes to ClassroomActivity, and any other
        // mode goes to RecordLectureDetailActivity.
        if (view.getId() == R.id.title) {
            if (commentModel.lecture.getLecture_mode().equals("default")) {
                ClassroomActivity.start(this, commentModel.lecture.getId(), null);
            } else {
                RecordLectureDetailActivity.start(this, commentModel.lecture.getId());
            }
        } else if (view.getId() == R.id.action) {
            if (actionDialog == null) {
                actionDialog = new EasyBottomSheetDialog(this);
            }
            // The position is stored on the reused dialog, and the listener is replaced on each
            // tap, so a selection always acts on the row that opened the sheet.
            actionDialog.setSelectedIndex(position);
            buildActionList(commentModel);
            actionDialog.replaceItems(actionList);
            actionDialog.setOnSelectListener(new EasyBottomSheetDialog.OnSelectListener() {
                @Override
                public void onSelect(String action) {
                    confirmAction(action, actionDialog.getSelectedIndex());
                    actionDialog.dismiss();
                }
            });
            actionDialog.show();
        }
    }


    /**
     * For "default" lectures the menu is private reply (only on other users' comments), delete and
     * block. Other modes first add a filter toggle and a top toggle chosen from the comment's
     * current flags. Example: another user's comment in a non-default lecture with is_filtered
     * true and is_top false gives cancel_filtered, top, private_reply, delete, block.
     */
    private void buildActionList(LiveroomCommentModel commentModel) {
        actionList.clear();
        if (commentModel.lecture.getLecture_mode().equals("default")) {
            if (commentModel.account.getId() != currentUserId) {
                actionList.add(ACTION_PRIVATE_REPLY);
            }
            actionList.add(ACTION_DELETE);
            actionList.add(ACTION_BLOCK);
        } else {
            actionList.add(commentModel.is_filtered ? ACTION_CANCEL_FILTERED : ACTION_FILTERED);
            actionList.add(commentModel.is_top ? ACTION_CANCEL_TOP : ACTION_TOP);
            if (commentModel.account.getId() != currentUserId) {
                actionList.add(ACTION_PRIVATE_REPLY);
            }
            actionList.add(ACTION_DELETE);
            actionList.add(ACTION_BLOCK);
        }
    }

    /**
     * Private reply skips the confirmation and opens the input dialog instead. Every other action
     * looks up a title and message pair; an action not listed keeps network_unknown_error for
     * both.
     */
    private void confirmAction(String action, final int position) {
        if (ACTION_PRIVATE_REPLY.equals(action)) {
            showPrivateReplyDialog(position);
            return;
        }

        LiveroomCommentModel commentModel = commentAdapter.getItem(position);
        if (commentModel == null) {
            ToastUtil.showError(this, "数据错误，请重新进入该界面");
            return;
        }
        String title = getString(R.string.network_unknown_error);
        String content = getString(R.string.network_unknown_error);
        switch (action) {
            case ACTION_BLOCK:
                title = getString(R.string.block_account);
                content = getString(R.string.sure_delete_comment_and_block);
                break;
            case ACTION_FILTERED:
                title = getString(R.string.comment_set_handpick);
                content = getString(R.string.comment_set_handpick_tips);
                break;
            case ACTION_CANCEL_FILTERED:
                title = getString(R.string.comment_set_handpick_false);
                content = getString(R.string.comment_set_handpick_tips_false);
                break;
            case ACTION_CANCEL_TOP:
                title = getString(R.string.comment_top_handpick_false);
                content = getString(R.string.comment_top_handpick_tips_false);
                break;
            case ACTION_TOP:
                title = getString(R.string.comment_top_handpick);
                content = getString(R.string.comment_top_handpick_tips);
                break;
            case ACTION_DELETE:
                title = getString(R.string.delete_comment);
                content = getString(R.string.sure_delete_comment_tips);
                break;
        }
        // Confirming runs performAction with the same action and position; cancelling sends
        // nothing.
        new WeikeDialog.Builder(this)
                .setTitle(title)
                .setContent(content)
                .setNegativeText(R.string.cancel)
                .setPositiveText(R.string.ok)
                .setPositiveListener((dialog, which) -> performAction(action, position))
                .show();
    }

    /**
     * Re-reads the row at confirm time. An empty action does nothing, block and delete have their
     * own requests, and any other string is sent as the server-side state change.
     */
    private void performAction(String action, int position) {
        LiveroomCommentModel commentModel = commentAdapter.getItem(position);
        if (commentModel == null) {
            ToastUtil.showError(this, "数据错误，请重新进入该界面");
            return;
        }
        switch (action) {
            case "":
                break;
            case ACTION_BLOCK:
                blockAccount(position, commentModel.lecture.getId(), commentModel.id, commentModel.account.id);
                break;
            case ACTION_DELETE:
                deleteComment(position, commentModel.lecture.getId(), commentModel.id);
                break;
            default:
                updateCommentState(action, commentModel.id, commentModel.lecture.getId(), position);
        }
    }

    /**
     * The ids come from the model captured when the dialog opens, and the text the user typed is
     * read from the dialog when they confirm.
     */
    private void showPrivateReplyDialog(int position) {
        LiveroomCommentModel commentModel = commentAdapter.getItem(position);
        if (commentModel == null) {
            return;
        }
        new WeikeDialog.Builder(this)
                .setTitle(R.string.comment_private_reply)
                .setContent(R.string.comment_private_reply_tips)
                .setType(1)
                .setNegativeText(R.string.cancel)
                .setPositiveText(R.string.ok)
                .setPositiveListener((dialog, which) -> sendPrivateReply(position, commentModel.lecture.getId(),
                        commentModel.id, commentModel.account.id, dialog.getInputText()))
                .show();
    }


    /**
     * On success, nextOffset is updated before showComments runs. has_more then decides whether
     * the adapter waits for another load-more (loadMoreComplete) or marks the end (loadMoreEnd).
     */
    private void loadComments() {
        HashMap<String, Object> map = new HashMap<>();
        map.put("offset", nextOffset);
        ApiService.getInstance().getLiveroomComments(liveroomId, map).subscribe(new ToastDialogObserver<LiveroomCommentListModel>(this, true) {
            @Override
            protected void onResult(LiveroomCommentListModel commentListModel) {
                recyclerView.stopScroll();
                nextOffset = commentListModel.next_offset;
                showComments(commentListModel.discusses);
                if (commentListModel.has_more) {
                    commentAdapter.loadMoreComplete();
                } else {
                    commentAdapter.loadMoreEnd();
                }
            }

            @Override
            protected void onFailure(ApiException e) {
                // Load-more is on again (it is off after "see more") so the fail view can retry.
                commentAdapter.setEnableLoadMore(true);
                commentAdapter.loadMoreFail();
            }
        });
    }


    // 未读评论优先展示，已读评论在点击“查看更多”后再追加
    private void showComments(LinkedList<LiveroomCommentModel> list) {
        unreadList.clear();
        readList.clear();
        // In show-all mode the page is appended whole, in server order.
        if (showingAllComments) {
            readList.addAll(list);
            commentAdapter.addData(readList);
            commentAdapter.setEnableLoadMore(true);
            return;
        }
        // Splits the page by its unread flag, keeping server order within each group.
        for (LiveroomCommentModel commentModel : list) {
            if (commentModel.unread) {
                unreadList.add(commentModel);
            } else {
                readList.add(commentModel);
            }
        }
        // Example: a page of 5 with 3 unread appends the 3 unread comments, shows the footer and
        // turns load-more off, with the 2 read comments waiting in readList. A page that is
        // entirely unread is appended, and paging continues.
        if (unreadList.size() > 0) {
            if (unreadList.size() == list.size()) {
                commentAdapter.addData(unreadList);
                commentAdapter.setEnableLoadMore(true);
                return;
            }
            if (unreadList.size() < list.size()) {
                seeMoreView.setVisibility(View.VISIBLE);
                commentAdapter.addData(unreadList);
                commentAdapter.setEnableLoadMore(false);
            }
        }
        // A page with no unread comments arriving while nothing is shown switches to show-all and
        // appends the read comments. An empty page ends up here too, appends nothing, and leaves
        // the empty view showing. If rows are already shown, the page is held behind the footer
        // instead.
        if (unreadList.size() == 0) {
            if (commentAdapter.getData().size() == 0) {
                showingAllComments = true;
                commentAdapter.addData(readList);
                commentAdapter.setEnableLoadMore(true);
            } else if (showingAllComments) {
                commentAdapter.addData(readList);
                commentAdapter.setEnableLoadMore(true);
            } else {
                seeMoreView.setVisibility(View.VISIBLE);
                commentAdapter.setEnableLoadMore(false);
            }
        }
    }

    /**
     * On success the local flags mirror the change, so that the next menu offers the opposite
     * toggle. Filtering sets is_filtered, un-filtering clears both flags, topping sets both, and
     * un-topping clears only is_top. The result is that a topped comment is always also filtered
     * locally.
     */
    private void updateCommentState(final String action, int commentId, int lectureId, final int position) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("action", action);
        ApiService.getInstance().manageComment(lectureId, commentId, map).subscribe(new ToastDialogObserver<Object>(this, true) {
            @Override
            protected void onResult(Object result) {
                LiveroomCommentModel commentModel = commentAdapter.getItem(position);
                if (commentModel == null) {
                    return;
                }
                recyclerView.stopScroll();
                switch (action) {
                    case ACTION_FILTERED:
                        commentModel.is_filtered = true;
                        break;
                    case ACTION_CANCEL_FILTERED:
                        commentModel.is_filtered = false;
                        commentModel.is_top = false;
                        break;
                    case ACTION_CANCEL_TOP:
                        commentModel.is_top = false;
                        break;
                    case ACTION_TOP:
                        commentModel.is_filtered = true;
                        commentModel.is_top = true;
                        break;
                }
                // Redraws only the changed row.
                commentAdapter.notifyItemChanged(position);
            }

            @Override
            protected void onFailure(ApiException e) {

            }
        });
    }

    /**
     * Null or empty text shows a toast and sends nothing. Otherwise a text message addressed to
     * the comment's author is sent; success marks the row as privately replied, and failure shows
     * the server's message.
     */
    private void sendPrivateReply(final int position, int lectureId, int commentId, int accountId, String content) {
        if (TextUtils.isEmpty(content)) {
            ToastUtil.showNormal(this, getString(R.string.text_cannot_be_empty));
            return;
        }
        HashMap<String, Object> map = new HashMap<>();
        map.put("msg_type", "text");
        map.put("content", content);
        map.put("receiver_id", accountId);
        ApiService.getInstance().replyCommentPrivately(lectureId, commentId, map).subscribe(new ToastDialogObserver<Object>(this, false) {
            @Override
            protected void onResult(Object result) {
                LiveroomCommentModel commentModel = commentAdapter.getItem(position);
                if (commentModel == null) {
                    return;
                }
                recyclerView.stopScroll();
                commentModel.private_reply = true;
                commentAdapter.notifyItemChanged(position);
            }

            @Override
            protected void onFailure(ApiException e) {
                ToastUtil.showError(CommentManagementActivity.this, e.getMsg());
            }
        });
    }


    /**
     * Blocks the author at live-room level and, only after that succeeds, deletes the comment
     * through deleteComment.
     */
    private void blockAccount(int position, int lectureId, int commentId, int accountId) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("account_id", accountId);
        ApiService.getInstance().blockAccount(liveroomId, map).subscribe(new LoadingObserver<Object>(this) {
            @Override
            protected void onResult(Object result) {
                deleteComment(position, lectureId, commentId);
            }
        });
    }

    /**
     * Sends an empty parameter map; on success the row at the stored position is removed from the
     * adapter.
     */
    private void deleteComment(int position, int lectureId, int commentId) {
        HashMap<String, Object> map = new HashMap<>();
        ApiService.getInstance().deleteComment(lectureId, commentId, map).subscribe(new LoadingObserver<Object>(this) {
            @Override
            protected void onResult(Object result) {
                recyclerView.stopScroll();
                commentAdapter.remove(position);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // The result is set before super.onBackPressed finishes the activity, so the caller
        // receives RESULT_OK.
        setResult(RESULT_OK);
        super.onBackPressed();
    }
}
