/*
 * Shows a list of image URLs as full-screen, swipeable, zoomable pages with an "n / total"
 * counter. Callers go through startFromPPt. Only the landscape case opens this screen, passing
 * index, urls and a land flag in the Intent. Other cases hand the preview to ImagePreviewHelper.
 * onCreate reads those extras and builds a PagerAdapter whose pages are blank layouts tagged with
 * their position; an image is loaded into a page only once the pager has settled on it. Tapping an
 * image closes the screen, and long-pressing offers to save it through a background download whose
 * outcome arrives later as an event.
 */
package com.calvonia.media.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.text.TextUtils;
import android.transition.Fade;
import android.transition.Slide;
import android.transition.TransitionSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.github.anzewei.parallaxbacklayout.ParallaxBack;
import com.calvonia.R;
import com.calvonia.WeikeIntentService;
import com.calvonia.util.ViewUtilsKt;
import com.calvonia.base.activity.BaseActivity;
import com.calvonia.base.event.TaggedValueSlot;
import com.calvonia.classroom.helper.ImagePreviewHelper;
import com.util.storage.StorageUtil;
import com.util.toast.ToastUtil;
import com.widget.dialog.WeikeDialog;
import com.widget.imageview.ZoomableImageView;

import java.util.ArrayList;

/**
 * 图片查看
 */
@ParallaxBack(layout = com.github.anzewei.parallaxbacklayout.ParallaxBack.Layout.COVER,
        edge = com.github.anzewei.parallaxbacklayout.ParallaxBack.Edge.TOP,
        edgeMode = com.github.anzewei.parallaxbacklayout.ParallaxBack.EdgeMode.FULLSCREEN)
public class PictureViewPagerActivity extends BaseActivity {
    private PagerAdapter pagerAdapter;
    /**
     * Page the pager opens on; that page gets its image from instantiateItem, because no scroll
     * event marks the first page shown.
     */
    private int startIndex;
    private ArrayList<String> imageUrls;
    private TextView pageCountText;
    private ViewPager viewPager;
    /**
     * Set by onPageSelected and cleared once the scroll comes to rest, so a selection triggers one
     * counter update and image load.
     */
    private boolean pageChanged = false;
    /**
     * Image view and spinner of the page loaded most recently; onDestroy clears listeners on this
     * view only.
     */
    private ZoomableImageView zoomableImageView;
    private ContentLoadingProgressBar loadingProgressBar;

    /**
     * Portrait entry point: it passes false, so it always goes to ImagePreviewHelper and never
     * opens this activity.
     */
    public static void start(Context context, ArrayList<String> urls, int startIndex) {
        PictureViewPagerActivity.startFromPPt(context, urls, startIndex, false);
    }

    public static void startFromPPt(Context context, ArrayList<String> urls, int index, boolean landscape) {
        // Only a null list is rejected here; an empty list passes on and is caught by
        // loadIntentData when this screen opens.
        if (urls == null) {
            ToastUtil.showWarning(context, "数据异常，请刷新该界面后，再预览！");
            return;
        }
        if (landscape) {
            Intent intent = new Intent();
            intent.putExtra("index", index);
            intent.putStringArrayListExtra("urls", urls);
            intent.putExtra("land", landscape);
            intent.setClass(context, PictureViewPagerActivity.class);
            context.startActivity(intent);
        } else {
            // The context is cast to Activity, so callers on this path must pass an Activity or
            // the cast throws ClassCastException.
            ImagePreviewHelper helper = new ImagePreviewHelper((Activity) context);
            helper.previewImages(urls, index);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features and the enter transition must be requested before super.onCreate and
        // setContentView add content. Landscape launches skip the slide-and-fade transition and
        // only fix the orientation.
        if (getIntent().getBooleanExtra("land", false)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
            TransitionSet enterTransition = new TransitionSet();
            enterTransition.addTransition(new Slide(Gravity.BOTTOM));
            enterTransition.addTransition(new Fade());
            getWindow().setEnterTransition(enterTransition);
        }
        super.onCreate(savedInstanceState);
        if (getIntent().getBooleanExtra("land", false)) {
            com.github.anzewei.parallaxbacklayout.b.a(this);
        }
        setContentView(R.layout.activity_picture_view_pager);
        ViewUtilsKt.setFullScreenImmersive(this);

        // Order matters: pageCountText must exist before setupViewPager writes to it, and
        // imageUrls must be read before the adapter counts it.
        initViews();
        loadIntentData();
        setupViewPager();
    }

    private void initViews() {
        findView(R.id.back).setOnClickListener(v -> finishPage());
        pageCountText = findView(R.id.tv_pic_count);
    }

    private void loadIntentData() {
        Intent intent = getIntent();
        startIndex = intent.getIntExtra("index", 0);
        ArrayList<String> newUrls = intent.getStringArrayListExtra("urls");
        imageUrls = newUrls;
        // An empty or missing list warns and starts closing the screen through finishPage.
        if (imageUrls == null || imageUrls.size() == 0) {
            ToastUtil.showWarning(this, getString(R.string.no_urls));
            finishPage();
        }
    }

    private void finishPage() {
        // On API 21 and up, finishAfterTransition plays the exit transition; older devices simply
        // finish.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            finishAfterTransition();
        } else {
            finish();
        }
    }

    private void setupViewPager() {
        // The first label always says page 1. When startIndex differs, instantiateItem for that
        // page overwrites it through updatePageIndicator.
        pageCountText.setText("1 / " + imageUrls.size());
        viewPager = findView(com.shifang.edu.R.id.view_pager);
        pagerAdapter = new PagerAdapter() {
            @Override
            public int getCount() {
                return imageUrls == null ? 0 : imageUrls.size();
            }

            @Override
            public void notifyDataSetChanged() {
                super.notifyDataSetChanged();
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }

            @Override
            public Object instantiateItem(ViewGroup container, final int position) {
                // Pages start without an image; the position tag set below lets loadPageImage find
                // this layout with findViewWithTag.
                ViewGroup layout = (ViewGroup) LayoutInflater.from(PictureViewPagerActivity.this)
                        .inflate(R.layout.multi_image_layout_zoomable, null);
                layout.setBackgroundColor(Color.BLACK);
                container.addView(layout);
                layout.setTag(position);
                // Only the start page loads here, since no page change event fires for the page
                // shown first.
                if (position == startIndex) {
                    updatePageIndicator(position);
                }
                return layout;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public int getItemPosition(Object object) {
                // POSITION_NONE makes notifyDataSetChanged destroy and recreate every page instead
                // of keeping existing ones.
                return POSITION_NONE;
            }
        };
        viewPager.setAdapter(pagerAdapter);
        // Keeps up to two pages on each side attached as tagged layouts, though their images load
        // only when they are settled on.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setCurrentItem(startIndex);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Load the page only after the scroll to it has settled
                if (positionOffset == 0 && pageChanged) {
                    pageChanged = false;
                    updatePageIndicator(position);
                }
            }

            @Override
            public void onPageSelected(int position) {
                // Example: swiping from page 0 to 1 sets the flag here. When onPageScrolled later
                // reports position 1 with offset 0, the counter becomes "2 / N" and page 1 loads.
                pageChanged = true;
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    private void updatePageIndicator(int position) {
        // The counter is 1-based: position 4 in a list of 10 shows "5 / 10".
        pageCountText.setText((position + 1) + " / " + imageUrls.size());

        loadPageImage(position);
    }

    protected void loadPageImage(final int position) {
        // The page is looked up by the Integer tag that instantiateItem set, so positions not yet
        // instantiated return null.
        View viewLayout = viewPager.findViewWithTag(position);
        if (viewLayout == null) {
            // Page not yet laid out; retry on the next animation frame
            ViewCompat.postOnAnimation(viewPager, new Runnable() {
                @Override
                public void run() {
                    loadPageImage(position);
                }
            });
            return;
        }
        final ContentLoadingProgressBar pageProgressBar = viewLayout.findViewById(R.id.cp_loading);
        // The fields now point at this page's views, replacing those of the previously loaded
        // page.
        loadingProgressBar = pageProgressBar;
        loadingProgressBar.show();
        zoomableImageView = viewLayout.findViewById(R.id.zoomable_image_view);
        // Clears zoom left over from an earlier visit to this page before the new image is set.
        zoomableImageView.resetZoom();
        // Loads the URL with any picmsg420 suffix removed. Both listener callbacks only hide this
        // page's spinner and return false, so Glide's normal handling of the target still runs on
        // success and on failure.
        Glide.with(this)
                .load(stripPicSuffix(imageUrls.get(position)))
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        pageProgressBar.hide();
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        pageProgressBar.hide();
                        return false;
                    }
                })
                .into(zoomableImageView);
        zoomableImageView.setOnSimpleTapListener(new ZoomableImageView.SimpleTapListener() {
            @Override
            public void onSimpleTap() {
                finishPage();
            }
        });
        zoomableImageView.setOnLongPressedListener(new ZoomableImageView.LongPressListener() {
            @Override
            public void onLongPress() {
                // The confirmation saves the position captured by this page's listener, not
                // whatever page the pager shows when OK is pressed.
                new WeikeDialog.Builder(PictureViewPagerActivity.this)
                        .setTitle(R.string.save_image)
                        .setContent(getString(R.string.save_image_path, StorageUtil.getCameraDirLabel()))
                        .setNegativeText(R.string.cancel)
                        .setPositiveText(R.string.ok)
                        .setPositiveListener((d, which) -> saveImage(position))
                        .show();
            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null when no page ever reached loadPageImage, for example when the screen closed early.
        if (zoomableImageView != null) {
            zoomableImageView.setOnLongPressedListener(null);
            zoomableImageView.setOnSimpleTapListener(null);
        }
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private void saveImage(int position) {
        // Returns early, saving nothing, when the inherited canDownload check fails.
        if (!canDownload()) {
            return;
        }
        // The file is named after the current time in milliseconds plus .jpg inside the camera
        // directory, so separate saves get distinct names unless they fall in the same
        // millisecond.
        String imagePath = StorageUtil.getCameraDir()
                + System.currentTimeMillis()
                + ".jpg";
        // No result comes back here; the success or failure toast appears in onEvent when the
        // matching event index arrives.
        WeikeIntentService.startImageDownload(getApplicationContext(),
                imagePath,
                stripPicSuffix(imageUrls.get(position)),
                "com.calvonia.download.image");
    }

    @Override
    public void onEvent(TaggedValueSlot event) {
        // Only indexes 291 and 292 are handled, showing the success and failure toasts; every
        // other event index is ignored.
        switch (event.getIndex()) {
            case 291:
                ToastUtil.showSuccess(this, getString(R.string.download_success_check_path, StorageUtil.getCameraDirLabel()));
                break;
            case 292:
                ToastUtil.showError(this, getString(R.string.download_failed));
                break;
        }
    }

    private String stripPicSuffix(String url) {
        // Null or empty input yields an empty string rather than null.
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        // Cuts at the first occurrence of the marker: "a.jpg-picmsg420" becomes "a.jpg" and
        // "x/y/picmsg420" becomes "x/y". A URL ending in neither form is returned unchanged.
        if (url.endsWith("-picmsg420")) {
            url = url.substring(0, url.indexOf("-picmsg420"));
        } else if (url.endsWith("/picmsg420")) {
            url = url.substring(0, url.indexOf("/picmsg420"));
        }
        return url;
    }

    @Override
    public boolean needShowMediaControl() {
        return false;
    }

}
