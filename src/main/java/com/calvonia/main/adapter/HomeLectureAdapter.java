/*
 * Binds home-screen lecture rows of three kinds. Kinds 0 and 1 share one row layout, and kind 2 is
 * a "more" row with nothing to fill in. The kind comes from each model's
 * getHomeLectureTypeForMultiAdapter value: the delegate uses it to pick the layout, and
 * bindLecture reads it again to decide which of the time, tag and live-animation views to show.
 * Covers load through Glide with the request options from the shared base adapter.
 */
package com.calvonia.main.adapter;

import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.util.MultiTypeDelegate;
import com.calvonia.R;
import com.calvonia.base.adapter.WeikeQuickAdapter;
import com.calvonia.main.model.HomeLectureModel;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.ArrayList;

public class HomeLectureAdapter extends WeikeQuickAdapter<HomeLectureModel, BaseViewHolder> {

    public HomeLectureAdapter(ArrayList<HomeLectureModel> arrayList) {
        super(arrayList);
        setMultiTypeDelegate(new MultiTypeDelegate<HomeLectureModel>() {
            @Override
            protected int getItemType(HomeLectureModel entity) {
                return entity.getHomeLectureTypeForMultiAdapter();
            }
        });
        // Kinds 0 and 1 use the same layout but stay separate view types. RecyclerView therefore
        // keeps their holders in different pools, so a holder whose live animation was started for
        // kind 0 is not handed to a kind 1 row.
        getMultiTypeDelegate()
                .registerItemType(0, R.layout.item_quality_linear_adapter)
                .registerItemType(1, R.layout.item_quality_linear_adapter)
                .registerItemType(2, R.layout.item_home_more)
        ;
    }

    @Override
    protected void convert(BaseViewHolder helper, HomeLectureModel item) {
        bindLecture(helper, item);
    }


    protected void bindLecture(BaseViewHolder helper, HomeLectureModel item) {
        // the "more" item has nothing to bind
        if (item.getHomeLectureTypeForMultiAdapter() == 2) {
            return;
        }

        RoundedImageView iv = helper.getView(R.id.cover);
        Glide.with(mContext).asBitmap()
                .load(item.getCover())
                .apply(getRequestOptions()
                        .placeholder(R.drawable.placeholder_list_default_cover)
                        .error(R.drawable.placeholder_list_default_cover))
                .into(iv);
        helper.setText(R.id.name, item.getName());
        // In this adapter library, setGone(id, false) sets the view to GONE and true sets it to
        // VISIBLE. The setVisible call below uses INVISIBLE instead, so a hidden price still keeps
        // its space.
        helper.setGone(R.id.lecture_type, false);
        helper.setText(R.id.popular, buildPopularText(item.getPopular()));

        helper.setVisible(R.id.money, item.isNeed_money());
        String feeTxt = null;
        // Only the exact text "0.00" counts as a free limited price. Any other text, for example
        // "9.90", is passed to rmb_string. Rows without a limited price use lecture_money.
        if (item.isHas_limitmoney()) {
            feeTxt = item.getLimit_money().equals("0.00") ? getStringRes(R.string.limit_free) :
                    getFormattedString(R.string.rmb_string, item.getLimit_money());
        } else {
            feeTxt = getFormattedString(R.string.rmb_string, item.getLecture_money());
        }
        helper.setText(R.id.money, feeTxt);
        // A limited price is drawn in the main color, and a regular price in the list price color.
        int priceColor = item.isHas_limitmoney() ? getColorById(R.color.weike_main_color) : getColorById(R.color.weike_list_base_item_price_color);
        helper.setTextColor(R.id.money, priceColor);

        // Kind 0 shows the time view with the underway text in the live color, hides the tag and
        // starts the animation. Kind 1 chooses between the time view and the tag by the item's
        // type string.
        switch (item.getHomeLectureTypeForMultiAdapter()) {
            case 0:
                helper.setGone(R.id.tag, false);
                helper.setGone(R.id.time, true);
                helper.setText(R.id.time, getStringRes(R.string.lecture_underway));
                helper.setTextColor(R.id.time, getColorById(R.color.weike_list_base_item_live_anim_color));
                startLiveAnimation(helper, item);
                break;
            case 1:
                helper.setTextColor(R.id.time, getColorById(R.color.weike_list_base_item_subtitle_color));
                switch (item.getType()) {
                    case "lecture":
                        helper.setGone(R.id.time, true);
                        helper.setGone(R.id.tag, false);
                        if ("closed".equals(item.getCurrent_status())) {
                            // A closed lecture with an audio length above 5 shows that length. A
                            // length of 5 or less, including 0, shows the relisten text.
                            helper.setText(R.id.time, (item.getAudio_length() > 5 ? getFormattedString(R.string.lecture_audio_length, item.getAudio_length()) : getStringRes(R.string.relisten)));
                        } else {
                            helper.setText(R.id.time, item.getCurrent_status_display());
                        }

                        break;
                    // Channels and any unlisted type hide the time view and show the status
                    // display in the tag instead.
                    case "channel":
                    default:
                        helper.setGone(R.id.time, false);
                        helper.setGone(R.id.tag, true);
                        helper.setText(R.id.tag, item.getCurrent_status_display());
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * The animation is started only when it is not already running, so rebinding the same holder
     * does not restart it. The drawable on live_anim must be an AnimationDrawable or the cast
     * fails.
     */
    private void startLiveAnimation(BaseViewHolder helper, HomeLectureModel item) {
        ImageView dynamicPhoto = (ImageView) helper.getView(R.id.live_anim);
        if (dynamicPhoto == null) {
            return;
        }
        AnimationDrawable draw = (AnimationDrawable) dynamicPhoto.getDrawable();
        if (!draw.isRunning()) {
            draw.start();
        }
        if (dynamicPhoto.getVisibility() != View.VISIBLE) {
            dynamicPhoto.setVisibility(View.VISIBLE);
        }
    }
}
