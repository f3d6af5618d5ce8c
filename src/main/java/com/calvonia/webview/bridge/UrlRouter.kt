/*
 * Turns URLs from web pages into in-app navigation. openUrl tries routeUrl first. routeUrl accepts
 * only paths of exactly two segments whose first segment is lecture, channel, liveroom, indexpage
 * or classroom, and it forwards the query parameters to the target page. When routing fails,
 * openUrl returns false for http and https links and hands every other scheme to DeepLinkUtils.
 * Lecture links need an ApiService lookup before the app can choose between the live and recorded
 * detail pages.
 */
package com.calvonia.webview.bridge

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.text.TextUtils
import com.calvonia.base.util.DeepLinkUtils
import com.calvonia.channel.activity.ChannelDetailActivity
import com.calvonia.classroom.activity.ClassroomActivity
import com.calvonia.lecture.activity.LectureDetailActivity
import com.calvonia.lecture.activity.RecordLectureDetailActivity
import com.calvonia.main.model.FindRouterLectureModel
import com.calvonia.network.ApiService
import com.calvonia.network.observer.LoadingObserver
import com.calvonia.room.activity.LiveroomDetailActivity

object UrlRouter {
    /**
     * 分发 URL：先尝试内部路由，非 http(s) 链接交给 DeepLink 处理
     */
    fun openUrl(activity: Activity, url: String): Boolean {
        if (routeUrl(activity, url)) {
            return true
        } else {
            val parse = Uri.parse(url)
            val scheme = parse.scheme

            // A false result means the URL was not handled, so an unrouted web link is left to the
            // caller.
            return if ("http" == scheme || "https" == scheme) {
                false
            } else {
                DeepLinkUtils.openDeepLink(activity, url)
            }
        }
    }

    /**
     * 按路径跳转到课程、专栏、直播间、课堂等页面
     */
    fun routeUrl(activity: Activity, path: String): Boolean {
        if (TextUtils.isEmpty(path)) {
            return false
        }

        val uri = Uri.parse(path)
        val uriPathSegments = uri.pathSegments
        if (uriPathSegments == null || !(uriPathSegments.isNotEmpty() && uriPathSegments.size > 1 && uriPathSegments.size <= 2)) {
            return false
        }
        val map = parseQueryParams(uri)
        // Regex.matches needs the whole segment to match, so "Lecture" and "lectures" fall through
        // to the else branch.
        val regexLecture = Regex("""lecture""")
        val regexChannel = Regex("""channel""")
        val regexLiveroom = Regex("""liveroom""")
        val regexIndexPage = Regex("""indexpage""")
        val regexClassroom = Regex("""classroom""")
        var resultID: Int? = null
        when {
            regexLecture.matches(uriPathSegments[0]) -> {
                // A non-numeric id such as "/lecture/abc" opens nothing, yet routeUrl still
                // returns true.
                resultID = uriPathSegments[1].toIntOrNull()
                resultID?.let {
                    fetchLectureRoute(activity, it, map)
                }
            }
            regexChannel.matches(uriPathSegments[0]) -> {
                resultID = uriPathSegments[1].toIntOrNull()
                resultID?.let {
                    ChannelDetailActivity.start(activity, it, map)
                }
            }
            regexLiveroom.matches(uriPathSegments[0]) -> {
                resultID = uriPathSegments[1].toIntOrNull()
                resultID?.let {
                    LiveroomDetailActivity.start(activity, it, map)
                }
            }
            regexIndexPage.matches(uriPathSegments[0]) -> {
                // indexpage closes the current activity and ignores the second segment.
                activity.finish()
            }
            regexClassroom.matches(uriPathSegments[0]) -> {
                resultID = uriPathSegments[1].toIntOrNull()
                resultID?.let {
                    ClassroomActivity.start(activity, it, map)
                }
            }
            else -> return false
        }
        return true
    }

    private fun parseQueryParams(uri: Uri): HashMap<String, Any?> {
        val map = hashMapOf<String, Any?>()
        // Keys with no value are skipped, and for a repeated key getQueryParameter keeps only the
        // first value.
        for (key in uri.queryParameterNames) {
            uri.getQueryParameter(key)?.let {
                map[key] = it
            }
        }
        return map
    }

    private fun fetchLectureRoute(context: Context, id: Int, map: HashMap<String, Any?>) {
        // The request runs asynchronously, so routeUrl returns true before any lecture page opens;
        // navigation happens in RouterLectureCallback.onSuccess.
        ApiService.getInstance().getRouterLecture(id,hashMapOf<String, Any?>())
                .subscribe(RouterLectureCallback(context, id, map, context))
    }

    /**
     * context is used for navigation and dialogContext goes to LoadingObserver. fetchLectureRoute
     * passes the same Context for both.
     */
    class RouterLectureCallback(private val context: Context, private val id: Int, private val map: HashMap<String, Any?>, dialogContext: Context) :
            LoadingObserver<FindRouterLectureModel>(dialogContext) {

        override fun onSuccess(model: FindRouterLectureModel) {
            // Only the modes "default" and "live_v" open LectureDetailActivity. Every other mode
            // opens RecordLectureDetailActivity.
            if ("default" == model.lecture_info.lecture_mode || "live_v" == model.lecture_info.lecture_mode) {
                LectureDetailActivity.start(context, id, map)
            } else {
                RecordLectureDetailActivity.start(context, id, map)
            }
        }
    }
}
