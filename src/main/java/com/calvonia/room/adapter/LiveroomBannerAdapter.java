/*
 * Feeds a ViewPager with rounded banner images that appear to loop without end. The pager is told
 * it has Integer.MAX_VALUE pages, and each page position is folded back onto the real list with a
 * modulo. startUpdate jumps away from the two ends of that range. Pages are built on demand in
 * instantiateItem, load their cover with Glide, and report taps with the real banner index to the
 * listener given to setListener.
 */
package com.calvonia.room.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.calvonia.R;
import com.calvonia.room.model.LiveroomBannerModel;
import com.makeramen.roundedimageview.RoundedImageView;
import com.util.display.ScreenUtil;

import java.util.List;

public class LiveroomBannerAdapter extends PagerAdapter {
    private Context context;
    private RequestOptions requestOptions;
    private List<LiveroomBannerModel> banners;

    /**
     * The pager shows banners in a loop; context loads the covers.
     */
    public LiveroomBannerAdapter(Context context, List<LiveroomBannerModel> banners) {
        this.context = context;
        this.banners = banners;
    }

    /**
     * One RequestOptions is created lazily and reused by every page.
     */
    private RequestOptions getRequestOptions() {
        if (requestOptions == null) {
            requestOptions = new RequestOptions();
        }
        return requestOptions;
    }

    // a practically endless page count lets the banner loop
    @Override
    public int getCount() {
        if (banners == null || banners.size() == 0) return 0;
        return Integer.MAX_VALUE;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The page object returned by instantiateItem is the image view itself, so an identity
        // comparison is enough.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        final int realPosition = getRealPosition(position);
        LiveroomBannerModel model;
        if (banners == null || banners.size() == 0) {
            model = new LiveroomBannerModel();
        } else {
            model = banners.get(realPosition);
        }
        RoundedImageView coverImg = new RoundedImageView(context);
        coverImg.setScaleType(ImageView.ScaleType.CENTER_CROP);
        coverImg.setBorderColor(context.getResources().getColor(R.color.weike_image_stroke));
        coverImg.setBorderWidth(1.0F);
        coverImg.setCornerRadius(ScreenUtil.dp2px(6.0F));
        Glide.with(context).load(model.getCover())
                .apply(getRequestOptions()
                        .placeholder(R.drawable.placeholder_home_banner)
                        .error(R.drawable.placeholder_home_banner))
                .into(coverImg);
        // model is assigned in two branches and so is not effectively final; this copy gives the
        // click lambda a single-assignment variable to capture.
        LiveroomBannerModel clickModel = model;
        // realPosition, not the pager position, is reported, so the listener can index the banner
        // list directly.
        coverImg.setOnClickListener(v -> {
            if (listener != null) {
                listener.onBannerClick(clickModel, realPosition);
            }
        });
        container.addView(coverImg);
        return coverImg;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getItemPosition(Object object) {
        // Returning POSITION_NONE makes the pager drop and rebuild every page on
        // notifyDataSetChanged, so a changed banner list shows up.
        return POSITION_NONE;
    }

    // move away from the first and last page so the banner can keep looping both ways
    @Override
    public void startUpdate(ViewGroup container) {
        super.startUpdate(container);
        ViewPager vp = (ViewPager) container;
        int currentItem = vp.getCurrentItem();
        if (currentItem == 0) {
            currentItem = getStartPosition();
        } else if (currentItem == getCount() - 1) {
            currentItem = getEndPosition();
        }
        vp.setCurrentItem(currentItem, false);
    }

    private int getRealCount() {
        return banners == null ? 0 : banners.size();
    }

    /**
     * Example with 3 banners: pager position 1073741824 gives 1073741824 % 3 = 1, the second
     * banner.
     */
    public int getRealPosition(int position) {
        return position % getRealCount();
    }

    private int getStartPosition() {
        // For 3 banners: MAX_VALUE / 3 = 715827882, / 2 = 357913941, * 3 = 1073741823. That is a
        // multiple of the count near the middle of the range, so it maps to banner 0.
        return Integer.MAX_VALUE / getRealCount() / 2 * getRealCount();
    }

    private int getEndPosition() {
        // One before the start position, e.g. 1073741822 for 3 banners, which maps to the last
        // banner.
        return Integer.MAX_VALUE / getRealCount() / 2 * getRealCount() - 1;
    }

    private BannerClickListener listener;

    public void setListener(BannerClickListener listener) {
        this.listener = listener;
    }

    public interface BannerClickListener {
        void onBannerClick(LiveroomBannerModel model, int position);
    }
}
