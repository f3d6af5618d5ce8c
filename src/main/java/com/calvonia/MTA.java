/*
 * Sends analytics events through StatService.trackCustomKVEvent, each as an event name plus a
 * Properties map of string keys and values. Many helpers fill a HashMap and pass it to
 * trackEventWithParams, which copies it into Properties. Others fill Properties themselves and
 * send with a Context the caller passes. The helpers without a Context use the context held by
 * AppCache, and reportException uses WeikeApplicationLike.getContext(), so both must be set in
 * application onCreate before any event fires. PublicEvent and CreateChannelEvent hold only
 * event-name constants.
 */
package com.calvonia;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.Keep;
import android.text.TextUtils;

import com.calvonia.utils.TrackerHelper;
import com.tencent.stat.StatService;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;

public class MTA {
    /**
     * Event-name constants for page visits; every value ends in _v, like the no_page_v event that
     * trackNoPageVisit sends.
     */
    @Keep
    public static class PublicEvent {
        public static final String VISIT_RECORD_LECTURE = "rl_page_v";
        public static final String VISIT_RECORD_list = "re_list_page_v";
        public static final String VISIT_MY_RECORD = "re_my_page_v";

        public static final String VISIT_FAVORITE = "fa_page_v";

        public static final String VISIT_GLOBALPLAYER = "gp_page_v";

        public static final String VISIT_MY_WEIKE = "mw_page_v";
        public static final String VISIT_ORDER = "or_page_v";

        public static final String VISIT_USER_CENTER = "uc_page_v";
        public static final String VISIT_TEACHER_CENTER = "tc_page_v";

        public static final String VISIT_FOLLOWER = "fo_page_v";

        public static final String VISIT_CHANNEL = "ch_page_v";
        public static final String VISIT_CLASSROOM = "cl_page_v";
        public static final String VISIT_LIVEROOM = "li_page_v";

        public static final String VISIT_CLASSROOM_DETAIL = "cld_page_v";
        public static final String VISIT_TEXT_ENLARGE = "cl_text_enlarge_v";

        public static final String VISIT_CREATE_CHANNEL = "ch_create_page_v";
        public static final String VISIT_CREATE_LECTURE = "le_create_page_v";
        public static final String VISIT_CHANNEL_SORT = "ch_sort_page_v";
    }


    /**
     * Event-name constants in the same role as PublicEvent; each value ends in _ok rather than _v.
     */
    @Keep
    public static class CreateChannelEvent {
        public static final String CLASSROOM_SEND_OK = "cl_send_ok";
        public static final String RECORD_UPLOAD_OK = "re_upload_ok";
        public static final String RECORD_UPLOAD_LOCAL_OK = "re_upload_local_ok";
    }

    /**
     * Both class names are mapped to page names with TrackerHelper.pageFromClassName, and the
     * event is named after the source page. Nothing is sent when the source maps to an empty name.
     * When only the origin is empty, the event goes out with no properties; otherwise from holds
     * the origin's page name. For example, a source mapping to cl and an origin mapping to ch
     * sends event cl with from=ch.
     */
    public static void trackEventFrom(String source, String from) {
        String sourceName = TrackerHelper.pageFromClassName(source);
        String fromName = TrackerHelper.pageFromClassName(from);

        if (!TextUtils.isEmpty(sourceName)) {
            if (TextUtils.isEmpty(fromName)) {
                trackEvent(sourceName);
            } else {
                HashMap<String, String> params = new HashMap<>();
                params.put("from", fromName);
                trackEventWithParams(sourceName, params);
            }
        }
    }

    /**
     * A null or empty origin sends nothing here, unlike trackSaveNoteClick, which still sends its
     * event.
     */
    public static void trackShowDiscuss(@DiscussFrom String from) {
        if (TextUtils.isEmpty(from)) {
            return;
        }
        HashMap<String, String> params = new HashMap<>();
        params.put("from", from);
        trackEventWithParams("ev_show_discuss", params);
    }

    /**
     * Same contract as trackShowDiscuss: nothing is sent on a null or empty origin.
     */
    public static void trackSaveDiscussOk(@DiscussFrom String from) {
        if (TextUtils.isEmpty(from)) {
            return;
        }
        HashMap<String, String> params = new HashMap<>();
        params.put("from", from);
        trackEventWithParams("ev_save_discuss_ok", params);
    }

    /**
     * Declares no members and has SOURCE retention, so it is dropped at compile time and
     * constrains nothing at run time.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface DiscussFrom {
    }

    //保存笔记按钮点击
    public static void trackSaveNoteClick(@DiscussFrom String from) {
        // There is no emptiness check here. A null origin sends the event without a from value.
        HashMap<String, String> params = new HashMap<>();
        if (from != null) {
            params.put("from", from);
        }
        trackEventWithParams("cl_save_note_ck", params);
    }

    //笔记保存成功
    public static void trackNoteSaved(String noteType, @DiscussFrom String from) {
        // isExcerpt is fixed to false, so excerpt is always reported as the string false from this
        // path.
        trackSaveNote(noteType, false, from);
    }

    /**
     * @param noteType 类型
     * @param from     来自与那个页面
     */
    public static void trackSaveNote(String noteType, boolean isExcerpt, @DiscussFrom String from) {
        // An empty or null type becomes the literal empty, so note_type is always present and
        // never null.
        if (TextUtils.isEmpty(noteType)) {
            noteType = "empty";
        }
        HashMap<String, String> params = new HashMap<>();
        params.put("note_type", noteType);
        params.put("excerpt", isExcerpt ? "true" : "false");
        // from is added only when non-null, because the map is later copied into Properties, which
        // rejects null values.
        if (from != null) {
            params.put("from", from);
        }

        trackEventWithParams("save_note", params);
    }

    /**
     * Writes four flags, each the string false, into the caller's map, overwriting any entries
     * under those keys. The caller's map keeps them after return, and it must not be null.
     */
    public static void trackCreateLecture(HashMap<String, String> params) {
        params.put("edit_true_or_false", String.valueOf(false));
        params.put("bgm_true_or_false", String.valueOf(false));
        params.put("is_batch", String.valueOf(false));
        params.put("use_luyin", String.valueOf(false));
        trackEventWithParams("create_lecture_android", params);
    }

    /**
     * fromLectureType goes in as given and must be non-null by the time trackEventWithParams
     * copies the map.
     */
    public static void trackCreateLiveroom(int liveroomId, String fromLectureType, boolean useLuyin) {
        HashMap<String, String> params = new HashMap<>();
        params.put("liveroom_id", String.valueOf(liveroomId));
        params.put("from_lecture_type", fromLectureType);
        params.put("use_luyin", String.valueOf(useLuyin));
        trackEventWithParams("create_liveroom_andriod", params);
    }

    /**
     * lectureId + "" gives the same decimal text as String.valueOf; for example, 305 becomes
     * "305". complete_play_lecture below uses the same two keys.
     */
    public static void trackStartPlayLecture(String lectureType, int lectureId) {
        HashMap<String, String> params = new HashMap<>();
        params.put("lecture_type", lectureType);
        params.put("lecture_id", lectureId + "");
        trackEventWithParams("start_play_lecture", params);
    }

    public static void trackCompletePlayLecture(String lectureType, int lectureId) {
        HashMap<String, String> params = new HashMap<>();
        params.put("lecture_type", lectureType);
        params.put("lecture_id", lectureId + "");
        trackEventWithParams("complete_play_lecture", params);
    }

    /**
     * Starts from a fresh empty map, so the event carries at most the from key.
     */
    public static void trackIntentEvent(Intent intent, String key) {
        HashMap<String, String> params = new HashMap<>();
        trackIntentEventWithParams(intent, key, params);
    }

    /**
     * Reads the extra tracker_helper_intent_key_from_activity_page, maps it to a page name and
     * adds it as from. A null Intent or a missing extra sends the event with only the caller's
     * params. The caller's map is changed in place.
     */
    public static void trackIntentEventWithParams(Intent intent, String key, HashMap<String, String> params) {
        if (intent != null && !TextUtils.isEmpty(intent.getStringExtra("tracker_helper_intent_key_from_activity_page"))) {
            params.put("from", TrackerHelper.pageFromClassName(intent.getStringExtra("tracker_helper_intent_key_from_activity_page")));
        }
        trackEventWithParams(key, params);
    }

    public static void trackEvent(@NotNull String mtaEventKeyName) {
        Properties properties = new Properties();
        StatService.trackCustomKVEvent(AppCache.getAppContext(), mtaEventKeyName, properties);
    }

    /**
     * Copies every entry into Properties and sends it. The put is in the for loop's update clause:
     * each pass reads the next key in the body and then stores that key and its value, so an empty
     * map sends the event with no properties. The map must be non-null and hold no null key or
     * value, because Properties is a Hashtable and throws NullPointerException on null; this is
     * why callers guard optional values before putting them.
     */
    public static void trackEventWithParams(String mtaEventKeyName, HashMap<String, String> params) {
        Properties properties = new Properties();
        String key;
        for (Iterator it = params.keySet().iterator(); it.hasNext(); properties.put(key, params.get(key))) {
            key = (String) it.next();
        }
        StatService.trackCustomKVEvent(AppCache.getAppContext(), mtaEventKeyName, properties);
    }

    /**
     * A null fragment name still sends no_page_v, just without from.
     */
    public static void trackNoPageVisit(String fragmentName) {
        HashMap<String, String> params = new HashMap<>();
        if (fragmentName != null) {
            params.put("from", fragmentName);
        }
        trackEventWithParams("no_page_v", params);
    }

    /**
     * Fills Properties directly instead of using trackEventWithParams; lectureType must be
     * non-null, since Properties.put rejects null.
     */
    public static void trackCreateLectureStart(String lectureType) {
        Properties properties = new Properties();
        properties.put("lecture_type", lectureType);
        StatService.trackCustomKVEvent(AppCache.getAppContext(), "create_lecture_start", properties);
    }

    /**
     * 录制视频
     */
    public static void trackRecordVideo(boolean isAutoOpen) {
        HashMap<String, String> params = new HashMap<>();
        params.put("isAuto", "" + isAutoOpen);
        trackEventWithParams("record_video_full", params);
    }

    /**
     * 录制视频保存
     */
    public static void trackRecordSave(String size) {
        // The argument is stored as given under save_from; trackRecordPublish stores it under
        // publish_from.
        Properties properties = new Properties();
        properties.put("save_from", size);
        StatService.trackCustomKVEvent(AppCache.getAppContext(), "record_save", properties);
    }

    /**
     * 录制视频发布
     */
    public static void trackRecordPublish(String size) {
        Properties properties = new Properties();
        properties.put("publish_from", size);
        StatService.trackCustomKVEvent(AppCache.getAppContext(), "record_publish", properties);
    }


    /**
     * lecture_buy_button_click
     *
     * @param context          上下文
     * @param lectureId        课程id
     * @param pay_product_type 订单类型
     */
    public static void trackLectureBuyClick(Context context, int lectureId, String pay_product_type) {
        // Sends with the caller's Context rather than AppCache's. The id is stored as decimal text
        // and pay_result as the string true.
        Properties properties = new Properties();
        properties.setProperty("lecture_id", String.valueOf(lectureId));
        properties.setProperty("pay_product_type", pay_product_type);
        properties.setProperty("pay_result", String.valueOf(true));
        StatService.trackCustomKVEvent(context, "lecture_buy_button_click", properties);
    }

    /**
     * channel_buy_button_click
     *
     * @param context   上下文
     * @param channelId 频道id
     */
    public static void trackChannelBuyClick(Context context, int channelId) {
        Properties properties = new Properties();
        properties.setProperty("channel_id", String.valueOf(channelId));
        properties.setProperty("pay_result", String.valueOf(true));
        StatService.trackCustomKVEvent(context, "channel_buy_button_click", properties);
    }

    /**
     * The key pair depends on type. For lecture, channel and liveroom, id goes under <type>_id and
     * adsId under <type>_ads_id, while webview stores id under the key webview itself. An unknown
     * type still sends the event with empty properties. A null type throws NullPointerException
     * from the string switch, and id must be non-null. Example: type channel, id "12" and adsId 7
     * give channel_id=12 and channel_ads_id=7.
     */
    public static void trackAdsClick(Context context, String event, String type, String id, int adsId) {
        Properties properties = new Properties();
        switch (type) {
            case "lecture":
                properties.setProperty("lecture_id", id);
                properties.setProperty("lecture_ads_id", String.valueOf(adsId));
                break;
            case "channel":
                properties.setProperty("channel_id", id);
                properties.setProperty("channel_ads_id", String.valueOf(adsId));
                break;
            case "liveroom":
                properties.setProperty("liveroom_id", id);
                properties.setProperty("liveroom_ads_id", String.valueOf(adsId));
                break;
            case "webview":
                properties.setProperty("webview", id);
                properties.setProperty("webview_ads_id", String.valueOf(adsId));
                break;
            default:
                break;
        }
        StatService.trackCustomKVEvent(context, event, properties);
    }

    public static void trackBoxClickDetail(Context context, String type) {
        Properties properties = new Properties();
        properties.setProperty("type", type);
        StatService.trackCustomKVEvent(context, "box_click_detail", properties);
    }

    /**
     * payType chooses the pay_product_type label and which key holds id. For pay_channel,
     * payProductType 2 gives channel_lecture with lecture_id, 3 gives fix_pay_channel with
     * channel_id, and any other value leaves the properties empty. Unknown payTypes also send
     * my_order_click with no properties, and a null payType throws NullPointerException from the
     * switch.
     */
    public static void trackMyOrderClick(Context context, String payType, int payProductType, int id) {
        Properties properties = new Properties();
        switch (payType) {
            case "liveroom_vip":
                properties.setProperty("pay_product_type", "liveroom_vip");
                properties.setProperty("liveroom_id", String.valueOf(id));
                break;
            case "pay_channel":

                if (payProductType == 2) {
                    properties.setProperty("pay_product_type", "channel_lecture");
                    properties.setProperty("lecture_id", String.valueOf(id));
                } else if (payProductType == 3) {
                    properties.setProperty("pay_product_type", "fix_pay_channel");
                    properties.setProperty("channel_id", String.valueOf(id));
                }
                break;
            case "pay_lecture":
                properties.setProperty("pay_product_type", "single_lecture");
                properties.setProperty("lecture_id", String.valueOf(id));
                break;
            default:
                break;
        }
        StatService.trackCustomKVEvent(context, "my_order_click", properties);
    }

    /**
     * order_complete is always set, so even unmatched codes send one property. Codes share labels
     * in pairs: 272/276 give single_lecture, 274/278 give liveroom_vip, and 273/277 pick the
     * channel labels by payProductType as in trackMyOrderClick. 4132 gives free, with id under the
     * plain id key. Example: code 277, payProductType 3 and id 9 give
     * pay_product_type=fix_pay_channel and channel_id=9.
     */
    public static void trackMyOrderResult(Context context, boolean isOrderComplete, int eventCode, int payProductType, int id) {
        Properties properties = new Properties();
        properties.setProperty("order_complete", String.valueOf(isOrderComplete));
        switch (eventCode) {
            case 4132:
                properties.setProperty("pay_product_type", "free");
                properties.setProperty("id", String.valueOf(id));
                break;
            case 272:
            case 276:
                properties.setProperty("pay_product_type", "single_lecture");
                properties.setProperty("lecture_id", String.valueOf(id));
                break;
            case 273:
            case 277:
                if (payProductType == 2) {
                    properties.setProperty("pay_product_type", "channel_lecture");
                    properties.setProperty("lecture_id", String.valueOf(id));
                } else if (payProductType == 3) {
                    properties.setProperty("pay_product_type", "fix_pay_channel");
                    properties.setProperty("channel_id", String.valueOf(id));
                }
                break;
            case 274:
            case 278:
                properties.setProperty("pay_product_type", "liveroom_vip");
                properties.setProperty("liveroom_id", String.valueOf(id));
                break;
            default:
                break;
        }
        StatService.trackCustomKVEvent(context, "my_order_result", properties);
    }

    public static void trackCouponClick(Context context) {
        Properties properties = new Properties();
        StatService.trackCustomKVEvent(context, "coupon_click", properties);
    }

    public static void trackDeepLink(Context context, String type) {
        Properties properties = new Properties();
        properties.setProperty("type", type);
        StatService.trackCustomKVEvent(context, "deep_link", properties);
    }

    /**
     * 异常上报
     *
     * @param type  埋点类型
     * @param error 错误内容
     * @param level 日志级别
     */
    private static void reportException(String type, Object source, String error, String level) {
        // Packs the report into one property, named by type, whose value is
        // error|accountId|currentMillis|level; the account id is 0 when no account is cached. For
        // example, error timeout, account 42 and level w give timeout|42|<millis>|w, sent as
        // track_exception. A null error or level appears as the text null. This needs
        // WeikeApplicationLike's onCreate to have set its context.
        Properties properties = new Properties();
        StringBuilder builder = new StringBuilder();
        builder.append(error)
                .append("|")
                .append(AppCache.getAccount() == null ? 0 : AppCache.getAccount().getId())
                .append("|")
                .append(System.currentTimeMillis())
                .append("|")
                .append(level);
        properties.setProperty(type, builder.toString());
        StatService.trackCustomKVEvent(WeikeApplicationLike.getContext(), "track_exception", properties);
    }


    /**
     * 变速异常埋点
     *
     * @param desc  异常描述
     * @param level 日志级别
     */
    public static void reportSpeedRate(Object source, String desc, String level) {
        // Each report helper fixes only the type key passed to reportException, so each kind of
        // error lands under its own property of track_exception.
        reportException("speed_rate", source, desc, level);
    }

    /**
     * 录音异常埋点
     *
     * @param desc  异常描述
     * @param level 日志级别
     */
    public static void reportRecording(Object source, String desc, String level) {
        reportException("recording", source, desc, level);
    }

    /**
     * rx_java 相关错误埋点
     *
     * @param desc  异常描述
     * @param level 日志级别
     */
    public static void reportRxJava(Object source, String desc, String level) {
        reportException("rx_java", source, desc, level);
    }


    /**
     * IllegalStateException 相关埋点
     *
     * @param desc  异常描述
     * @param level 日志级别
     */
    public static void reportIllegalState(Object source, String desc, String level) {
        reportException("illegal_state", source, desc, level);
    }

    /**
     * IllegalArgumentException 相关埋点
     *
     * @param desc  异常描述
     * @param level 日志级别
     */
    public static void reportIllegalArgument(Object source, String desc, String level) {
        reportException("illegal_argument", source, desc, level);
    }

    /**
     * Entering the video full screen; auto is true when the player enters it by itself after
     * starting, false when the user asks for it.
     */
    public static void trackFullscreen(boolean auto) {
        HashMap<String, String> params = new HashMap<>();
        params.put("auto", String.valueOf(auto));
        trackEventWithParams("video_fullscreen", params);
    }

    /**
     * audio_manager 相关埋点
     *
     * @param desc  异常描述
     * @param level 日志级别
     */
    public static void reportAudioManager(Object source, String desc, String level) {
        reportException("audio_manager", source, desc, level);
    }
}
