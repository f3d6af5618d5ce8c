/*
 * Shows a red-packet result as a dialog and, on request, the paged list of who claimed it.
 * newInstance packs the lecture id, red-packet id, sender avatar and name, and a wrapped
 * RedpacketInfo into arguments, and onCreate reads them back. onCreateView builds a detail panel
 * from that info, plus a hidden RecyclerView whose header summarizes the packet. Tapping the jump
 * text swaps the panel for the list and calls loadRecords, which fetches one page at the current
 * offset and advances it; later pages come from the adapter's load-more callback. onDestroy drops
 * the background drawables set during view creation.
 */
package com.calvonia.classroom.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.calvonia.R;
import com.calvonia.base.decoration.DecorationStyle;
import com.calvonia.base.decoration.SimpleItemDecoration;
import com.calvonia.base.fragment.BaseDialogFragment;
import com.calvonia.network.ApiService;
import com.calvonia.network.exception.ApiException;
import com.calvonia.network.observer.ToastDialogObserver;
import com.calvonia.redpacket.adapter.RedpacketListAdapter;
import com.calvonia.redpacket.model.RedpacketInfo;
import com.calvonia.redpacket.model.RedpacketListInfo;
import com.calvonia.redpacket.model.RedpacketModel;
import com.util.MoneyUtil;
import com.util.image.ImageUtil;
import com.util.toast.ToastUtil;
import com.widget.LoadMoreView2;

import java.util.ArrayList;
import java.util.HashMap;

import org.parceler.Parcels;

public class RedpacketFragment extends BaseDialogFragment {

    private LinearLayout detailLayout;
    private RecyclerView recyclerView;

    /**
     * Backing list handed to the adapter; records from each page are appended through
     * adapter.addData rather than added here directly.
     */
    private ArrayList<RedpacketModel> redpackets = new ArrayList<>();

    private int lectureId;
    private int redpackId;
    private String avatar;
    private String name;
    private RedpacketInfo redpacketInfo;

    private RedpacketListAdapter adapter;
    /**
     * Paging cursor sent as "offset". It starts at 0 and is replaced with next_offset after each
     * successful page, so a new fragment begins from the first page.
     */
    private double offset = 0;

    private ImageView headerBg;

    public static RedpacketFragment newInstance(int lectureId, int redpackId, String avatar, String name, RedpacketInfo redpacketInfo) {

        Bundle args = new Bundle();
        args.putInt("lecture_id", lectureId);
        args.putInt("redpack_id", redpackId);
        args.putString("avatar", avatar);
        args.putString("name", name);
        // Wrapped with Parceler so it fits in the Bundle; onCreate unwraps it with Parcels.unwrap.
        args.putParcelable("redpacketInfo", Parcels.wrap(redpacketInfo));
        RedpacketFragment fragment = new RedpacketFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(true);
        // Style 1 is DialogFragment.STYLE_NO_TITLE; the theme is the check-in dialog style also
        // used by RewardFragment.
        setStyle(1, R.style.base_classroom_checkin_dialog_fragment_style);

        lectureId = getArguments().getInt("lecture_id");
        redpackId = getArguments().getInt("redpack_id");
        // The empty-string defaults apply when a key is missing or holds null, so the Glide load
        // and the "from" text never get null from here.
        avatar = getArguments().getString("avatar", "");
        name = getArguments().getString("name", "");
        redpacketInfo = Parcels.unwrap(getArguments().getParcelable("redpacketInfo"));
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_redpacket, container, false);
        detailLayout = view.findViewById(R.id.redpacket_detail);

        TextView textDetailTitle = view.findViewById(R.id.detail_title);
        ImageView imgDetailAvatar = view.findViewById(R.id.detail_avatar);
        // The default avatar drawable is shown both while loading and on error, so a missing
        // avatar still shows an image.
        Glide.with(getContext())
                .asBitmap()
                .load(avatar)
                .apply(
                        new RequestOptions()
                                .placeholder(R.drawable.placeholder_default_avatar)
                                .error(R.drawable.placeholder_default_avatar)
                )
                .into(imgDetailAvatar);

        TextView textDetailName = view.findViewById(R.id.detail_name);
        TextView textDetailFailMsg = view.findViewById(R.id.detail_fail_msg);
        RelativeLayout detailPanel = view.findViewById(R.id.detail_panel);
        TextView textDetailFee = view.findViewById(R.id.detail_fee);
        TextView textDetailTips = view.findViewById(R.id.detail_tips);
        TextView textDetailJump = view.findViewById(R.id.detail_jump);

        detailLayout.setBackground(ImageUtil.loadDrawable(getContext(), R.drawable.bg_redpacket_detail));
        textDetailName.setText(String.format(getString(R.string.redpacket_from), name));

        // Without info there is nothing to render, so a warning toast is shown and the dialog
        // dismissed. The try block guards that dismiss, and the inflated view is still returned.
        if (redpacketInfo == null) {
            try {
                ToastUtil.showWarning(view.getContext(), "数据出错");
                dismissAllowingStateLoss();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return view;
        }

        // No packet attached: only the failure message is shown, with tips and the jump text
        // hidden. Returning here leaves recyclerView, headerBg and adapter unset; hiding the jump
        // text keeps loadRecords from being reached while they are unset.
        if (redpacketInfo.getRedpack() == null) {
            textDetailTitle.setText(getString(R.string.redpacket_message_default));
            textDetailFailMsg.setVisibility(View.VISIBLE);
            textDetailFailMsg.setText(redpacketInfo.getMsg());
            textDetailTips.setVisibility(View.GONE);
            textDetailJump.setVisibility(View.GONE);
            return view;
        } else if (redpacketInfo.getCode() == 0) {
            detailPanel.setVisibility(View.VISIBLE);
            textDetailFee.setText(String.valueOf(MoneyUtil.formatTwoDecimals((float) redpacketInfo.getFee() / 100)));
            textDetailTips.setVisibility(View.VISIBLE);
        } else {
            textDetailFailMsg.setVisibility(View.VISIBLE);
            textDetailFailMsg.setText(redpacketInfo.getMsg());
            textDetailTips.setVisibility(View.GONE);
        }
        // The title falls back to the default message when the description is empty or null; the
        // list header below uses the same rule.
        textDetailTitle.setText(TextUtils.isEmpty(redpacketInfo.getRedpack().getDescription()) ?
                getString(R.string.redpacket_message_default) : redpacketInfo.getRedpack().getDescription());

        recyclerView = view.findViewById(com.shifang.edu.R.id.recycler_view);

        // The list is filled lazily: nothing is fetched until this tap, which hides the detail and
        // loads the first page at offset 0.
        textDetailJump.setOnClickListener(v -> {
            detailLayout.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            loadRecords();
        });

        // The header is inflated on its own and attached to the adapter below, so it appears as
        // the list's first row.
        View headerView = inflater.inflate(R.layout.redpacket_header, container, false);
        headerBg = headerView.findViewById(R.id.header_bg);
        headerBg.setImageDrawable(ImageUtil.loadDrawable(getContext(), R.drawable.bg_redpacket_list_header));

        TextView headerTitle = headerView.findViewById(R.id.header_title);
        headerTitle.setText(TextUtils.isEmpty(redpacketInfo.getRedpack().getDescription()) ?
                getString(R.string.redpacket_message_default) : redpacketInfo.getRedpack().getDescription());

        ImageView headerAvatar = headerView.findViewById(R.id.header_avatar);
        Glide.with(getContext())
                .asBitmap()
                .load(redpacketInfo.getRedpack().getSender_headimgurl())
                .apply(
                        new RequestOptions()
                                .placeholder(R.drawable.placeholder_default_avatar)
                                .error(R.drawable.placeholder_default_avatar)
                )
                .into(headerAvatar);

        TextView headerName = headerView.findViewById(R.id.header_name);
        headerName.setText(String.format(getString(R.string.redpacket_from), redpacketInfo.getRedpack().getSender_nickname()));

        TextView headerCount = headerView.findViewById(R.id.header_count);
        // The claimed count is total minus available. For example, total 10, available 3 and
        // total_fee 5000 pass 7, 10 and 50.0 to the format string. Here the fee is divided as a
        // double, unlike the float used for the detail fee.
        headerCount.setText(String.format(getString(R.string.redpacket_detail), (redpacketInfo.getRedpack().getTotal_count() - redpacketInfo.getRedpack().getAvailable_count()),
                redpacketInfo.getRedpack().getTotal_count(), (double) redpacketInfo.getRedpack().getTotal_fee() / 100));


        DecorationStyle decorationStyle = new DecorationStyle();
        decorationStyle.startInset = 0;
        recyclerView.addItemDecoration(SimpleItemDecoration.create(getContext(), decorationStyle));

        adapter = new RedpacketListAdapter(redpackets);
        adapter.addHeaderView(headerView);
        // setHeaderAndEmpty(true) keeps the header showing together with the empty view before any
        // records arrive.
        adapter.setHeaderAndEmpty(true);
        LoadMoreView2 loadMoreView = new LoadMoreView2(LoadMoreView2.TYPE_END_GONE);
        adapter.setLoadMoreView(loadMoreView);
        // Later pages come from here: the adapter calls back when the user reaches the end, and
        // loadRecords reuses the offset saved by the previous page.
        adapter.setOnLoadMoreListener(() -> {
            loadRecords();
        }, recyclerView);
        recyclerView.setAdapter(adapter);

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Fetches one page of claim records starting at offset. On success the records are appended,
     * the load-more footer is completed or ended depending on has_more, and offset moves to
     * next_offset. On failure the footer switches to its failed state and offset is left
     * unchanged, so a retry asks for the same page.
     */
    private void loadRecords() {
        HashMap<String, Object> map = new HashMap<>();
        map.put("offset", offset);
        ApiService.getInstance().getRedpacketRecords(lectureId, redpackId, map)
                .subscribe(new ToastDialogObserver<RedpacketListInfo>(getContext(), false) {
                    @Override
                    protected void onResult(RedpacketListInfo info) {
                        RedpacketFragment.this.adapter.addData(info.getRecords());
                        if (info.isHas_more()) {
                            RedpacketFragment.this.adapter.loadMoreComplete();
                        } else {
                            RedpacketFragment.this.adapter.loadMoreEnd();
                        }
                        RedpacketFragment.this.offset = info.getNext_offset();
                    }

                    @Override
                    protected void onFailure(ApiException e) {
                        RedpacketFragment.this.adapter.loadMoreFail();
                    }
                });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // headerBg stays null when onCreateView returned before building the header, which is why
        // both views are checked.
        if (detailLayout != null) {
            detailLayout.setBackground(null);
        }
        if (headerBg != null) {
            headerBg.setImageDrawable(null);
        }
    }
}
