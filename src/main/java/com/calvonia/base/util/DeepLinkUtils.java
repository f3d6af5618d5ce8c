package com.calvonia.base.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.calvonia.AppCache;
import com.calvonia.base.model.BaseLiveroomModel;
import com.calvonia.base.model.BaseProtocolModel;
import com.calvonia.channel.activity.ChannelDetailActivity;
import com.calvonia.channel.activity.CreateChannelActivity;
import com.calvonia.classroom.activity.ClassroomActivity;
import com.calvonia.lecture.activity.CreateLectureActivity;
import com.calvonia.lecture.activity.LectureDetailActivity;
import com.calvonia.lecture.activity.RecordLectureDetailActivity;
import com.calvonia.main.activity.FindHeaderZoneActivity;
import com.calvonia.main.activity.MainActivity;
import com.calvonia.main.model.UserCenterAPIModel;
import com.calvonia.room.activity.LiveroomDetailActivity;
import com.calvonia.webview.BaseX5WebActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class DeepLinkUtils {
    /**
     * Passes isFromWeb as false, which only matters for create_lecture links.
     */
    public static boolean openDeepLink(Activity activity, String url) {
        return openDeepLink(activity, url, false);
    }

    public static boolean openDeepLink(Activity activity, String url, boolean isFromWeb) {
        if (!TextUtils.isEmpty(url) && url.startsWith("calvonia://")) {
            final Uri uri = Uri.parse(url);
            // Switching on a null String throws NullPointerException, so a missing host becomes ""
            // and falls to default.
            switch (uri.getHost() == null ? "" : uri.getHost()) {
                case "liveroom":
                    LiveroomDetailActivity.start(activity,
                            parseIntSafe(uri.getQueryParameter("liveroom_id")),
                            InviteParamsUtil.parseQueryParams(uri));
                    return true;
                case "channel":
                    ChannelDetailActivity.start(activity,
                            parseIntSafe(uri.getQueryParameter("channel_id")),
                            InviteParamsUtil.parseQueryParams(uri));
                    return true;
                case "lecture":
                    LectureDetailActivity.start(activity,
                            parseIntSafe(uri.getQueryParameter("lecture_id")),
                            InviteParamsUtil.parseQueryParams(uri));
                    return true;
                case "home":
                case "index":
                    MainActivity.chooseTab(activity, "tab_home");
                    return true;
                case "recommend":
                    MainActivity.chooseTab(activity, "tab_recommend");
                    return true;
                case "usercenter":
                    MainActivity.chooseTab(activity, "tab_usercenter");
                    return true;
                // Classroom and record links are keyed by lecture_id, the same as lecture links.
                case "classroom":
                    ClassroomActivity.start(activity,
                            parseIntSafe(uri.getQueryParameter("lecture_id")),
                            InviteParamsUtil.parseQueryParams(uri));
                    return true;
                case "record":
                    RecordLectureDetailActivity.start(activity,
                            parseIntSafe(uri.getQueryParameter("lecture_id")),
                            InviteParamsUtil.parseQueryParams(uri));
                    return true;
                case "webview":
                    // The url parameter is passed as it stands and is null when absent.
                    BaseX5WebActivity.start(activity, uri.getQueryParameter("url"));
                    return true;
                case "create_lecture":
                    String liveroomIdString = uri.getQueryParameter("liveroom_id");
                    String channelIdString = uri.getQueryParameter("channel_id");
                    // Requires a logged-in account whose cached user center owns or manages the
                    // liveroom given by liveroom_id.
                    if (AppCache.getAccount() != null && isOwnedLiveroom(AppCache.getUserCenter(AppCache.getAccount().getId()), liveroomIdString)) { // 判断是不是自己的直播间
                        // A channel id of 0, from a missing or non-numeric channel_id, is sent as
                        // -1. For example, no channel_id gives 0 and then -1, while channel_id=7
                        // stays 7.
                        CreateLectureActivity.startActivityFromWeb(activity,
                                parseIntSafe(liveroomIdString),
                                parseIntSafe(channelIdString) == 0 ? -1 : parseIntSafe(channelIdString),
                                false, false, isFromWeb);
                        return true;
                    }
                    // Nothing is started, and the caller learns this from the false result.
                    return false;
                case "create_channel":
                    int liveroomId = parseIntSafe(uri.getQueryParameter("liveroom_id"));
                    // Unlike create_lecture, this starts the screen without checking liveroom
                    // ownership.
                    CreateChannelActivity.startForResult(activity, liveroomId, false);
                    return true;
                default:
                    return false;
            }
        }
        return false;
    }

    /**
     * Returns true when the parsed id equals the user's own liveroom id or the id of any managed
     * liveroom. A null or non-numeric id string makes Integer.parseInt throw
     * NumberFormatException, which is caught, so the result is false.
     */
    private static boolean isOwnedLiveroom(UserCenterAPIModel userCenterAPIModel, String liveroomIdString) {
        if (userCenterAPIModel != null) {
            try {
                if (userCenterAPIModel.getMy_liveroom() != null && userCenterAPIModel.getMy_liveroom().getId() == Integer.parseInt(liveroomIdString)) {
                    return true;
                }
                // With no own match and no managed liverooms, there is nothing left to compare.
                if (userCenterAPIModel.getManage_liverooms() == null || userCenterAPIModel.getManage_liverooms().isEmpty()) {
                    return false;
                }
                for (BaseLiveroomModel model : userCenterAPIModel.getManage_liverooms()) {
                    if (model.getId() == Integer.parseInt(liveroomIdString)) {
                        return true;
                    }
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    public static BaseProtocolModel parseLink(Context context, String url) {
        String pageType = "";
        String pageValue = "";
        Intent intent = null;
        if (!TextUtils.isEmpty(url) && url.startsWith("calvonia://")) {
            final Uri uri = Uri.parse(url);
            pageType = uri.getHost() == null ? "" : uri.getHost();
            switch (pageType) {
                case "liveroom":
                    pageValue = uri.getQueryParameter("liveroom_id");
                    intent = LiveroomDetailActivity.newIntent(context, parseIntSafe(pageValue), InviteParamsUtil.parseQueryParams(uri));
                    break;
                case "channel":
                    pageValue = uri.getQueryParameter("channel_id");
                    intent = ChannelDetailActivity.newIntent(context, parseIntSafe(pageValue), InviteParamsUtil.parseQueryParams(uri));
                    break;
                case "lecture":
                    pageValue = uri.getQueryParameter("lecture_id");
                    intent = LectureDetailActivity.newIntent(context, parseIntSafe(pageValue), InviteParamsUtil.parseQueryParams(uri));
                    break;
                case "record":
                    pageValue = uri.getQueryParameter("lecture_id");
                    intent = RecordLectureDetailActivity.newIntent(context, parseIntSafe(pageValue), InviteParamsUtil.parseQueryParams(uri));
                    break;
                case "webview":
                    pageValue = uri.getQueryParameter("url");
                    intent = BaseX5WebActivity.newIntent(context, pageValue);
                    break;
            }
        }
        return new BaseProtocolModel(intent, pageType, pageValue);
    }

    public static Intent buildZoneIntent(Context context, String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }

        final Uri uri = Uri.parse(url);
        String host = uri.getHost();
        if (host == null) {
            return null;
        }

        switch (host) {
            case "freezone":
            case "qualityzone":
                return FindHeaderZoneActivity.newIntent(context, uri.getHost());
            default:
                return null;
        }
    }

    /**
     * Returns 0 for null, empty or unparseable text, so callers cannot tell a missing id from an
     * id of 0. For example, "-3" gives -3, while "12a" and the overflowing "3000000000" both give
     * 0.
     */
    public static int parseIntSafe(String intString) {
        int result = 0;
        if (TextUtils.isEmpty(intString)) {
            return result;
        }
        try {
            result = Integer.parseInt(intString);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return result;
    }

    public static void routeUrl(Context context, String url, HashMap<String, Object> param,
                                @NonNull OnRouteCallback callback) {
        if (TextUtils.isEmpty(url)) {
            callback.onRoute("", "", null, param);
            return;
        }

        final Uri uri = Uri.parse(url);
        List<String> pathSegments = uri.getPathSegments();
        Intent intent;
        String pageType;
        String pageValue;
        // The null check comes first so that size() is never called on null. One segment
        // ("/lecture") or three ("/a/b/c") both go to the web view.
        if (pathSegments == null || pathSegments.isEmpty() || pathSegments.size() != 2) {
            pageType = "webview";
            pageValue = stripInviterId(url);
            intent = BaseX5WebActivity.newIntent(context, pageValue, param);
            callback.onRoute(pageType, pageValue, intent, param);
            return;
        }

        String firstPath = pathSegments.get(0);
        // An empty first segment cannot select a page type, so the url goes to the web view.
        if (TextUtils.isEmpty(firstPath)) {
            pageType = "webview";
            pageValue = stripInviterId(url);
            intent = BaseX5WebActivity.newIntent(context, pageValue, param);
            callback.onRoute(pageType, pageValue, intent, param);
            return;
        }

        switch (firstPath) {
            case "channel":
            case "channel2":
            case "lecture":
            case "lecture2":
            case "liveroom":
                // Folds each alias pair, such as channel and channel2, into one pageType.
                switch (firstPath) {
                    case "channel":
                    case "channel2":
                        pageType = "channel";
                        // The second segment is the id. pageValue keeps the raw text, while the
                        // intent gets its parsed value, which is 0 when it is not numeric.
                        pageValue = pathSegments.get(1);
                        intent = ChannelDetailActivity.newIntent(context, parseIntSafe(pageValue), appendCouponParams(uri, param));
                        break;
                    case "lecture":
                    case "lecture2":
                        pageType = "lecture";
                        pageValue = pathSegments.get(1);
                        intent = LectureDetailActivity.newIntent(context, parseIntSafe(pageValue), appendCouponParams(uri, param));
                        break;
                    case "liveroom":
                        pageType = "liveroom";
                        pageValue = pathSegments.get(1);
                        intent = LiveroomDetailActivity.newIntent(context, parseIntSafe(pageValue), appendCouponParams(uri, param));
                        break;
                    default:
                        pageType = "webview";
                        pageValue = stripInviterId(url);
                        intent = BaseX5WebActivity.newIntent(context, pageValue, param);
                        break;
                }
                break;
            default:
                pageType = "webview";
                pageValue = stripInviterId(url);
                intent = BaseX5WebActivity.newIntent(context, pageValue, param);
                break;
        }
        // Detail pages and the web fallback inside the switch are both reported here.
        callback.onRoute(pageType, pageValue, intent, param);
    }

    /**
     * Adds discount_code and is_new_coupon to the same map only when the uri carries them,
     * overwriting earlier values under those keys. Only native detail pages get them, because the
     * web fallback passes param unchanged.
     */
    private static HashMap<String, Object> appendCouponParams(Uri uri, @NonNull HashMap<String, Object> param) {
        if (uri == null) {
            return param;
        }
        if (uri.getQueryParameter("discount_code") != null) {
            param.put("discount_code", uri.getQueryParameter("discount_code"));
        }
        if (uri.getQueryParameter("is_new_coupon") != null) {
            param.put("is_new_coupon", uri.getQueryParameter("is_new_coupon"));
        }
        return param;
    }

    /**
     * 去掉邀请人ID
     *
     * @param url path
     * @return path不带inviter_id参数的地址
     */
    public static String stripInviterId(String url) {
        if (!TextUtils.isEmpty(url) && url.contains("inviter_id")) {
            StringBuilder sb = new StringBuilder();
            final Uri uri = Uri.parse(url);
            //headers
            if (url.startsWith("http://")) {
                sb.append("http://");
            } else if (url.startsWith("https://")) {
                sb.append("https://");
            }
            //host
            sb.append(uri.getHost());
            // getPort returns -1 when the url names no port.
            if (uri.getPort() != -1) {
                sb.append(":").append(uri.getPort());
            }

            //path
            String path = uri.getPath();
            if (!TextUtils.isEmpty(path)) {
                // Removes one trailing slash before the query starts, so "/p/" becomes "/p?".
                if (path.endsWith("/")) {
                    sb.append(path.substring(0, path.lastIndexOf("/")));
                    sb.append("?");
                } else if (path.endsWith("?")) {
                    sb.append(path);
                } else {
                    sb.append(path);
                    sb.append("?");
                }
            } else {
                sb.append("?");
            }

            //参数
            Set<String> queryKeys = uri.getQueryParameterNames();
            if (queryKeys != null) {
                for (String key : queryKeys) {
                    switch (key) {
                        case "inviter_id":
                            break;
                        default:
                            sb.append(key);
                            sb.append("=");
                            sb.append(Uri.encode(uri.getQueryParameter(key)));
                            sb.append("&");
                            break;
                    }
                }
            }
            url = sb.toString();
            // Drops the separator left after the last kept parameter. If inviter_id was the only
            // parameter, the url ends with a bare "?".
            if (url.endsWith("&")) {
                url = url.substring(0, url.length() - 1);
            }
            return url;
        } else {
            return url;
        }
    }

    /**
     * Receives routeUrl's result, in which the intent is null only when the url was empty.
     */
    public interface OnRouteCallback {
        void onRoute(String pageType, String pageValue, Intent intent, HashMap<String, Object> params);
    }

    /**
     * 获取pageType
     *
     * @param uri calvonia://channel... -> "channel"
     */
    public static String getPageType(Uri uri) {
        // A null host maps to "", so it falls through the switch and gives null, like any unknown
        // host. Some names differ from the host: usercenter gives "user_center", record gives
        // "record_lecture", and index gives "home".
        if (uri == null) return null;

        String pageType = null;

        switch (uri.getHost() == null ? "" : uri.getHost()) {
            case "liveroom":
                pageType = "liveroom";
                break;
            case "channel":
                pageType = "channel";
                break;
            case "lecture":
                pageType = "lecture";
                break;
            case "home":
            case "index":
                pageType = "home";
                break;
            case "recommend":
                pageType = "recommend";
                break;
            case "usercenter":
                pageType = "user_center";
                break;
            case "classroom":
                pageType = "classroom";
                break;
            case "record":
                pageType = "record_lecture";
                break;
            case "webview":
                pageType = "webview";
                break;
            case "create_lecture":
                pageType = "create_lecture";
                break;
            case "create_channel":
                pageType = "create_channel";
                break;
        }

        return pageType;
    }

    /**
     * 从http(s)地址的url参数中解析出需要打开的地址，并附上liveroom_id、channel_id、lecture_id参数
     *
     * @param url 带url参数的http(s)地址
     */
    public static String extractTargetUrl(String url) {
        // The "http" prefix check already admits https urls. Returns null for other urls and for
        // urls without a url parameter.
        if (url != null && (url.startsWith("http") || url.startsWith("https"))) {
            Uri uri = Uri.parse(url);
            String queryUrl = uri.getQueryParameter("url");
            if (queryUrl == null) {
                return null;
            }

            StringBuilder stringBuilder = new StringBuilder(uri.getQueryParameter("url"));
            if (uri.getQueryParameter("liveroom_id") != null) {
                stringBuilder.append(stringBuilder.indexOf("?") < 0 ? "?" : "&").append("liveroom_id=").append(uri.getQueryParameter("liveroom_id"));
            }
            if (uri.getQueryParameter("channel_id") != null) {
                stringBuilder.append(stringBuilder.indexOf("?") < 0 ? "?" : "&").append("channel_id=").append(uri.getQueryParameter("channel_id"));
            }
            if (uri.getQueryParameter("lecture_id") != null) {
                stringBuilder.append(stringBuilder.indexOf("?") < 0 ? "?" : "&").append("lecture_id=").append(uri.getQueryParameter("lecture_id"));
            }
            return stringBuilder.toString();
        } else {
            return null;
        }
    }
}
