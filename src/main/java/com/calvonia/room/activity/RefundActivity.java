/*
 * Shows a live room's refunds in two swipeable tabs, each a RefundFragment built with tab type 1
 * or 2 and the room id. onCreate validates the room id from the intent and finishes at once when
 * it is missing or non-positive. Otherwise it builds the toolbar and the pager. When the first tab
 * reports a change, the second tab reloads. Leaving by back always returns RESULT_OK.
 */
package com.calvonia.room.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;

import com.flyco.tablayout.SlidingTabLayout;
import com.calvonia.R;
import com.calvonia.base.activity.BaseActivity;
import com.calvonia.main.adapter.WeikeFragmentPagerAdapter;
import com.calvonia.room.fragment.RefundFragment;
import com.calvonia.room.model.LiveroomRoleModel;
import com.util.toast.ToastUtil;
import com.widget.toolbar.ToolbarConfig;

import java.util.ArrayList;
import java.util.Arrays;

public class RefundActivity extends BaseActivity {
    private int liveroomId;

    /**
     * Passes the caller's sub-manager flag, while the other overload passes needRequest instead.
     * Both store the id under "liveroomId", the key parseIntent reads.
     */
    public static void startForResult(Activity context, int liveroomId, @NonNull LiveroomRoleModel roleModel, int
            requestCode) {
        Intent intent = new Intent(context, RefundActivity.class);
        intent.putExtra("liveroomId", liveroomId);
        intent.putExtra("isSubManager", roleModel.isIs_sub_manager());
        context.startActivityForResult(intent, requestCode);
    }

    public static void startForResult(Activity context, int liveroomId, int requestCode) {
        Intent intent = new Intent(context, RefundActivity.class);
        intent.putExtra("liveroomId", liveroomId);
        intent.putExtra("needRequest", true);
        context.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_refund);
        // parseIntent shows its own toast, so onCreate only finishes and skips view setup.
        if (!parseIntent()) {
            finish();
            return;
        }
        initViews();
    }

    private boolean parseIntent() {
        if (getIntent() == null) {
            ToastUtil.showError(this, getString(R.string.intent_is_null));
            return false;
        }
        liveroomId = getIntent().getIntExtra("liveroomId", 0);
        if (liveroomId <= 0) {
            ToastUtil.showWarning(this, getString(R.string.liveroom_id_invalid, liveroomId));
            return false;
        }
        return true;
    }

    private void initViews() {
        initToolbar();
        initPager();
    }

    private void initToolbar() {
        ToolbarConfig config = new ToolbarConfig();
        config.titleResId = R.string.refund;
        config.backEnabled = true;
        setToolBar(R.id.toolbar, config);
    }

    private void initPager() {
        ViewPager viewPager = findView(R.id.viewPager);
        SlidingTabLayout tabLayout = findView(R.id.tabLayout);
        ArrayList<Fragment> fragments = new ArrayList<>();

        // Titles from refund_tab pair with the fragments by position, so the array order must
        // match type 1 then type 2.
        String[] tabTitles = getResources().getStringArray(R.array.refund_tab);
        RefundFragment tab1 = RefundFragment.newInstance(1, liveroomId);
        // Declared final so the first tab's listener can reload it.
        final RefundFragment tab2 = RefundFragment.newInstance(2, liveroomId);

        tab1.setRefundListener(new RefundFragment.RefundChangeListener() {
            @Override
            public void onRefundChanged() {
                tab2.reload();
            }
        });

        fragments.add(tab1);
        fragments.add(tab2);
        viewPager.setAdapter(new WeikeFragmentPagerAdapter(getSupportFragmentManager(), fragments, Arrays.asList
                (tabTitles)));
        tabLayout.setViewPager(viewPager);
    }

    @Override
    public void onBackPressed() {
        // Always sets RESULT_OK, so the caller gets the same result whether or not anything
        // changed.
        setResult(RESULT_OK);
        super.onBackPressed();
    }

    @Override
    public boolean needShowMediaControl() {
        return false;
    }
}
