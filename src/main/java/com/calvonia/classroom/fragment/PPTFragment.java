/*
 * Shows a lecture's slides in a swipeable pager and keeps them in step with slide events arriving
 * on the event bus. The list is fetched once after the activity is created. For a manager or guest
 * in a non-relay lecture, each selected page is reported to the server through selectPpt, and the
 * page's image and counter update only when that call succeeds; other viewers just render the
 * page. Events tagged 17 to 21 and 274 jump to, add, move or remove slides, and each handler first
 * checks that the event's lecture_id matches this lecture. The shared fields currentIndex,
 * skipNextSelect and awaitingSync decide whether a page selection is reported or only displayed.
 */
package com.calvonia.classroom.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvonia.R;
import com.calvonia.base.event.TaggedValueBox;
import com.calvonia.classroom.activity.ClassroomActivity;
import com.calvonia.classroom.model.PPT;
import com.calvonia.classroom.model.PPTS;
import com.calvonia.config.preference.PreferenceHelper;
import com.calvonia.main.fragment.NoteInputPopup;
import com.calvonia.network.ApiService;
import com.calvonia.network.exception.ApiException;
import com.calvonia.network.observer.ToastDialogObserver;
import com.calvonia.player.BgPlayerHelper;
import com.calvonia.room.transformer.ScaleInTransformer;
import com.calvonia.util.ViewUtilsKt;
import com.util.display.ScreenUtil;
import com.util.toast.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.jetbrains.annotations.NotNull;
import org.parceler.Parcels;

/**
 * Handles both arrow taps through onClick; the page-change and touch listeners are fields further
 * down.
 */
public class PPTFragment extends BaseMediaFragment implements View.OnClickListener {

    private View rootView;
    private TextView countText;
    private ImageView leftArrow;
    private ImageView rightArrow;
    private TextView addOrNoteButton;
    private ViewPager viewPager;

    private PPTPagerAdapter pagerAdapter;
    /**
     * In a relay lecture the arrows are GONE, arrow navigation only shows a warning, and no page
     * selection is ever reported.
     */
    private boolean isRelay;
    private int lectureId;
    private boolean isGuest;
    private boolean isManager;

    /**
     * Also the adapter's backing list. It is mutated in place, so each change must be followed by
     * pagerAdapter.notifyDataSetChanged().
     */
    private List<PPT> pptList = new ArrayList<>();
    /**
     * Index of the slide being shown. The arrows compute their target from it, not from
     * viewPager.getCurrentItem(). loadPageImage sets it when a page renders, and scrollToPpt,
     * handlePptAdded and handlePptMoved set it ahead of time.
     */
    private int currentIndex = 0;
    private String liveroomName;
    private String liveroomAvatar;
    // when set, the next page selection only updates the view without reporting it
    private boolean skipNextSelect;
    // set while the pager follows a pushed page; cleared by user interaction
    private AtomicBoolean awaitingSync = new AtomicBoolean(false);

    /**
     * Can be set before the view exists; onCreateView then applies it through
     * updateMediaVisibility.
     */
    private boolean mediaShown = false;

    /**
     * The keys written here are read back in onCreate. An absent lectureId reads as 0 there.
     */
    public static PPTFragment newInstance(int lectureId, boolean isRelay, boolean isManager, boolean isGuest, String liveroomName, String liveroomAvatar) {
        PPTFragment fragment = new PPTFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("lectureId", lectureId);
        bundle.putBoolean("isRelay", isRelay);
        bundle.putBoolean("isManager", isManager);
        bundle.putBoolean("isGuest", isGuest);
        bundle.putString("liveroom_name", liveroomName);
        bundle.putString("liveroom_avatar", liveroomAvatar);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getView() != null) {
            getView().setBackgroundColor(Color.TRANSPARENT);
        }
        // Expects arguments to be present, as they are when the fragment is built through
        // newInstance.
        lectureId = getArguments().getInt("lectureId", 0);
        isRelay = getArguments().getBoolean("isRelay", false);
        isManager = getArguments().getBoolean("isManager", false);
        isGuest = getArguments().getBoolean("isGuest", false);
        liveroomName = getArguments().getString("liveroom_name");
        liveroomAvatar = getArguments().getString("liveroom_avatar");
    }

    /**
     * Shows or hides each arrow for the page just selected. For example, with 5 slides and
     * position 4 the left arrow becomes visible and the right one invisible. When position is past
     * the end, the right arrow is left as it is.
     */
    private void updateArrowVisibility(int position) {
        // && binds tighter than ||, so this reads (!isManager && !isGuest) || isRelay, matching
        // the cases where onCreateView makes the arrows GONE.
        if (!isManager && !isGuest || isRelay) {
            return;
        }
        if (position == 0) {
            if (leftArrow.getVisibility() == View.VISIBLE) {
                leftArrow.setVisibility(View.INVISIBLE);
            }
        } else {
            if (leftArrow.getVisibility() != View.VISIBLE) {
                leftArrow.setVisibility(View.VISIBLE);
            }
        }
        if (position == pptList.size() - 1) {
            if (rightArrow.getVisibility() == View.VISIBLE) {
                rightArrow.setVisibility(View.INVISIBLE);
            }
        } else if (position < pptList.size()) {
            if (rightArrow.getVisibility() != View.VISIBLE) {
                rightArrow.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Uses the views set in onCreateView, so it expects that method to have run.
        leftArrow.setImageDrawable(null);
        rightArrow.setImageDrawable(null);
        viewPager.removeOnPageChangeListener(pageChangeListener);
    }

    /**
     * Public entry point for the host. It stores the flag even when there is no view yet, so it
     * can be applied later.
     */
    public void setMediaShown(boolean show) {
        this.mediaShown = show;
        updateMediaVisibility();
    }

    /**
     * Toggles only between VISIBLE and INVISIBLE; a root view that is GONE is left untouched.
     */
    private void updateMediaVisibility() {
        if (mediaShown && rootView != null && rootView.getVisibility() == View.INVISIBLE) {
            rootView.setVisibility(View.VISIBLE);
        } else if (!mediaShown && rootView != null && rootView.getVisibility() == View.VISIBLE) {
            rootView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loading starts here, after onCreateView, so pagerAdapter and the controls already exist
        // when the response callback uses them.
        loadData();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ppt_left:
                // An arrow tap ends following a pushed page, so the selection that results is
                // reported.
                awaitingSync.compareAndSet(true, false);
                goToPrevious();
                break;
            case R.id.ppt_right:
                awaitingSync.compareAndSet(true, false);
                goToNext();
                break;
        }
    }

    private void loadData() {
        requestPptList();
    }

    /**
     * Replaces the list contents with the server's slides. On failure the list stays as it was.
     */
    private void requestPptList() {
        HashMap<String, Object> params = new HashMap<>();
        ApiService.getInstance().getPpts(lectureId, params).subscribe(new ToastDialogObserver<PPTS>(getContext()) {
            @Override
            protected void onResult(PPTS pptList) {
                PPTFragment.this.pptList.clear();
                if (pptList.getPpts() != null && pptList.getPpts().size() > 0) {
                    PPTFragment.this.pptList.addAll(pptList.getPpts());
                } else {
                    // With no slides, posts tag 24 carrying this lecture_id and media_show_hide
                    // set to false.
                    Bundle bundle = new Bundle();
                    bundle.putInt("lecture_id", lectureId);
                    bundle.putBoolean("media_show_hide", false);
                    org.greenrobot.eventbus.EventBus.getDefault().post(new TaggedValueBox(24, bundle));
                }
                // Called even when the list is now empty, so the pager drops its old pages.
                pagerAdapter.notifyDataSetChanged();
                refreshControls();
            }

            @Override
            protected void onFailure(ApiException e) {

            }
        });
    }

    /**
     * Only ever hides arrows; showing them is left to onCreateView and updateArrowVisibility. With
     * 3 slides and currentIndex 1, neither arrow is touched here. It also asks the activity to
     * show its add-slide control when the list is empty, and to hide it otherwise.
     */
    private void refreshControls() {
        int size = pptList.size();
        // The left arrow is hidden while the first slide is shown or there is nothing to page to; the
        // right arrow is hidden only when there is nothing to page to (fewer than 2 slides).
        if (currentIndex == 0 || size < 2) {
            leftArrow.setVisibility(View.INVISIBLE);
        }
        if (size < 2) {
            rightArrow.setVisibility(View.INVISIBLE);
        }
        countText.setVisibility(size == 0 ? View.INVISIBLE : View.VISIBLE);
        addOrNoteButton.setVisibility(size == 0 ? View.INVISIBLE : View.VISIBLE);

        if (getActivity() != null && getActivity() instanceof ClassroomActivity) {
            if (size == 0) {
                ((ClassroomActivity) getActivity()).showAddPPT();
            } else {
                ((ClassroomActivity) getActivity()).hideAddPPT();
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_ppt, container, false);
        countText = rootView.findViewById(R.id.ppt_count);
        leftArrow = rootView.findViewById(R.id.ppt_left);
        leftArrow.setImageDrawable(getResources().getDrawable(R.drawable.ic_ppt_left));
        rightArrow = rootView.findViewById(R.id.ppt_right);
        rightArrow.setImageDrawable(getResources().getDrawable(R.drawable.ic_ppt_right));
        addOrNoteButton = rootView.findViewById(R.id.ppt_add_or_note);
        // Managers and guests get a button that opens the activity's slide picker. Everyone else
        // gets a note button that quotes the current slide.
        if (isManager || isGuest) {
            addOrNoteButton.setOnClickListener(v -> {
                if (getActivity() != null && getActivity() instanceof ClassroomActivity) {
                    ((ClassroomActivity) getActivity()).startToPPT(PPTFragment.this);
                }
            });
        } else {
            addOrNoteButton.setText("引用到笔记");
            addOrNoteButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_take_note_ppt, 0, 0, 0);
            addOrNoteButton.setOnClickListener(v -> {
                if (getActivity() != null && getActivity() instanceof ClassroomActivity) {
                    // Quotes the slide at the pager's current item, which can differ from
                    // currentIndex while an image is still loading.
                    if (viewPager.getAdapter() != null && !pptList.isEmpty()) {
                        showTakeNoteDialog(pptList.get(viewPager.getCurrentItem()));
                    }
                }
            });
        }
        viewPager = rootView.findViewById(R.id.viewPager);
        pagerAdapter = new PPTPagerAdapter();
        viewPager.setPageMargin(ScreenUtil.dp2px(7.0F));
        viewPager.setAdapter(pagerAdapter);
        // Keeping two pages on each side attached lets loadPageImage find neighbouring pages by
        // tag.
        viewPager.setOffscreenPageLimit(2);
        viewPager.addOnPageChangeListener(pageChangeListener);
        viewPager.setOnTouchListener(touchListener);
        ViewUtilsKt.setAspectRatio16x9ByPpt(viewPager);
        viewPager.setPageTransformer(true, new ScaleInTransformer());
        // Initial arrow state: visible only for a manager or guest outside a relay.
        if (isManager || isGuest) {
            if (isRelay) {
                leftArrow.setVisibility(View.GONE);
                rightArrow.setVisibility(View.GONE);
            } else {
                leftArrow.setVisibility(View.VISIBLE);
                rightArrow.setVisibility(View.VISIBLE);
            }
        } else {
            leftArrow.setVisibility(View.GONE);
            rightArrow.setVisibility(View.GONE);
        }
        leftArrow.setOnClickListener(this);
        rightArrow.setOnClickListener(this);
        // Applies a mediaShown value that was set before the view existed.
        updateMediaVisibility();
        return rootView;
    }

    /**
     * After a save, the first save ever shows the activity's first-note guide once (the flag is
     * kept in preferences); later saves show a success toast. The callback has to return a value,
     * hence the null.
     */
    private void showTakeNoteDialog(PPT ppt) {
        if (getActivity() == null) return;
        NoteInputPopup popup = new NoteInputPopup(getActivity(),
                (ViewGroup) getActivity().findViewById(R.id.root_layout),
                lectureId, () -> {
            if (PreferenceHelper.getBoolean("key_first_take_note", true)) {
                PreferenceHelper.putBoolean("key_first_take_note", false);
                ((ClassroomActivity) getActivity()).showFirstTakeNote();
            } else {
                ToastUtil.showSuccess(getActivity(), "笔记保存成功");
            }
            return null;
        });
        popup.show(null, null, ppt,
                liveroomName, liveroomAvatar,
                "nt_show_from_ppt");
    }

    /**
     * Steps back from currentIndex. setCurrentItem then fires onPageSelected, which reports the
     * page. When currentIndex is 0, pos becomes -1 and only the first-slide warning is shown.
     */
    private void goToPrevious() {
        if (getContext() == null) return;
        if (pptList == null || pptList.size() == 0) return;

        if (isRelay) {
            ToastUtil.showWarning(getContext(), getString(R.string.relay_course_cannot_operate_ppt));
            return;
        }

        int pos = currentIndex - 1;
        if (pos < 0) {
            ToastUtil.showWarning(getContext(), getString(R.string.reach_first_ppt));
            return;
        }

        viewPager.setCurrentItem(pos);
    }

    /**
     * Mirror of goToPrevious. With 4 slides and currentIndex 3, pos becomes 4 and the last-slide
     * warning is shown instead of a move.
     */
    private void goToNext() {
        if (getContext() == null) return;
        if (pptList == null || pptList.size() == 0) return;

        if (isRelay) {
            ToastUtil.showWarning(getContext(), getString(R.string.relay_course_cannot_operate_ppt));
            return;
        }

        int pos = currentIndex + 1;
        if (pos >= pptList.size()) {
            ToastUtil.showWarning(getContext(), getString(R.string.reach_last_ppt));
            return;
        }

        viewPager.setCurrentItem(pos);
    }

    /**
     * Reports the selected slide id to the server. Only on success does showPage render the image
     * and update the counter and currentIndex; on failure the counter and currentIndex stay on the
     * previous slide.
     */
    private void recordPageView(final int position) {
        if (position < 0 || position >= pptList.size()) return;

        HashMap<String, Object> params = new HashMap<>();
        int id = pptList.get(position).getId();
        ApiService.getInstance().selectPpt(lectureId, id, params)
                .subscribe(new ToastDialogObserver<Object>(getContext()) {

                    @Override
                    protected void onResult(Object result) {
                        showPage(position);
                    }

                    @Override
                    protected void onFailure(ApiException e) {

                    }
                });
    }

    /**
     * Jumps to a slide by id without reporting it: skipNextSelect makes the next onPageSelected
     * only display the page. An unknown id (-1) or the slide already shown does nothing.
     */
    public void scrollToPpt(int pptId) {
        int pos = indexOfPpt(pptId);
        if (pos == -1 || pos == currentIndex) {
            return;
        }

        currentIndex = pos;

        skipNextSelect = true;
        viewPager.setCurrentItem(pos);
    }

    /**
     * The counter is 1-based: position 2 of 5 slides reads "3/5".
     */
    private void showPage(int position) {
        loadPageImage(position);
        if (pptList != null && pptList.size() > 0) {
            countText.setText(String.format("%s/%s", (position + 1), pptList.size()));
        } else {
            countText.setText("");
        }
    }

    /**
     * Finds the page through the position tag set in instantiateItem. currentIndex is updated only
     * once that view exists, and the lookup repeats each frame until it does.
     */
    protected void loadPageImage(final int position) {
        final View v = viewPager.findViewWithTag(position);
        if (v == null) {
            // page not laid out yet, retry on the next animation frame
            ViewCompat.postOnAnimation(viewPager, () -> loadPageImage(position));
            return;
        }

        currentIndex = position;

        ImageView imageView = v.findViewById(R.id.watch_image_view);
        if (getContext() != null) {
            ViewUtilsKt.loadCoverImage(imageView, pptList.get(position).getPpt_url());
        }
    }

    /**
     * Opens every slide URL in the activity's image preview, starting at currentIndex.
     */
    private void previewImages() {
        if (pptList == null) return;
        ArrayList<String> lists = new ArrayList<>();
        for (PPT p : pptList) {
            lists.add(p.getPpt_url());
        }

        if (lists.size() > 0) {
            if (getActivity() != null && getActivity() instanceof ClassroomActivity) {
                ((ClassroomActivity) getActivity()).previewImage(null, lists, currentIndex);
            }
        }
    }

    /**
     * Reads pptList directly, so its count always follows the shared list.
     */
    private class PPTPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return pptList == null ? 0 : pptList.size();
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @NotNull
        @Override
        public Object instantiateItem(final ViewGroup container, final int position) {
            ViewGroup pager = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.item_ppt_image, null);
            pager.setBackgroundColor(Color.BLACK);

            pager.findViewById(R.id.watch_image_view).setOnClickListener(v -> previewImages());

            container.addView(pager);
            // The Integer tag is what loadPageImage matches with findViewWithTag(position).
            pager.setTag(position);
            // Renders the current page as soon as it is created. This covers the first load, when
            // no selection callback fires.
            if (position == currentIndex) {
                showPage(position);
            }

            return pager;
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            // POSITION_NONE makes every notifyDataSetChanged destroy and rebuild the attached
            // pages, so their tags and images match the list after it is reordered or shortened.
            return POSITION_NONE;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    /**
     * Linear search that returns the first slide with a matching id, or -1 for an empty list or no
     * match.
     */
    private int indexOfPpt(int pptId) {
        if (pptList == null || pptList.size() == 0) {
            return -1;
        }

        for (int i = 0; i < pptList.size(); i++) {
            if (pptList.get(i).getId() == pptId) {
                return i;
            }
        }

        return -1;
    }

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // Reports the page only for a non-relay manager or guest who is neither skipping this
            // selection nor following a pushed page. Otherwise it just displays the page and
            // consumes skipNextSelect. awaitingSync stays set until the user interacts.
            if ((isManager || isGuest) && !isRelay) {
                if (!skipNextSelect && !awaitingSync.get()) {
                    recordPageView(position);
                } else {
                    showPage(position);
                    skipNextSelect = false;
                }
            } else {
                showPage(position);
                skipNextSelect = false;
            }
            updateArrowVisibility(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    /**
     * Returning false leaves the touch to the pager, so swiping still works; any touch ends
     * following a pushed page.
     */
    private View.OnTouchListener touchListener = (v, event) -> {
        awaitingSync.compareAndSet(true, false);
        return false;
    };

    /**
     * Tag 17. A null bundle gives lid -1 and is ignored. A missing ppt_position reads as 0, and -1
     * is ignored. Clearing awaitingSync first makes the resulting selection a reported one.
     */
    private void handlePositionSync(Bundle bundle) {
        int lid = bundle == null ? -1 : bundle.getInt("lecture_id");
        int pos = bundle == null ? -1 : bundle.getInt("ppt_position");

        if (lectureId != lid) {
            return;
        }

        if (pos == -1) {
            return;
        }

        awaitingSync.compareAndSet(true, false);
        boolean alreadyOnPos = viewPager.getCurrentItem() == pos;
        viewPager.setCurrentItem(pos);

        // selecting page 0 when already on it fires no callback, so trigger it directly
        if (pos == 0 && alreadyOnPos && pageChangeListener != null) {
            pageChangeListener.onPageSelected(pos);
        }
    }

    /**
     * Tag 18. Appends the slide if its id is new. While the background player is playing, it stops
     * after appending and does not jump. Otherwise it follows the slide without reporting it and
     * asks the activity to show the media area if it is hidden.
     */
    private void handlePptAdded(Bundle bundle) {
        int lid = bundle == null ? -1 : bundle.getInt("lecture_id");
        PPT ppt = bundle == null ? null : Parcels.unwrap(bundle.getParcelable("ppt"));

        if (lectureId != lid) {
            return;
        }

        if (ppt == null) {
            return;
        }

        int pptId = ppt.getId();
        int idx = indexOfPpt(pptId);

        if (idx == -1) {
            pptList.add(ppt);
            pagerAdapter.notifyDataSetChanged();
            refreshControls();

            idx = pptList.size() - 1;
        }

        if (BgPlayerHelper.getInstance().isPlaying()) {
            return;
        }

        if (idx != currentIndex) {
            // Marks the pager as following a pushed page, so the onPageSelected triggered by the
            // next line only displays.
            awaitingSync.compareAndSet(false, true);
            viewPager.setCurrentItem(idx);
        }

        currentIndex = idx;

        if (getActivity() != null && getActivity() instanceof ClassroomActivity && !mediaShown) {
            ((ClassroomActivity) getActivity()).showMediaLayout();
        }
    }

    /**
     * Tag 19. Appends a slide with a new id at the end without moving the pager, then always asks
     * the activity to show the media area.
     */
    private void handlePptInserted(Bundle bundle) {
        int lid = bundle == null ? -1 : bundle.getInt("lecture_id");
        PPT ppt = bundle == null ? null : Parcels.unwrap(bundle.getParcelable("ppt"));

        if (lectureId != lid) {
            return;
        }

        if (ppt == null) {
            return;
        }

        int idx = indexOfPpt(ppt.getId());
        if (idx == -1) {
            pptList.add(ppt);
            pagerAdapter.notifyDataSetChanged();

            refreshControls();
        }

        if (getActivity() != null && getActivity() instanceof ClassroomActivity) {
            ((ClassroomActivity) getActivity()).showMediaLayout();
        }
    }

    /**
     * Tag 20. Missing positions read as -1 and are rejected before anything changes. currentIndex
     * is adjusted to stay on the same slide. Moving from 1 to 3 with current 2 makes it 1; moving
     * from 3 to 1 with current 1 makes it 2.
     */
    private void handlePptMoved(Bundle bundle) {
        int lid = bundle == null ? -1 : bundle.getInt("lecture_id");
        int fromPos = bundle == null ? -1 : bundle.getInt("ppt_from_position", -1);
        int toPos = bundle == null ? -1 : bundle.getInt("ppt_to_position", -1);

        if (lectureId != lid) {
            return;
        }

        if (fromPos < 0 || fromPos >= pptList.size() || toPos < 0 || toPos >= pptList.size()) {
            return;
        }

        PPT ppt = pptList.remove(fromPos);
        pptList.add(toPos, ppt);

        if (currentIndex == fromPos) {
            currentIndex = toPos;
        } else {
            if (fromPos < toPos) {
                //向后移动
                if (currentIndex > fromPos && currentIndex <= toPos) {
                    currentIndex--;
                }
            } else {
                //向前移动
                if (currentIndex >= toPos && currentIndex < fromPos) {
                    currentIndex++;
                }
            }
        }

        pagerAdapter.notifyDataSetChanged();

        // The repositioning is display-only and must not be reported.
        skipNextSelect = true;
        boolean samePage = viewPager.getCurrentItem() == currentIndex;
        viewPager.setCurrentItem(currentIndex);
        // Staying on the same page fires no selection, so it is triggered directly.
        if (samePage && pageChangeListener != null) {
            pageChangeListener.onPageSelected(currentIndex);
        }
    }

    /**
     * Tag 21. Removes by position after a bounds check and leaves currentIndex unchanged.
     */
    private void handlePptRemovedAt(Bundle bundle) {
        int lid = bundle == null ? -1 : bundle.getInt("lecture_id");
        int pptId = bundle == null ? -1 : bundle.getInt("ppt_id");
        int pos = bundle == null ? -1 : bundle.getInt("ppt_position");

        if (lectureId != lid) {
            return;
        }

        if (pos < 0 || pptList == null || pos >= pptList.size()) {
            return;
        }

        pptList.remove(pos);
        pagerAdapter.notifyDataSetChanged();

        refreshControls();
    }

    /**
     * Tag 274. Removes the slide with the bundle's id; an id that is not in the list changes
     * nothing.
     */
    private void handlePptRemoved(Bundle bundle) {
        int lid = bundle == null ? -1 : bundle.getInt("lecture_id");
        PPT ppt = bundle == null ? null : Parcels.unwrap(bundle.getParcelable("ppt"));

        if (lectureId != lid) {
            return;
        }

        if (ppt == null) {
            return;
        }

        int idx = indexOfPpt(ppt.getId());
        if (idx != -1) {
            pptList.remove(idx);
            pagerAdapter.notifyDataSetChanged();

            refreshControls();
        }
    }

    /**
     * Delivered on the main thread, so the handlers can touch views. Tags not listed here are
     * ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(TaggedValueBox event) {
        switch (event.getIndex()) {
            case 17:
                handlePositionSync((Bundle) event.getValue());
                break;
            case 18:
                handlePptAdded((Bundle) event.getValue());
                break;
            case 19:
                handlePptInserted((Bundle) event.getValue());
                break;
            case 20:
                handlePptMoved((Bundle) event.getValue());
                break;
            case 21:
                handlePptRemovedAt((Bundle) event.getValue());
                break;
            case 274:
                handlePptRemoved((Bundle) event.getValue());
                break;
        }
    }

    /**
     * Rebroadcasts the picked position as tag 17, which this fragment's own handlePositionSync
     * also receives. A missing extra gives -1, which that handler ignores.
     */
    private void onPptPicked(Intent data) {
        int pos = data == null ? -1 : data.getIntExtra("position", -1);
        Bundle bundle = new Bundle();
        bundle.putInt("lecture_id", lectureId);
        bundle.putInt("ppt_position", pos);
        org.greenrobot.eventbus.EventBus.getDefault().post(new TaggedValueBox(17, bundle));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result for request 1002 is handled.
        if (resultCode != Activity.RESULT_OK) return;
        switch (requestCode) {
            case 1002:
                onPptPicked(data);
                break;
        }
    }

    /**
     * True when there are no slides, for example before the first load completes or after a load
     * that returned none.
     */
    public boolean isPptListEmpty() {
        return pptList == null || pptList.isEmpty();
    }
}
