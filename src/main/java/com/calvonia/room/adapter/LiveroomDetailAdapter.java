/*
 * Binds a mixed list of live-room rows into views chosen by each item's multi type: section
 * labels, a bottom "more" row, channel cards, lecture cards, configurable box entries, dividers
 * and search-history rows. convert dispatches on that type. For cards it fills the cover, title,
 * popularity, a time or status line, a live animation and a corner fee. The shared roleModel
 * decides both the manager title prefixes and the VIP fee text. Box entries carry raw object data,
 * which is re-serialized to JSON and parsed into a channel or lecture model before binding.
 * setRoleModel must run before rows bind for the role to apply, since rows already bound are not
 * refreshed.
 */
package com.calvonia.room.adapter;

import android.graphics.Paint;
import android.graphics.drawable.AnimationDrawable;
import android.support.annotation.DrawableRes;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.LeadingMarginSpan;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.util.MultiTypeDelegate;
import com.calvonia.R;
import com.calvonia.util.LectureInfoKt;
import com.calvonia.base.adapter.WeikeQuickAdapter;
import com.calvonia.room.model.BoxShowListModel;
import com.calvonia.room.model.LiveroomChannelModel;
import com.calvonia.room.model.LiveroomDiyChannelModel;
import com.calvonia.room.model.LiveroomDiyLectureModel;
import com.calvonia.room.model.LiveroomLectureModel;
import com.calvonia.room.model.LiveroomRoleModel;
import com.calvonia.room.model.LiveroomTypeModel;
import com.makeramen.roundedimageview.RoundedImageView;
import com.util.display.ScreenUtil;
import com.util.display.DateUtil;
import com.util.string.GsonKit;

import java.util.List;

/**
 * Card rows must be the matching subclass for their multi type (LiveroomLectureModel,
 * LiveroomChannelModel or the box content bean), because convert casts by type without checking.
 */
public class LiveroomDetailAdapter extends WeikeQuickAdapter<LiveroomTypeModel,
        BaseViewHolder> {

    /**
     * Stays null until setRoleModel is called. Every path then treats the user as neither manager
     * nor VIP.
     */
    private LiveroomRoleModel roleModel;

    /**
     * Types 2, 3 and 8 all share item_liveroom_diy_all, so a recycled card view may carry state
     * from a channel or a lecture, and each branch resets what the others set.
     */
    public LiveroomDetailAdapter(List<LiveroomTypeModel> data) {
        super(data);
        // Layout selection reads the same getMultiType value that convert switches on, so the
        // chosen layout and the binding branch always agree.
        setMultiTypeDelegate(new MultiTypeDelegate<LiveroomTypeModel>() {
            @Override
            protected int getItemType(LiveroomTypeModel liveroomTypeModel) {
                return liveroomTypeModel.getMultiType();
            }
        });
        // Types 5 and 7 get a layout here, but convert has no branch that binds them.
        getMultiTypeDelegate().registerItemType(0, R.layout
                .item_liveroom_label).registerItemType(1, R.layout
                .item_liveroom_bottom_label).registerItemType(2, R
                .layout.item_liveroom_diy_all).registerItemType(8, R.layout
                .item_liveroom_diy_all).registerItemType(3, R
                .layout.item_liveroom_diy_all).registerItemType(5, R
                .layout.item_liveroom_divider)
                .registerItemType(6, R.layout
                        .item_liveroom_search_history)
                .registerItemType(7, R.layout
                .item_liveroom_clear_history);
    }

    /**
     * Stores the role read by the title and fee helpers; rows already on screen keep what they
     * were bound with until they are bound again.
     */
    public void setRoleModel(LiveroomRoleModel roleModel) {
        this.roleModel = roleModel;
    }

    /**
     * Holder views are recycled across rows of the same type, so the card branches set the
     * visibility of the type icon and the live animation explicitly on every bind.
     */
    @Override
    protected void convert(BaseViewHolder holder, LiveroomTypeModel baseModel) {
        // A null item returns early, so its recycled views keep whatever was bound last.
        if (baseModel == null)
            return;
        switch (baseModel.getMultiType()) {
            case 0:
                // Source type 3 uses the item's own title text, so title "Courses" with count 12
                // becomes "Courses(12)"; every other label formats a string resource with the
                // count.
                if (baseModel.getSourceType() == 3) {
                    holder.setText(R.id.label, baseModel.getTitle() + "(" + baseModel
                            .getTotalCount() + ")");
                } else
                    holder.setText(R.id.label, getFormattedString(baseModel.getTitleResId(),
                            baseModel.getTotalCount()));

                // setGone shows the view when its second argument is true, so the more link
                // appears only when hasMoreType is nonzero.
                holder.setGone(R.id.more, baseModel.getHasMoreType() != 0);
                // Registering the child click passes taps on the more link to the owner's
                // child-click listener; the adapter handles no clicks itself.
                holder.addOnClickListener(R.id.more);
                break;
            case 1:
                holder.addOnClickListener(R.id.more_info);
                break;
            case 3:
                // Type 3 rows must be LiveroomLectureModel instances, or this cast throws
                // ClassCastException.
                LiveroomLectureModel lectureModel = (LiveroomLectureModel) baseModel;
                RoundedImageView imageView = holder.getView(R.id.avatar);
                Glide.with(mContext).load(lectureModel.getCover_url()).apply(getRequestOptions()
                                .placeholder(R.drawable.placeholder_list_default_cover)
                                .error(R.drawable.placeholder_list_default_cover))
                        .into(imageView);
                // getLectureIconRes returns 0 for picture lectures and -1 for an unknown mode, and
                // both hide the type icon.
                int resId = getLectureIconRes(lectureModel);
                boolean showResId = !(resId == -1 || resId == 0);
                holder.setGone(R.id.lecture_type, showResId);
                // The span is rebuilt on every bind, so a row without an icon gets a zero indent
                // rather than an indent left over from an earlier row.
                int padding = 0;

                if (showResId) {
                    holder.setImageResource(R.id.lecture_type, resId);
                    // A first-line indent of 29 dp leaves room for the type icon, which sits over
                    // the start of the title.
                    padding = 29;
                }

                SpannableString spannableString = new SpannableString(getLectureDisplayName
                        (lectureModel));
                // LeadingMarginSpan.Standard(first, rest) indents only the first line and uses
                // rest, here 0, for wrapped lines, so on a two-line title only line one starts
                // after the icon.
                spannableString.setSpan(new LeadingMarginSpan.Standard(ScreenUtil.dp2px(padding),
                        0), 0, spannableString.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

                holder.setText(R.id.title, spannableString);


                holder.setText(R.id.popular, buildPopularText(lectureModel.getPopular()));


                // Only default and live_v lectures have a schedule, so only they show a status or
                // countdown; every other mode shows the audio length through the
                // lecture_audio_length format.
                if ("default".equals(lectureModel.getLecture_mode()) || "live_v".equals
                        (lectureModel
                                .getLecture_mode())) {
                    String strText = getLectureStatusText(lectureModel);
                    holder.setText(R.id.time, strText);
                    // The line turns orange only when the status text equals the underway string
                    // exactly; a countdown or any other text stays in the subtitle color.
                    holder.setTextColor(R.id.time, getStringRes(R.string.lecture_underway)
                            .equals(strText) ? getColorById(R.color.weike_main_color_orange) :
                            getColorById(R.color.weike_list_base_item_subtitle_color));
                } else
                    holder.setText(R.id.time, String.format(getStringRes(R.string
                            .lecture_audio_length), lectureModel
                                    .getAudio_length()));

                updateLiveAnim(holder, lectureModel);

                // The returned text is not needed here, because the method writes the fee views
                // itself.
                getLecturePriceText(lectureModel, holder);
                break;
            case 2:
                // Channel cards share the lecture layout, so the type icon and live animation are
                // hidden to undo a lecture row that used this view before.
                LiveroomChannelModel channelModel = (LiveroomChannelModel) baseModel;
                RoundedImageView imageView1 = holder.getView(R.id.avatar);
                holder.setGone(R.id.lecture_type, false);
                holder.setGone(R.id.live_anim, false);
                Glide.with(mContext).load(channelModel.getCover_url()).apply(getRequestOptions()
                                .placeholder(R.drawable.placeholder_list_default_cover)
                                .error(R.drawable.placeholder_list_default_cover))
                        .into(imageView1);
                // The title is set as a plain string with no span, so no indent from an earlier
                // lecture row remains.
                holder.setText(R.id.title, getChannelDisplayName(channelModel));
                // Channels show their lecture count through channel_lecture_update_num instead of
                // a status line. The time color is reset afterwards because a lecture row may have
                // left it orange.
                holder.setText(R.id.time, getFormattedString(R.string
                        .channel_lecture_update_num, channelModel.getLecture_count()));
                holder.setText(R.id.popular, buildPopularText(channelModel.getPopular()));
                holder.setTextColor(R.id.time, getColorById(R.color
                        .weike_list_base_item_subtitle_color));
                // Channel fees depend on need_money, is_cost_fix, money and nominal_money rather
                // than on a lecture type.
                getChannelPriceText(channelModel, holder);
                break;
            case 8:
                RoundedImageView imageView2 = holder.getView(R.id.avatar);
                // Box entries hold untyped obj_data. Converting it to JSON and back into a model
                // gives typed fields according to the entry's type string.
                BoxShowListModel.BoxListBean.ContentBean boxContentBean = (BoxShowListModel
                        .BoxListBean.ContentBean) baseModel;
                String json = GsonKit.objectToJson(boxContentBean.getObj_data());
                // getType must be non-null, since equals is called on it. A type other than
                // channel or lecture binds nothing and leaves the recycled views as they were.
                if (boxContentBean.getType().equals("channel")) {
                    LiveroomDiyChannelModel diyChannelModel = GsonKit.jsonToBean(json,
                            LiveroomDiyChannelModel.class);
                    Glide.with(mContext).load(diyChannelModel.getCover_url()).apply(getRequestOptions()
                                    .placeholder(R.drawable.placeholder_list_default_cover)
                                    .error(R.drawable.placeholder_list_default_cover))
                            .into(imageView2);
                    holder.setText(R.id.title, getDiyChannelDisplayTitle(diyChannelModel));
                    holder.setText(R.id.time, getFormattedString(R.string
                            .channel_lecture_update_num, diyChannelModel.getLecture_count()));
                    holder.setText(R.id.popular, buildPopularText(diyChannelModel.getPopular()));
                    // Hidden here too, because the shared layout may come from a lecture row.
                    holder.setGone(R.id.lecture_type, false);
                    holder.setTextColor(R.id.time, getColorById(R.color
                            .weike_list_base_item_subtitle_color));
                    holder.setGone(R.id.live_anim, false);
                    getDiyChannelPriceText(diyChannelModel, holder);
                } else if (boxContentBean.getType().equals("lecture")) {
                    LiveroomDiyLectureModel lectureDiyModel = GsonKit.jsonToBean(json,
                            LiveroomDiyLectureModel.class);
                    Glide.with(mContext).load(lectureDiyModel.getCover_url()).apply(getRequestOptions()
                                    .placeholder(R.drawable.placeholder_list_default_cover)
                                    .error(R.drawable.placeholder_list_default_cover))
                            .into(imageView2);
                    holder.setText(R.id.title, getDiyLectureDisplayTitle(lectureDiyModel));
                    holder.setText(R.id.popular, buildPopularText(lectureDiyModel.getPopular()));

                    getDiyLecturePriceText(lectureDiyModel, holder);

                    // Same icon rule as type 3: a value of 0 or -1 hides the icon and leaves a
                    // zero indent.
                    int resIdDiy = getDiyLectureIconRes(lectureDiyModel);

                    boolean showResIdDiy = !(resIdDiy == -1 || resIdDiy == 0);

                    holder.setGone(R.id.lecture_type, showResIdDiy);
                    int paddingDiy = 0;

                    if (showResIdDiy) {
                        holder.setImageResource(R.id.lecture_type, resIdDiy);
                        paddingDiy = 29;
                    }

                    // The indented title is built from the same display title, so the manager
                    // prefix and the icon indent both apply.
                    SpannableString spannableStringDiy = new SpannableString
                            (getDiyLectureDisplayTitle(lectureDiyModel));
                    spannableStringDiy.setSpan(new LeadingMarginSpan.Standard(ScreenUtil.dp2px
                            (paddingDiy), 0), 0, spannableStringDiy.length(), Spannable
                            .SPAN_INCLUSIVE_INCLUSIVE);

                    holder.setText(R.id.title, spannableStringDiy);
                    // Scheduled modes get a status line whose color follows the underway text;
                    // other modes show the audio length.
                    if ("default".equals(lectureDiyModel.getLecture_mode()) || "live_v"
                            .equals
                                    (lectureDiyModel.getLecture_mode())) {
                        String strText = getDiyLectureStatusText(lectureDiyModel);
                        holder.setText(R.id.time, strText);
                        holder.setTextColor(R.id.time, getStringRes(R.string.lecture_underway)
                                .equals(strText) ? getColorById(R.color.weike_main_color_orange) :
                                getColorById(R.color.weike_list_base_item_subtitle_color));
                    } else
                        holder.setText(R.id.time, String.format(getStringRes(R.string
                                .lecture_audio_length), lectureDiyModel
                                        .getAudio_length()));
                    // The DIY variant decides from an ISO start_time string rather than a numeric
                    // timestamp.
                    updateDiyLiveAnim(holder, lectureDiyModel);
                }

                break;
            // History rows show the stored title and pass taps on the clear control to the owner's
            // child-click listener.
            case 6:
                holder.setText(R.id.history_name, baseModel.getTitle());
                holder.addOnClickListener(R.id.history_clear);
                break;
            // Dividers, clear-history rows and any unlisted type fall here and bind nothing.
            default:
                break;
        }
    }

    /**
     * Runs and shows the live animation when a lecture is live or its approved start has passed,
     * and stops and hides it otherwise. Each state is checked before it is changed, so rebinding
     * never restarts a running animation or repeats a visibility change.
     */
    private void updateLiveAnim(BaseViewHolder helper, LiveroomLectureModel item) {
        ImageView imageView = helper.getView(R.id.live_anim);
        if (imageView == null) {
            return;
        }
        // The live_anim image must hold an AnimationDrawable, or this cast throws
        // ClassCastException.
        AnimationDrawable drawable = (AnimationDrawable) imageView.getDrawable();
        // For live_v lectures the shared status helper decides first: status 259 hides the
        // animation and 258 shows it. Any other status falls through to the start-time check
        // below.
        if ("live_v".equals(item.getLecture_mode()) && LectureInfoKt.getLiveroomLectureStatus
                (item) == 259) {
            if (drawable.isRunning())
                drawable.stop();
            if (imageView.getVisibility() != View.GONE)
                imageView.setVisibility(View.GONE);
        } else if ("live_v".equals(item.getLecture_mode())
                && LectureInfoKt.getLiveroomLectureStatus(item) == 258) {
            if (!drawable.isRunning())
                drawable.start();
            if (imageView.getVisibility() != View.VISIBLE)
                imageView.setVisibility(View.VISIBLE);
        } else if ("default".equals(item.getLecture_mode()) || "live_v"
                .equals(item.getLecture_mode())) {
            // start_timestamp is in seconds and is scaled to milliseconds before the clock
            // comparison, so 1000.5 becomes 1000500. The animation shows only for approved
            // lectures whose start is strictly in the past.
            if ("approved".equals(item.getStatus()) && (long) (item.getStart_timestamp() * 1000d)
                    < System.currentTimeMillis()) {
                if (!drawable.isRunning())
                    drawable.start();
                if (imageView.getVisibility() != View.VISIBLE)
                    imageView.setVisibility(View.VISIBLE);
            } else {
                if (drawable.isRunning())
                    drawable.stop();
                if (imageView.getVisibility() != View.GONE)
                    imageView.setVisibility(View.GONE);
            }
        } else {
            // Modes other than default and live_v never show the animation.
            if (drawable.isRunning())
                drawable.stop();
            if (imageView.getVisibility() != View.GONE)
                imageView.setVisibility(View.GONE);
        }
    }

    /**
     * Makes the same decision as updateLiveAnim for DIY lectures, but parses the start time from
     * ISO text through DateUtil instead of reading a seconds timestamp.
     */
    private void updateDiyLiveAnim(BaseViewHolder helper, LiveroomDiyLectureModel item) {
        ImageView imageView = helper.getView(R.id.live_anim);
        // Parsing runs before the null check, so it also happens when the row has no animation
        // view.
        long start_time = DateUtil.parseTime(item.getStart_time(), DateUtil.ISO_FORMAT);
        if (imageView == null) {
            return;
        }
        AnimationDrawable drawable = (AnimationDrawable) imageView.getDrawable();
        if ("live_v".equals(item.getLecture_mode()) &&
                LectureInfoKt.getLiveroomDiyLectureStatus(item) == 259) {
            if (drawable.isRunning())
                drawable.stop();
            if (imageView.getVisibility() != View.GONE)
                imageView.setVisibility(View.GONE);
        } else if ("live_v".equals(item.getLecture_mode())
                && LectureInfoKt.getLiveroomDiyLectureStatus(item) == 258) {
            if (!drawable.isRunning())
                drawable.start();
            if (imageView.getVisibility() != View.VISIBLE)
                imageView.setVisibility(View.VISIBLE);
        } else if ("default".equals(item.getLecture_mode()) || "live_v"
                .equals(item.getLecture_mode())) {
            if ("approved".equals(item.getStatus()) && start_time
                    < System.currentTimeMillis()) {
                if (!drawable.isRunning())
                    drawable.start();
                if (imageView.getVisibility() != View.VISIBLE)
                    imageView.setVisibility(View.VISIBLE);
            } else {
                if (drawable.isRunning())
                    drawable.stop();
                if (imageView.getVisibility() != View.GONE)
                    imageView.setVisibility(View.GONE);
            }
        } else {
            if (drawable.isRunning())
                drawable.stop();
            if (imageView.getVisibility() != View.GONE)
                imageView.setVisibility(View.GONE);
        }
    }

    /**
     * Managers see the zhuan string prefixed to relayed or new-resell titles. A null role or a
     * non-manager always gets the plain title.
     */
    private String getDiyChannelDisplayTitle(LiveroomDiyChannelModel diyChannelModel) {
        if ((roleModel != null && roleModel.isIs_manager()) && (diyChannelModel.isIs_relay()
                || diyChannelModel.isIs_new_resell())) {
            return getStringRes(R.string.zhuan) + diyChannelModel.getTitle();
        }
        return diyChannelModel.getTitle();
    }

    /**
     * Applies the same prefix rule as getDiyChannelDisplayTitle, reading the channel's name and
     * its public is_new_resell field.
     */
    private String getChannelDisplayName(LiveroomChannelModel liveroomChannelModel) {
        if ((roleModel != null && roleModel.isIs_manager()) && (liveroomChannelModel
                .isIs_relay() || liveroomChannelModel.is_new_resell)) {
            return getStringRes(R.string.zhuan) + liveroomChannelModel
                    .getName();
        }
        return liveroomChannelModel.getName();
    }

    /**
     * Applies the same prefix rule to lecture names; convert uses the result as the text of the
     * indented title span.
     */
    private String getLectureDisplayName(LiveroomLectureModel lectureModel) {
        if ((roleModel != null && roleModel.isIs_manager()) && (lectureModel.isIs_relay() ||
                lectureModel.is_new_resell)) {
            return getStringRes(R.string.zhuan) + lectureModel.getName();
        }
        return lectureModel.getName();
    }

    /**
     * Applies the same prefix rule to DIY lecture titles; convert calls it twice per row, once for
     * the plain title and once for the spanned one.
     */
    private String getDiyLectureDisplayTitle(LiveroomDiyLectureModel lectureModel) {
        if ((roleModel != null && roleModel.isIs_manager()) && (lectureModel.isIs_relay() ||
                lectureModel.isIs_new_resell())) {
            return getStringRes(R.string.zhuan) + lectureModel.getTitle();
        }
        return lectureModel.getTitle();
    }

    /**
     * 右下角费用
     */
    private String getLecturePriceText(LiveroomLectureModel lectureModel, BaseViewHolder helper) {
        // The fee text starts empty, so open lectures and unlisted types clear the fee view rather
        // than keep a recycled value.
        String strText = "";
        TextView subjectOriPriceTV = helper.getView(R.id.subjectOriPrice);
        // Only the discounted path writes the original-price view, so it is cleared first to stop
        // a struck price from an earlier row from staying visible.
        subjectOriPriceTV.setText("");
        switch (lectureModel.getLecture_type()) {
            case "open_lecture":            //免费
                break;
            case "password_lecture":        //私密
                strText = getStringRes(R.string.password_lecture);
                break;
            case "pay_lecture":              //付费

                // VIP members see the VIP text instead of a price. Relayed or new-resell lectures
                // are excluded and always show a price, and a null role counts as not VIP.
                if (roleModel != null && roleModel.isIs_liveroom_vip() && !lectureModel
                        .isIs_relay() && !lectureModel.is_new_resell) {
                    strText = getStringRes(R.string.open_lecture_vip);
                } else {
                    // Prices are stored in cents and divided by 100 before formatting, so money
                    // 1990 becomes 19.9 for rmb_short.
                    if (lectureModel.getLimit_money() == null) {
                        strText = getFormattedString(R.string.rmb_short, lectureModel
                                .getMoney() / 100f);
                    } else if (lectureModel.getLimit_money().getMoney() > 0) {
                        // A positive limit price that differs from the normal price shows both:
                        // money 1990 and limit 990 give a struck 19.9 in the original-price view
                        // and 9.9 as the fee. A limit equal to the normal price shows only that
                        // price.
                        if (lectureModel.getMoney() != lectureModel.getLimit_money().getMoney()) {
                            // setFlags replaces every paint flag with strike-through, which drops
                            // anti-aliasing, so the next call turns anti-aliasing back on.
                            // Swapping the two calls would lose it.
                            subjectOriPriceTV.getPaint().setFlags(Paint
                                    .STRIKE_THRU_TEXT_FLAG); //中划线
                            subjectOriPriceTV.getPaint().setAntiAlias(true);//抗锯齿
                            helper.setText(R.id.subjectOriPrice, getFormattedString(R.string
                                    .rmb_short, lectureModel.getMoney() / 100d));
                            strText = getFormattedString(R.string.rmb_short, lectureModel
                                    .getLimit_money().getMoney() / 100f);
                        } else {
                            strText = getFormattedString(R.string.rmb_short, lectureModel
                                    .getMoney() / 100f);
                        }
                    } else if (lectureModel.getLimit_money().getMoney() == 0) {
                        // A limit price of exactly 0 shows the limit-free text; a negative limit
                        // falls through to the normal price below.
                        strText = getStringRes(R.string.limit_free);
                    } else {
                        strText = getFormattedString(R.string.rmb_short, lectureModel
                                .getMoney() / 100f);
                    }
                }
                break;
            // Channel-paid lectures show the VIP text to eligible VIPs and leave the fee empty for
            // everyone else.
            case "pay_channel":              //付费
                if (roleModel != null && roleModel.isIs_liveroom_vip() && !lectureModel
                        .isIs_relay() && !lectureModel.is_new_resell) {
                    strText = getStringRes(R.string.open_lecture_vip);
                }
                break;
            default:
                break;
        }
        // setFeeText resizes the currency sign and the decimals whenever the text contains a
        // decimal point.
        setFeeText(helper, strText);
        return strText;
    }

    /**
     * 右下角费用
     */
    private String getDiyLecturePriceText(LiveroomDiyLectureModel lectureModel, BaseViewHolder
            helper) {
        // Mirrors getLecturePriceText but reads price instead of money, and folds the "positive
        // and different" discount test into one condition.
        String strText = "";
        TextView subjectOriPriceTV = helper.getView(R.id.subjectOriPrice);
        subjectOriPriceTV.setText("");
        switch (lectureModel.getLecture_type()) {
            case "open_lecture":            //免费
                break;
            case "password_lecture":        //私密
                strText = getStringRes(R.string.password_lecture);
                break;
            case "pay_lecture":              //付费

                // A null roleModel counts as not a VIP.
                if (roleModel != null && roleModel.isIs_liveroom_vip() && !lectureModel
                        .isIs_relay() && !lectureModel
                        .isIs_new_resell()) {
                    strText = getStringRes(R.string.open_lecture_vip);
                } else {
                    // Without a limit price the normal price is shown, so price 500 becomes 5.0
                    // before formatting.
                    if (lectureModel.getLimit_money() == null) {
                        strText = getFormattedString(R.string.rmb_short, lectureModel.getPrice() /
                                100f);
                    } else if (lectureModel.getLimit_money().getMoney() > 0 && lectureModel
                            .getLimit_money().getMoney() != lectureModel.getPrice()) {
                        // Same flag order as in getLecturePriceText: strike-through replaces all
                        // flags, then anti-aliasing is added back.
                        subjectOriPriceTV.getPaint().setFlags(Paint
                                .STRIKE_THRU_TEXT_FLAG); //中划线
                        subjectOriPriceTV.getPaint().setAntiAlias(true);//抗锯齿
                        helper.setText(R.id.subjectOriPrice, getFormattedString(R.string.rmb_short,
                                lectureModel.getPrice() / 100d));
                        strText = getFormattedString(R.string.rmb_short, lectureModel
                                .getLimit_money().getMoney() / 100f);
                    } else if (lectureModel.getLimit_money().getMoney() == 0) {
                        // Reached only when the limit is 0. A positive limit equal to the price,
                        // or a negative limit, falls through to the normal price below.
                        strText = getStringRes(R.string.limit_free);
                    } else {
                        strText = getFormattedString(R.string.rmb_short, lectureModel.getPrice() /
                                100f);
                    }
                }
                break;
            case "pay_channel":              //付费
                if (roleModel != null && roleModel.isIs_liveroom_vip() && !lectureModel
                        .isIs_relay() && !lectureModel
                        .isIs_new_resell()) {
                    strText = getStringRes(R.string.open_lecture_vip);
                }
                break;
            default:
                break;
        }
        setFeeText(helper, strText);
        return strText;
    }

    /**
     * 右下角费用
     */
    private String getChannelPriceText(LiveroomChannelModel channelModel, BaseViewHolder helper) {
        String strText = "";
        TextView subjectOriPriceTV = helper.getView(R.id.subjectOriPrice);
        subjectOriPriceTV.setText("");
        // Only paid channels get fee text; a free channel binds the empty string, which setFeeText
        // writes unchanged.
        if (channelModel.isNeed_money()) {

            // The VIP text replaces the price under the same relay and resell exclusions as for
            // lectures.
            if (roleModel != null && roleModel.isIs_liveroom_vip() && !channelModel.isIs_relay()
                    && !channelModel.is_new_resell) {
                strText = getStringRes(R.string.open_lecture_vip);
            } else {
                // For fixed-cost channels: nominal 0 shows limit-free; a positive nominal that
                // differs from money strikes money and shows nominal as the fee; an equal or
                // negative nominal shows money. For example, money 9900 with nominal 4900 gives a
                // struck 99.0 and a fee of 49.0.
                if (channelModel.isIs_cost_fix()) {
                    if (channelModel.getNominal_money() == 0) {
                        strText = getStringRes(R.string.limit_free);
                    } else {
                        if (channelModel.getNominal_money() > 0) {
                            // 当活动价格有值且不等于原价时，显示原价和活动价
                            if (channelModel.getMoney() != channelModel.getNominal_money()) {
                                subjectOriPriceTV.getPaint().setFlags(Paint
                                        .STRIKE_THRU_TEXT_FLAG); //中划线
                                subjectOriPriceTV.getPaint().setAntiAlias(true);//抗锯齿
                                helper.setText(R.id.subjectOriPrice, getFormattedString(R.string
                                        .rmb_short, channelModel.getMoney() / 100d));
                                strText = getFormattedString(R.string.rmb_short,
                                        channelModel.getNominal_money() / 100d);
                            } else {
                                strText = getFormattedString(R.string.rmb_short, channelModel.getMoney() / 100d);
                            }
                        } else {
                            strText = getFormattedString(R.string.rmb_short, channelModel.getMoney() / 100d);
                        }
                    }
                } else {
                    // For channels that are not fixed-cost, nominal 0 leaves the fee empty. A
                    // positive nominal is shown alone with no original price, and a negative
                    // nominal falls back to money.
                    if (channelModel.getNominal_money() != 0) {
                        if (channelModel.getNominal_money() > 0) {
                            strText = getFormattedString(R.string.rmb_short, channelModel.getNominal_money() / 100d);
                        } else {
                            strText = getFormattedString(R.string.rmb_short, channelModel.getMoney() / 100d);
                        }
                    }
                }
            }

        }
        setFeeText(helper, strText);

        return strText;
    }


    /**
     * 右下角费用
     */
    private String getDiyChannelPriceText(LiveroomDiyChannelModel channelModel, BaseViewHolder
            helper) {
        // Same structure as getChannelPriceText, with price in place of money.
        String strText = "";
        TextView subjectOriPriceTV = helper.getView(R.id.subjectOriPrice);
        subjectOriPriceTV.setText("");
        if (channelModel.isNeed_money()) {

            if (roleModel != null && roleModel.isIs_liveroom_vip() && !channelModel.isIs_relay()
                    && !channelModel
                    .isIs_new_resell()) {
                strText = getStringRes(R.string.open_lecture_vip);
            } else {
                if (channelModel.getIs_cost_fix()) {
                    if (channelModel.getNominal_money() == 0) {
                        strText = getStringRes(R.string.limit_free);
                    } else {
                        if (channelModel.getNominal_money() > 0) {
                            // 当活动价格有值且不等于原价时，显示原价和活动价
                            if (channelModel.getNominal_money() != channelModel.getPrice()) {
                                // The original-price text is set before the strike flag here; both
                                // are applied within this bind.
                                helper.setText(R.id.subjectOriPrice, getFormattedString(R.string
                                        .rmb_short, channelModel.getPrice() / 100d));
                                subjectOriPriceTV.getPaint().setFlags(Paint
                                        .STRIKE_THRU_TEXT_FLAG); //中划线
                                subjectOriPriceTV.getPaint().setAntiAlias(true);//抗锯齿
                                strText = getFormattedString(R.string.rmb_short,
                                        channelModel.getNominal_money() / 100d);
                            } else
                                strText = getFormattedString(R.string.rmb_short,
                                        channelModel.getPrice() / 100d);
                        } else
                            strText = getFormattedString(R.string.rmb_short, channelModel
                                    .getPrice() / 100d);
                    }
                } else {
                    // Not fixed-cost: a positive nominal puts price into the original-price view
                    // and shows nominal as the fee. Nominal 0 leaves the fee empty, and a negative
                    // nominal shows price.
                    if (channelModel.getNominal_money() != 0) {
                        if (channelModel.getNominal_money() > 0) {
                            helper.setText(R.id.subjectOriPrice, getFormattedString(R.string
                                    .rmb_short, channelModel.getPrice() / 100d));
                            strText = getFormattedString(R.string.rmb_short,
                                    channelModel.getNominal_money() / 100d);
                        } else
                            strText = getFormattedString(R.string.rmb_short, channelModel
                                    .getPrice() / 100d);
                    }
                }
            }

        }
        setFeeText(helper, strText);

        return strText;
    }

    /**
     * Draws the currency sign and the decimal part at 0.857 of the text size and the integer part
     * at full size. Text without a decimal point, including the empty string, is set unchanged.
     */
    private void setFeeText(BaseViewHolder helper, String feeText) {
        // The sign's length of 1 marks where the full-size span starts, so the first character is
        // shrunk whether or not it is the sign.
        String rmbString = "¥";
        if (feeText.indexOf(".") != -1) {
            Spannable span = new SpannableStringBuilder(feeText);
            // For a text such as ¥19.90, indices 0 to 1 cover the sign, 1 to 3 cover 19 and 3 to 6
            // cover .90, so only 19 stays at full size.
            span.setSpan(new RelativeSizeSpan(0.857f), 0, rmbString.length(), Spannable
                    .SPAN_INCLUSIVE_INCLUSIVE);
            span.setSpan(new RelativeSizeSpan(1.0f), rmbString.length(), feeText.indexOf
                    ("."), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            span.setSpan(new RelativeSizeSpan(0.857f), feeText.indexOf
                            ("."),
                    feeText.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            helper.setText(R.id.fee, span);
        } else
            helper.setText(R.id.fee, feeText);
    }

    /**
     * lecture_mode audio or video decides first, then image_mode, where picture gives 0 and any
     * other value gives -1. Callers treat both 0 and -1 as no icon.
     */
    @DrawableRes
    private int getLectureIconRes(LiveroomLectureModel lectureModel) {
        // An empty or null lecture_mode, or one other than audio or video, falls through to
        // image_mode. image_mode must then be non-null, because a switch on a null String throws
        // NullPointerException.
        if (!TextUtils.isEmpty(lectureModel.getLecture_mode())) {
            switch (lectureModel.getLecture_mode()) {
                case "audio":
                    return R.drawable.icon_channel_audio_lecture;
                case "video":
                    return R.drawable.icon_channel_video_lecture;
            }
        }
        // 课程模式未匹配时按图片模式取图标
        switch (lectureModel.getImage_mode()) {
            case "video":
                return R.drawable.icon_channel_video_lecture;
            case "audio":
                return R.drawable.icon_channel_audio_lecture;
            case "ppt":
                return R.drawable.icon_channel_ppt_lecture;
            case "picture":
                return 0;
        }
        // -1 separates an unknown image mode from the picture case, although convert hides the
        // icon for both.
        return -1;
    }

    /**
     * Same mapping as getLectureIconRes for DIY lectures; the two must be changed together to keep
     * card icons consistent.
     */
    @DrawableRes
    private int getDiyLectureIconRes(LiveroomDiyLectureModel lectureModel) {
        if (!TextUtils.isEmpty(lectureModel.getLecture_mode())) {
            switch (lectureModel.getLecture_mode()) {
                case "audio":
                    return R.drawable.icon_channel_audio_lecture;
                case "video":
                    return R.drawable.icon_channel_video_lecture;
            }
        }
        // 课程模式未匹配时按图片模式取图标
        switch (lectureModel.getImage_mode()) {
            case "video":
                return R.drawable.icon_channel_video_lecture;
            case "audio":
                return R.drawable.icon_channel_audio_lecture;
            case "ppt":
                return R.drawable.icon_channel_ppt_lecture;
            case "picture":
                return 0;
        }
        return -1;
    }

    /**
     * 获取单课状态
     */
    private String getLectureStatusText(LiveroomLectureModel lectureModel) {
        // Shows the replay length for ended live_v lectures and the underway text when a lecture
        // is live or past its start. Before the start it shows a day count or relative duration;
        // for other statuses it shows a formatted start time.
        String strText = "";
        // Ended live_v lectures (status 259) show their audio length when it is positive. With no
        // length and a remark attend_status of "01", they show the hard-coded Chinese text
        // instead. getRemark must be non-null whenever the length is not positive.
        if ("live_v".equals(lectureModel.getLecture_mode()) &&
                LectureInfoKt.getLiveroomLectureStatus(lectureModel) == 259) {
            if (lectureModel.getAudio_length() > 0) {
                strText = String.format(getStringRes(R.string.lecture_audio_length),
                        lectureModel.getAudio_length());
            } else if (lectureModel.getRemark().getAttend_status() != null && lectureModel
                    .getRemark().getAttend_status().equals("01")) {
                strText = "回放生成中";
            } else
                strText = String.format(getStringRes(R.string.lecture_audio_length),
                        lectureModel.getAudio_length());
        } else {
            // getStatus must be non-null, because a switch on a null String throws
            // NullPointerException.
            switch (lectureModel.getStatus()) {
                case "closed":
                    // A closed live_v lecture with status 258 still counts as underway; any other
                    // closed lecture shows its audio length.
                    if ("live_v".equals(lectureModel.getLecture_mode()) &&
                            LectureInfoKt.getLiveroomLectureStatus(lectureModel) == 258) {
                        strText = getStringRes(R.string.lecture_underway);
                    } else
                        strText = String.format(getStringRes(R.string.lecture_audio_length),
                                lectureModel.getAudio_length());
                    break;
                case "approved":
                    // start_timestamp is in seconds; multiplying by 1000d before the cast keeps
                    // fractional seconds, so 12.5 becomes 12500 ms.
                    long lectureStartTime = (long) (lectureModel.getStart_timestamp() * 1000d);
                    long curTime = System.currentTimeMillis();

                    // A start equal to the current millisecond already counts as underway.
                    if (lectureStartTime <= curTime) {
                        strText = getStringRes(R.string.lecture_underway);
                    } else if (lectureStartTime - curTime > 24 * 3600 * 1000) {
                        // More than a day ahead, long division by 86,400,000 ms truncates before
                        // floor is applied. So 2.5 days ahead (216,000,000 ms) shows 2 through
                        // how_much_day.
                        int days = (int) Math.floor((lectureStartTime - curTime) / (24 * 3600 *
                                1000));
                        strText = String.format(getStringRes(R.string.how_much_day), days);
                    } else if (lectureStartTime - curTime == 24 * 3600 * 1000) {//1天
                        // Exactly one day ahead shows 1, because the strict greater-than test
                        // above excludes this case.
                        strText = String.format(getStringRes(R.string.how_much_day), 1);
                    } else {
                        // Under a day, the relative duration is followed by day_later; an empty
                        // result from formatHumanDuration is shown as the underway text instead.
                        String timeStr = DateUtil.formatHumanDuration(lectureStartTime - curTime);
                        if ("".equals(timeStr)) {
                            strText = getStringRes(R.string.lecture_underway);
                        } else {
                            strText = timeStr + getStringRes(R.string.day_later);
                        }

                    }
                    break;
                default:
                    // Other statuses show the absolute start time, formatted from seconds as
                    // yyyy-MM-dd HH:mm.
                    strText = DateUtil.formatSecondsWith(lectureModel.getStart_timestamp(), "yyyy-MM-dd HH:mm");
                    break;
            }
        }
        return strText;
    }

    /**
     * 获取DIY课程状态
     */
    private String getDiyLectureStatusText(LiveroomDiyLectureModel lectureModel) {
        // Mirrors getLectureStatusText for DIY lectures, reading the start time from ISO text
        // rather than from seconds.
        String strText = "";
        if ("live_v".equals(lectureModel.getLecture_mode()) &&
                LectureInfoKt.getLiveroomDiyLectureStatus(lectureModel) == 259) {
            // Unlike the non-DIY version, the hard-coded text also needs audio_length to be
            // exactly 0, so a negative length goes straight to the audio length text.
            if (lectureModel.getAudio_length() > 0) {
                strText = String.format(getStringRes(R.string.lecture_audio_length),
                        lectureModel.getAudio_length());
            } else if (lectureModel.getAudio_length() == 0 && lectureModel.getRemark()
                    .getAttend_status() != null && lectureModel.getRemark()
                    .getAttend_status()
                    .equals("01")) {
                strText = "回放生成中";
            } else
                strText = String.format(getStringRes(R.string.lecture_audio_length),
                        lectureModel.getAudio_length());
        } else {
            // The start time is parsed once and used by both the countdown and the fallback date;
            // it is compared directly with currentTimeMillis.
            long start_time = DateUtil.parseTime(lectureModel.getStart_time(), DateUtil.ISO_FORMAT);
            switch (lectureModel.getStatus()) {
                case "closed":
                    if ("live_v".equals(lectureModel.getLecture_mode()) &&
                            LectureInfoKt.getLiveroomDiyLectureStatus(lectureModel) == 258) {
                        strText = getStringRes(R.string.lecture_underway);
                    } else
                        strText = String.format(getStringRes(R.string.lecture_audio_length),
                                lectureModel.getAudio_length());
                    break;
                case "approved":
                    long lectureStartTime = start_time;
                    long curTime = System.currentTimeMillis();
                    if (lectureStartTime <= curTime) {
                        strText = getStringRes(R.string.lecture_underway);
                    } else if (lectureStartTime - curTime > 24 * 3600 * 1000) {
                        // Same truncation as the non-DIY version, so a start 36 hours ahead shows
                        // 1.
                        int days = (int) Math.floor((lectureStartTime - curTime) / (24 * 3600 *
                                1000));
                        strText = String.format(getStringRes(R.string.how_much_day), days);
                    } else if (lectureStartTime - curTime == 24 * 3600 * 1000) {//1天
                        strText = String.format(getStringRes(R.string.how_much_day), 1);
                    } else {
                        String timeStr = DateUtil.formatHumanDuration(lectureStartTime - curTime);
                        if ("".equals(timeStr)) {
                            strText = getStringRes(R.string.lecture_underway);
                        } else {
                            strText = timeStr + getStringRes(R.string.day_later);
                        }

                    }
                    break;
                default:
                    // Other statuses show the parsed start time through formatEpoch as yyyy-MM-dd
                    // HH:mm.
                    strText = DateUtil.formatEpoch(start_time, "yyyy-MM-dd HH:mm");
                    break;
            }
        }
        return strText;
    }
}
