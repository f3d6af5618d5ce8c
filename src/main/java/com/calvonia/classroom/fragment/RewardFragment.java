/*
 * Presents a dialog of fixed reward amounts for one target in a lecture and turns a tap into a
 * payment order. newInstance stores the lecture id, target id, nickname, avatar URL and amount
 * list in arguments. onCreateView and submitReward read these straight from getArguments instead
 * of copying them into fields. A tapped amount goes to submitReward, which creates an order on the
 * server, hands the returned parameters to WechatPayManager and then dismisses the dialog.
 */
package com.calvonia.classroom.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.calvonia.R;
import com.calvonia.base.decoration.MarginItemDecoration;
import com.calvonia.base.fragment.BaseDialogFragment;
import com.calvonia.classroom.adapter.RewardAdapter;
import com.calvonia.classroom.session.ServerTime;
import com.calvonia.network.ApiService;
import com.calvonia.network.observer.LoadingObserver;
import com.calvonia.pay.WechatPayManager;
import com.calvonia.pay.model.WechatPayInfo;
import com.util.display.ScreenUtil;
import com.util.image.ImageUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class RewardFragment extends BaseDialogFragment {

    /**
     * Kept only so onDestroy can clear the background set in onCreateView.
     */
    private LinearLayout rewardLayout;

    public static RewardFragment newInstance(int lectureId, int targetId, String nickName, String avatar, ArrayList<Integer> rewards) {

        Bundle args = new Bundle();
        RewardFragment fragment = new RewardFragment();

        args.putInt("lecture_id", lectureId);
        args.putInt("target_id", targetId);
        args.putString("nick_name", nickName);
        args.putString("avatar_url", avatar);
        // Each Integer is one selectable amount. RewardAdapter shows it as a grid cell, and it is
        // passed unchanged as the order fee.
        args.putIntegerArrayList("rewards", rewards);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(true);
        setStyle(1, R.style.base_classroom_checkin_dialog_fragment_style);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_reward, container, false);
        rewardLayout = view.findViewById(R.id.reward_layout);
        rewardLayout.setBackground(ImageUtil.loadDrawable(getContext(), R.drawable.bg_reward));

        ImageView headerAvatar = view.findViewById(R.id.header_avatar);
        // Falls back to the default avatar drawable while loading and when the URL is null or
        // fails to load.
        Glide.with(getContext())
                .asBitmap()
                .load(getArguments().getString("avatar_url"))
                .apply(
                        new RequestOptions()
                                .placeholder(R.drawable.placeholder_default_avatar)
                                .error(R.drawable.placeholder_default_avatar)
                )
                .into(headerAvatar);

        TextView headerName = view.findViewById(R.id.header_name);
        String from = String.format(getString(R.string.reward_from), getArguments().getString("nick_name"));
        headerName.setText(from);

        TextView headerTitle = view.findViewById(R.id.header_title);
        headerTitle.setText("赞赏是一种美德");

        RecyclerView recyclerView = view.findViewById(com.shifang.edu.R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(MarginItemDecoration.createUniform(ScreenUtil.dp2px(5.0F)));
        ((GridLayoutManager) recyclerView.getLayoutManager()).setSpanCount(3);
        RewardAdapter adapter = new RewardAdapter(getArguments().getIntegerArrayList("rewards"));
        adapter.setOnItemClickListener((quickAdapter, view1, position) -> {
            // getItem returns the Integer in the tapped cell; unboxing it gives the fee sent with
            // the order.
            submitReward((int) adapter.getItem(position));
        });
        recyclerView.setAdapter(adapter);

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        rewardLayout.setBackground(null);
    }

    /**
     * Builds the order request: product "reward", trade type APP, the target and lecture from
     * arguments, the chosen fee, and the current server time as ts. count and description are sent
     * as empty strings.
     */
    private void submitReward(int fee) {

        HashMap<String, Object> map = new HashMap<>();
        map.put("trade_type", "APP");
        map.put("count", "");
        map.put("description", "");
        map.put("product", "reward");
        map.put("target", getArguments().getInt("target_id"));
        map.put("fee", fee);
        map.put("lecture_id", getArguments().getInt("lecture_id"));
        map.put("ts", ServerTime.formatServerTime());

        // On success, payment starts with the returned params, tagged "reward" and the lecture id
        // (or -1 if absent). The dialog then closes without waiting for the payment outcome.
        // Failures go through LoadingObserver's default handling, since no failure method is
        // overridden here.
        ApiService.getInstance().createOrder(map)
                .subscribe(new LoadingObserver<WechatPayInfo>(getContext(), false) {
                    @Override
                    protected void onResult(WechatPayInfo info) {
                        WechatPayManager.getInstance().pay(info.getParams(), "reward", RewardFragment.this.getArguments().getInt("lecture_id", -1));
                        RewardFragment.this.dismissAllowingStateLoss();
                    }
                });
    }
}
