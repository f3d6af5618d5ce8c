/*
 * Shows a classroom's teaching materials as swipeable tabs with a shared manage button that puts
 * the visible tab into delete mode. onCreate reads the lecture, live room and mode from the
 * intent, then setupPages builds one BaseMaterialFragment per tab in a fixed order, with titles in
 * a parallel list. The fragments list is indexed like the ViewPager, so the current item selects
 * the fragment that setDeleteMode notifies. Delete mode is left by tapping the button again, by
 * pressing back, or by turning to another page.
 */
package com.calvonia.classroom.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.flyco.tablayout.SlidingTabLayout;
import com.calvonia.R;
import com.calvonia.base.activity.BaseActivity;
import com.calvonia.classroom.fragment.BaseMaterialFragment;
import com.calvonia.classroom.fragment.MaterialAllFragment;
import com.calvonia.classroom.fragment.MaterialChoiceFragment;
import com.calvonia.classroom.fragment.MaterialFilesFragment;
import com.calvonia.classroom.fragment.MaterialMusicFragment;
import com.calvonia.classroom.fragment.MaterialVideoFragment;
import com.calvonia.main.adapter.WeikeFragmentPagerAdapter;
import com.widget.toolbar.ToolbarConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * 材料库: the teacher's materials for a classroom, one tab per kind (images, videos, music, choice
 * questions, files), each a BaseMaterialFragment that uploads, picks and sends its materials. The
 * toolbar switch puts the current tab into delete mode. A live video lecture (mode "live_v") gets
 * only the kinds it can send: images, choice questions and files.
 */
public class MaterialActivity extends BaseActivity {

    /**
     * Both default to 0 when the extra is missing; every tab gets lectureId, but only the video
     * tab gets liveroomId.
     */
    private int lectureId;
    private int liveroomId;
    /**
     * Null when opened through either overload without a mode parameter, which gives all five
     * tabs.
     */
    private String mode;

    private ViewPager viewPager;
    private TextView manageView;
    /**
     * Filled once by setupPages; index i is also ViewPager page i, and every element is cast to
     * BaseMaterialFragment when delete mode changes.
     */
    private final List<Fragment> fragments = new ArrayList<>();
    /**
     * True while the current tab shows delete controls; it is cleared by the manage button, back,
     * or a page change.
     */
    private boolean deleteMode;

    /**
     * Opened from a fragment, so the result comes back to that fragment's onActivityResult rather
     * than to its activity.
     */
    public static void startForResult(Fragment fragment, int lectureId, int liveroomId, String lectureName, int requestCode) {
        fragment.startActivityForResult(newIntent(fragment.getContext(), lectureId, liveroomId, lectureName, null), requestCode);
    }

    public static void startForResult(Activity activity, int lectureId, int liveroomId, String lectureName, int requestCode) {
        activity.startActivityForResult(newIntent(activity, lectureId, liveroomId, lectureName, null), requestCode);
    }

    public static void startForResult(Activity activity, int lectureId, int liveroomId, String lectureName, String mode, int requestCode) {
        activity.startActivityForResult(newIntent(activity, lectureId, liveroomId, lectureName, mode), requestCode);
    }

    /**
     * Packs the keys that onCreate reads back; a null mode stays null there.
     */
    private static Intent newIntent(Context context, int lectureId, int liveroomId, String lectureName, String mode) {
        Intent intent = new Intent(context, MaterialActivity.class);
        intent.putExtra("lectureId", lectureId);
        intent.putExtra("liveroomId", liveroomId);
        intent.putExtra("lectureName", lectureName);
        intent.putExtra("mode", mode);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_material);
        lectureId = getIntent().getIntExtra("lectureId", 0);
        liveroomId = getIntent().getIntExtra("liveroomId", 0);
        mode = getIntent().getStringExtra("mode");

        ToolbarConfig config = new ToolbarConfig();
        config.titleResId = R.string.classroom_action_title_material;
        config.backEnabled = true;
        setToolBar(R.id.toolbar, config);

        manageView = findView(R.id.tv_manage);
        // Each tap flips the current state, so the same button both enters and leaves delete mode.
        manageView.setOnClickListener(v -> setDeleteMode(!deleteMode));
        setupPages();
    }

    private boolean isLiveVideo() {
        return "live_v".equals(mode);
    }

    private void setupPages() {
        viewPager = findView(R.id.viewPager);
        SlidingTabLayout tabLayout = findView(R.id.tabLayout);
        List<String> titles = new ArrayList<>();
        // Tab order decides page positions: normally 0 image, 1 video, 2 music, 3 choice, 4 file;
        // with "live_v", 0 image, 1 choice, 2 file.
        fragments.add(MaterialAllFragment.newInstance(lectureId));
        titles.add(getString(R.string.classroom_material_tab_image));
        if (!isLiveVideo()) {
            fragments.add(MaterialVideoFragment.newInstance(lectureId, liveroomId));
            titles.add(getString(R.string.classroom_material_tab_video));
            fragments.add(MaterialMusicFragment.newInstance(lectureId));
            titles.add(getString(R.string.classroom_material_tab_music));
        }
        fragments.add(MaterialChoiceFragment.newInstance(lectureId));
        titles.add(getString(R.string.classroom_material_tab_choice));
        fragments.add(MaterialFilesFragment.create(lectureId));
        titles.add(getString(R.string.classroom_material_tab_file));

        // A limit equal to the page count keeps every tab's fragment created after it is first
        // shown instead of destroying it when it is swiped away.
        viewPager.setOffscreenPageLimit(fragments.size());
        viewPager.setAdapter(new WeikeFragmentPagerAdapter(getSupportFragmentManager(), fragments, titles));
        tabLayout.setViewPager(viewPager);
        // Delete mode belongs to one tab; turning the page leaves it.
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // The page just selected is never told anything, because only the page being left
                // could have been in delete mode; each other page is switched off.
                if (deleteMode) {
                    for (int i = 0; i < fragments.size(); i++) {
                        if (i != position) {
                            ((BaseMaterialFragment) fragments.get(i)).onMaterialChanged(i, false);
                        }
                    }
                    // Sets the flag and label directly instead of calling setDeleteMode, which
                    // would notify the newly selected page.
                    deleteMode = false;
                    manageView.setText(R.string.classroom_material_manage);
                }
            }
        });
    }

    /**
     * Only the visible fragment is told, with its own position; the button label shows "done"
     * while deleting and "manage" otherwise.
     */
    private void setDeleteMode(boolean deleteMode) {
        this.deleteMode = deleteMode;
        manageView.setText(deleteMode ? R.string.classroom_ppt_delete_done : R.string.classroom_material_manage);
        int current = viewPager.getCurrentItem();
        ((BaseMaterialFragment) fragments.get(current)).onMaterialChanged(current, deleteMode);
    }

    @Override
    public void onBackPressed() {
        // Back first leaves delete mode and only closes the screen on a second press.
        if (deleteMode) {
            setDeleteMode(false);
            return;
        }
        super.onBackPressed();
    }

    @Override
    public boolean needShowMediaControl() {
        return false;
    }
}
