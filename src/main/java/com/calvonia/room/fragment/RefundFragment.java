/*
 * Lists the refunds of one live room in a swipe-to-refresh, load-more RecyclerView and lets the
 * user act on them. cardType chooses the source: 1 pages through getRefundList with action
 * buttons, and any other value pages through getRefundHistory with result icons. The pull,
 * load-more and loadData paths dispatch on it the same way. A tapped row opens a shared bottom
 * menu that remembers the row's index. Agree or deny requests sent from the menu or the detail
 * dialog remove that row on success and notify the RefundChangeListener.
 */
package com.calvonia.room.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.calvonia.R;
import com.calvonia.base.decoration.DecorationStyle;
import com.calvonia.base.decoration.SimpleItemDecoration;
import com.calvonia.main.fragment.BaseHomeLectureFragment;
import com.calvonia.network.ApiService;
import com.calvonia.network.exception.ApiException;
import com.calvonia.network.observer.ToastDialogObserver;
import com.calvonia.room.activity.RefundDetailDialog;
import com.calvonia.room.adapter.RefundAdapter;
import com.calvonia.room.model.LiveroomInfoModel;
import com.calvonia.room.model.RefundListModel;
import com.calvonia.room.model.RefundModel;
import com.util.display.ScreenUtil;
import com.util.toast.ToastUtil;
import com.widget.dialog.BottomMenuDialog;
import com.widget.dialog.WeikeDialog;

import java.util.ArrayList;
import java.util.HashMap;

public class RefundFragment extends BaseHomeLectureFragment implements BaseQuickAdapter.OnItemChildClickListener {

    /**
     * Called after an agree or deny request succeeds, once the row has been removed.
     */
    public interface RefundChangeListener {
        void onRefundChanged();
    }

    /**
     * The arguments are read back in onCreate, where a missing cardType falls back to 1 and a
     * missing liveroomId to 0.
     */
    public static RefundFragment newInstance(int cardType, int liveroomId) {
        RefundFragment fragment = new RefundFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("cardType", cardType);
        bundle.putInt("liveroomId", liveroomId);
        fragment.setArguments(bundle);
        return fragment;
    }

    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;
    private RefundAdapter adapter;
    /**
     * Passed to the adapter as its data list, so clearing it here empties the rows the adapter
     * shows.
     */
    private ArrayList<RefundModel> refundList = new ArrayList<>();

    private BottomMenuDialog actionDialog;
    private RefundDetailDialog detailDialog;

    /**
     * Choices for the deny dialog; the selected text is sent as the rejection reason.
     */
    private String[] denyReasons = new String[]{"该类型课程不支持退款", "课程已开始不支持退款", "其他"};

    private int cardType;
    private int liveroomId;
    /**
     * Offset the server returned with the last page; the next load-more request starts from it.
     */
    private int nextOffset;
    private boolean subManager;
    private RefundChangeListener refundListener;

    public void setRefundListener(RefundChangeListener refundListener) {
        this.refundListener = refundListener;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        cardType = getArguments().getInt("cardType", 1);
        liveroomId = getArguments().getInt("liveroomId", 0);
        // The role is fetched asynchronously; subManager stays false until the response arrives,
        // which then hands it to the adapter.
        loadRole();
    }

    private void loadRole() {
        // Both callbacks touch swipeRefreshLayout and adapter, which createContentView builds, so
        // they rely on the view existing when the response arrives.
        ApiService.getInstance().getLiveroomInfo(liveroomId, new HashMap<>())
                .subscribe(new ToastDialogObserver<LiveroomInfoModel>(getContext(), false) {
                    @Override
                    protected void onFailure(ApiException e) {
                        // A failed role lookup leaves subManager false, so with cardType 1 the
                        // action buttons stay visible.
                        swipeRefreshLayout.setRefreshing(false);
                        ToastUtil.showError(context, "网络请求失败，请刷新下拉刷新试试");
                    }

                    @Override
                    protected void onResult(LiveroomInfoModel model) {
                        swipeRefreshLayout.setRefreshing(false);
                        subManager = model.getRole().isIs_sub_manager();
                        adapter.setSubManager(subManager);
                    }
                });
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        View contentView = inflater.inflate(R.layout.simple_swipe_refresh_recycler_view, container, false);
        View emptyView = inflater.inflate(R.layout.empty_data_view, null);
        TextView emptyText = emptyView.findViewById(R.id.message);
        emptyText.setText(cardType == 1 ? R.string.no_refund_record_yet : R.string.no_refund_request_yet);
        swipeRefreshLayout = contentView.findViewById(com.shifang.edu.R.id.swipe_refresh_layout);
        swipeRefreshLayout.setColorSchemeResources(
                R.color.srl_color1_main_color,
                R.color.srl_color2_main_color,
                R.color.srl_color3_main_color
        );
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // During a pull, isRefreshing() is true while the request runs, which is what
                // makes the chosen loader reset the offset to 0 and clear the list.
                if (cardType == 1) {
                    refreshList();
                } else {
                    loadNextPage();
                }
            }
        });
        recyclerView = contentView.findViewById(com.shifang.edu.R.id.recycler_view);
        recyclerView.setBackgroundColor(getResources().getColor(R.color.weike_main_background));
        DecorationStyle style = new DecorationStyle();
        style.space = ScreenUtil.dp2px(10.0F);
        style.startInset = 0;
        style.hideWhenEmpty = true;
        style.dividerColor = R.color.weike_main_background;
        recyclerView.addItemDecoration(SimpleItemDecoration.create(getContext(), style));
        // The adapter copies subManager now; a role arriving after this point is handed to it by
        // loadRole, which redraws the rows' action buttons.
        adapter = new RefundAdapter(cardType, subManager, refundList);
        // Taps on refundAction arrive in onItemChildClick.
        adapter.setOnItemChildClickListener(this);
        adapter.setEnableLoadMore(true);
        // Load-more uses the same cardType dispatch; with isRefreshing() false it continues from
        // nextOffset.
        adapter.setOnLoadMoreListener(() -> {
            if (cardType == 1) {
                refreshList();
            } else {
                loadNextPage();
            }
        }, recyclerView);
        adapter.setEmptyView(emptyView);
        recyclerView.setAdapter(adapter);
        return contentView;
    }

    @Override
    public void loadData() {
        if (cardType == 1) {
            refreshList();
        } else {
            loadNextPage();
        }
    }

    /**
     * Always goes to getRefundHistory through loadRefunds, whatever cardType is, and forces offset
     * 0 and a cleared list through the refresh flag.
     */
    public void reload() {
        loadRefunds(true);
    }

    private void loadNextPage() {
        loadRefunds(false);
    }

    private void loadRefunds(boolean refresh) {
        HashMap<String, Object> data = new HashMap<>();
        data.put("limit", 10);
        // The offset resets to 0 when refresh is set or isRefreshing() reports true; the same test in
        // onResult decides whether the list is cleared, so the two must stay in step.
        data.put("offset", refresh | swipeRefreshLayout.isRefreshing() ? 0 : nextOffset);
        ApiService.getInstance().getRefundHistory(liveroomId, data)
                .subscribe(new ToastDialogObserver<RefundListModel>(getContext(), false) {
                    @Override
                    protected void onResult(RefundListModel model) {
                        // Scrolling is stopped before the data list changes under the
                        // RecyclerView.
                        recyclerView.stopScroll();
                        // isRefreshing() is read again when the response arrives, so a pull
                        // started in the meantime also clears the list.
                        if (refresh | swipeRefreshLayout.isRefreshing()) {
                            refundList.clear();
                            swipeRefreshLayout.setRefreshing(false);
                        }
                        nextOffset = model.getNext_offset();
                        // addData appends the page; after a clear it becomes the first page.
                        adapter.addData(model.getInvoices());
                        // has_more decides whether the load-more footer stays armed or shows its
                        // end state.
                        if (model.isHas_more()) {
                            adapter.loadMoreComplete();
                        } else {
                            adapter.loadMoreEnd();
                        }
                    }

                    @Override
                    protected void onFailure(ApiException e) {
                        swipeRefreshLayout.setRefreshing(false);
                        // nextOffset is left unchanged, so retrying the load-more requests the
                        // same page.
                        adapter.loadMoreFail();
                    }
                });
    }

    private void refreshList() {
        HashMap<String, Object> data = new HashMap<>();
        // Pages are 10 rows, as in loadRefunds.
        data.put("limit", 10);
        // Only isRefreshing() decides the reset here; there is no explicit refresh flag as in loadRefunds.
        data.put("offset", swipeRefreshLayout.isRefreshing() ? 0 : nextOffset);
        ApiService.getInstance().getRefundList(liveroomId, data)
                .subscribe(new ToastDialogObserver<RefundListModel>(getContext(), false) {
                    @Override
                    protected void onResult(RefundListModel model) {
                        recyclerView.stopScroll();
                        // Clears the list and stops the spinner only for a pull; a load-more page
                        // is appended to the existing rows.
                        if (swipeRefreshLayout.isRefreshing()) {
                            refundList.clear();
                            swipeRefreshLayout.setRefreshing(false);
                        }
                        nextOffset = model.getNext_offset();
                        adapter.addData(model.getInvoices());
                        if (model.isHas_more()) {
                            adapter.loadMoreComplete();
                        } else {
                            adapter.loadMoreEnd();
                        }
                    }

                    @Override
                    protected void onFailure(ApiException e) {
                        swipeRefreshLayout.setRefreshing(false);
                        adapter.loadMoreFail();
                    }
                });
    }

    @Override
    public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
        switch (view.getId()) {
            case R.id.refundAction:
                if (actionDialog == null) {
                    String[] items = new String[]{
                            getString(R.string.refund_action_detail),
                            getString(R.string.refund_action_agree),
                            getString(R.string.refund_action_deny)
                    };
                    // ARGB colours: the first two items are black and the deny item is red.
                    int[] colors = new int[]{0xff000000, 0xff000000, 0xffff0000};
                    actionDialog = new BottomMenuDialog(getContext(), items, colors, true);
                    // The menu and its listener are built once. The tapped row is stored in the
                    // dialog and read back through getSelectedIndex, since a captured position
                    // would stay fixed at the first tap.
                    actionDialog.setSelectedIndex(position);
                    actionDialog.setListener(menuIndex -> {
                        RefundModel action = this.adapter.getItem(actionDialog.getSelectedIndex());
                        // A null item returns before dismiss, leaving the menu open.
                        if (action == null) return;
                        switch (menuIndex) {
                            case 0:
                                showDetailDialog(action);
                                break;
                            case 1:
                                showAgreeDialog(action);
                                break;
                            case 2:
                                showDenyDialog(action);
                                break;
                        }
                        actionDialog.dismiss();
                    });
                    actionDialog.show();
                } else {
                    // Reusing the dialog only needs the new row index.
                    actionDialog.setSelectedIndex(position);
                    actionDialog.show();
                }
                break;
        }
    }

    private void showDetailDialog(RefundModel action) {
        if (detailDialog == null) {
            // The detail dialog is also created once; later calls swap in the new record with
            // setRefund.
            detailDialog = new RefundDetailDialog(getContext(), action);
            detailDialog.setListener(new RefundDetailDialog.RefundActionListener() {
                @Override
                public void onAgree(RefundModel action) {
                    showAgreeDialog(action);
                }

                @Override
                public void onRefuse(RefundModel action) {
                    showDenyDialog(action);
                }
            });
            detailDialog.show();
        } else {
            detailDialog.setRefund(action);
            detailDialog.show();
        }
    }

    private void showAgreeDialog(RefundModel action) {
        // The nickname fills both the title and the content strings, each kept to one line with
        // the middle elided.
        String title = action.getAccount_info().getNickname();
        new WeikeDialog.Builder(getContext())
                .setTitle(getString(R.string.refund_action_agree_refund, title))
                .setTitleLines(1, TextUtils.TruncateAt.MIDDLE)
                .setContent(getString(R.string.refund_action_agree_refund_percent, title))
                .setContentLines(1, TextUtils.TruncateAt.MIDDLE)
                .setNegativeText(R.string.cancel)
                .setPositiveText(R.string.submit)
                .setPositiveListener((f, action1) -> agreeRefund(action))
                .show();
    }

    private void showDenyDialog(RefundModel action) {
        new WeikeDialog.Builder(getContext())
                .setTitle(R.string.refund_action_deny_money)
                .setItems(denyReasons)
                .setSingleChoiceItems(0, (f, view, which, text) -> false)
                .setNegativeText(R.string.cancel)
                .setPositiveText(R.string.ok)
                .setPositiveListener((f, action1) -> denyRefund(action, f.getSelectedItem()))
                .setInputAfterItems(true)
                .setType(4)
                .show();
    }

    private void agreeRefund(RefundModel action) {
        // No extra parameters are sent; the refund id in the call identifies the request.
        HashMap<String, Object> params = new HashMap<>();
        ApiService.getInstance().agreeRefund(action.getId(), params)
                .subscribe(new ToastDialogObserver<Object>(getContext(), true) {
                    @Override
                    protected void onResult(Object result) {
                        recyclerView.stopScroll();
                        // The removed row is the one last chosen in the action menu. This also
                        // holds when agree came from the detail dialog, which is only opened from
                        // that menu.
                        adapter.remove(actionDialog.getSelectedIndex());
                        if (refundListener != null) {
                            refundListener.onRefundChanged();
                        }
                    }

                    // Failure leaves the list and the listener untouched.
                    @Override
                    protected void onFailure(ApiException e) {

                    }
                });
    }

    private void denyRefund(RefundModel action, String reason) {
        HashMap<String, Object> params = new HashMap<>();
        // The chosen deny reason text goes to the server as reason.
        params.put("reason", reason);
        ApiService.getInstance().rejectRefund(action.getId(), params)
                .subscribe(new ToastDialogObserver<Object>(getContext(), true) {
                    @Override
                    protected void onResult(Object result) {
                        recyclerView.stopScroll();
                        // Same row removal as agreeRefund, keyed on the menu's selected index.
                        adapter.remove(actionDialog.getSelectedIndex());
                        if (refundListener != null) {
                            refundListener.onRefundChanged();
                        }
                    }

                    @Override
                    protected void onFailure(ApiException e) {

                    }
                });
    }
}
