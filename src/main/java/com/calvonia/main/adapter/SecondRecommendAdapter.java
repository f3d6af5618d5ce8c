/*
 * Renders a list of home items as one of three row layouts chosen from each item's module_style: a
 * themed subject block that stacks one inflated child row per content entry, a single full-width
 * picture, or an empty fallback row. The constructor maps items to view types and registers a
 * layout for each type. convert then dispatches on the holder's view type to the matching render
 * method. One style value, set through setStyle and shared by every subject row, picks the
 * background, icon and text colour. Tapping a child row opens a channel, live lecture or recorded
 * lecture detail screen, depending on the entry's type and lecture mode.
 */
package com.calvonia.main.adapter;

import android.graphics.Paint;
import android.support.annotation.ColorInt;
import android.support.annotation.DrawableRes;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.util.MultiTypeDelegate;
import com.calvonia.R;
import com.calvonia.base.adapter.WeikeQuickAdapter;
import com.calvonia.base.util.InviteParamsUtil;
import com.calvonia.channel.activity.ChannelDetailActivity;
import com.calvonia.lecture.activity.LectureDetailActivity;
import com.calvonia.lecture.activity.RecordLectureDetailActivity;
import com.calvonia.main.model.AdvertiseUrlModel;
import com.calvonia.main.model.FindSubjectModel;
import com.calvonia.main.model.HomeItemModel;
import com.util.display.ScreenUtil;

import java.util.List;

public class SecondRecommendAdapter extends WeikeQuickAdapter<HomeItemModel, BaseViewHolder> {
    /**
     * Colour theme code read by every subject row when it is bound. It starts at 0, which the
     * three style lookups treat as sky blue, and rows already on screen keep their old theme until
     * they are bound again.
     */
    private int style;

    public SecondRecommendAdapter(@Nullable List<HomeItemModel> data) {
        super(data);

        // Maps each item to a view type before a layout is chosen; the numbers returned here are
        // the keys registered with layouts just below.
        setMultiTypeDelegate(new MultiTypeDelegate<HomeItemModel>() {
            @Override
            protected int getItemType(HomeItemModel homeItemModel) {
                return parseItemType(homeItemModel);
            }

            protected int parseItemType(HomeItemModel homeItemModel) {
                String moduleStyle = homeItemModel.module_style;
                // A switch on a null String throws NullPointerException, so a missing module_style
                // becomes an empty string. Like any value other than "7" or "8", it then yields
                // type 0.
                switch (moduleStyle == null ? "" : moduleStyle) {
                    case "7":
                        return 7;
                    case "8":
                        return 8;
                }
                return 0;
            }
        });

        getMultiTypeDelegate()
                .registerItemType(0, R.layout.item_second_recommend_unknown)
                .registerItemType(7, R.layout.item_second_recommend_subject)
                .registerItemType(8, R.layout.item_second_recommend_big_picture);
    }

    @Override
    protected void convert(BaseViewHolder baseViewHolder, HomeItemModel homeItemModel) {
        renderByType(baseViewHolder, homeItemModel);
    }

    protected void renderByType(BaseViewHolder holder, HomeItemModel item) {
        // The holder's view type is the number parseItemType produced for this item, so 7 and 8
        // get their own renderers and every other type falls through to renderUnknown.
        switch (holder.getItemViewType()) {
            case 7:
                renderSubject(holder, item);
                break;

            case 8:
                renderBigPicture(holder, item);
                break;

            case 0:
            default:
                renderUnknown(holder, item);
                break;
        }
    }

    /**
     * Fills the subject block in order: title and description, then the themed background, icon
     * and colours from the shared style, then one child row per non-null content entry, and
     * finally the bottom spacer, which is hidden on the last list item.
     */
    private void renderSubject(BaseViewHolder holder, HomeItemModel item) {
        if (item == null) {
            return;
        }

        holder.setText(R.id.subjectDesc, item.desc);
        holder.setText(R.id.subjectTitle, item.name);
        holder.setBackgroundRes(R.id.subjectRoom, backgroundForStyle(style));
        holder.setImageResource(R.id.subjectIcon, iconForStyle(style));
        holder.setTextColor(R.id.subjectDesc, colorForStyle(style));
        holder.setTextColor(R.id.subjectTitle, colorForStyle(style));

        // The holder is recycled between items, so child rows added for an earlier item would
        // otherwise stay and stack with this item's rows.
        ViewGroup containerView = (ViewGroup) holder.getView(R.id.subjectContainer);
        // 清空子View
        if (containerView.getChildCount() > 0) {
            containerView.removeAllViews();
        }
        // 添加子View
        if (item.contents != null && !item.contents.isEmpty()) {
            // Null entries are skipped, so contents [a, null, b] produce two child rows, and a
            // null or empty list leaves the container empty.
            for (FindSubjectModel subject : item.contents) {
                if (subject == null) {
                    continue;
                }
                View subjectView = createSubjectItem(containerView, subject);
                containerView.addView(subjectView);
            }
        }
        //如果当前为最后一个Item
        if (getData().indexOf(item) == getData().size() - 1) {
            // indexOf returns the first equal element, so the spacer is hidden only when that
            // first match sits at the last index, which is 4 in a five-item list. The lookup scans
            // the list on every bind.
            holder.setGone(R.id.view_margin_bottom, true);
        } else {
            holder.setGone(R.id.view_margin_bottom, false);
        }
    }

    /**
     * Uses only the first content entry and its first cover URL. If any level of that path is null
     * or empty, coverUrl stays empty.
     */
    private void renderBigPicture(BaseViewHolder holder, HomeItemModel item) {
        if (item == null) {
            return;
        }

        // Banner类型
        String coverUrl = "";
        if (item.contents != null && !item.contents.isEmpty()) {
            FindSubjectModel subject = item.contents.get(0);

            if (subject != null && subject.cover_urls != null && !subject.cover_urls.isEmpty()) {
                AdvertiseUrlModel url = subject.cover_urls.get(0);
                if (url != null) {
                    coverUrl = url.cover_url;
                }
            }
        }

        ImageView bigPictureIcon = (ImageView) holder.getView(R.id.bigPictureIcon);
        ViewGroup.LayoutParams bigPictureLayoutParams = bigPictureIcon.getLayoutParams();
        // Screen width divided by 3.75, rounded to the nearest pixel by adding 0.5 before
        // truncating: a width of 1000 gives 266.67 + 0.5 = 267.17, so 267.
        int bigPictureHeight = (int) ((ScreenUtil.screenWidth / 3.75f) + 0.5f);
        // Layout params are replaced only when the height differs, so a recycled view that already
        // has the right height does not request a new layout. Null params leave the view at its
        // inflated size.
        if ((bigPictureLayoutParams != null) && (bigPictureLayoutParams.height != bigPictureHeight)) {
            bigPictureLayoutParams.height = bigPictureHeight;
            bigPictureIcon.setLayoutParams(bigPictureLayoutParams);
        }

        // The GIF check is a case-sensitive suffix test, so ".GIF", a URL with a query after
        // ".gif", and an empty URL are all loaded as still bitmaps.
        if (!TextUtils.isEmpty(coverUrl) && coverUrl.endsWith(".gif")) {
            Glide.with(mContext)
                    .asGif()
                    .load(coverUrl)
                    .apply(getRequestOptions().centerCrop().placeholder(R.drawable.placeholder_ads_header)
                            .error(R.drawable.placeholder_ads_header))
                    .into(bigPictureIcon);
        } else {
            Glide.with(mContext)
                    .asBitmap()
                    .load(coverUrl)
                    .apply(getRequestOptions().centerCrop().placeholder(R.drawable.placeholder_ads_header)
                            .error(R.drawable.placeholder_ads_header))
                    .into(bigPictureIcon);
        }
    }

    /**
     * Inflates one child row without attaching it, because renderSubject adds it to the container
     * itself, then binds cover, popularity, title, status, price and a click handler. Only the
     * type "channel" takes the channel branch; any other type, null included, is treated as a
     * lecture.
     */
    private View createSubjectItem(ViewGroup parent, final FindSubjectModel item) {
        View view = LayoutInflater.from(mContext)
                .inflate(R.layout.item_second_recommend_subject_linear, parent, false);
        ImageView icon = view.findViewById(R.id.subjectLinearCover);
        Glide.with(mContext).asBitmap().load(item.cover_url)
                .apply(getRequestOptions().centerCrop().placeholder(R.drawable.placeholder_list_default_cover)
                        .error(R.drawable.placeholder_list_default_cover))
                .into(icon);

        TextView popularLearning = view.findViewById(R.id.subjectLinearPopularity);
        popularLearning.setText(formatPopularLearning(item.popular));

        // 判断类型
        if ("channel".equals(item.type)) {
            // 名称
            bindPreferTitle(view, item);
            // 已更新X课时
            bindUpdateStatus(view, item);
            // 价格
            bindPrice(view, item);
            // 点击事件
            view.setOnClickListener(v -> openChannelDetail(item.id));
        } else {
            // 名称
            bindTitleAndType(view, item);
            // 当前状态
            bindCurrentStatus(view, item);
            // 价格
            bindPriceByLectureType(view, item);
            // Any lecture_mode other than "default" or "live_v", including null, opens the
            // recorded lecture screen. The mode is read when the row is tapped, not when it is
            // bound.
            view.setOnClickListener(v -> {
                // 查看课程详情
                if ("default".equals(item.lecture_mode) || "live_v".equals(item.lecture_mode)) {
                    openLectureDetail(item.id);
                } else {
                    // 录播
                    openRecordLectureDetail(item.id);
                }
            });
        }
        return view;
    }

    /**
     * Title for channel rows: the type label is hidden in both branches, and a preferred channel
     * shows the badge image with the name pushed right by leading spaces.
     */
    private void bindPreferTitle(View view, final FindSubjectModel item) {
        TextView title = view.findViewById(R.id.subjectLinearTitle);
        TextView typeLabel = view.findViewById(R.id.subjectLinearLectureType);
        ImageView preferImage = view.findViewById(R.id.subjectLinearPrefer);
        if (item.is_preffered) {
            typeLabel.setVisibility(View.GONE);
            preferImage.setVisibility(View.VISIBLE);
            // 前面空两格以防被遮挡
            title.setText("　　  " + item.name);
        } else {
            typeLabel.setVisibility(View.GONE);
            preferImage.setVisibility(View.GONE);
            title.setText(item.name);
        }
    }

    /**
     * Preferred status wins over the type label, so a preferred lecture never shows its label.
     * Otherwise the label from getLectureTypeLabel is shown only when it is non-empty, with a
     * shorter space prefix than the preferred case.
     */
    private void bindTitleAndType(View view, final FindSubjectModel item) {
        TextView title = view.findViewById(R.id.subjectLinearTitle);
        TextView typeLabel = view.findViewById(R.id.subjectLinearLectureType);
        ImageView preferImage = view.findViewById(R.id.subjectLinearPrefer);
        if (item.is_preffered) {
            typeLabel.setVisibility(View.GONE);
            preferImage.setVisibility(View.VISIBLE);
            // 前面空两格以防被遮挡
            title.setText("　　  " + item.name);
        } else {
            String type = getLectureTypeLabel(item.lecture_mode, item.image_mode);
            if (TextUtils.isEmpty(type)) {
                typeLabel.setVisibility(View.GONE);
                preferImage.setVisibility(View.GONE);
                title.setText(item.name);
            } else {
                typeLabel.setVisibility(View.VISIBLE);
                typeLabel.setText(type);
                preferImage.setVisibility(View.GONE);
                // 前面空两格以防被遮挡
                title.setText("　　" + item.name);
            }
        }
    }

    /**
     * Channel rows show how many lessons have been published, formatted into have_update_count,
     * while lecture rows show current_status_display instead.
     */
    private void bindUpdateStatus(View view, final FindSubjectModel item) {
        TextView currentStatus = view.findViewById(R.id.subjectLinearStatus);
        currentStatus.setText(getFormattedString(R.string.have_update_count, item.lecture_count));
    }

    private void bindCurrentStatus(View view, final FindSubjectModel item) {
        TextView currentStatus = view.findViewById(R.id.subjectLinearStatus);
        currentStatus.setText(item.current_status_display);
    }

    /**
     * Free channels show no price. With has_limitmoney set, a limit_money of "abc" or empty gives
     * -1 and shows the full lecture_money, "0" or "0.00" gives 0 and shows 限时免费, and "1.5" shows
     * lecture_money struck through next to 1.5.
     */
    private void bindPrice(View view, final FindSubjectModel item) {
        TextView subjectPrice = view.findViewById(R.id.subjectLinearPrice);
        TextView subjectOriginalPice = view.findViewById(R.id.subjectLinearOriginalPrice);
        // 是否收费
        if (item.need_money) {
            // 是否限时免费
            if (item.has_limitmoney) {
                // 限时免费
                double limitMoneyValue = parseLimitMoney(item.limit_money);
                // The exact comparisons work because -1 and 0 convert to double exactly. A
                // limit_money of "-1" is therefore treated the same as a missing one.
                if (limitMoneyValue == -1f) {
                    // ¥2.0
                    subjectOriginalPice.setText("");
                    subjectPrice.setText(buildRmbText(item.lecture_money, 0.85f, 1f, 0.85f));
                } else if (limitMoneyValue == 0f) {
                    // 限时免费
                    subjectOriginalPice.setText("");
                    subjectPrice.setText("限时免费");
                } else {
                    // ¥2.0　¥0.0
                    // 原价
                    subjectOriginalPice.setText(getFormattedString(R.string.rmb_kongge_string, item.lecture_money));
                    // 加横线
                    subjectOriginalPice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
                    // setFlags replaces the whole paint flag set and drops anti-aliasing, so
                    // anti-aliasing is turned back on right after the strike-through is added.
                    subjectOriginalPice.getPaint().setAntiAlias(true);
                    // 优惠价 字大点
                    subjectPrice.setText(buildRmbText(item.limit_money, 0.85f, 1f, 0.85f));
                }
            } else {
                subjectOriginalPice.setText("");
                subjectPrice.setText(buildRmbText(item.lecture_money, 0.85f, 1f, 0.85f));
            }
        } else {
            subjectOriginalPice.setText("");
            subjectPrice.setText("");
        }
    }

    /**
     * Same limited-price rules as bindPrice, but keyed on lecture_type: open lectures show 免费,
     * paid lectures follow the limit logic, password lectures show 加密, and a null or unknown type
     * clears both prices.
     */
    private void bindPriceByLectureType(View view, final FindSubjectModel item) {
        TextView subjectPrice = view.findViewById(R.id.subjectLinearPrice);
        TextView subjectOriginalPice = view.findViewById(R.id.subjectLinearOriginalPrice);

        // Null is mapped to an empty string because switching on a null String throws; the empty
        // string then lands in default.
        switch (item.lecture_type == null ? "" : item.lecture_type) {
            case "open_lecture":
                // 免费
                subjectOriginalPice.setText("");
                subjectPrice.setText("免费");
                break;
            case "pay_lecture":
                // 付费
                if (item.has_limitmoney) {
                    // 限时免费
                    double limitMoneyValue = parseLimitMoney(item.limit_money);
                    if (limitMoneyValue == -1f) {
                        // ¥2.0
                        subjectOriginalPice.setText("");
                        subjectPrice.setText(buildRmbText(item.lecture_money, 0.85f, 1f, 0.85f));
                    } else if (limitMoneyValue == 0f) {
                        // 限时免费
                        subjectOriginalPice.setText("");
                        subjectPrice.setText("限时免费");
                    } else {
                        // ¥2.0　¥0.0
                        // 原价
                        subjectOriginalPice.setText(getFormattedString(R.string.rmb_kongge_string, item.lecture_money));
                        // 加横线
                        subjectOriginalPice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
                        subjectOriginalPice.getPaint().setAntiAlias(true);
                        // 优惠价 字大点
                        subjectPrice.setText(buildRmbText(item.limit_money, 0.85f, 1f, 0.85f));
                    }
                } else {
                    subjectOriginalPice.setText("");
                    subjectPrice.setText(buildRmbText(item.lecture_money, 0.85f, 1f, 0.85f));
                }
                break;
            case "password_lecture":
                // 加密
                subjectOriginalPice.setText("");
                subjectPrice.setText("加密");
                break;
            default:
                subjectOriginalPice.setText("");
                subjectPrice.setText("");
                break;
        }
    }

    /**
     * Returns -1 for a null, empty or unparseable amount, which callers read as no discount; the
     * exception is only logged. Double.parseDouble trims surrounding whitespace, so " 0 " still
     * counts as free.
     */
    private double parseLimitMoney(String limitMoney) {
        if (!TextUtils.isEmpty(limitMoney)) {
            try {
                return Double.parseDouble(limitMoney);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        // 原价
        return -1f;
    }

    /**
     * Each of the three openers starts its detail screen with the entry's id and the same inviter
     * parameters from InviteParamsUtil.
     */
    private void openChannelDetail(int id) {
        ChannelDetailActivity.start(mContext, id, InviteParamsUtil.inviterParamsFour());
    }

    private void openLectureDetail(int id) {
        LectureDetailActivity.start(mContext, id, InviteParamsUtil.inviterParamsFour());
    }

    private void openRecordLectureDetail(int id) {
        RecordLectureDetailActivity.start(mContext, id, InviteParamsUtil.inviterParamsFour());
    }

    @ColorInt
    private int colorForStyle(int style) {
        // Style codes 20, 21, 23, 24, 25 and 27 each pick a colour. Any other code, including the
        // initial 0, falls back to sky blue, matching the fallbacks in backgroundForStyle and
        // iconForStyle.
        switch (style) {
            case 25:
                return getColorById(R.color.recommend_sky_blue_text_color);
            case 23:
                return getColorById(R.color.recommend_pink_text_color);
            case 20:
                return getColorById(R.color.recommend_orange_text_color);
            case 24:
                return getColorById(R.color.recommend_green_text_color);
            case 21:
                return getColorById(R.color.recommend_dark_blue_text_color);
            case 27:
                return getColorById(R.color.recommend_brown_text_color);
            default:
                return getColorById(R.color.recommend_sky_blue_text_color);
        }
    }

    @DrawableRes
    private int backgroundForStyle(int style) {
        // Keep these cases in step with colorForStyle and iconForStyle; a code added to only one
        // of them would mix themes within a row.
        switch (style) {
            case 25:
                return R.drawable.find_bg_recommend_sky_blue;
            case 23:
                return R.drawable.find_bg_recommend_pink;
            case 20:
                return R.drawable.find_bg_recommend_orange;
            case 24:
                return R.drawable.find_bg_recommend_green;
            case 21:
                return R.drawable.find_bg_recommend_dark_blue;
            case 27:
                return R.drawable.find_bg_recommend_brown;
            default:
                return R.drawable.find_bg_recommend_sky_blue;
        }
    }

    @DrawableRes
    private int iconForStyle(int style) {
        switch (style) {
            case 25:
                return R.drawable.find_icon_recommend_sky_blue;
            case 23:
                return R.drawable.find_icon_recommend_pink;
            case 20:
                return R.drawable.find_icon_recommend_orange;
            case 24:
                return R.drawable.find_icon_recommend_green;
            case 21:
                return R.drawable.find_icon_recommend_dark_blue;
            case 27:
                return R.drawable.find_icon_recommend_brown;
            default:
                return R.drawable.find_icon_recommend_sky_blue;
        }
    }

    /**
     * Type 0 rows show the unknown layout with no item data bound to it.
     */
    private void renderUnknown(BaseViewHolder holder, HomeItemModel item) {
        if (item == null) {
            return;
        }
    }

    /**
     * Takes effect for subject rows bound after this call; rows already displayed keep their theme
     * until they are rebound.
     */
    public void setStyle(int style) {
        this.style = style;
    }
}
