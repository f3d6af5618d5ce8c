/*
 * Renders one lecture row in a search result section. The bind loads the cover, sets the type
 * badge and name from the lecture and image modes, then the time line and popularity, and last a
 * price label chosen by lecture type. lecture_type must be non-null because Java's string switch
 * throws on null. image_mode must also be non-null whenever lecture_mode is set but is neither
 * video nor audio.
 */
package com.calvonia.search.adapter;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseViewHolder;
import com.calvonia.R;
import com.calvonia.base.adapter.WeikeQuickAdapter;
import com.calvonia.search.model.SearchDetailModel;
import com.makeramen.roundedimageview.RoundedImageView;
import com.util.display.DateUtil;

import java.util.List;

public class ResultSearchLectureAdapter extends WeikeQuickAdapter<SearchDetailModel, BaseViewHolder> {

    public ResultSearchLectureAdapter(@Nullable List<SearchDetailModel> data) {
        super(R.layout.item_result_search_lecture, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, SearchDetailModel item) {
        bindLecture(helper, item);
    }

    /*
     **
     * 搜索结果中单品item的渲染
     */
    protected void bindLecture(BaseViewHolder helper, SearchDetailModel item) {
        RoundedImageView imageView = helper.getView(R.id.cover);
        Glide.with(mContext)
                .asBitmap()
                .load(item.getCover_url())
                .apply(getRequestOptions()
                        .placeholder(R.drawable.placeholder_list_default_cover)
                        .error(R.drawable.placeholder_list_default_cover))
                .into(imageView);

        bindLectureMode(helper, item);
        // The time view is always shown; only its text changes with audio length.
        helper.setGone(R.id.time, true);


        // An audio_length above 5 shows the length text, so 120 gives the lecture_audio_length
        // string. A value of 5 or less, including 0, shows the start timestamp in short date
        // format instead.
        helper.setText(R.id.time, item.getAudio_length() > 5 ? getFormattedString(R.string.lecture_audio_length, item.getAudio_length()) : DateUtil.formatTimestamp(item.getStart_timestamp(), DateUtil.SHORT_FORMAT));
        helper.setText(R.id.popular, buildPopularText(item.getPopular()));


        String price = getPriceText(item);
        helper.setText(R.id.money, price);
    }

    /**
     * Open lectures and unknown types get an empty label, and password lectures get a fixed label.
     */
    private String getPriceText(SearchDetailModel item) {
        String price = "";
        switch (item.getLecture_type()) {
            case "open_lecture":
                break;
            case "password_lecture":
                price = getStringRes(R.string.password_lecture);
                break;
            // Pay lectures prefer limit_money. A missing or negative limit falls back to money, a
            // positive one is shown divided by 100 (990 gives 9.9), and zero shows limit_free.
            // Float division is used here, not double as in the channel adapter.
            case "pay_lecture":
                if (null == item.getLimit_money()) {
                    price = getFormattedString(R.string.rmb_short, item.getMoney() / 100.0f);
                } else if (item.getLimit_money().getMoney() > 0) {
                    price = getFormattedString(R.string.rmb_short, item.getLimit_money().getMoney() / 100.0f);
                } else if (item.getLimit_money().getMoney() == 0) {
                    price = getStringRes(R.string.limit_free);
                } else {
                    price = getFormattedString(R.string.rmb_short, item.getMoney() / 100.0f);
                }
                break;
        }
        return price;
    }

    /**
     * 绑定lectureType
     */
    private void bindLectureMode(BaseViewHolder helper, SearchDetailModel item) {
        // Every branch sets both the badge visibility and the name, so a recycled holder never
        // keeps the previous row's badge or name format.
        boolean is_relay = item.isIs_relay();
        // With no lecture mode, the badge is hidden and the plain or relay-formatted name is
        // shown.
        if (TextUtils.isEmpty(item.getLecture_mode())) {
            helper.setGone(R.id.lecture_type, false);
            helper.setText(R.id.name, is_relay ? getFormattedString(R.string.zhuan_name, item.getName()) : item.getName());
            return;
        }
        //根据lecture_mode改变类型
        String lecturemode = item.getLecture_mode();
        switch (lecturemode) {
            // Video and audio lectures show a type badge and use the kongge_name format, or
            // zhuan_kogge_name when relayed.
            case "video":
                helper.setGone(R.id.lecture_type, true);
                helper.setText(R.id.lecture_type, getStringRes(R.string.lecture_type_video));
                helper.setText(R.id.name, is_relay ? getFormattedString(R.string.zhuan_kogge_name, item.getName()) : getFormattedString(R.string.kongge_name, item.getName()));
                break;
            case "audio":
                helper.setGone(R.id.lecture_type, true);
                helper.setText(R.id.lecture_type, getStringRes(R.string.lecture_type_audio));
                helper.setText(R.id.name, is_relay ? getFormattedString(R.string.zhuan_kogge_name, item.getName()) : getFormattedString(R.string.kongge_name, item.getName()));
                break;
            default:
                // Other modes first reset to no badge and the plain name, then image_mode can
                // override that. ppt, video and audio add a badge with the kongge formats, and any
                // other value keeps the reset state.
                helper.setGone(R.id.lecture_type, false);
                helper.setText(R.id.name, is_relay ? getFormattedString(R.string.zhuan_name, item.getName()) : item.getName());
                //根据image_mode改变类型
                String image_mode = item.getImage_mode();
                switch (image_mode) {
                    case "ppt":
                        helper.setGone(R.id.lecture_type, true);
                        helper.setText(R.id.lecture_type, getStringRes(R.string.lecture_type_ppt));
                        helper.setText(R.id.name, is_relay ? getFormattedString(R.string.zhuan_kogge_name, item.getName()) : getFormattedString(R.string.kongge_name, item.getName()));
                        break;
                    case "video":
                        helper.setGone(R.id.lecture_type, true);
                        helper.setText(R.id.lecture_type, getStringRes(R.string.lecture_type_video));
                        helper.setText(R.id.name, is_relay ? getFormattedString(R.string.zhuan_kogge_name, item.getName()) : getFormattedString(R.string.kongge_name, item.getName()));
                        break;
                    case "audio":
                        helper.setGone(R.id.lecture_type, true);
                        helper.setText(R.id.lecture_type, getStringRes(R.string.lecture_type_audio));
                        helper.setText(R.id.name, is_relay ? getFormattedString(R.string.zhuan_kogge_name, item.getName()) : getFormattedString(R.string.kongge_name, item.getName()));
                        break;
                    default:
                        helper.setGone(R.id.lecture_type, false);
                        helper.setText(R.id.name, is_relay ? getFormattedString(R.string.zhuan_name, item.getName()) : item.getName());
                        break;
                }
        }
    }
}
