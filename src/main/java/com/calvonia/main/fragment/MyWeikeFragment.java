/*
 * Hosts two fixed tabs, recent study and recent teach, in a ViewPager under a sliding tab strip,
 * below the same status-bar spacer header used on the home tab. The views and the pager are built
 * in onCreateView. Each time the fragment becomes visible to the user, light status-bar mode is
 * cleared on the host activity.
 */
package com.calvonia.main.fragment;

import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.flyco.tablayout.SlidingTabLayout;
import com.calvonia.R;
import com.calvonia.base.fragment.BaseFragment;
import com.calvonia.main.adapter.WeikeFragmentPagerAdapter;
import com.util.StatusBarUtil;
import com.util.display.ScreenUtil;

import java.util.ArrayList;
import java.util.Arrays;

public class MyWeikeFragment extends BaseFragment {

    private ImageView playButton;

    public MyWeikeFragment() {
        setContainerId(R.id.content_layout);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_my_weike, container, false);
        initHeader(root);
        initPager(root);

        return root;
    }

    private void initHeader(View root) {
        View headerStatus = root.findViewById(com.shifang.edu.R.id.status_bar);
        playButton = root.findViewById(R.id.play);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            headerStatus.setVisibility(View.VISIBLE);
            adjustStatusBarHeight(headerStatus);
        } else {
            headerStatus.setVisibility(View.GONE);
        }

        playButton.setOnClickListener(v -> onInitData());
    }

    /**
     * Sets the spacer to ScreenUtil's status-bar height, creating MATCH_PARENT-wide params when
     * none exist and calling setLayoutParams only when the height actually changes.
     */
    private void adjustStatusBarHeight(View view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        int statusBarHeight = ScreenUtil.getStatusBarHeight();
        if (params == null) {
            view.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    statusBarHeight));
        } else {
            if (params.height != statusBarHeight) {
                params.height = statusBarHeight;
                view.setLayoutParams(params);
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    private void initPager(View view) {
        ViewPager viewPager = view.findViewById(R.id.viewPager);
        SlidingTabLayout tabLayout = view.findViewById(R.id.tabLayout);
        ArrayList<Fragment> fragments = new ArrayList<>();
        // Titles come from the my_weike_tab string array in order: entry 0 labels the study page
        // and entry 1 the teach page, matching the order the fragments are added.
        String[] titles = getResources().getStringArray(R.array.my_weike_tab);
        fragments.add(new RecentStudyFragment());
        fragments.add(new RecentTeachFragment());
        WeikeFragmentPagerAdapter pagerAdapter = new WeikeFragmentPagerAdapter(
                getChildFragmentManager(), fragments, Arrays.asList(titles));
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setViewPager(viewPager);
        // The pager always opens on the first tab, the recent-study page.
        viewPager.setCurrentItem(0);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Reacts only to becoming visible, not to being hidden.
        if (getUserVisibleHint()) {
            trackPageShow();
        }
    }

    private void trackPageShow() {
        // getActivity returns null while the fragment is not attached, for example when the
        // visibility hint is set before attach, so the status-bar call is skipped then.
        if (getActivity() != null) {
            StatusBarUtil.clearStatusBarLightMode(getActivity());
        }
    }
}
