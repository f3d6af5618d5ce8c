/*
 * Shows a live lecture's newest comments as a short overlay, with a popularity count, a show/hide
 * toggle and a link to the full comment screen. Main-thread bus events of type TaggedValueBox
 * drive it: index 7 or 275 adds a comment, 8 removes one by id, 9 sets popularity and 16 updates
 * whether commenting is allowed. Each handler drops events whose lecture id differs from this
 * fragment's. The messages list is shared with the adapter and kept at no more than maxVisible
 * entries by dropping the oldest.
 */
package com.calvonia.classroom.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvonia.R;
import com.calvonia.base.event.TaggedValueBox;
import com.calvonia.base.fragment.BaseFragment;
import com.calvonia.classroom.activity.DanmakuActivity;
import com.calvonia.classroom.adapter.DanmakuAdapter;
import com.calvonia.classroom.model.DiscussMsg;
import com.calvonia.classroom.model.Option;
import com.util.string.GsonKit;
import com.widget.NoEventRecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.parceler.Parcels;

public class DanmakuFragment extends BaseFragment implements View.OnClickListener {

    private NoEventRecyclerView danmakuList;
    private RelativeLayout toggleLayout;
    private LinearLayout toggleContainer;
    private TextView popularityView;
    private TextView toggleButton;

    private boolean isRelay;
    private boolean isManager;
    private boolean isGuest;
    private boolean isAllowComment;
    private int lectureId;
    private int liveroomId;
    private int popular;

    private DanmakuAdapter adapter;
    private List<DiscussMsg> messages = new ArrayList<>();
    /**
     * Cap on shown comments. Once the list holds 5, each new comment first removes index 0.
     */
    private int maxVisible = 5;

    public static DanmakuFragment newInstance(int lectureId,
                                              int liveroomId,
                                              boolean isRelay,
                                              boolean isManager,
                                              boolean isGuest,
                                              boolean isAllowComment,
                                              int popular) {
        DanmakuFragment fragment = new DanmakuFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("isRelay", isRelay);
        bundle.putInt("lectureId", lectureId);
        bundle.putInt("liveroomId", liveroomId);
        bundle.putBoolean("isManager", isManager);
        bundle.putBoolean("isGuest", isGuest);
        bundle.putBoolean("isAllowComment", isAllowComment);
        bundle.putInt("popular", popular);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every flag defaults to false and every number to 0 when its key is missing.
        isRelay = getArguments().getBoolean("isRelay", false);
        isManager = getArguments().getBoolean("isManager", false);
        isGuest = getArguments().getBoolean("isGuest", false);
        isAllowComment = getArguments().getBoolean("isAllowComment", false);
        lectureId = getArguments().getInt("lectureId", 0);
        liveroomId = getArguments().getInt("liveroomId", 0);
        popular = getArguments().getInt("popular", 0);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_danmaku, container, false);
        danmakuList = view.findViewById(com.shifang.edu.R.id.recyclerView);
        adapter = new DanmakuAdapter(messages);
        adapter.openLoadAnimation(3);
        danmakuList.setAdapter(adapter);

        toggleLayout = view.findViewById(R.id.rlDanmakuToggleLayout);
        toggleContainer = view.findViewById(R.id.llDanmakuToggleLayout);
        popularityView = view.findViewById(R.id.tvDanmakuPopularity);
        toggleButton = view.findViewById(R.id.tvDanmakuToggle);

        toggleContainer.setOnClickListener(this);
        toggleButton.setOnClickListener(this);
        // A tap on any item child opens the full comment screen with the current flags.
        // isAllowComment may have been changed by an option event since creation.
        adapter.setOnItemChildClickListener((adapter, view1, position) -> DanmakuActivity.start(getContext(), lectureId, liveroomId, isRelay, isManager, isGuest, isAllowComment));
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Shows the initial popularity from the arguments. updatePopularity overwrites it later.
        popularityView.setText(String.valueOf(popular));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.llDanmakuToggleLayout:
                DanmakuActivity.start(getContext(), lectureId, liveroomId, isRelay, isManager, isGuest, isAllowComment);
                break;
            case R.id.tvDanmakuToggle:
                toggleDanmakuList();
                break;
        }
    }

    private void toggleDanmakuList() {
        // Hiding collapses both the list and the entry row and sets the button to the comment
        // label. Showing restores both views and sets the button to the close label.
        if (danmakuList.getVisibility() == View.VISIBLE) {
            danmakuList.setVisibility(View.GONE);
            toggleContainer.setVisibility(View.GONE);
            toggleButton.setText(getString(R.string.short_comment));
        } else {
            danmakuList.setVisibility(View.VISIBLE);
            toggleContainer.setVisibility(View.VISIBLE);
            toggleButton.setText(getString(R.string.short_close));
        }
    }

    public boolean isDanmakuVisible() {
        // Returns false until the view has been created.
        return danmakuList != null && danmakuList.getVisibility() == View.VISIBLE;
    }

    public void setDanmakuPosition(int position) {

    }

    private void addDanmaku(Bundle data) {
        // A null bundle gives -1, so the event is dropped unless this fragment's lecture id is
        // also -1.
        final int lectureId = data == null ? -1 : data.getInt("lecture_id");
        String danmakuItem = data == null ? null : data.getString("danmaku");
        // The comment arrives as JSON and is parsed into a DiscussMsg. A missing string leaves it
        // null, and the event is then dropped below.
        DiscussMsg danmaku = danmakuItem == null ? null : GsonKit.jsonToBean(danmakuItem, DiscussMsg.class);
        if (this.lectureId != lectureId) {
            return;
        }
        if (danmaku == null) {
            return;
        }

        // Example: with 5 messages, 5 > 4 is true, so scrolling stops, the oldest is removed and
        // the new one is appended, leaving 5.
        if (messages.size() > maxVisible - 1) {
            danmakuList.stopScroll();
            messages.remove(0);
            messages.add(danmaku);
        } else {
            messages.add(danmaku);
        }
        // Hands the same list back to the adapter to refresh it, then scrolls to the newest entry.
        adapter.setNewData(messages);
        danmakuList.scrollToPosition(messages.size() - 1);
    }

    private void removeDanmaku(Bundle data) {
        final int lectureId = data == null ? -1 : data.getInt("lecture_id");
        final int danmakuId = data == null ? -1 : data.getInt("danmaku_id");
        if (this.lectureId != lectureId) {
            return;
        }
        // getInt returns 0 for a missing key, so the -1 check only catches a null bundle.
        if (danmakuId == -1) {
            return;
        }
        int count = messages.size();
        // Searches from the newest entry and removes only the first match. adapter.remove drops
        // the item from the adapter's data list, which is messages.
        for (int i = count - 1; i >= 0; i--) {
            DiscussMsg danmaku = messages.get(i);
            if (danmakuId == danmaku.getId()) {
                danmakuList.stopScroll();
                adapter.remove(i);
                break;
            }
        }
    }

    private void updatePopularity(Bundle data) {
        final int lectureId = data == null ? -1 : data.getInt("lecture_id");
        // As with the id, a missing key reads as 0 here and is shown. Only a null bundle yields
        // -1.
        final int popular = data == null ? -1 : data.getInt("popular");
        if (this.lectureId != lectureId) {
            return;
        }
        if (popular == -1) {
            return;
        }
        popularityView.setText(String.valueOf(popular));
    }

    private void updateOption(Bundle data) {
        // Here a missing key defaults to -1, so an event without a lecture id is dropped unless
        // this fragment's id is -1.
        final int lectureId = data == null ? -1 : data.getInt("lecture_id", -1);
        // The Option travels wrapped as a Parcelable and is unwrapped with Parceler.
        Option option = data == null ? null : (Option) Parcels.unwrap(data.getParcelable("set_option"));
        if (this.lectureId != lectureId) {
            return;
        }
        if (option == null) {
            return;
        }
        // Only the discussion flag is taken. It is passed to later DanmakuActivity.start calls.
        isAllowComment = option.isCan_discuss();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(TaggedValueBox valueBox) {
        // Events with any other index are ignored. Each handled value is cast to a Bundle.
        switch (valueBox.getIndex()) {
            case 7:
            case 275:
                addDanmaku((Bundle) valueBox.getValue());
                break;
            case 8:
                removeDanmaku((Bundle) valueBox.getValue());
                break;
            case 9:
                updatePopularity((Bundle) valueBox.getValue());
                break;
            case 16:
                updateOption((Bundle) valueBox.getValue());
                break;
        }
    }

}
