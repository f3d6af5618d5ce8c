/*
 * Renders classroom chat messages as RecyclerView rows, choosing one row layout per message type
 * string and filling it from the message's account, content and meta. Rows on the shared base
 * layout first get a type-specific child inflated into their msg_container, then a common header
 * (timestamp, name, avatar, reward and menu buttons), then their type-specific views. Voice
 * playback state (playing and selected positions, duration, progress, loading, seeking) lives in
 * adapter fields that callers set and that each rebind reads. Coupon rows keep a state map keyed
 * by message id, which updateCoupons fills from server data and refreshCoupon clears. Like, mark
 * and choice updates change the message in place and then refresh its row.
 */
package com.calvonia.classroom.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.bumptech.glide.request.RequestOptions;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.util.MultiTypeDelegate;
import com.calvonia.AppCache;
import com.calvonia.R;
import com.calvonia.classroom.helper.CheckInCache;
import com.calvonia.classroom.helper.VoiceHolderPlayerListener;
import com.calvonia.record.utils.AudioPlayer;
import com.calvonia.util.AppUtilsKt;
import com.calvonia.util.TextEnlargeHelper;
import com.calvonia.util.ViewUtilsKt;
import com.calvonia.base.adapter.WeikeQuickAdapter;
import com.calvonia.channel.fragment.TextEnlargeDialogView;
import com.calvonia.classroom.model.ChoiceContent;
import com.calvonia.classroom.model.ChoiceOption;
import com.calvonia.classroom.model.IMMessage;
import com.calvonia.classroom.model.Like;
import com.calvonia.classroom.model.LiveCardInfoModel;
import com.calvonia.classroom.model.Meta;
import com.calvonia.classroom.model.NoteMsg;
import com.calvonia.widget.message.MessageLinearLayout;
import com.calvonia.widget.message.MessageTextView;
import com.calvonia.widget.view.ChoiceQuestionView;
import com.calvonia.widget.view.GradientSeekBar;
import com.calvonia.widget.view.LikeButton;
import com.makeramen.roundedimageview.RoundedImageView;
import com.util.display.DateUtil;
import com.util.display.ScreenUtil;
import com.util.string.PriceFormatter;

import java.util.ArrayList;
import java.util.HashMap;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * Every addOnClickListener and addOnLongClickListener call routes taps to the base adapter's
 * item-child listeners, so this class only marks which views are tappable and leaves the handling
 * to those listeners.
 */
public class ClassroomAdapter extends WeikeQuickAdapter<IMMessage, BaseViewHolder> {
    /**
     * Upper bound in pixels for both sides of a chat image, and also the Glide override size used
     * in getImageOptions.
     */
    private static final double maxImageSizePx = ScreenUtil.dp2px(200);
    /**
     * Smaller bound in pixels for images quoted inside note rows.
     */
    private static final double smallImageSizePx = ScreenUtil.dp2px(130);
    /**
     * When false, updateTimestamp hides every timestamp, whatever the gap between messages.
     */
    private boolean showTimestamp = true;
    /**
     * When false, convertHeader registers no avatar tap and hides the reward button on every row.
     */
    private boolean enableReward = true;
    /**
     * Teacher or admin status shows the row menu, the full coupon card and the note share button,
     * and is passed to the choice question view.
     */
    private boolean isTeacher = false;
    private boolean isAdmin = false;
    /**
     * Shared by note voice rows, which attach their listener when the player's URL matches theirs;
     * releasePlayer stops it and drops the reference.
     */
    private AudioPlayer audioPlayer = new AudioPlayer();
    /**
     * Coupon state per message id: absent means still loading, true means meta holds usable coupon
     * data, and false means the lookup failed.
     */
    private HashMap<Integer, Boolean> couponStates = new HashMap<>();

    /**
     * Data position of the selected music row; every voice-start setter resets it to -1.
     */
    private int selectedPosition = -1;
    /**
     * convertVoice compares this with the message id to pick the row drawn as playing; -1 matches
     * no row.
     */
    private int playingPosition = -1;
    /**
     * Total playback length used as the seek bar max on the playing voice row; it is ignored
     * unless positive.
     */
    private long duration = -1L;
    /**
     * Current progress of the playing row; a negative value means not started and is drawn as 0.
     */
    private long playProgress = -1L;

    /**
     * Whether the playing voice row shows its loading view in place of the status icon.
     */
    private boolean isLoading = false;
    /**
     * True while the user drags a voice seek bar, so setPlayProgress stops rebinding the row under
     * the finger.
     */
    private boolean isSeeking = false;
    /**
     * Data position (headers excluded) of the row that setPlayProgress refreshes.
     */
    private int voicePosition = -1;
    private VoiceSeekListener voiceSeekListener;
    /**
     * Created lazily from mContext on the first inflateContent call.
     */
    private LayoutInflater inflater;
    /**
     * Glide options for chat and note images, built once by getImageOptions and reused.
     */
    private RequestOptions cachedRequestOptions;
    private QuestionChoiceListener questionChoiceListener;
    /**
     * One image span shared by every retry hint, created lazily on first use.
     */
    private ImageSpan retryIconSpan;

    public ClassroomAdapter(ArrayList<IMMessage> messages) {
        super(messages);
        // Each message's type string selects an integer view type; any unknown string falls back
        // to 0, the unsupported-message layout.
        setMultiTypeDelegate(new MultiTypeDelegate() {
            @Override
            protected int getItemType(Object entity) {
                IMMessage imMessage = (IMMessage) entity;
                return typeOf(imMessage);
            }

            protected int typeOf(IMMessage msg) {
                switch (msg.getType()) {
                    case "text":
                        return 5;
                    case "image":
                        return 4;
                    case "voice":
                        return 6;
                    case "liveroom_card":
                        return 2;
                    case "iframe":
                        return 7;
                    case "video":
                        return 8;
                    case "music":
                        return 9;
                    case "check_in":
                        return 10;
                    case "redpack":
                        return 11;
                    case "reward":
                        return 12;
                    case "choice_question":
                        return 13;
                    case "lecture_card":
                        return 1;
                    case "channel_card":
                        return 3;
                    case "doc":
                        return 15;
                    case "note":
                        return 14;
                    case "coupon_card":
                        return 16;
                    default:
                        return 0;
                }
            }
        });
        // Types 0, 5, 6, 12 and 14 have full layouts of their own; every other type shares
        // item_classroom_base, whose msg_container receives a per-type child from inflateContent.
        getMultiTypeDelegate().registerItemType(0, R.layout.item_classroom_unsupport)
                .registerItemType(5, R.layout.item_classroom_text)
                .registerItemType(4, R.layout.item_classroom_base)
                .registerItemType(8, R.layout.item_classroom_base)
                .registerItemType(9, R.layout.item_classroom_base)
                .registerItemType(6, R.layout.item_classroom_voice)
                .registerItemType(7, R.layout.item_classroom_base)
                .registerItemType(2, R.layout.item_classroom_base)
                .registerItemType(10, R.layout.item_classroom_base)
                .registerItemType(11, R.layout.item_classroom_base)
                .registerItemType(12, R.layout.item_classroom_reward)
                .registerItemType(13, R.layout.item_classroom_base)
                .registerItemType(1, R.layout.item_classroom_base)
                .registerItemType(3, R.layout.item_classroom_base)
                .registerItemType(15, R.layout.item_classroom_base)
                .registerItemType(14, R.layout.item_classroom_note)
                .registerItemType(16, R.layout.item_classroom_base);
    }

    /**
     * The listener is called with the message, option index and tag each time a choice is made in
     * a question row.
     */
    public void setQuestionChoiceListener(QuestionChoiceListener listener) {
        this.questionChoiceListener = listener;
    }

    public void setVoiceSeekListener(VoiceSeekListener listener) {
        this.voiceSeekListener = listener;
    }

    @Override
    protected void convert(BaseViewHolder helper, IMMessage item) {
        IMMessage msg = item;
        convertByType(helper, msg);
    }

    /**
     * Types on the base layout return early when msg_container is missing, because their binders
     * inflate into it; unregistered types go to convertUnsupported.
     */
    protected void convertByType(BaseViewHolder helper, final IMMessage msg) {
        final ViewGroup contentView = helper.getView(R.id.msg_container);
        switch (helper.getItemViewType()) {
            default:
                convertUnsupported(helper, msg);
                break;
            case 5:
                convertText(helper, msg);
                break;
            case 4:
                if (contentView == null) return;
                convertImage(helper, msg, contentView);
                break;
            case 6:
                convertVoice(helper, msg);
                break;
            case 2:
                if (contentView == null) return;
                convertLiveroomCard(helper, msg, contentView);
                break;
            case 7:
                if (contentView == null) return;
                convertIframe(helper, msg, contentView);
                break;
            case 8:
                if (contentView == null) return;
                convertVideo(helper, msg, contentView);
                break;
            case 9:
                if (contentView == null) return;
                convertMusic(helper, msg, contentView);
                break;
            case 10:
                if (contentView == null) return;
                convertCheckIn(helper, msg, contentView);
                break;
            case 11:
                if (contentView == null) return;
                convertRedPacket(helper, msg, contentView);
                break;
            case 12:
                convertReward(helper, msg);
                break;
            case 13:
                if (contentView == null) return;
                convertChoiceQuestion(helper, msg, contentView);
                break;
            case 1:
                if (contentView == null) return;
                convertLectureCard(helper, msg, contentView);
                break;
            case 3:
                if (contentView == null) return;
                convertChannelCard(helper, msg, contentView);
                break;
            case 15:
                if (contentView == null) return;
                convertDoc(helper, msg, contentView);
                break;
            case 14:
                if (contentView == null) return;
                convertNote(helper, msg, contentView);
                break;
            case 16:
                if (contentView == null) return;
                convertCoupon(helper, msg, contentView);
                break;
        }
    }

    /**
     * Viewers who are neither teacher nor admin see only a placeholder card under the header. For
     * staff, a coupon whose meta already has a title and a non-negative price is marked usable the
     * first time it is bound, so cards sent with full data skip the lookup in updateCoupons.
     */
    private void convertCoupon(BaseViewHolder helper, final IMMessage msg, ViewGroup contentView) {
        if (!isTeacher && !isAdmin) {
            inflateContent(helper, R.layout.item_classroom_coupon_unsupport, contentView);
            convertHeader(helper, msg);
            return;
        }

        inflateContent(helper, R.layout.item_classroom_coupon, contentView);
        convertHeader(helper, msg);
        Meta meta = msg.meta;
        if (meta != null
                && meta.title != null && (meta.price >= 0)
                && !couponStates.containsKey(msg.id)) {
            couponStates.put(msg.id, true); //初始状态默认设置为未过期
        }

        // Three states follow from couponStates: absent gives loading, false gives error, true
        // shows the card. This local isLoading hides the voice field of the same name.
        boolean isLoading = isCouponLoading(msg);
        boolean isEnable = isCouponUsable(msg);
        boolean isErrorState = !isEnable && !isLoading;
        if (isLoading) {
            helper.setText(R.id.tv_coupon_tips_card, "优惠券加载中...");
        } else if (isErrorState) {
            helper.setText(R.id.tv_coupon_tips_card, "优惠券加载失败，请点击重试");
        } else {
            // Each optional line is shown only when its limit is enabled. The threshold price is
            // in cents, so a threshold_price of 1000 renders as 满10.00可用.
            helper.setText(com.shifang.edu.R.id.tv_title, msg.meta.title)
                    .setText(R.id.tv_scoupe_name, describeScope(msg.meta.scope, msg.meta.object_name))
                    .setGone(R.id.tv_count, msg.meta.number_enabled)
                    .setText(R.id.tv_count, "数量：" + msg.meta.number)
                    .setGone(R.id.tv_deadline, msg.meta.deadline_enabled)
                    .setText(R.id.tv_deadline, "截止：" + (msg.meta.deadline_enabled ? msg.meta.deadline : "不限"))
                    .setText(R.id.tv_threshold_money, String.format("满%.2f可用", msg.meta.threshold_price / 100.0))
                    .setGone(R.id.tv_threshold_money, msg.meta.threshold_enabled)
                    .setText(R.id.tv_price, PriceFormatter.formatPrice(true, msg.meta.price));
        }

        // Content and title show only in the ready state and the tips line only while loading or
        // on error, so exactly one of the two is visible.
        helper.setGone(R.id.ll_coupon_content, !(isErrorState || isLoading))
                .setGone(com.shifang.edu.R.id.tv_title, !(isErrorState || isLoading))
                .setGone(R.id.tv_coupon_tips_card, isErrorState || isLoading)
                .addOnClickListener(R.id.msg_coupon_layout);
    }

    /**
     * Maps the scope code to a label and appends the object name; an unknown scope leaves the
     * label empty, giving just the full-width colon followed by the name.
     */
    private String describeScope(String scope, String objectName) {
        String scopeName = "";
        switch (scope) {
            case "lecture":
                scopeName = "课程";
                break;
            case "channel":
                scopeName = "专栏";
                break;
            case "liveroom":
                scopeName = "直播间";
                break;
            case "weike":
                scopeName = "平台";
                break;
        }
        return scopeName + "：" + objectName;
    }

    private void convertDoc(BaseViewHolder helper, IMMessage msg, ViewGroup contentView) {
        inflateContent(helper, R.layout.item_classroom_doc, contentView);
        convertHeader(helper, msg);
        Meta meta = msg.meta;
        if (meta == null) {
            convertUnsupported(helper, msg);
            return;
        }

        // The size is shown as doc_size with an M suffix, so 2.5 renders as 2.5M.
        helper.setText(R.id.msg_file_title, meta.doc_name)
                .setText(R.id.tv_file_size, meta.doc_size + "M");

        // The icon follows the file extension exactly as given; any value outside the eight listed
        // ones gets the default card cover.
        int docIcon;
        switch (meta.doc_ext) {
            case "ppt":
                docIcon = R.drawable.ic_ppt_file_classroom;
                break;
            case "pptx":
                docIcon = R.drawable.ic_pptx_file_classroom;
                break;
            case "doc":
                docIcon = R.drawable.ic_doc_file_classroom;
                break;
            case "xls":
                docIcon = R.drawable.ic_xls_file_classroom;
                break;
            case "xlsx":
                docIcon = R.drawable.ic_xlsx_file_classroom;
                break;
            case "pdf":
                docIcon = R.drawable.ic_pdf_file_classroom;
                break;
            case "docx":
                docIcon = R.drawable.ic_docx_file_classroom;
                break;
            case "txt":
                docIcon = R.drawable.ic_txt_file_classroom;
                break;
            default:
                docIcon = R.drawable.placeholder_card_default_cover;
                break;
        }
        helper.setImageResource(R.id.msg_file_icon, docIcon);
        helper.addOnClickListener(R.id.msg_file_layout);
        helper.addOnClickListener(R.id.tv_open_file);
    }


    /**
     * Note rows have their own layout, so nothing is inflated here; the note author's avatar, name
     * and text fill the inner card while the header shows the message sender.
     */
    private void convertNote(BaseViewHolder helper, final IMMessage msg, ViewGroup
            contentView) {
        convertHeader(helper, msg);
        bindLikeButton(helper, msg);
        helper.setGone(R.id.msg_menu, true);
        NoteMsg noteMsg = (NoteMsg) msg.getContent();

        ImageView msgAvatar = helper.getView(R.id.iv_message_avatar);
        Glide.with(mContext)
                .load(noteMsg.getAccount().getSmall_avatar_url())
                .apply(getRequestOptions().placeholder(R.drawable.placeholder_default_avatar).error(R.drawable.placeholder_default_avatar))
                .into(msgAvatar);
        // The quotation button is hidden only for a plain viewer looking at someone else's note,
        // and sharing is for staff only. Once quoted, the button is disabled, relabelled 已摘抄 and
        // given the dimmed icon; the note is stored as its tag for the click handler.
        helper.setText(com.shifang.edu.R.id.tv_title, noteMsg.getAccount().nickname)
                .setText(R.id.tv_msg, noteMsg.getNote().getNote_content())
                .setGone(R.id.tv_quotation, !isTeacher && !isAdmin && noteMsg.getAccount().id != AppCache.getAccount().id)
                .setGone(R.id.tv_share_note, !isTeacher && !isAdmin)
                .setText(R.id.tv_quotation, noteMsg.isQuotation() ? "已摘抄" : "摘抄")
                .setTag(R.id.tv_quotation, noteMsg)
                .setEnabled(R.id.tv_quotation, !noteMsg.isQuotation())
                .addOnClickListener(R.id.msg_like_root)
                .addOnClickListener(R.id.tv_quotation)
                .addOnClickListener(R.id.tv_share_note);

        AppUtilsKt.setCompoundDrawable((TextView) helper.getView(R.id.tv_quotation), noteMsg.isQuotation() ? R.drawable.icon_classroom_zhaichao_50 : R.drawable.icon_classroom_zhaichao, 3);

        // Only the view matching the quoted message's type is shown: image and ppt share the image
        // view, text and voice have their own views, and recall shows the tips line.
        helper.setGone(R.id.iv_image, noteMsg.getMsg_type().equals("image") || noteMsg.getMsg_type().equals("ppt"));
        helper.setGone(R.id.tv_msg_content, noteMsg.getMsg_type().equals("text"));
        helper.setGone(R.id.fl_content_voice, noteMsg.getMsg_type().equals("voice"));

        helper.setGone(com.shifang.edu.R.id.tv_tips, noteMsg.getMsg_type().equals("recall"));

        // The quoted-message area and its divider line appear only when the note carries a
        // msg_type.
        helper.setGone(R.id.msg_container, !TextUtils.isEmpty(noteMsg.msg_type));
        helper.setGone(com.king.zxing.R.id.line, !TextUtils.isEmpty(noteMsg.msg_type));

        switch (noteMsg.getMsg_type()) {
            case "text":
                helper.setText(R.id.tv_msg_content, noteMsg.getMsg_info().getContent());
                break;

            case "image":
            case "ppt":

                // Image notes load from the message content and ppt notes from the ppt URL; the
                // URL is also stored as the view's tag.
                RoundedImageView ivImage = helper.getView(R.id.iv_image);
                String imageUrl = "";
                if (noteMsg.getMsg_type().equals("image")) {
                    imageUrl = noteMsg.getMsg_info().getContent();
                } else {
                    imageUrl = noteMsg.getMsg_info().getPpt_url();
                }
                ivImage.setTag(imageUrl);
                Glide.with(mContext)
                        .asBitmap()
                        .load(imageUrl)
                        .apply(getImageOptions())
                        .into(new SimpleTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                                // The longer side is capped at smallImageSizePx and the other side
                                // scaled by the same ratio. With a 260 px bound, a 520x390 bitmap
                                // gives scaleW 2 and a 260x195 view; a bitmap within the bound
                                // keeps its own size, and square ones take the height branch.
                                int originW = resource.getWidth();
                                int originH = resource.getHeight();

                                boolean isTooWide = originW > smallImageSizePx;
                                boolean isTooTall = originH > smallImageSizePx;

                                double scaleW = originW / smallImageSizePx;
                                double scaleH = originH / smallImageSizePx;

                                int decodeW;
                                int decodeH;
                                if (originW > originH) {
                                    decodeW = isTooWide ? (int) (smallImageSizePx) : originW;
                                    decodeH = isTooWide ? (int) ((double) originH / scaleW) : originH;
                                } else {
                                    decodeH = isTooTall ? (int) (smallImageSizePx) : originH;
                                    decodeW = isTooTall ? (int) ((double) originW / scaleH) : originW;
                                }

                                ivImage.getLayoutParams().width = decodeW;
                                ivImage.getLayoutParams().height = decodeH;
                                ivImage.setLayoutParams(ivImage.getLayoutParams());
                                ivImage.setImageBitmap(resource);
                            }

                            @Override
                            public void onLoadFailed(@Nullable Drawable errorDrawable) {
                                super.onLoadFailed(errorDrawable);
                                ivImage.setImageDrawable(getDrawableById(R.drawable.placeholder_list_default_cover));
                            }

                            @Override
                            public void onLoadStarted(@Nullable Drawable placeholder) {
                                super.onLoadStarted(placeholder);
                                ivImage.setImageDrawable(getDrawableById(R.drawable.placeholder_list_default_cover));
                            }

                            @Override
                            public void onLoadCleared(@Nullable Drawable placeholder) {
                                super.onLoadCleared(placeholder);
                                ivImage.setImageDrawable(null);
                            }
                        });
                helper.addOnClickListener(R.id.iv_image);
                break;

            case "voice":
                helper.setText(R.id.msg_voice_duration, noteMsg.getMsg_info().getMeta().getLength() + "\"");
                View messageLayout = helper.getView(R.id.message_layout);
                GradientSeekBar gradientSeekBar = helper.getView(R.id.msg_voice_seek_bar);

                // The seek bar's hit rect can only be read after layout, hence the post. As in
                // voice rows, the touch area is widened by 100 px on each side.
                messageLayout.post(() -> {
                    Rect rect = new Rect();
                    gradientSeekBar.getHitRect(rect);
                    rect.right += 100;
                    rect.left -= 100;
                    TouchDelegate touchDelegate = new TouchDelegate(rect, gradientSeekBar);

                    if (gradientSeekBar.getParent() instanceof View) {
                        ((View) gradientSeekBar.getParent()).setTouchDelegate(touchDelegate);
                    }

                });

                ViewGroup.LayoutParams vmParams = messageLayout.getLayoutParams();

                // Width grows 2 dp per second from 120 dp, with the length clamped to 0..30, so
                // note bubbles stop at 180 dp; a 15 s note gives 150 dp.
                int duration = noteMsg.getMsg_info().getMeta().getLength();
                if (duration > 30) {
                    duration = 30;
                } else if (duration < 0) {
                    duration = 0;
                }

                int width = ScreenUtil.dp2px(120 + (duration * 120 / 60f));

                // Layout params are reassigned only when the width changes, which avoids a
                // relayout on every bind.
                if (vmParams.width != width) {
                    vmParams.width = width;
                    messageLayout.setLayoutParams(vmParams);
                }

                gradientSeekBar.setTag(noteMsg.getMsg_info().getContent());
                // The seek bar max is in milliseconds, so a 12 s voice gives 12000.
                gradientSeekBar.setMax(noteMsg.getMsg_info().getMeta().getLength() * 1000);

                VoiceHolderPlayerListener listener = new VoiceHolderPlayerListener(mContext, helper, audioPlayer);

                // The shared player gets this holder's listener only when it already holds this
                // note's URL, so progress callbacks reach the row that was just rebound.
                if (audioPlayer.getUrl().equals(noteMsg.getMsg_info().getContent())) {
                    audioPlayer.setListener(listener);
                }
                break;
            case "recall":
                // The tip is the ppt variant when msg_type equals ppt and the generic recall text
                // otherwise; an empty msg_type returns before updateSendStatus.
                boolean isRecall = !TextUtils.isEmpty(noteMsg.msg_type);
                helper.setGone(com.shifang.edu.R.id.tv_tips, isRecall);

                if (isRecall) {
                    if (noteMsg.msg_type.equals("ppt")) {
                        helper.setText(com.shifang.edu.R.id.tv_tips, getStringRes(R.string.recall_ppt_msg));
                    } else {
                        helper.setText(com.shifang.edu.R.id.tv_tips, getStringRes(R.string.recall_msg));
                    }
                } else {
                    return;
                }

                break;
        }
        // Sets the sending, unread or failed indicator from the message status, as text rows do.
        updateSendStatus(msg, helper);
    }

    /**
     * Adds the type-specific child only while the container is empty, so a recycled holder keeps
     * the child from its first bind and later binds only update its views. The child is inflated
     * with attachToRoot false and then added, so the layout's params are applied and it becomes
     * the container's only child.
     */
    private void inflateContent(BaseViewHolder helper, int layoutRes, ViewGroup contentView) {
        if (contentView.getChildCount() != 0) return;
        if (inflater == null) inflater = LayoutInflater.from(mContext);
        View retView = inflater.inflate(layoutRes, contentView, false);
        contentView.addView(retView, 0);
    }

    /**
     * Binds the parts every header-bearing row shares and registers their tap targets.
     */
    private void convertHeader(BaseViewHolder helper, IMMessage msg) {
        updateTimestamp(helper, msg);
        helper.setText(R.id.msg_name, msg.getAccount().getNickname());
        ImageView msgAvatar = helper.getView(R.id.msg_avatar);
        Glide.with(mContext)
                .load(msg.getAccount().getSmall_avatar_url())
                .apply(getRequestOptions().placeholder(R.drawable.placeholder_default_avatar).error(R.drawable.placeholder_default_avatar))
                .into(msgAvatar);

        // A teacher or admin looking at their own message counts as isVisitor: their avatar is not
        // tappable and the reward button is hidden, as it is for everyone when rewards are
        // disabled.
        boolean isMine = msg.getAccount().getId() == AppCache.getAccount().getId();
        boolean isVisitor = (isTeacher && isMine) || (isAdmin && isMine);
        if (isVisitor || !enableReward) {
            msgAvatar.setOnClickListener(null);
        } else {
            helper.addOnClickListener(R.id.msg_avatar);
        }

        // The menu shows only for teacher or admin here, but the text, voice, image and note
        // binders show it again afterwards whatever the role.
        if (isTeacher || isAdmin) {
            helper.setGone(R.id.msg_menu, true);
        } else {
            helper.setGone(R.id.msg_menu, false);
        }
        helper.addOnClickListener(R.id.msg_menu);
        helper.addOnClickListener(R.id.msg_reward);


        helper.setImageDrawable(R.id.msg_reward, getDrawableById(R.drawable.ic_shang));

        helper.setGone(R.id.msg_reward, !(isVisitor) && enableReward);

        helper.addOnClickListener(R.id.msg_root);
        helper.addOnClickListener(R.id.msg_sending_tips);
    }

    public void setShowTimestamp(boolean showTimestamp) {
        this.showTimestamp = showTimestamp;
    }

    public void setEnableReward(boolean enableReward) {
        this.enableReward = enableReward;
    }

    public void setTeacher(boolean teacher) {
        isTeacher = teacher;
    }

    public void setAdmin(boolean admin) {
        isAdmin = admin;
    }

    /**
     * Formats the raw type string into the unsupported-message text.
     */
    private void convertUnsupported(BaseViewHolder helper, IMMessage msg) {
        helper.setText(
                R.id.msg_unsupport_content,
                String.format(getStringRes(R.string.unsupport_msg_type), msg.getType()));
    }

    /**
     * Options come from the content and the selection mode from meta. Each choice is reported with
     * its message to questionChoiceListener; with no listener set, choices are dropped. Missing
     * content or options leave only the header bound.
     */
    private void convertChoiceQuestion(BaseViewHolder helper, IMMessage msg, ViewGroup contentView) {
        inflateContent(helper, R.layout.item_classroom_choice_question, contentView);
        convertHeader(helper, msg);
        ChoiceContent item = (ChoiceContent) msg.getContent();
        if (item == null || item.getOptions() == null) {
            return;
        }

        final ChoiceQuestionView choiceQuestionView = helper.getView(R.id.choice_question_view);
        choiceQuestionView.choiceMode = msg.getMeta().choice_model;
        choiceQuestionView.updateOptions(item.getOptions(), isTeacher, isAdmin);
        choiceQuestionView.setOnChoiceListener((index, option, tag) -> {
            if (questionChoiceListener != null) {
                questionChoiceListener.onQuestionChoice(msg, index, tag);
            }
        });
        helper.setText(R.id.tv_question, item.getQuestion())
                .addOnLongClickListener(R.id.rl_root);
    }

    /**
     * Lecture, liveroom and channel cards differ only in inner layout, image source (cover or
     * avatar URL) and type label.
     */
    private void convertLectureCard(BaseViewHolder helper, IMMessage msg, ViewGroup contentView) {
        inflateContent(helper, R.layout.item_classroom_lecture_card, contentView);
        convertHeader(helper, msg);
        final RoundedImageView msgLectureCardAvatar = helper.getView(R.id.msg_lecture_card_avatar);
        Glide.with(mContext)
                .asBitmap()
                .load(msg.getMeta().getCover_url())
                .apply(getRequestOptions().placeholder(R.drawable.placeholder_list_default_cover).error(R.drawable.placeholder_list_default_cover))
                .into(msgLectureCardAvatar);
        helper.setText(R.id.msg_lecture_card_title, msg.getMeta().getName());
        helper.setText(R.id.msg_lecture_card_type, "课程");
        helper.addOnClickListener(R.id.msg_lecture_card_layout);
        helper.addOnLongClickListener(R.id.msg_lecture_card_layout);
    }

    private void convertLiveroomCard(BaseViewHolder helper, IMMessage msg, ViewGroup contentView) {
        inflateContent(helper, R.layout.item_classroom_liveroom_card, contentView);
        convertHeader(helper, msg);
        final RoundedImageView msgLiveroomCardAvatar = helper.getView(R.id.msg_liveroom_card_avatar);
        Glide.with(mContext)
                .asBitmap()
                .load(msg.getMeta().getAvatar_url())
                .apply(getRequestOptions().placeholder(R.drawable.placeholder_list_default_cover).error(R.drawable.placeholder_list_default_cover))
                .into(msgLiveroomCardAvatar);
        helper.setText(R.id.msg_liveroom_card_title, msg.getMeta().getName());
        helper.addOnClickListener(R.id.msg_liveroom_card_layout);
        helper.addOnLongClickListener(R.id.msg_liveroom_card_layout);
    }

    private void convertChannelCard(BaseViewHolder helper, IMMessage msg, ViewGroup contentView) {
        inflateContent(helper, R.layout.item_classroom_channel_card, contentView);
        convertHeader(helper, msg);
        final RoundedImageView msgChannelCardAvatar = helper.getView(R.id.msg_channel_card_avatar);
        Glide.with(mContext)
                .asBitmap()
                .load(msg.getMeta().getCover_url())
                .apply(getRequestOptions().placeholder(R.drawable.placeholder_list_default_cover).error(R.drawable.placeholder_list_default_cover))
                .into(msgChannelCardAvatar);
        helper.setText(R.id.msg_channel_card_title, msg.getMeta().getName());
        helper.setText(R.id.msg_channel_card_type, "专栏");
        helper.addOnClickListener(R.id.msg_channel_card_layout);
        helper.addOnLongClickListener(R.id.msg_channel_card_layout);
    }

    /**
     * Chat images load through getImageOptions, and the view is then resized to fit the bitmap
     * within maxImageSizePx while keeping its aspect ratio.
     */
    private void convertImage(BaseViewHolder helper, IMMessage msg, ViewGroup contentView) {
        inflateContent(helper, R.layout.item_classroom_image, contentView);
        convertHeader(helper, msg);
        final RoundedImageView msgImageImage = helper.getView(R.id.msg_image_image);
        Glide.with(mContext)
                .asBitmap()
                .load(msg.getContent())
                .apply(getImageOptions())
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                        // With a 400 px bound, an 800x600 bitmap is wider than tall and too wide,
                        // so scaleW is 2 and the view becomes 400x300; a 300x900 bitmap takes the
                        // other branch with scaleH 2.25, giving 133x400.
                        int originW = resource.getWidth();
                        int originH = resource.getHeight();

                        boolean isTooWide = originW > maxImageSizePx;
                        boolean isTooTall = originH > maxImageSizePx;

                        double scaleW = originW / maxImageSizePx;
                        double scaleH = originH / maxImageSizePx;

                        int decodeW;
                        int decodeH;
                        if (originW > originH) {
                            decodeW = isTooWide ? (int) (maxImageSizePx) : originW;
                            decodeH = isTooWide ? (int) ((double) originH / scaleW) : originH;
                        } else {
                            decodeH = isTooTall ? (int) (maxImageSizePx) : originH;
                            decodeW = isTooTall ? (int) ((double) originW / scaleH) : originW;
                        }

                        msgImageImage.getLayoutParams().width = decodeW;
                        msgImageImage.getLayoutParams().height = decodeH;
                        msgImageImage.setLayoutParams(msgImageImage.getLayoutParams());
                        msgImageImage.setImageBitmap(resource);
                    }

                    @Override
                    public void onLoadFailed(@Nullable Drawable errorDrawable) {
                        super.onLoadFailed(errorDrawable);
                        msgImageImage.setImageDrawable(getDrawableById(R.drawable.placeholder_list_default_cover));
                    }

                    @Override
                    public void onLoadStarted(@Nullable Drawable placeholder) {
                        super.onLoadStarted(placeholder);
                        msgImageImage.setImageDrawable(getDrawableById(R.drawable.placeholder_list_default_cover));
                    }

                    // Emptying the view when Glide clears the request stops a recycled row from
                    // holding on to a bitmap Glide may reuse.
                    @Override
                    public void onLoadCleared(@Nullable Drawable placeholder) {
                        super.onLoadCleared(placeholder);
                        msgImageImage.setImageDrawable(null);
                    }
                });
        helper.addOnClickListener(R.id.msg_image_image)
                .addOnLongClickListener(R.id.msg_image_image)
        .setGone(R.id.msg_menu, true);
    }

    private void convertText(BaseViewHolder helper, IMMessage msg) {
        convertHeader(helper, msg);
        MessageTextView msgTextText;

        msgTextText = helper.getView(R.id.msg_text_text);

        MessageTextView msgTextReply = helper.getView(R.id.msg_text_reply);
        // Marked messages get a 13 dp top gap and others 4 dp; the gap goes on the reply bubble
        // when there is one, otherwise on the text bubble.
        boolean is_mark = msg.meta != null && msg.meta.is_mark == 1;
        boolean hasReply = (msg.getMeta() != null) && !TextUtils.isEmpty(msg.getMeta().getReply());
        int marginTop = is_mark ? ScreenUtil.dp2px(13) : ScreenUtil.dp2px(4);

        if (hasReply) {
            msgTextReply.setVisibility(View.VISIBLE);
            msgTextReply.setText(String.format(getStringRes(R.string.quote_user), msg.getMeta().getReply()));

            RelativeLayout.LayoutParams msgParams = (RelativeLayout.LayoutParams) msgTextReply.getLayoutParams();
            // Margins are rewritten only when they differ, so a rebind in the same state triggers
            // no relayout.
            if (msgParams.topMargin != marginTop) {
                msgParams.setMargins(
                        msgParams.leftMargin
                        , marginTop
                        , msgParams.rightMargin
                        , msgParams.bottomMargin
                );
                msgTextReply.setLayoutParams(msgParams);
            }

        } else {
            msgTextReply.setVisibility(View.GONE);
        }
        msgTextText.setText(msg.getContent().toString());

        RelativeLayout.LayoutParams textParams = (RelativeLayout.LayoutParams) msgTextText.getLayoutParams();

        // Fallback params for a view that has none yet, so the margin below can still be set.
        if (null == textParams) {
            textParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
        }

        if (!hasReply) {
            if (textParams.topMargin != marginTop) {
                textParams.topMargin = marginTop;
                msgTextText.setLayoutParams(textParams);
            }
        }

        bindLikeButton(helper, msg);

        // Bubble width is capped at the screen width minus 140 dp (56 + 32 + 32 + 20).
        msgTextText.setMaxWidth(ScreenUtil.screenWidth - ScreenUtil.dp2px(56) - ScreenUtil.dp2px(32) - ScreenUtil
                .dp2px(32) - ScreenUtil
                .dp2px(20));
        TextView markTipsTv = helper.getView(R.id.tv_mark);
        helper.setGone(R.id.tv_mark, is_mark);

        // Only the topmost bubble gets the pointer triangle: none when marked, the reply bubble
        // when a reply exists, otherwise the text bubble.
        if (msg.meta != null && msg.meta.is_mark == 1) {
            msgTextText.setNeedTriangle(false);
            msgTextReply.setNeedTriangle(false);
        } else if (msg.getMeta() != null && !TextUtils.isEmpty(msg.getMeta().getReply())) {
            msgTextText.setNeedTriangle(false);
            msgTextReply.setNeedTriangle(true);
        } else {
            msgTextText.setNeedTriangle(true);
            msgTextReply.setNeedTriangle(false);
        }

        // Double-tap enlarge needs an Activity; the dialog it opens is kept in enlargeDialog so
        // isDividerVisible can close it.
        if (mContext instanceof Activity) {
            TextEnlargeHelper.bindDoubleTapEnlarge(msgTextText, (Activity) mContext, dialog -> {
                enlargeDialog = dialog;
                return null;
            });
            TextEnlargeHelper.bindDoubleTapEnlarge(msgTextReply, (Activity) mContext, dialog -> {
                enlargeDialog = dialog;
                return null;
            });
        }

        helper.setGone(R.id.msg_menu, true);
        updateSendStatus(msg, helper);

        helper.addOnClickListener(R.id.msg_text_reply);
        helper.addOnClickListener(R.id.msg_text_text);
        helper.addOnClickListener(R.id.msg_menu);
        helper.addOnClickListener(R.id.msg_like_root);
        helper.addOnLongClickListener(R.id.msg_text_text);
        helper.addOnLongClickListener(R.id.msg_container);
    }

    /**
     * Latest enlarge dialog opened from any row; isDividerVisible hides it when it is expanded.
     */
    private TextEnlargeDialogView enlargeDialog;

    /**
     * A message with no like record shows 0 and unliked. Text animation is turned off on every
     * bind, so only updateLike animates a count change.
     */
    private void bindLikeButton(BaseViewHolder helper, IMMessage msg) {
        final int likeCount = msg.like != null ? msg.like.getCount() : 0;
        final LikeButton msgLike = helper.getView(R.id.msg_like);
        if (msg.like != null && msg.like.is_like) {
            msgLike.setLikeCount(String.valueOf(likeCount));
            msgLike.showLiked();
        } else {
            msgLike.setLikeCount(String.valueOf(likeCount));
            msgLike.showUnliked();
        }
        msgLike.setEnableTextAnimation(false);
    }

    /**
     * Shows exactly one of the content and loading views; visibility is set only when it changes,
     * and null views are skipped.
     */
    private void toggleViews(View contentView, View loadingView, boolean isLoading) {
        if (isLoading) {
            if (contentView != null && contentView.getVisibility() != View.GONE) {
                contentView.setVisibility(View.GONE);
            }
            if (loadingView != null && loadingView.getVisibility() != View.VISIBLE) {
                loadingView.setVisibility(View.VISIBLE);
            }
        } else {
            if (contentView != null && contentView.getVisibility() != View.VISIBLE) {
                contentView.setVisibility(View.VISIBLE);
            }
            if (loadingView != null && loadingView.getVisibility() != View.GONE) {
                loadingView.setVisibility(View.GONE);
            }
        }
    }

    private void updateSendStatus(IMMessage msg, BaseViewHolder holder) {
        applyMsgStatus(msg, holder, false);
    }

    /**
     * The status code picks the indicator: sending text, unread dot, or failure text with the
     * retry icon. For unread and other statuses the retry hint follows showTranslateFail, which
     * voice rows set when translateStatus is 3; other rows pass false, which hides the tips.
     */
    private void applyMsgStatus(IMMessage msg, BaseViewHolder holder, boolean showTranslateFail) {
        switch (msg.getMsgStatus()) {
            // sending
            case 257: {
                setSendingTipsSending(holder, true);
                break;
            }
            // unread
            case 258:
            case 261: {
                setUnreadVisible(holder, true);
                updateRetryHint(holder, msg, showTranslateFail);
                break;
            }
            // send failed
            case 259: {
                setUnreadVisible(holder, false);
                setSendingTipsFailed(holder, true);
                break;
            }
            default: {
                setUnreadVisible(holder, false);
                updateRetryHint(holder, msg, showTranslateFail);
                break;
            }
        }
    }

    /**
     * Missing unread views are skipped, and visibility is set only on change.
     */
    private void setUnreadVisible(BaseViewHolder holder, boolean isVisible) {
        final View unreadView = holder.getView(R.id.msg_unread);
        if (unreadView == null) return;
        if (isVisible) {
            if (unreadView.getVisibility() != View.VISIBLE)
                unreadView.setVisibility(View.VISIBLE);
        } else {
            if (unreadView.getVisibility() != View.GONE)
                unreadView.setVisibility(View.GONE);
        }
    }

    /**
     * The icon span replaces the middle of the three spaces (index 9), and the text takes the
     * third colour; hiding uses INVISIBLE so the row keeps its height.
     */
    private void setSendingTipsFailed(BaseViewHolder holder, boolean isVisible) {
        TextView sendingTipsTextView = holder.getView(R.id.msg_sending_tips);
        if (sendingTipsTextView == null) return;
        if (isVisible) {
            sendingTipsTextView.setText("");
            if (retryIconSpan == null) {
                retryIconSpan = new ImageSpan(mContext, R.drawable.ic_msg_menu);
            }
            SpannableString spannableString = new SpannableString("发送失败，请点击   重试");
            spannableString.setSpan(retryIconSpan, 9, 10, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            sendingTipsTextView.setText(spannableString);
            sendingTipsTextView.setTextColor(ContextCompat.getColor(mContext, R.color.weike_third_color));
            if (sendingTipsTextView.getVisibility() != View.VISIBLE)
                sendingTipsTextView.setVisibility(View.VISIBLE);
        } else {
            if (sendingTipsTextView.getVisibility() != View.INVISIBLE)
                sendingTipsTextView.setVisibility(View.INVISIBLE);
        }
    }

    private void setSendingTipsSending(BaseViewHolder holder, boolean isVisible) {
        TextView sendingTipsTextView = holder.getView(R.id.msg_sending_tips);
        if (sendingTipsTextView == null) return;
        if (isVisible) {
            sendingTipsTextView.setText("正在发送");
            sendingTipsTextView.setTextColor(ContextCompat.getColor(mContext, R.color.classroom_tips_text_color));
            if (sendingTipsTextView.getVisibility() != View.VISIBLE)
                sendingTipsTextView.setVisibility(View.VISIBLE);
        } else {
            if (sendingTipsTextView.getVisibility() != View.INVISIBLE)
                sendingTipsTextView.setVisibility(View.INVISIBLE);
        }
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    /**
     * Selecting a music row clears voice playback: no playing row, progress reset and loading off,
     * then every row is rebound.
     */
    public void setSelectedPosition(int selectedPosition) {
        this.playingPosition = -1;
        this.selectedPosition = selectedPosition;
        this.playProgress = -1L;
        this.isLoading = false;
        notifyDataSetChanged();
    }

    /**
     * Unlike startPlayingAt, this keeps the current progress value.
     */
    public void setPlayingPosition(int playingPosition) {
        this.playingPosition = playingPosition;
        this.selectedPosition = -1;
        this.isLoading = false;
        notifyDataSetChanged();
    }

    public void startPlayingAt(int position) {
        this.playingPosition = position;
        this.selectedPosition = -1;
        this.playProgress = -1L;
        this.isLoading = false;
        notifyDataSetChanged();
    }

    /**
     * Only stored; the new max takes effect on the next bind of the playing row.
     */
    public void setDuration(long duration) {
        this.duration = duration;
    }

    /**
     * Only the row at voicePosition is rebound, and not while the user is dragging, so frequent
     * progress ticks do not redraw the whole list; header count is added to reach the adapter
     * position.
     */
    public void setPlayProgress(long progress) {
        this.playProgress = progress;

        if (!isSeeking && voicePosition >= 0) {
            notifyItemChanged(voicePosition + getHeaderLayoutCount());
        }
    }

    /**
     * Voice rows bind in order: header, reply bubble, width and margins, play state, seek bar,
     * translation, like, mark tip and triangles, then status.
     */
    private void convertVoice(BaseViewHolder helper, IMMessage msg) {
        convertHeader(helper, msg);

        msg.getMsgStatus();

        MessageLinearLayout msgContainer = helper.getView(R.id.msg_container);

        MessageTextView msgTextReply = helper.getView(R.id.msg_text_reply);
        boolean is_mark = msg.meta != null && msg.meta.is_mark == 1;
        boolean hasReply = (msg.getMeta() != null) && !TextUtils.isEmpty(msg.getMeta().getReply());


        boolean isShowTranslate = msg.meta != null && msg.meta.translateStatus == 3;

        // The meta length is in seconds, with 0 or less shown as 1, so a length of 0 displays 1".
        final long duration = (msg.getMeta().getLength() <= 0) ? 1 : msg.getMeta().getLength();
        helper.setText(R.id.msg_voice_duration, duration + "\"");

        RelativeLayout.LayoutParams vmParams = (RelativeLayout.LayoutParams) msgContainer.getLayoutParams();

        if (null == vmParams) {
            vmParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
        }
        int minMargin = ScreenUtil.dp2px(2);
        int marginTop = is_mark ? ScreenUtil.dp2px(13) : ScreenUtil.dp2px(4);

        boolean shouldUpdate = false;
        if (hasReply) {
            msgTextReply.setVisibility(View.VISIBLE);
            // The quoted reply is capped at the width of a 60 s voice bubble.
            msgTextReply.setMaxWidth(getVoiceMaxWidth());
            msgTextReply.setText(String.format(getStringRes(R.string.quote_user), msg.getMeta().getReply()));

            RelativeLayout.LayoutParams vmParamsReply = (RelativeLayout.LayoutParams) msgTextReply.getLayoutParams();
            if (vmParamsReply.topMargin != marginTop) {
                vmParamsReply.setMargins(
                        vmParamsReply.leftMargin
                        , marginTop
                        , vmParamsReply.rightMargin
                        , vmParamsReply.bottomMargin
                );
                msgTextReply.setLayoutParams(vmParamsReply);
            }

            if (mContext instanceof Activity) {
                TextEnlargeHelper.bindDoubleTapEnlarge(msgTextReply, (Activity) mContext, dialog -> {
                    enlargeDialog = dialog;
                    return null;
                });
            }
        } else {
            msgTextReply.setVisibility(View.GONE);
        }

        // Bubble width from calcVoiceWidth, 120 dp plus 2 dp per second capped at 60 s; a 30 s
        // voice gives 180 dp.
        int width = calcVoiceWidth(duration);

        if (vmParams.width != width) {
            vmParams.width = width;
            shouldUpdate = true;
        }

        if (!hasReply) {
            if (vmParams.topMargin != marginTop) {
                vmParams.topMargin = marginTop;
                shouldUpdate = true;
            }
        } else {
            //voice 和上面的text，不应该太远。
            if (vmParams.topMargin != minMargin) {
                vmParams.topMargin = minMargin;
                shouldUpdate = true;
            }
        }

        // All margin and width changes are applied with one setLayoutParams call, and only when
        // something changed.
        if (shouldUpdate) {
            msgContainer.setLayoutParams(vmParams);
        }
        View statusIcon = helper.getView(R.id.msg_voice_status);
        View loadingView = helper.getView(R.id.msg_voice_loading);

        // playingPosition is compared with the message id: the matching row gets the selected
        // status icon, or the loading view while isLoading.
        if (playingPosition == msg.getId()) {

            if (!statusIcon.isSelected()) {
                statusIcon.setSelected(true);
            }
            toggleViews(statusIcon, loadingView, isLoading);
        } else {
            if (statusIcon.isSelected()) {
                statusIcon.setSelected(false);
            }

            toggleViews(statusIcon, loadingView, false);
        }

        helper.setTextColor(R.id.msg_voice_duration, ContextCompat.getColor(mContext, R.color.classroom_tips_text_color));

        // Double-tap enlarge on the translation is bound only when translateStatus is 2 and the
        // translated text is not empty.
        if ((mContext instanceof Activity)&&
                (msg.getMeta().translateStatus== 2)&&
                (!TextUtils.isEmpty(msg.getMeta().translateMsg))
        ){
            ViewUtilsKt.showEnlargeTextOnDoubleTap(helper.getView(R.id.translateContainer),(Activity) mContext,msg.getMeta().translateMsg, d -> {
                enlargeDialog = d;
                return null;
            });
        }

        final GradientSeekBar gradientSeekBar = helper.getView(R.id.msg_voice_seek_bar);
        // The hit rect is read in a posted task so the bar has been laid out first. The touch
        // area is widened by 100 px on each side of the bar. A parent holds one TouchDelegate,
        // so each bind replaces the last.
        msgContainer.post(() -> {
            Rect rect = new Rect();
            gradientSeekBar.getHitRect(rect);
            rect.right += 100;
            rect.left -= 100;

            TouchDelegate touchDelegate = new TouchDelegate(rect, gradientSeekBar);

            if (gradientSeekBar.getParent() instanceof View) {
                ((View) gradientSeekBar.getParent()).setTouchDelegate(touchDelegate);
            }

        });
        // The playing row's bar is enabled with its max from the duration field and progress from
        // playProgress; the pause thumb shows until progress passes 1, then the playing thumb and
        // mark colour apply. Other rows are disabled, and those not matching have progress reset
        // to 0 with the normal thumb.
        if (statusIcon.isSelected()) {
            gradientSeekBar.setEnabled(true);
            gradientSeekBar.setEnableThumbEffect(true);
            if (this.duration > 0) {
                gradientSeekBar.setMax((int) this.duration);
            }

            gradientSeekBar.setProgress((playProgress < 0) ? 0 : (int) playProgress);

            if (playProgress <= 1L) {
                gradientSeekBar.setThumb(ContextCompat.getDrawable(mContext, R.drawable.seekbar_thumb_pause));
            } else {
                gradientSeekBar.setThumb(ContextCompat.getDrawable(mContext, R.drawable.seekbar_thumb_playing));
                helper.setTextColor(R.id.msg_voice_duration, ContextCompat.getColor(mContext, R.color.classroom_msg_mark_color));
            }
        } else {
            if (playingPosition == msg.id) {
                gradientSeekBar.setEnabled(false);
                gradientSeekBar.setEnableThumbEffect(false);
                gradientSeekBar.setThumb(ContextCompat.getDrawable(mContext, R.drawable.seekbar_thumb_pause));
            } else {
                gradientSeekBar.setEnabled(false);
                gradientSeekBar.setEnableThumbEffect(false);
                gradientSeekBar.setProgress(0);
                gradientSeekBar.setThumb(ContextCompat.getDrawable(mContext, R.drawable.seekbar_thumb_normal));
            }
        }
        // A listener is set on every bind, replacing the previous one. Dragging sets isSeeking so
        // progress updates pause; on release the progress is sent with this message's length in
        // seconds (the captured local, at least 1), not the duration field.
        gradientSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                isSeeking = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                isSeeking = false;
                if (voiceSeekListener != null) {
                    voiceSeekListener.onVoiceSeekTo(seekBar.getProgress(), duration);
                }
            }
        });

        // Translation views are bound before the status so the sending tips can be anchored below
        // whichever block is visible.
        updateTranslation(msg, helper);

        bindLikeButton(helper, msg);

        final TextView markTipsTv = helper.getView(R.id.tv_mark);

        // The block after this sets the triangles again and decides their final state; this one
        // also toggles the mark tip.
        if (msg.meta != null && msg.meta.is_mark == 1) {
            msgContainer.setNeedTriangle(false);
            markTipsTv.setVisibility(View.VISIBLE);
        } else {
            msgContainer.setNeedTriangle(true);
            markTipsTv.setVisibility(View.GONE);
        }


        if (msg.meta != null && msg.meta.is_mark == 1) {
            msgContainer.setNeedTriangle(false);
            msgTextReply.setNeedTriangle(false);
        } else if (msg.getMeta() != null && !TextUtils.isEmpty(msg.getMeta().getReply())) {
            msgContainer.setNeedTriangle(false);
            msgTextReply.setNeedTriangle(true);
        } else {
            msgContainer.setNeedTriangle(true);
            msgTextReply.setNeedTriangle(false);
        }

        // Passing translateStatus 3 here makes unread and other statuses show the
        // conversion-timeout retry hint.
        applyMsgStatus(msg, helper, isShowTranslate);

        helper.setGone(R.id.msg_menu, true);

        helper.addOnClickListener(R.id.tv_translate_share);
        helper.addOnClickListener(R.id.msg_container);
        helper.addOnClickListener(R.id.msg_menu);
        helper.addOnClickListener(R.id.msg_like_root);
        helper.addOnClickListener(R.id.msg_voice_status);
        helper.addOnLongClickListener(R.id.msg_container);
        helper.addOnLongClickListener(R.id.translateContainer);
    }

    public boolean isLoading() {
        return isLoading;
    }

    /**
     * Rebinds every row so the playing row can swap its status icon and loading view.
     */
    public void setLoading(boolean loading) {
        isLoading = loading;
        notifyDataSetChanged();
    }

    public int getVoicePosition() {
        return voicePosition;
    }

    /**
     * Data position only; setPlayProgress adds the header count itself.
     */
    public void setVoicePosition(int voicePosition) {
        this.voicePosition = voicePosition;
    }

    /**
     * Same as setSelectedPosition but with an explicit loading flag.
     */
    public void setSelectedPositionAndLoading(int selectedPosition, boolean loading) {
        this.playingPosition = -1;
        this.selectedPosition = selectedPosition;
        this.playProgress = -1L;
        this.isLoading = loading;
        notifyDataSetChanged();
    }

    /**
     * Starts a voice row in one step, resetting progress and setting loading, then rebinds every
     * row.
     */
    public void setPlayingPositionAndLoading(int playingPosition, boolean loading) {
        this.playingPosition = playingPosition;
        this.selectedPosition = -1;
        this.playProgress = -1L;
        this.isLoading = loading;
        notifyDataSetChanged();
    }


    /**
     * Linear width from 120 dp at 0 s to 240 dp at 60 s, with the input clamped; 45 s gives 210
     * dp.
     */
    private int calcVoiceWidth(long duration) {
        if (duration > 60) {
            duration = 60;
        } else if (duration < 0) {
            duration = 0;
        }

        return ScreenUtil.dp2px(120 + (duration * 120 / 60f));

    }

    /**
     * Width of a 60 s bubble, 240 dp, used to cap the reply and translation text.
     */
    private int getVoiceMaxWidth() {
        return calcVoiceWidth(60);
    }

    /**
     * Drives the translation area from translateStatus: 0 hides everything, 1 shows the progress
     * bar and 转换中, 2 shows the text, completion icon, provider and share button, and 3 hides the
     * container but sets the failed icon. Other values leave the views as they were, and missing
     * meta returns before any layout change.
     */
    private void updateTranslation(IMMessage msg, BaseViewHolder helper) {
        if (msg.getMeta() == null) return;
        switch (msg.getMeta().translateStatus) {
            case 0:
                helper.setGone(R.id.translateContainer, false);
                helper.setText(R.id.translateResult, "");
                helper.setGone(R.id.translateResult, false);
                helper.setGone(R.id.translateProgress, false);
                helper.setImageDrawable(R.id.translateStatus, null);
                helper.setGone(R.id.translateStatus, false);
                helper.setText(R.id.translateProvider, "");
                helper.setGone(R.id.translateProvider, false);
                helper.setGone(R.id.tv_translate_share, false);
                break;
            case 1:
                helper.setGone(R.id.translateContainer, true);
                helper.setText(R.id.translateResult, "");
                helper.setGone(R.id.translateResult, false);
                helper.setGone(R.id.translateProgress, true);
                helper.setImageDrawable(R.id.translateStatus, null);
                helper.setGone(R.id.translateStatus, false);
                helper.setText(R.id.translateProvider, "转换中");
                helper.setGone(R.id.translateProvider, true);
                helper.setGone(R.id.tv_translate_share, false);
                break;
            case 2:
                helper.setGone(R.id.translateContainer, true);
                helper.setText(R.id.translateResult, msg.getMeta().translateMsg);
                helper.setGone(R.id.translateResult, true);
                helper.setGone(R.id.translateProgress, false);
                helper.setImageDrawable(R.id.translateStatus, getDrawableById(R.drawable.ic_translate_complete));
                helper.setGone(R.id.translateStatus, true);
                helper.setText(R.id.translateProvider, msg.getMeta().translationProvider);
                helper.setGone(R.id.translateProvider, true);
                helper.setGone(R.id.tv_translate_share, true);
                break;
            case 3:
                helper.setGone(R.id.translateContainer, false);
                helper.setText(R.id.translateResult, "");
                helper.setGone(R.id.translateResult, false);
                helper.setGone(R.id.translateProgress, false);
                helper.setImageDrawable(R.id.translateStatus, getDrawableById(R.drawable.ic_translate_failed));
                helper.setGone(R.id.translateStatus, true);
                helper.setGone(R.id.translateProvider, false);
                helper.setGone(R.id.tv_translate_share, false);
                break;
        }

        // The result text is capped at the widest voice bubble, and the sending tips are moved
        // below the translation when it is visible, otherwise below the voice bubble.
        TextView translateTextView = helper.getView(R.id.translateResult);
        translateTextView.setMaxWidth(getVoiceMaxWidth());

        TextView msgSendingTips = helper.getView(R.id.msg_sending_tips);
        RelativeLayout.LayoutParams smsgParams = (RelativeLayout.LayoutParams) msgSendingTips.getLayoutParams();

        if (helper.getView(R.id.translateContainer).getVisibility() == View.VISIBLE) {
            smsgParams.removeRule(RelativeLayout.BELOW);
            smsgParams.addRule(RelativeLayout.BELOW, R.id.translateContainer);
        } else {
            smsgParams.removeRule(RelativeLayout.BELOW);
            smsgParams.addRule(RelativeLayout.BELOW, R.id.msg_container);
        }
        msgSendingTips.setLayoutParams(smsgParams);
    }

    /**
     * Shows the conversion-timeout hint with the retry icon on the middle space; when isVisible is
     * false the tips view becomes invisible but keeps its space.
     */
    private void updateRetryHint(BaseViewHolder helper, IMMessage msg, boolean isVisible) {
        if (isVisible) {
            if (retryIconSpan == null) {
                retryIconSpan = new ImageSpan(mContext, R.drawable.ic_msg_menu);
            }
            SpannableString spannableString = new SpannableString("转换超时，请点击   重试");
            spannableString.setSpan(retryIconSpan, 9, 10, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            helper.setTextColor(R.id.msg_sending_tips, ContextCompat.getColor(mContext, R.color.weike_third_color));
            helper.setText(R.id.msg_sending_tips, spannableString);
        }
        helper.setVisible(R.id.msg_sending_tips, isVisible);
    }

    /**
     * Iframe rows show a fixed background drawable loaded through Glide; apart from the header,
     * nothing else is read from the message.
     */
    private void convertIframe(BaseViewHolder helper, IMMessage msg, ViewGroup contentView) {
        inflateContent(helper, R.layout.item_classroom_iframe, contentView);
        convertHeader(helper, msg);
        final RoundedImageView msgIframeBackground = helper.getView(R.id.msg_iframe_background);

        Glide.with(mContext)
                .asBitmap()
                .load(Integer.valueOf(R.drawable.bg_iframe))
                .apply(getRequestOptions().placeholder(R.drawable.placeholder_list_default_cover).error(R.drawable.placeholder_list_default_cover))
                .into(msgIframeBackground);

        helper.addOnClickListener(R.id.msg_iframe_background);
        helper.addOnLongClickListener(R.id.msg_iframe_background);
    }

    /**
     * Video rows show the meta thumbnail under a play icon, with the cover as the tap target.
     */
    private void convertVideo(BaseViewHolder helper, IMMessage msg, ViewGroup contentView) {
        inflateContent(helper, R.layout.item_classroom_video, contentView);
        convertHeader(helper, msg);

        final RoundedImageView msgVideoBackground = helper.getView(R.id.msg_video_background);
        Glide.with(mContext)
                .asBitmap()
                .load(msg.getMeta().getThumb_url())
                .apply(getRequestOptions().placeholder(R.drawable.placeholder_list_default_cover).error(R.drawable.placeholder_list_default_cover))
                .into(msgVideoBackground);
        helper.setImageDrawable(R.id.msg_video_play, getDrawableById(R.drawable.ic_video_play));
        helper.addOnClickListener(R.id.msg_video_cover);
        helper.addOnLongClickListener(R.id.msg_video_cover);
    }

    /**
     * Song and singer come from meta, and the one thumbnail fills both the background and the
     * avatar.
     */
    private void convertMusic(BaseViewHolder helper, IMMessage msg, ViewGroup contentView) {
        inflateContent(helper, R.layout.item_classroom_music, contentView);
        convertHeader(helper, msg);

        helper.setText(R.id.msg_music_song_name, msg.getMeta().getSongname());
        helper.setText(R.id.msg_music_singer, msg.getMeta().getSingername());

        String imageUrl = msg.getMeta().getThumb_url();
        if (!imageUrl.startsWith("http")) {
            imageUrl = "http:" + imageUrl;
        }

        RoundedImageView msgMusicBackground = helper.getView(R.id.msg_music_background);

        Glide.with(mContext)
                .asBitmap()
                .load(imageUrl)
                .apply(getRequestOptions().placeholder(R.drawable.placeholder_list_default_cover).error(R.drawable.placeholder_list_default_cover))
                .into(msgMusicBackground);

        RoundedImageView msgMusicAvatar = helper.getView(R.id.msg_music_avatar);
        Glide.with(mContext)
                .asBitmap()
                .load(imageUrl)
                .apply(getRequestOptions().placeholder(R.drawable.placeholder_list_default_cover).error(R.drawable.placeholder_list_default_cover))
                .into(msgMusicAvatar);
        // Unlike voice rows, music rows compare selectedPosition with the data position; every row
        // except the selected one has its status icon selected.
        int position = helper.getLayoutPosition() - getHeaderLayoutCount();
        ImageView iv = helper.getView(R.id.msg_music_status);
        iv.setSelected(selectedPosition != position);

        helper.addOnClickListener(R.id.msg_music_status);
        helper.addOnClickListener(R.id.msg_music_cover);
        helper.addOnLongClickListener(R.id.msg_music_cover);
    }

    private void convertCheckIn(BaseViewHolder helper, IMMessage msg, ViewGroup contentView) {
        inflateContent(helper, R.layout.item_classroom_check_in, contentView);
        convertHeader(helper, msg);

        helper.setImageDrawable(R.id.msg_checkin_icon, getDrawableById(R.drawable.ic_checkin));
        // The checked-in state comes from CheckInCache, keyed by lecture id and check-in id.
        boolean isCheckedIn = CheckInCache.isCheckedIn(msg.lecture_id, msg.getMeta().getCheck_in_id());
        if (isCheckedIn) {
            helper.setText(R.id.tv_checkin_state, "已经签到");
        } else {
            helper.setText(R.id.tv_checkin_state, getStringRes(R.string.click_to_checkin));
        }
        helper.addOnClickListener(R.id.msg_checkin_layout);
        helper.addOnLongClickListener(R.id.msg_checkin_layout);
    }

    public void updateLike(final LikeButton bindView, final int position, final boolean is_like, long userId) {
        int currentUserId = AppCache.getAccount() != null ? AppCache.getAccount().id : -1;

        // Positions below 0 and positions without an item are ignored; a missing like record is
        // created and attached to the message.
        if (position <= -1) return;
        IMMessage msg = getItem(position);
        if (msg == null) return;
        Like like = msg.like;

        if (like == null) {
            like = new Like();
            msg.like = like;
        }

        // The count moves by one and never goes below 0, so unliking at 0 stays at 0.
        like.count = is_like ? like.count + 1 : like.count - 1;
        if (like.count < 0) like.count = 0;

        // With no bound view the whole row is rebound; otherwise the view animates. is_like
        // changes only when the acting user is the current one, and other users' likes update just
        // the count.
        if (bindView != null) {
            bindView.setEnableTextAnimation(true);
        }
        if (bindView == null) {
            notifyItemChanged(position + getHeaderLayoutCount());
        } else if (currentUserId == userId) {
            like.is_like = is_like;
            bindView.bindLike(like);
        } else {
            bindView.bindCount(like);
        }
    }

    /**
     * Creates meta when it is missing, sets is_mark to 1 or 0 and replaces the item, which rebinds
     * the row.
     */
    public void setMarked(final int position, boolean is_mark) {
        if (position <= -1) return;
        IMMessage msg = getItem(position);
        if (msg == null) return;


        Meta meta = msg.meta;
        if (meta == null) {
            meta = new Meta();
        }
        meta.is_mark = is_mark ? 1 : 0;
        msg.meta = meta;
        setData(position, msg);
    }

    public void updateChoice(final int position, long userId, int index) {
        if (position <= -1) return;
        IMMessage msg = getItem(position);
        if (msg == null || !"choice_question".equals(msg.type)) return;
        ChoiceContent choiceContent = (ChoiceContent) msg.getContent();

        // Options are keyed by the index as a string, so index 2 looks up key "2"; an unknown
        // index changes nothing.
        if (choiceContent == null
                || choiceContent.getOptions() == null
                || choiceContent.getOptions().get(String.valueOf(index)) == null) {
            return;
        }

        ChoiceOption choiceOption = choiceContent.getOptions().get(String.valueOf(index));
        // Each call adds one vote. is_choice becomes true only for the current user and, once
        // true, is never cleared here.
        choiceOption.setCount(choiceOption.getCount() + 1);
        if (!choiceOption.is_choice()) {
            choiceOption.set_choice(AppCache.isCurrentUser(userId));
        }

        // When the row is on screen, its choice view gets animation turned on before setData
        // rebinds it, so the new count animates.
        if (getRecyclerView() != null && getRecyclerView().findViewHolderForAdapterPosition(position + getHeaderLayoutCount()) != null) {
            ChoiceQuestionView view = (ChoiceQuestionView) getRecyclerView().findViewHolderForAdapterPosition(position + getHeaderLayoutCount()).itemView.findViewById(R.id.choice_question_view);
            if (view == null) return;
            view.getChoiceViewAdapter().setEnableAnimation(true);
            view.getChoiceViewAdapter().setCountAnimation(true);
        }

        setData(position, msg);
    }

    private void convertRedPacket(BaseViewHolder helper, IMMessage msg, ViewGroup contentView) {
        inflateContent(helper, R.layout.item_classroom_redpacket, contentView);
        convertHeader(helper, msg);

        helper.setImageDrawable(R.id.msg_redpacket_icon, getDrawableById(R.drawable.ic_redpacket_un_open));
        // Empty content falls back to the default red packet title.
        helper.setText(R.id.msg_redpacket_title,
                TextUtils.isEmpty(msg.getContent().toString()) ?
                        getStringRes(R.string.redpacket_message_default) : msg.getContent().toString());
        helper.setText(R.id.msg_redpacket_status, getStringRes(R.string.click_to_open_redpacket));
        helper.addOnClickListener(R.id.msg_redpacket_layout);
        helper.addOnLongClickListener(R.id.msg_redpacket_layout);
    }

    /**
     * Reward rows have no header: only the content text, with the reward icon on its left.
     */
    private void convertReward(BaseViewHolder helper, IMMessage msg) {
        TextView tvContent = helper.getView(R.id.msg_reward_content);
        tvContent.setText(msg.getContent().toString());
        tvContent.setCompoundDrawablesWithIntrinsicBounds(getDrawableById(R.drawable.ic_reward), null, null, null);
    }

    private void updateTimestamp(final BaseViewHolder helper, IMMessage msg) {
        int itemPosition = helper.getLayoutPosition() - getHeaderLayoutCount();
        boolean shouldShow = true;
        // A timestamp shows on the first row and when the gap to the previous message exceeds 5
        // minutes, with timestamps in seconds: previous 1000 and current 1301 differ by 301, so it
        // shows, while 1300 would not. A missing previous item hides it.
        if (itemPosition > 0) {
            IMMessage prevMsg = getItem(itemPosition - 1);
            if (prevMsg == null || !(msg.getTimestamp() - prevMsg.getTimestamp() > 5 * 60)) {
                shouldShow = false;
            }
        }
        TextView msgTimestamp = helper.getView(R.id.msg_timestamp);
        if (msgTimestamp == null) return;

        RelativeLayout.LayoutParams vmParams = (RelativeLayout.LayoutParams) msgTimestamp.getLayoutParams();

        // The 15 dp top margin goes with a visible timestamp and collapses to 0 when it is hidden.
        if (showTimestamp && shouldShow) {
            if (msgTimestamp.getVisibility() != View.VISIBLE)
                msgTimestamp.setVisibility(View.VISIBLE);

            // Seconds are multiplied by 1000 for the millisecond-based formatter.
            msgTimestamp.setText(DateUtil.formatIso((long) (msg.getTimestamp() * 1000)));
            vmParams.setMargins(vmParams.leftMargin, ScreenUtil.dp2px(15), vmParams.rightMargin, vmParams.bottomMargin);

        } else {
            if (msgTimestamp.getVisibility() != View.GONE)
                msgTimestamp.setVisibility(View.GONE);

            msgTimestamp.setText("");
            vmParams.setMargins(vmParams.leftMargin, ScreenUtil.dp2px(0), vmParams.rightMargin, vmParams.bottomMargin);

        }

        msgTimestamp.setLayoutParams(vmParams);
    }

    /**
     * The Glide override limits decoding to maxImageSizePx on both sides, and the same instance is
     * shared by chat and note images.
     */
    private RequestOptions getImageOptions() {
        if (cachedRequestOptions == null) {
            cachedRequestOptions = new RequestOptions()
                    .override((int) maxImageSizePx)
                    .placeholder(R.drawable.placeholder_list_default_cover)
                    .error(R.drawable.placeholder_list_default_cover);

        }
        return cachedRequestOptions;
    }

    /**
     * After this the player reference is null.
     */
    public void releasePlayer() {
        if (audioPlayer != null) {
            audioPlayer.stop();
            audioPlayer = null;
        }
    }

    public void pausePlayer() {
        audioPlayer.pause();
    }


    private static int typeTagOne = 1;
    private static int typeTagTwo = 2;
    private static int viewTypeCounter = 0;

    /**
     * When an enlarge dialog is expanded it is hidden and true is returned; otherwise the base
     * result is used.
     */
    @Override
    public boolean isDividerVisible() {
        if (enlargeDialog != null && enlargeDialog.isExpanded()) {
            enlargeDialog.hide();
            return true;
        }
        return super.isDividerVisible();
    }

    /**
     * Loading means no state is recorded yet; a null message counts as not loading.
     */
    public boolean isCouponLoading(IMMessage msg) {
        if (msg==null){
            return false;
        }
        return !couponStates.containsKey(msg.id);
    }

    /**
     * Usable only once a true state has been stored for the message id.
     */
    public boolean isCouponUsable(IMMessage msg) {
        if (msg==null){
            return false;
        }
        return couponStates.containsKey(msg.id) && couponStates.get(msg.id);
    }

    /**
     * Clearing the state puts the card back into loading and rebinds it; only coupon messages with
     * meta and a non-negative position are handled.
     */
    public void refreshCoupon(final int position, final IMMessage msg) {
        if (position >= 0
                && msg != null
                && msg.meta != null
                && "coupon_card".equals(msg.getType())){
            couponStates.remove(msg.id);
            notifyItemChanged(position+getHeaderLayoutCount());
        }
    }

    /**
     * Receives the released seek bar progress and the message length in seconds.
     */
    public interface VoiceSeekListener {
        void onVoiceSeekTo(int progress, long total);
    }

    public void updateCoupons(@Nullable LiveCardInfoModel liveCardInfoModel) {
        // A missing or empty coupon map counts as empty; the map is keyed by the coupon's meta id.
        final boolean isEmpty = liveCardInfoModel == null ||
                liveCardInfoModel.getData() == null ||
                liveCardInfoModel.getData().getCoupons() == null  ||
                liveCardInfoModel.getData().getCoupons().isEmpty()     ;

        final HashMap couponHashMap = isEmpty ? null : liveCardInfoModel.getData().getCoupons();

        // The scan runs on the main thread, where the message list and couponStates are read and
        // the rows are refreshed.
        AndroidSchedulers.mainThread().scheduleDirect(new Runnable() {
            @Override
            public void run() {
                if (getData().isEmpty()){
                    return;
                }

                for (Object item : getData()){
                    final IMMessage msg = (IMMessage) item;
                    if (msg.meta==null || !"coupon_card".equals(msg.type)) continue;

                    // Cards already usable are skipped, and the position comes from indexOf, so
                    // the first equal item is the one updated.
                    boolean alreadyUsable = isCouponUsable(msg);
                    final int position = getData().indexOf(msg);
                    if (alreadyUsable ||  position== -1 ) continue;

                    // With no server data the card's state is left alone, so it stays loading and
                    // the row is only refreshed.
                    if (isEmpty){
                        AndroidSchedulers.mainThread().scheduleDirect(new Runnable() {
                            @Override
                            public void run() {
                                notifyItemChanged(position+getHeaderLayoutCount());
                            }
                        });
                        continue;
                    }

                    LiveCardInfoModel.MsgCoupon coupon = (LiveCardInfoModel.MsgCoupon) couponHashMap.get(msg.meta.id);

                    // A coupon missing from the map marks the card as failed, which shows the
                    // retry text.
                    if (coupon==null){
                        couponStates.put(msg.id, false);
                    }else {
                        // Server fields are copied into meta, with null numbers becoming 0 and 0/1
                        // flags becoming booleans.
                        msg.meta.scope = coupon.getScope();
                        msg.meta.status = coupon.getStatus();
                        msg.meta.price = coupon.getPrice()==null?0: coupon.getPrice();
                        msg.meta.code = coupon.getCode();
                        msg.meta.lecture_id = coupon.getLecture_id()==null?0: coupon.getLecture_id();
                        msg.meta.channel_id = coupon.getChannel_id()==null?0: coupon.getChannel_id();
                        msg.meta.liveroom_id = coupon.getLiveroom_id()==null?0: coupon.getLiveroom_id();
                        msg.meta.threshold_enabled = (coupon.getThreshold_enabled() != null
                                && coupon.getThreshold_enabled() == 1);
                        msg.meta.threshold_price = coupon.getThreshold_price()==null?0: coupon.getThreshold_price();
                        msg.meta.number_enabled = (coupon.getNumber_enabled() != null          //是否限量
                                && coupon.getNumber_enabled() == 1);
                        msg.meta.number = coupon.getNumber()==null?0: coupon.getNumber();
                        msg.meta.title = coupon.getTitle();
                        msg.meta.deadline_enabled = (coupon.getDeadline_enabled() != null      //是否限制有效期
                                && coupon.getDeadline_enabled() == 1);

                        // A limited deadline is parsed from ISO format and shown as yyyy-MM-dd
                        // HH:mm; otherwise it reads 不限.
                        if (coupon.getDeadline_enabled() != null      //是否限制有效期
                                && coupon.getDeadline_enabled() == 1){
                            msg.meta.deadline = DateUtil.formatTimestamp(DateUtil.parseTime(coupon.getDeadline(),
                                    DateUtil.ISO_FORMAT),"yyyy-MM-dd HH:mm");
                        }else {
                            msg.meta.deadline = "不限";
                        }


                        msg.meta.object_name = coupon.getObject_name();

                        // Storing true before the rebind makes convertCoupon show the full card.
                        couponStates.put(msg.id, true);
                    }

                    // Replacing the item is posted as a separate main-thread task, so it runs
                    // after this loop ends.
                    AndroidSchedulers.mainThread().scheduleDirect(new Runnable() {
                        @Override
                        public void run() {
                            setData(position,msg);
                        }
                    });
                }
            }
        });
    }
}
