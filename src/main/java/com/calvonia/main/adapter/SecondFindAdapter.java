/*
 * Binds a mixed list of discovery items into a RecyclerView through the BaseQuickAdapter
 * multi-type mechanism. The constructor installs a delegate that maps each item's multi type code
 * to a view type, and it registers one layout per view type. convert then dispatches on the
 * holder's view type to a bind method for each model. Subject items split into a channel path and
 * a lecture path that fill the same title, status and price views in different ways. Starting
 * items reuse the lecture-style title and price logic. Limit prices pass through parseMoney, whose
 * -1 sentinel selects the regular-price branch.
 */
package com.calvonia.main.adapter;

import android.graphics.Paint;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.util.MultiTypeDelegate;
import com.calvonia.R;
import com.calvonia.base.adapter.WeikeQuickAdapter;
import com.calvonia.main.MultiTypeItem;
import com.calvonia.main.model.FindMoreModel;
import com.calvonia.main.model.FindStartingModel;
import com.calvonia.main.model.FindSubjectModel;
import com.calvonia.main.model.FindTitleModel;

import java.util.List;

/**
 * Item view types 0 to 4 are shared by the delegate, the layout registration and convertByType, so
 * a new type must be added in all three places.
 */
public class SecondFindAdapter extends WeikeQuickAdapter<MultiTypeItem, BaseViewHolder> {

    /**
     * Accepts a nullable list, which is passed straight to the base adapter.
     */
    public SecondFindAdapter(@Nullable List<MultiTypeItem> data) {
        super(data);

        // The delegate has to be installed before getMultiTypeDelegate is called below, because
        // the registration chain runs on the delegate this sets.
        setMultiTypeDelegate(new MultiTypeDelegate<MultiTypeItem>() {
            @Override
            protected int getItemType(MultiTypeItem multiTypeItem) {
                return itemTypeOf(multiTypeItem);
            }

            // 1 = title, 2 = more, 3 = subject, 4 = starting, anything else = unknown
            protected int itemTypeOf(MultiTypeItem typeItem) {
                // Codes outside 1 to 4, such as 0 or 7, fall to view type 0, so an unexpected code
                // still has a registered layout.
                switch (typeItem.getMultiType()) {
                    case 1:
                        return 1;
                    case 3:
                        return 3;
                    case 4:
                        return 4;
                    case 2:
                        return 2;
                    default:
                        return 0;
                }
            }
        });

        // Each view type that itemTypeOf can return has exactly one layout here, including 0 for
        // unrecognised codes.
        getMultiTypeDelegate()
                .registerItemType(0, R.layout.item_second_find_unknown)
                .registerItemType(1, R.layout.item_second_find_title)
                .registerItemType(2, R.layout.item_second_find_more)
                .registerItemType(3, R.layout.item_second_find_subject)
                .registerItemType(4, R.layout.item_second_find_starting);
    }

    @Override
    protected void convert(BaseViewHolder baseViewHolder, MultiTypeItem multiTypeItem) {
        convertByType(baseViewHolder, multiTypeItem);
    }

    protected void convertByType(BaseViewHolder baseViewHolder, MultiTypeItem multiTypeItem) {
        // Dispatch uses the holder's view type, which came from itemTypeOf for this item. The
        // casts below hold only if an item reporting multi type 3 is a FindSubjectModel, 4 a
        // FindStartingModel, 1 a FindTitleModel and 2 a FindMoreModel; any other pairing throws
        // ClassCastException.
        int viewType = baseViewHolder.getItemViewType();
        switch (viewType) {
            case 3:
                bindSubject(baseViewHolder, (FindSubjectModel) multiTypeItem);
                break;
            case 4:
                bindStarting(baseViewHolder, (FindStartingModel) multiTypeItem);
                break;
            case 1:
                bindTitle(baseViewHolder, (FindTitleModel) multiTypeItem);
                break;
            case 2:
                bindMore(baseViewHolder, (FindMoreModel) multiTypeItem);
                break;
            default:
                bindUnknown(baseViewHolder, multiTypeItem);
                break;
        }
    }

    private void bindTitle(BaseViewHolder baseViewHolder, FindTitleModel findTitleModel) {
        // A null item returns early and leaves the recycled view with whatever text it last
        // showed.
        if (findTitleModel == null) {
            return;
        }
        baseViewHolder.setText(R.id.title, findTitleModel.name);
    }

    private void bindSubject(BaseViewHolder baseViewHolder, FindSubjectModel findSubjectModel) {
        if (findSubjectModel == null) {
            return;
        }
        ImageView imageView = baseViewHolder.getView(R.id.subjectLinearCover);
        TextView heatTv = baseViewHolder.getView(R.id.subjectLinearPopularity);

        // Glide loads the cover as a bitmap cropped to the view, and the same default drawable
        // shows while loading and when the load fails.
        Glide.with(mContext)
                .asBitmap()
                .load(findSubjectModel.cover)
                .apply(getRequestOptions().centerCrop().placeholder(R.drawable.placeholder_list_default_cover).error(R.drawable.placeholder_list_default_cover))
                .into(imageView);


        heatTv.setText(formatPopularLearning(findSubjectModel.popular));
        // Only the exact type "channel" takes the channel path; any other value, including null,
        // is bound as a lecture. Both paths write the same title, label, status and price views,
        // so each branch sets all of them and nothing carries over from a recycled holder.
        if ("channel".equals(findSubjectModel.type)) {
            bindSubjectTitle(baseViewHolder, findSubjectModel);
            bindUpdateNum(baseViewHolder, findSubjectModel);
            bindPrice(baseViewHolder, findSubjectModel);
        } else {
            bindSubjectTitleAndMode(baseViewHolder, findSubjectModel);
            bindStatusText(baseViewHolder, findSubjectModel);
            bindLectureTypeLabel(baseViewHolder, findSubjectModel);
        }
    }

    /**
     * Channel titles never show the lecture-type label, and only the preferred flag matters here.
     * A preferred item shows the prefer icon, and its name gets a leading pad of two full-width
     * spaces and two ordinary spaces.
     */
    private void bindSubjectTitle(BaseViewHolder baseViewHolder, FindSubjectModel findSubjectModel) {
        TextView titleTV = baseViewHolder.getView(R.id.subjectLinearTitle);
        TextView labelTV = baseViewHolder.getView(R.id.subjectLinearLectureType);
        ImageView imageView = baseViewHolder.getView(R.id.subjectLinearPrefer);
        if (findSubjectModel.is_preffered) {
            labelTV.setVisibility(View.GONE);
            imageView.setVisibility(View.VISIBLE);
            titleTV.setText("　　  " + findSubjectModel.name);
        } else {
            labelTV.setVisibility(View.GONE);
            imageView.setVisibility(View.GONE);
            titleTV.setText(findSubjectModel.name);
        }
    }

    /**
     * Lecture titles show at most one marker. The prefer icon takes precedence. Otherwise the
     * label from getLectureTypeLabel appears when it is non-empty, with a shorter pad of two
     * full-width spaces. With neither marker, the name has no padding.
     */
    private void bindSubjectTitleAndMode(BaseViewHolder baseViewHolder, FindSubjectModel findSubjectModel) {
        TextView titleTV = baseViewHolder.getView(R.id.subjectLinearTitle);
        TextView labelTV = baseViewHolder.getView(R.id.subjectLinearLectureType);
        ImageView imageView = baseViewHolder.getView(R.id.subjectLinearPrefer);
        if (findSubjectModel.is_preffered) {
            labelTV.setVisibility(View.GONE);
            imageView.setVisibility(View.VISIBLE);
            titleTV.setText("　　  " + findSubjectModel.name);
        } else {
            String label = getLectureTypeLabel(findSubjectModel.lecture_mode, findSubjectModel.image_mode);
            if (TextUtils.isEmpty(label)) {
                labelTV.setVisibility(View.GONE);
                imageView.setVisibility(View.GONE);
                titleTV.setText(findSubjectModel.name);
            } else {
                labelTV.setVisibility(View.VISIBLE);
                labelTV.setText(label);
                imageView.setVisibility(View.GONE);
                titleTV.setText("　　" + findSubjectModel.name);
            }
        }
    }

    /**
     * Channels show current_status_display as it is, with no handling for a closed status.
     */
    private void bindUpdateNum(BaseViewHolder baseViewHolder, FindSubjectModel findSubjectModel) {
        TextView updateNumTv = baseViewHolder.getView(R.id.update_num);
        updateNumTv.setText(findSubjectModel.current_status_display);
    }

    /**
     * For a "closed" lecture the status text is replaced: an audio_length above 5 shows the
     * formatted length (6 does, 5 does not), and 5 or less shows the relisten string. Any other
     * status shows current_status_display.
     */
    private void bindStatusText(BaseViewHolder baseViewHolder, FindSubjectModel findLectureModel) {
        TextView updateNumTv = baseViewHolder.getView(R.id.update_num);
        updateNumTv.setText(findLectureModel.current_status_display);

        if ("closed".equals(findLectureModel.current_status)) {
            if (findLectureModel.audio_length > 5) {
                updateNumTv.setText(getFormattedString(R.string.lecture_audio_length, new Object[]{findLectureModel.audio_length}));
            } else {
                updateNumTv.setText(getStringRes(R.string.relisten));
            }
        } else {
            updateNumTv.setText(findLectureModel.current_status_display);
        }
    }

    /**
     * Channel pricing: when need_money is false, both price views are cleared. With a limit price,
     * parseMoney decides the display. A result of -1 shows the regular lecture_money, 0 shows a
     * fixed literal label, and any other value shows the regular price struck through in fee and
     * the limit price in subjectOriPrice.
     */
    private void bindPrice(BaseViewHolder baseViewHolder, FindSubjectModel findLectureModel) {
        TextView originTv = baseViewHolder.getView(R.id.subjectOriPrice);
        TextView feeTv = baseViewHolder.getView(R.id.fee);
        if (findLectureModel.need_money) {
            if (findLectureModel.has_limitmoney) {
                // For example, limit_money "9.9" gives 9.9 and takes the strike-through branch,
                // "0" or "0.00" gives 0, and "" or "abc" gives -1. A literal "-1" also lands in
                // the regular-price branch.
                double limitMoney = parseMoney(findLectureModel.limit_money);
                if (limitMoney == -1) {
                    feeTv.setText("");
                    originTv.setText(buildRmbText(findLectureModel.lecture_money, 0.85f, 1.0f, 0.85f));
                } else if (limitMoney == 0) {
                    feeTv.setText("");
                    originTv.setText("限时免费");
                } else {
                    feeTv.setText(getFormattedString(R.string.rmb_kongge_string, new Object[]{findLectureModel.lecture_money}));
                    // setFlags replaces the paint's flags with strike-through alone, so the next
                    // line turns anti-aliasing back on.
                    feeTv.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
                    feeTv.getPaint().setAntiAlias(true);
                    originTv.setText(buildRmbText(findLectureModel.limit_money, 0.85f, 1.0f, 0.85f));
                }
            } else {
                feeTv.setText("");
                originTv.setText(buildRmbText(findLectureModel.lecture_money, 0.85f, 1.0f, 0.85f));
            }
        } else {
            feeTv.setText("");
            originTv.setText("");
        }
    }

    /**
     * Lecture pricing keys on lecture_type. Null is mapped to the empty string first, because
     * switching on a null String throws NullPointerException. Empty and unlisted types clear both
     * views.
     */
    private void bindLectureTypeLabel(BaseViewHolder baseViewHolder, FindSubjectModel findLectureModel) {
        TextView originTv = baseViewHolder.getView(R.id.subjectOriPrice);
        TextView feeTv = baseViewHolder.getView(R.id.fee);
        switch (findLectureModel.lecture_type == null ? "" : findLectureModel.lecture_type) {
            case "open_lecture":
                feeTv.setText("");
                originTv.setText("免费");
                break;
            case "pay_lecture":
                // Uses the same limit-price rules as bindPrice: -1 shows the regular price, 0
                // shows the fixed literal, and any other value shows the struck regular price next
                // to the limit price.
                if (findLectureModel.has_limitmoney) {
                    double limitMoney = parseMoney(findLectureModel.limit_money);
                    if (limitMoney == -1) {
                        feeTv.setText("");
                        originTv.setText(buildRmbText(findLectureModel.lecture_money, 0.85f, 1.0f, 0.85f));
                    } else if (limitMoney == 0) {
                        feeTv.setText("");
                        originTv.setText("限时免费");
                    } else {
                        feeTv.setText(getFormattedString(R.string.rmb_kongge_string, new Object[]{findLectureModel.lecture_money}));
                        feeTv.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
                        feeTv.getPaint().setAntiAlias(true);
                        originTv.setText(buildRmbText(findLectureModel.limit_money, 0.85f, 1.0f, 0.85f));
                    }
                } else {
                    feeTv.setText("");
                    originTv.setText(buildRmbText(findLectureModel.lecture_money, 0.85f, 1.0f, 0.85f));
                }
                break;
            case "password_lecture":
                feeTv.setText("");
                originTv.setText("加密");
                break;
            // Paid channels show no price in this row, so both views are cleared just as in the
            // default case.
            case "pay_channel":
                originTv.setText("");
                feeTv.setText("");
                break;

            default:
                feeTv.setText("");
                originTv.setText("");
                break;
        }
    }

    /**
     * Returns -1 as a sentinel for null, empty or unparseable input, and prints the stack trace
     * when parsing fails. Callers cannot tell this sentinel from a real "-1".
     */
    private double parseMoney(String money) {
        if (!TextUtils.isEmpty(money)) {
            try {
                return Double.parseDouble(money);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return -1;
    }

    /**
     * Starting items bind like lecture subjects (title with the prefer icon or type label, cover,
     * popularity and lecture-type pricing) but have no status line.
     */
    private void bindStarting(BaseViewHolder baseViewHolder, FindStartingModel findLectureModel) {
        if (findLectureModel == null) {
            return;
        }
        bindStartingTitle(baseViewHolder, findLectureModel);
        ImageView imageView = baseViewHolder.getView(R.id.subjectLinearCover);

        TextView heatTv = baseViewHolder.getView(R.id.subjectLinearPopularity);


        Glide.with(mContext)
                .asBitmap()
                .load(findLectureModel.cover)
                .apply(getRequestOptions().centerCrop().placeholder(R.drawable.placeholder_list_default_cover).error(R.drawable.placeholder_list_default_cover))
                .into(imageView);


        heatTv.setText(formatPopularLearning(findLectureModel.popular));
        bindStartingPrice(baseViewHolder, findLectureModel);
    }

    /**
     * Applies the same marker and padding rules as bindSubjectTitleAndMode to the starting model's
     * fields.
     */
    private void bindStartingTitle(BaseViewHolder baseViewHolder, FindStartingModel findLectureModel) {
        TextView titleTV = baseViewHolder.getView(R.id.subjectLinearTitle);
        TextView labelTV = baseViewHolder.getView(R.id.subjectLinearLectureType);
        ImageView imageView = baseViewHolder.getView(R.id.subjectLinearPrefer);
        if (findLectureModel.is_preffered) {
            labelTV.setVisibility(View.GONE);
            imageView.setVisibility(View.VISIBLE);
            titleTV.setText("　　  " + findLectureModel.name);
        } else {
            String label = getLectureTypeLabel(findLectureModel.lecture_mode, findLectureModel.image_mode);
            if (TextUtils.isEmpty(label)) {
                labelTV.setVisibility(View.GONE);
                imageView.setVisibility(View.GONE);
                titleTV.setText(findLectureModel.name);
            } else {
                labelTV.setVisibility(View.VISIBLE);
                labelTV.setText(label);
                imageView.setVisibility(View.GONE);
                titleTV.setText("　　" + findLectureModel.name);
            }
        }
    }

    /**
     * Mirrors bindLectureTypeLabel for FindStartingModel, including the null-to-empty guard before
     * the switch and the handling of the parseMoney sentinel.
     */
    private void bindStartingPrice(BaseViewHolder baseViewHolder, FindStartingModel findLectureModel) {
        TextView originTv = baseViewHolder.getView(R.id.subjectOriPrice);
        TextView feeTv = baseViewHolder.getView(R.id.fee);
        switch (findLectureModel.lecture_type == null ? "" : findLectureModel.lecture_type) {
            case "open_lecture":
                feeTv.setText("");
                originTv.setText("免费");
                break;
            case "pay_lecture":
                if (findLectureModel.has_limitmoney) {
                    double limitMoney = parseMoney(findLectureModel.limit_money);
                    if (limitMoney == -1) {
                        feeTv.setText("");
                        originTv.setText(buildRmbText(findLectureModel.lecture_money, 0.85f, 1.0f, 0.85f));
                    } else if (limitMoney == 0) {
                        feeTv.setText("");
                        originTv.setText("限时免费");
                    } else {
                        feeTv.setText(getFormattedString(R.string.rmb_kongge_string, new Object[]{findLectureModel.lecture_money}));
                        feeTv.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
                        feeTv.getPaint().setAntiAlias(true);
                        originTv.setText(buildRmbText(findLectureModel.limit_money, 0.85f, 1.0f, 0.85f));
                    }
                } else {
                    feeTv.setText("");
                    originTv.setText(buildRmbText(findLectureModel.lecture_money, 0.85f, 1.0f, 0.85f));
                }
                break;
            case "password_lecture":
                feeTv.setText("");
                originTv.setText("加密");
                break;
            case "pay_channel":
                originTv.setText("");
                feeTv.setText("");
                break;
            default:
                feeTv.setText("");
                originTv.setText("");
                break;
        }
    }

    /**
     * The more row binds no data; only the null check runs, so the layout shows as inflated.
     */
    private void bindMore(BaseViewHolder baseViewHolder, FindMoreModel findMoreModel) {
        if (findMoreModel == null) {
            return;
        }
    }

    /**
     * Unknown items also bind nothing, which leaves the layout for view type 0 as inflated.
     */
    private void bindUnknown(BaseViewHolder baseViewHolder, MultiTypeItem multiTypeItem) {
        if (multiTypeItem == null) {
            return;
        }
    }

}
