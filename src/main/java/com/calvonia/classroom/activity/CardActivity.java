/*
 * Lists the cards pushed into a classroom, in three tabs. start puts the lecture id into the
 * intent, and onCreate reads it back before building the toolbar and pages. setupPages then makes
 * one CardListFragment per card type for that lecture and binds them to a ViewPager whose tabs
 * show titles from a string array.
 */
package com.calvonia.classroom.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;

import com.flyco.tablayout.SlidingTabLayout;
import com.calvonia.R;
import com.calvonia.base.activity.BaseActivity;
import com.calvonia.classroom.fragment.CardListFragment;
import com.calvonia.main.adapter.WeikeFragmentPagerAdapter;
import com.widget.toolbar.ToolbarConfig;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * 课堂推荐栏管理: the cards a teacher has pushed into a classroom, one tab each for series
 * (channel), lecture and live room cards, where a card can be taken down again.
 */
public class CardActivity extends BaseActivity {

    private int lectureId;

    public static void start(Context context, int lectureId) {
        Intent intent = new Intent(context, CardActivity.class);
        intent.putExtra("lectureId", lectureId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_classroom_card);
        // getIntExtra gives 0 when the extra is absent, though start always puts it.
        lectureId = getIntent().getIntExtra("lectureId", 0);

        ToolbarConfig config = new ToolbarConfig();
        config.titleResId = R.string.classroom_card_title;
        config.backEnabled = true;
        setToolBar(R.id.toolbar, config);

        // Must run after lectureId is read, because every fragment is created with it.
        setupPages();
    }

    /**
     * The tab titles follow the card types of CardListFragment: 1 channel, 2 lecture, 3 live room.
     */
    private void setupPages() {
        ViewPager viewPager = findView(R.id.viewPager);
        SlidingTabLayout tabLayout = findView(R.id.tabLayout);
        ArrayList<Fragment> fragments = new ArrayList<>();
        fragments.add(CardListFragment.newInstance(lectureId, 1));
        fragments.add(CardListFragment.newInstance(lectureId, 2));
        fragments.add(CardListFragment.newInstance(lectureId, 3));
        // The titles follow the same order as the fragments added above, so the array order must
        // stay channel, lecture, live room.
        String[] titles = getResources().getStringArray(R.array.classroom_card_tab);
        viewPager.setAdapter(new WeikeFragmentPagerAdapter(getSupportFragmentManager(), fragments, Arrays.asList(titles)));
        // Called after setAdapter, since the tab layout builds its tabs from the pager's adapter.
        tabLayout.setViewPager(viewPager);
    }

    @Override
    public boolean needShowMediaControl() {
        return false;
    }
}
