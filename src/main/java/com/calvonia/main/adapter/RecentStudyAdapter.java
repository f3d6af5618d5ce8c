/*
 * Binds a mixed recent-study list: section headers, click-for-more rows, an empty-state view,
 * recommendation and live-room cards, and recently studied lectures or channels. The type delegate
 * turns each MultipleItem's type code into a view type and splits code 17 into four layouts by the
 * shape of the RecentStudyModel. bindItem switches on the holder's view type, casts the item and
 * calls the matching bind method. Card rows form two columns whose side margins depend on position
 * parity, counted after the public headerCount, which callers must keep equal to the number of
 * header rows.
 */
package com.calvonia.main.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.util.MultiTypeDelegate;
import com.calvonia.R;
import com.calvonia.base.adapter.WeikeQuickAdapter;
import com.calvonia.main.model.RecentStudyModel;
import com.calvonia.network.MultipleItem;
import com.calvonia.network.model.ClickForMoreModel;
import com.calvonia.network.model.EmptyDataModel;
import com.calvonia.network.model.SectionModel;
import com.calvonia.order.model.RecommendModel;
import com.calvonia.room.model.LiveroomLectureModel;
import com.util.display.DateUtil;
import com.util.display.ScreenUtil;

import java.util.List;

public class RecentStudyAdapter extends WeikeQuickAdapter<MultipleItem, BaseViewHolder> {
    /**
     * The four sub-types of code 17 start at 257, so they cannot collide with the codes 0, 1, 2,
     * 3, 16 and 18 that pass straight through as view types.
     */
    private final int typeSingleLecture = 257;
    private final int typeChannelLecture = 258;
    private final int typeChannelStartingLecture = 259;
    private final int typeSingleChannel = 260;

    /**
     * Card margins are converted from 10 dp and 5 dp to pixels once, when the adapter is built.
     */
    private final int marginLarge = ScreenUtil.dp2px(10.0F);
    private final int marginSmall = ScreenUtil.dp2px(5.0F);

    /**
     * The number of rows placed before the data. Card binding subtracts it from the layout
     * position so that the two-column parity starts at the first data row. It defaults to 0.
     */
    public int headerCount;

    public RecentStudyAdapter(List<MultipleItem> data) {
        super(data);
        setMultiTypeDelegate(new MultiTypeDelegate<MultipleItem>() {
            @Override
            protected int getItemType(MultipleItem entity) {
                return resolveItemType(entity);
            }

            protected int resolveItemType(MultipleItem entity) {
                int multipleItemType = entity.getMultipleItemType();
                // Codes 1, 2, 3, 16 and 18 are returned unchanged. Any unlisted code becomes 0,
                // which uses the unknown layout and binds nothing.
                switch (multipleItemType) {
                    case 1:
                        return 1;
                    case 2:
                        return 2;
                    case 3:
                        return 3;
                    case 16:
                        return 16;
                    case 17: {
                        // Items with code 17 must be RecentStudyModel or this cast throws. Without
                        // a channel the row is a single lecture, and with a channel and id 0 it is
                        // the channel itself. Otherwise it is a lecture inside a channel, using
                        // the starting-lecture layout when the channel carries a starting lecture.
                        RecentStudyModel rsModel = (RecentStudyModel) entity;
                        if (rsModel.getChannel() == null) {
                            return typeSingleLecture;
                        } else {
                            if (rsModel.getId() == 0) {
                                return typeSingleChannel;
                            }
                            if (rsModel.getChannel().getStarting_lecture() == null) {
                                return typeChannelLecture;
                            } else {
                                return typeChannelStartingLecture;
                            }
                        }
                    }
                    case 18:
                        return 18;
                    default:
                        return 0;
                }
            }
        });
        // Codes 16 and 18 share one card layout but stay separate view types, so bindItem can cast
        // to RecommendModel or to LiveroomLectureModel.
        getMultiTypeDelegate()
                .registerItemType(0, R.layout.item_home_unknow)
                .registerItemType(3, R.layout.empty_data_view_recent_study_go_main)
                .registerItemType(2, R.layout.item_click_more)
                .registerItemType(1, R.layout.item_weike_recommend_section)
                .registerItemType(18, R.layout.item_recommand_card)
                .registerItemType(16, R.layout.item_recommand_card) // 复用
                .registerItemType(typeSingleLecture, R.layout.item_my_recent_study_single_lecture)
                .registerItemType(typeChannelLecture, R.layout.item_my_recent_study_channel_lecture)
                .registerItemType(typeChannelStartingLecture, R.layout.item_my_recent_study_channel_starting_lecture)
                .registerItemType(typeSingleChannel, R.layout.item_my_recent_study_single_channel);
    }

    @Override
    protected void convert(BaseViewHolder helper, MultipleItem item) {
        bindItem(helper, item);
    }

    protected void bindItem(BaseViewHolder helper, MultipleItem item) {
        int itemLayoutId = helper.getItemViewType();
        // Each cast assumes that the item whose code produced this view type has the matching
        // model class, for example code 3 items being EmptyDataModel; a mismatch throws
        // ClassCastException.
        switch (itemLayoutId) {
            case 3:
                bindEmpty(helper, (EmptyDataModel) item);
                break;
            case 2:
                bindClickMore(helper, (ClickForMoreModel) item);
                break;
            case 1:
                bindSection(helper, (SectionModel) item);
                break;
            case typeSingleLecture:
                bindSingleLecture(helper, (RecentStudyModel) item);
                break;
            case typeChannelLecture:
                bindChannelLecture(helper, (RecentStudyModel) item);
                break;
            case typeChannelStartingLecture:
                bindChannelStartingLecture(helper, (RecentStudyModel) item);
                break;
            case typeSingleChannel:
                bindSingleChannel(helper, (RecentStudyModel) item);
                break;
            case 18:
                bindLiveroomCard(helper, (LiveroomLectureModel) item);
                break;
            case 16:
                bindRecommendCard(helper, (RecommendModel) item);
                break;
            default:
                bindDefault(helper, item);
                break;
        }
    }

    private void bindEmpty(BaseViewHolder helper, EmptyDataModel item) {
        // The empty layout needs no data; this only registers goStudy as a child click target.
        helper.addOnClickListener(R.id.goStudy);
    }

    private void bindClickMore(BaseViewHolder helper, ClickForMoreModel item) {
        helper.setText(R.id.clickMoreText, item.text);
        // clickMoreText is shown when canSee is true and set to GONE otherwise.
        helper.setGone(R.id.clickMoreText, item.canSee);
    }

    private void bindSection(BaseViewHolder helper, SectionModel item) {
        helper.setText(R.id.sectionText, item.sectionText);
        helper.addOnClickListener(R.id.notSuit);
    }

    private void bindSingleLecture(BaseViewHolder helper, RecentStudyModel item) {
        ImageView cover = helper.getView(R.id.recentStudySingleLectureCover);
        Glide.with(mContext).load(item.getLecturer_headimgurl())
                .apply(getRequestOptions()
                        .placeholder(R.drawable.placeholder_default_avatar)
                        .error(R.drawable.placeholder_default_avatar).centerCrop())
                .into(cover);
        helper.setText(R.id.recentStudySingleLectureName, item.getName());
        // The learning rate is rounded with Math.round before formatting, so 42.5 shows as 43 and
        // 42.4 shows as 42.
        String ratio = getFormattedString(R.string.learning_rate, Math.round(item.getLearning_rate()));
        helper.setText(R.id.recentStudySingleLectureRatio, ratio);

    }

    private void bindChannelLecture(BaseViewHolder helper, RecentStudyModel item) {
        ImageView cover = helper.getView(R.id.recentStudyChannelLectureCover);
        Glide.with(mContext).load(item.getLecturer_headimgurl())
                .apply(getRequestOptions()
                        .placeholder(R.drawable.placeholder_default_avatar)
                        .error(R.drawable.placeholder_default_avatar).centerCrop())
                .into(cover);

        // The delegate picks this type only when getChannel() is non-null, so the channel name can
        // be read without a check.
        helper.setText(R.id.recentStudyChannelLectureTitle, item.getChannel().getChannel_name());
        helper.setText(R.id.recentStudyChannelLectureName, item.getName());

        String ratio = getFormattedString(R.string.learning_rate, Math.round(item.getLearning_rate()));
        helper.setText(R.id.recentStudyChannelLectureRatio, ratio);
    }

    private void bindChannelStartingLecture(BaseViewHolder helper, RecentStudyModel item) {
        ImageView cover = helper.getView(R.id.recentStudyChannelLectureCover);
        Glide.with(mContext).load(item.getLecturer_headimgurl())
                .apply(getRequestOptions()
                        .placeholder(R.drawable.placeholder_default_avatar)
                        .error(R.drawable.placeholder_default_avatar).centerCrop())
                .into(cover);
        helper.setText(R.id.recentStudyChannelLectureTitle, item.getChannel().getChannel_name());
        helper.setText(R.id.recentStudyChannelLectureName, item.getName());

        String ratio = getFormattedString(R.string.learning_rate, Math.round(item.getLearning_rate()));
        helper.setText(R.id.recentStudyChannelLectureRatio, ratio);

        // The delegate chose this type only after getStarting_lecture() returned a value, so its
        // name is read directly.
        helper.setText(R.id.recentStudyChannelLectureStartingName,
                item.getChannel().getStarting_lecture().getName());
    }

    private void bindSingleChannel(BaseViewHolder helper, RecentStudyModel item) {
        ImageView cover = helper.getView(R.id.recentStudySingleChannelCover);
        // The cover comes from the channel's image rather than the lecturer's, because this type
        // is picked for items with id 0 that carry a channel.
        Glide.with(mContext).load(item.getChannel().getChannel_headingimgurl())
                .apply(getRequestOptions()
                        .placeholder(R.drawable.placeholder_default_avatar)
                        .error(R.drawable.placeholder_default_avatar).centerCrop())
                .into(cover);
        helper.setText(R.id.recentStudySingleChannelTitle, item.getChannel().getChannel_name());
    }

    private void bindRecommendCard(BaseViewHolder helper, RecommendModel item) {
        // isEvenIndex is true for data index 0, 2, 4, and so on. Those rows get marginLarge on the left,
        // marginSmall on the right and marginLarge at the bottom. Rows 1, 3, and so on get the
        // reverse with a bottom margin of 10.
        boolean isEvenIndex = ((helper.getLayoutPosition() - headerCount) % 2 == 0);
        View card = helper.getView(R.id.cardRoot);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) card.getLayoutParams();
        if (lp == null) {
            lp = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        }
        if (!isEvenIndex) {
            lp.setMargins(marginSmall, 0, marginLarge, 10);
        } else {
            lp.setMargins(marginLarge, 0, marginSmall, marginLarge);
        }
        final ImageView iv = helper.getView(R.id.cover);
        float ratio = 0.57F;
        // Same height rule as the cover elsewhere: a width of 330 gives 330 × 0.57 = 188.1, plus
        // 0.5 is 188.6, which truncates to 188.
        int h = (int) ((getGridItemWidth() * ratio) + 0.5F);
        ViewGroup.LayoutParams layoutParams = iv.getLayoutParams();
        if (layoutParams == null) {
            layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, h);
            iv.setLayoutParams(layoutParams);
        } else {
            if (layoutParams.height != h) {
                layoutParams.height = h;
                iv.setLayoutParams(layoutParams);
            }
        }

        Glide.with(mContext)
                .load(item.getCover_url())
                .apply(getRequestOptions().placeholder(R.drawable.placeholder_card_default_cover).error(R.drawable.placeholder_card_default_cover))
                .into(iv);
        helper.setText(R.id.name, item.getName());
        // The tag shows the lecture update count, built in the second text color.
        helper.setText(R.id.tag, buildUpdateCountText(item.getLecture_count(), R.color.weike_text_second));
        helper.setText(R.id.popular, buildPopularText(item.getPopular()));

        // The price text comes from getPriceText and is empty for a paid item whose cost is not
        // fixed and whose nominal money is 0.
        String feeTxt = getPriceText(item);
        helper.setText(R.id.money, feeTxt);
    }

    private void bindLiveroomCard(BaseViewHolder helper, LiveroomLectureModel item) {
        // Same parity margins as the recommend card. With headerCount 1, layout position 3 gives
        // data index 2, which is even, so the card gets marginLarge on the left.
        boolean isEvenIndex = ((helper.getLayoutPosition() - headerCount) % 2 == 0);
        View card = helper.getView(R.id.cardRoot);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) card.getLayoutParams();
        if (lp == null) {
            lp = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        }
        if (!isEvenIndex) {
            lp.setMargins(marginSmall, 0, marginLarge, 10);
        } else {
            lp.setMargins(marginLarge, 0, marginSmall, marginLarge);
        }
        final ImageView iv = helper.getView(R.id.cover);
        float ratio = 0.57F;
        int h = (int) ((getGridItemWidth() * ratio) + 0.5F);
        ViewGroup.LayoutParams lp1 = iv.getLayoutParams();
        if (lp1 == null) {
            lp1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, h);
            iv.setLayoutParams(lp1);
        } else {
            if (lp1.height != h) {
                lp1.height = h;
                iv.setLayoutParams(lp1);
            }
        }

        Glide.with(mContext)
                .load(item.getCover_url())
                .apply(getRequestOptions().placeholder(R.drawable.placeholder_card_default_cover).error(R.drawable.placeholder_card_default_cover))
                .into(iv);
        helper.setText(R.id.name, item.getName());

        String lectureTime = formatLectureTime(item);
        helper.setText(R.id.tag, lectureTime);
        helper.setText(R.id.popular, buildPopularText(item.getPopular()));

        // When money is 0 or less, the price becomes INVISIBLE but keeps its space. The text is
        // still set from money / 100.0, so 1500 passes 15.0 to rmb_short.
        helper.setVisible(R.id.money, item.getMoney() > 0);
        helper.setText(R.id.money, getFormattedString(R.string.rmb_short, (item.getMoney() / 100.0)));
    }

    /**
     * Items with audio_length above 5 show their length. Anything else shows the start date from a
     * timestamp in seconds.
     */
    private String formatLectureTime(LiveroomLectureModel item) {
        if (item.getAudio_length() > 5) {
            return getFormattedString(R.string.lecture_audio_length, item.getAudio_length());
        }
        // A live-room card always uses the fixed yyyy-MM-dd pattern here, not
        // DateUtil.SHORT_FORMAT.
        return DateUtil.formatSecondsWith(item.getStart_timestamp(), "yyyy-MM-dd");
    }

    /**
     * An item that does not need money gets the fixed free literal. Otherwise, a nominal_money
     * above 0 is shown as nominal_money / 100.0 (1990 gives 19.9), and a negative one falls back
     * to money / 100.0. A nominal_money of exactly 0 shows the limit_free text when the cost is
     * fixed and leaves the empty string when it is not.
     */
    private String getPriceText(RecommendModel item) {
        String priceTxt = "";
        if (item.isNeed_money()) {
            if (item.isIs_cost_fix()) {
                if (item.getNominal_money() == 0) {
                    priceTxt = getStringRes(R.string.limit_free);
                } else if (item.getNominal_money() > 0) {
                    priceTxt = getFormattedString(R.string.rmb_short, item.getNominal_money() / 100.0);
                } else {
                    priceTxt = getFormattedString(R.string.rmb_short, item.getMoney() / 100.0);
                }
            } else if (!(item.getNominal_money() == 0)) {
                if (item.getNominal_money() > 0) {
                    priceTxt = getFormattedString(R.string.rmb_short, item.getNominal_money() / 100.0);
                } else {
                    priceTxt = getFormattedString(R.string.rmb_short, item.getMoney() / 100.0);
                }
            }
        } else {
            priceTxt = "免费";
        }
        return priceTxt;
    }

    /**
     * Rows with unknown types use item_home_unknow and bind nothing.
     */
    private void bindDefault(BaseViewHolder helper, MultipleItem item) {

    }

}
