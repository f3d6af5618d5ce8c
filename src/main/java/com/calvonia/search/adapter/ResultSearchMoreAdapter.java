/*
 * Renders search result rows of SearchDetailModel in one of three layouts. Every row of an adapter
 * instance uses the single item type passed to the constructor: 4 for a live room, 5 for a channel
 * with a price and lecture count, and 6 for a single lecture. The constructor wires the type to
 * its layout, and convert routes each bound row through convertByType to the matching binder. The
 * binders share bindLectureType for the title and type badge, plus two price builders. Each binder
 * sets visibility as well as content, so a recycled holder drops the previous row's state.
 */
package com.calvonia.search.adapter;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.util.MultiTypeDelegate;
import com.calvonia.R;
import com.calvonia.base.adapter.WeikeQuickAdapter;
import com.calvonia.search.model.SearchDetailModel;
import com.makeramen.roundedimageview.RoundedImageView;
import com.util.display.DateUtil;

import java.util.List;

public class ResultSearchMoreAdapter extends WeikeQuickAdapter<SearchDetailModel, BaseViewHolder> {

    @Override
    protected void convert(BaseViewHolder helper, SearchDetailModel item) {
        convertByType(helper, item);
    }

    public ResultSearchMoreAdapter(final int itemType, @Nullable List<SearchDetailModel> data) {
        super(data);
        // The delegate ignores the item and returns the captured itemType, so one adapter cannot
        // mix layouts; showing live rooms and lectures together takes one adapter instance per
        // type.
        setMultiTypeDelegate(new MultiTypeDelegate<SearchDetailModel>() {
            @Override
            protected int getItemType(SearchDetailModel searchDetailModel) {
                return itemTypeOf(searchDetailModel);
            }

            protected int itemTypeOf(SearchDetailModel searchDetailModel) {
                return itemType;
            }
        });
        // Only values 4, 5 and 6 get a layout; 7 and 8 fall to the default branch and register
        // nothing, so the constructor's itemType must be one of the three registered values.
        for (int i = 4; i <= 8; i++) {
            switch (i) {
                case 4:
                    getMultiTypeDelegate().registerItemType(i, R.layout.item_liveroom);
                    break;
                case 5:
                    getMultiTypeDelegate().registerItemType(i, R.layout.item_quality_linear_adapter);
                    break;
                case 6:
                    //课程
                    getMultiTypeDelegate().registerItemType(i, R.layout.item_result_search_lecture);
                    break;
                default:
                    break;
            }
        }
    }

    protected void convertByType(final BaseViewHolder helper, SearchDetailModel liveRoom) {
        // The view type is the delegate's value, that is the constructor's itemType; any other
        // value binds nothing and leaves the inflated layout untouched.
        switch (helper.getItemViewType()) {
            case 4:
                convertLiveRoom(helper, liveRoom);
                break;
            case 5:
                convertQuality(helper, liveRoom);
                break;
            case 6:
                convertLecture(helper, liveRoom);
                break;
            default:
                break;
        }
    }

    private void convertLiveRoom(final BaseViewHolder helper, SearchDetailModel item) {
        RoundedImageView cover = helper.getView(R.id.cover);
        // The avatar comes from the small avatar URL, with the default-avatar drawable used both
        // while loading and when the load fails.
        Glide.with(mContext).asBitmap().load(item.getSmall_avatar_url())
                .apply(getRequestOptions()
                        .placeholder(R.drawable.placeholder_default_avatar)
                        .error(R.drawable.placeholder_default_avatar))
                .into(cover);
        helper.setText(R.id.name, item.getName());
        helper.setText(R.id.popular, buildFollowersText(item.getFans_count()));
        helper.setText(R.id.description, item.getDescription());
        setVerifyIcon(helper, item);
    }

    private void convertQuality(final BaseViewHolder helper, SearchDetailModel item) {
        RoundedImageView cover = helper.getView(R.id.cover);
        Glide.with(mContext).asBitmap().load(item.getCover_url())
                .apply(getRequestOptions()
                        .placeholder(R.drawable.placeholder_list_default_cover)
                        .error(R.drawable.placeholder_list_default_cover))
                .into(cover);
        // Passing true forces the plain title with no type badge, whatever lecture_mode holds;
        // this layout also hides the time field and shows the tag with the lecture count, which
        // the lecture binder never sets.
        bindLectureType(helper, item, true);
        helper.setGone(R.id.time, false);
        helper.setText(R.id.popular, buildPopularText(item.getPopular()));
        helper.setGone(R.id.tag, true);
        helper.setText(R.id.tag, String.format(getFormattedString(R.string.have_lecture_count, item.getLecture_count())));
        helper.setText(R.id.money, channelPriceText(item));
    }

    private void convertLecture(final BaseViewHolder helper, SearchDetailModel item) {
        RoundedImageView cover = helper.getView(R.id.cover);
        Glide.with(mContext).asBitmap().load(item.getCover_url())
                .apply(getRequestOptions()
                        .placeholder(R.drawable.placeholder_list_default_cover)
                        .error(R.drawable.placeholder_list_default_cover))
                .into(cover);
        // Passing false lets the lecture's lecture_mode, and failing that its image_mode, choose a
        // type badge.
        bindLectureType(helper, item, false);
        helper.setGone(R.id.time, true);
        // Shows the audio length when it exceeds 5, otherwise the start time in short format; e.g.
        // audio_length 5 shows the formatted start timestamp, while 6 is shown through
        // lecture_audio_length.
        helper.setText(R.id.time, item.getAudio_length() > 5
                ? getFormattedString(R.string.lecture_audio_length, item.getAudio_length())
                : DateUtil.formatTimestamp(item.getStart_timestamp(), DateUtil.SHORT_FORMAT));
        helper.setText(R.id.popular, buildPopularText(item.getPopular()));
        helper.setText(R.id.money, lecturePriceText(item));
    }

    private void bindLectureType(final BaseViewHolder helper, SearchDetailModel item, boolean isVideoAndAudio) {
        // Every branch below sets both the badge visibility and the title, because a recycled row
        // may still carry another branch's badge. The title uses zhuan_name or zhuan_kogge_name
        // when is_relay is set, and the kongge variants whenever a badge is shown.
        boolean is_relay = item.isIs_relay();
        if (isVideoAndAudio) {
            helper.setGone(R.id.lecture_type, false);
            helper.setText(R.id.name, is_relay
                    ? getFormattedString(R.string.zhuan_name, item.getName())
                    : item.getName());
        } else {
            // An empty or null lecture_mode gets the plain title and no badge, the same result as
            // the channel layout.
            if (TextUtils.isEmpty(item.getLecture_mode())) {
                helper.setGone(R.id.lecture_type, false);
                helper.setText(R.id.name, is_relay
                        ? getFormattedString(R.string.zhuan_name, item.getName())
                        : item.getName());
            } else {
                String mode = item.getLecture_mode();
                switch (mode) {
                    case "audio":
                        helper.setGone(R.id.lecture_type, true);
                        helper.setText(R.id.lecture_type, getStringRes(R.string.lecture_type_audio));
                        helper.setText(R.id.name, is_relay
                                ? getFormattedString(R.string.zhuan_kogge_name, item.getName())
                                : getFormattedString(R.string.kongge_name, item.getName()));
                        break;
                    case "video":
                        helper.setGone(R.id.lecture_type, true);
                        helper.setText(R.id.lecture_type, getStringRes(R.string.lecture_type_video));
                        helper.setText(R.id.name, is_relay
                                ? getFormattedString(R.string.zhuan_kogge_name, item.getName())
                                : getFormattedString(R.string.kongge_name, item.getName()));
                        break;
                    default:
                        // Any other lecture_mode first gets the plain title, then image_mode may
                        // override it: video, audio and ppt show a badge, and anything else keeps
                        // the plain title. E.g. lecture_mode "x" with image_mode "ppt" ends with
                        // the ppt badge.
                        helper.setGone(R.id.lecture_type, false);
                        helper.setText(R.id.name, is_relay
                                ? getFormattedString(R.string.zhuan_name, item.getName())
                                : item.getName());
                        mode = item.getImage_mode();
                        switch (mode) {
                            case "video":
                                helper.setGone(R.id.lecture_type, true);
                                helper.setText(R.id.lecture_type, getStringRes(R.string.lecture_type_video));
                                helper.setText(R.id.name, is_relay
                                        ? getFormattedString(R.string.zhuan_kogge_name, item.getName())
                                        : getFormattedString(R.string.kongge_name, item.getName()));
                                break;
                            case "audio":
                                helper.setGone(R.id.lecture_type, true);
                                helper.setText(R.id.lecture_type, getStringRes(R.string.lecture_type_audio));
                                helper.setText(R.id.name, is_relay
                                        ? getFormattedString(R.string.zhuan_kogge_name, item.getName())
                                        : getFormattedString(R.string.kongge_name, item.getName()));
                                break;
                            case "ppt":
                                helper.setGone(R.id.lecture_type, true);
                                helper.setText(R.id.lecture_type, getStringRes(R.string.lecture_type_ppt));
                                helper.setText(R.id.name, is_relay
                                        ? getFormattedString(R.string.zhuan_kogge_name, item.getName())
                                        : getFormattedString(R.string.kongge_name, item.getName()));
                                break;
                            default:
                                helper.setGone(R.id.lecture_type, false);
                                helper.setText(R.id.name, is_relay
                                        ? getFormattedString(R.string.zhuan_name, item.getName())
                                        : item.getName());
                                break;
                        }
                        break;
                }
            }
        }
    }

    /**
     * 认证标记
     */
    private void setVerifyIcon(final BaseViewHolder helper, SearchDetailModel user) {
        // Types 1 and 2 show the person or organization badge; 0 and any other value hide the view
        // and clear its image resource, so a recycled row shows no stale badge.
        switch (user.getVerify_type()) {
            case 1:
                helper.setGone(R.id.V, true);
                helper.setImageResource(R.id.V, R.drawable.ic_vip_person);
                break;
            case 2:
                helper.setGone(R.id.V, true);
                helper.setImageResource(R.id.V, R.drawable.ic_vip_organization);
                break;
            case 0:
            default:
                helper.setGone(R.id.V, false);
                helper.setImageResource(R.id.V, 0);
                break;
        }
    }

    private String lecturePriceText(SearchDetailModel item) {
        String value = "";
        // Only password and pay lectures get a label; every other lecture type returns the empty
        // string.
        switch (item.getLecture_type()) {
            case "password_lecture":
                value = getStringRes(R.string.password_lecture);
                break;
            case "pay_lecture":
                // Amounts are in hundredths. With no limit_money the regular money is shown, e.g.
                // 1990 becomes 19.9 through rmb_short. A positive limit price replaces it, a zero
                // limit price shows limit_free, and a negative one falls back to the regular
                // money.
                value = item.getLimit_money() == null
                        ? getFormattedString(R.string.rmb_short, item.getMoney() / 100f)
                        : item.getLimit_money().getMoney() > 0
                        ? getFormattedString(R.string.rmb_short,
                        item.getLimit_money().getMoney() / 100f)
                        : item.getLimit_money().getMoney() == 0
                        ? getStringRes(R.string.limit_free)
                        : getFormattedString(R.string.rmb_short, item.getMoney() / 100f);
                break;
            default:
                break;
        }
        return value;
    }

    private String channelPriceText(SearchDetailModel model) {
        String value = "";
        // Models that need no money get a hard-coded literal rather than a string resource.
        // Otherwise a positive nominal_money is shown divided by 100, e.g. 500 becomes 5.0, and a
        // negative one falls back to money.
        if (model.isNeed_money()) {
            if (model.isIs_cost_fix()) {
                value = model.getNominal_money() == 0
                        ? getStringRes(R.string.limit_free)
                        : model.getNominal_money() > 0
                        ? getFormattedString(R.string.rmb_short,
                        model.getNominal_money() / 100D)
                        : getFormattedString(R.string.rmb_short,
                        model.getMoney() / 100D);
            } else {
                // Unlike the fixed-cost branch, a nominal_money of 0 yields an empty string here
                // instead of limit_free.
                value = model.getNominal_money() == 0
                        ? ""
                        : model.getNominal_money() > 0
                        ? getFormattedString(R.string.rmb_short,
                        model.getNominal_money() / 100D)
                        : getFormattedString(R.string.rmb_short,
                        model.getMoney() / 100D);
            }
        } else {
            value = "免费";
        }
        return value;
    }
}
