/*
 * Turns URLs and class names into short MTA page codes. pageFromUrl tests a URL against URL
 * templates from string resources, turning each template into a regex with toUrlRegex, and then
 * compares it with an order-page URL saved in preferences. pageFromClassName maps Activity and
 * Fragment simple names to codes and passes known codes through unchanged. Both return an empty
 * string when nothing matches.
 */
package com.calvonia.utils

import android.app.Activity
import com.calvonia.R
import com.calvonia.channel.activity.ChannelDetailActivity
import com.calvonia.channel.activity.CreateChannelActivity
import com.calvonia.classroom.activity.ClassroomActivity
import com.calvonia.config.preference.PreferenceHelper
import com.calvonia.lecture.activity.CreateLectureActivity
import com.calvonia.lecture.activity.LectureDetailActivity
import com.calvonia.lecture.activity.RecordLectureDetailActivity
import com.calvonia.lecture.activity.RecordLectureV2Activity
import com.calvonia.main.activity.TeacherCenterActivity
import com.calvonia.main.fragment.MyWeikeFragment
import com.calvonia.main.fragment.UserCenterFragment
import com.calvonia.player.activity.GlobalPlayerActivity
import com.calvonia.record.activity.MyRecordActivity
import com.calvonia.record.activity.RecordListActivity
import com.calvonia.room.activity.LiveroomDetailActivity
import com.util.log.LogUtil

/**
 * MTA数据追踪的相关方法和config
 */
class TrackerHelper {
    companion object PageNameResolver {
        /**
         * Matches a string placeholder with its trailing slash, such as %2$s/, which toUrlRegex
         * removes.
         */
        private val stringArgRegex = "%\\d\\\$s/".toRegex()
        /**
         * Matches an integer placeholder such as %3$d, which toUrlRegex turns into a run of
         * digits.
         */
        private val intArgRegex = "%\\d\\\$d".toRegex()

        @JvmStatic
        fun pageFromUrl(activity: Activity, url: String?): String? {
            // A null URL yields an empty code rather than null.
            if (url == null) {
                return ""
            }

            val channelSortRawStr = activity.getResources().getString(R.string.url_teacher_center_channel_sort)
            // containsMatchIn accepts the pattern anywhere in the URL, so a host prefix or a query
            // string does not stop a match; the checks run in order and the first hit wins.
            if (channelSortRawStr.toUrlRegex().containsMatchIn(url)) {
                LogUtil.info("TrackerHelper", "BaseX5Activity, going to channel sorting page")
                return "ch_sort_page_v"
            }

            val favouritesRawStr = activity.getResources().getString(R.string.url_favourites_web)
            if (favouritesRawStr.toUrlRegex().containsMatchIn(url)) {
                LogUtil.info("TrackerHelper", "BaseX5Activity, going to favourite page")
                return "fa_page_v"
            }

            val followsRawStr = activity.getResources().getString(R.string.url_follows_web)
            if (followsRawStr.toUrlRegex().containsMatchIn(url)) {
                LogUtil.info("TrackerHelper", "BaseX5Activity, going to followers page")
                return "fo_page_v"
            }

            // The order page is matched by exact string equality with the saved URL, not by
            // pattern.
            val orderPageUrl = PreferenceHelper.getString("key_order_pages_url", "")
            if (orderPageUrl == url) {
                LogUtil.info("TrackerHelper", "BaseX5Activity, going to order page")
                return "or_page_v"
            }

            return ""
        }

        @JvmStatic
        fun pageFromClassName(className: String?): String {
            // A null name becomes empty and then falls to the final branch, so the result is never
            // null.
            var pageName = className ?: ""

            if (pageName == ClassroomActivity::class.java.simpleName) {
                pageName = "cl_page_v"
            } else if (pageName == CreateChannelActivity::class.java.simpleName) {
                pageName = "ch_create_page_v"
            } else if (pageName == ChannelDetailActivity::class.java.simpleName) {
                pageName = "ch_page_v"
            } else if (pageName == CreateLectureActivity::class.java.simpleName) {
                pageName = "le_create_page_v"
            } else if (pageName == LectureDetailActivity::class.java.simpleName) {
                pageName = "cld_page_v"
            } else if (pageName == RecordLectureDetailActivity::class.java.simpleName ||
                    pageName == RecordLectureV2Activity::class.java.simpleName) {
                pageName = "rl_page_v"
            } else if (pageName == TeacherCenterActivity::class.java.simpleName) {
                pageName = "tc_page_v"
            } else if (pageName == MyRecordActivity::class.java.simpleName) {
                pageName = "re_my_page_v"
            } else if (pageName == RecordListActivity::class.java.simpleName) {
                pageName = "re_list_page_v"
            } else if (pageName == LiveroomDetailActivity::class.java.simpleName) {
                pageName = "li_page_v"
            } else if (pageName == GlobalPlayerActivity::class.java.simpleName) {
                pageName = "gp_page_v"
            } else if (pageName == MyWeikeFragment::class.java.simpleName) {
                pageName = "mw_page_v"
            } else if (pageName == UserCenterFragment::class.java.simpleName) {
                // Codes already produced are kept as given, including the four that only
                // pageFromUrl returns, so passing a code back in returns it unchanged.
                pageName = "uc_page_v"
            } else if (pageName == "cl_page_v" ||
                    pageName == "ch_create_page_v" ||
                    pageName == "ch_page_v" ||
                    pageName == "le_create_page_v" ||
                    pageName == "cld_page_v" ||
                    pageName == "rl_page_v" ||
                    pageName == "tc_page_v" ||
                    pageName == "re_my_page_v" ||
                    pageName == "re_list_page_v" ||
                    pageName == "li_page_v" ||
                    pageName == "gp_page_v" ||
                    pageName == "mw_page_v" ||
                    pageName == "uc_page_v" ||
                    pageName == "ch_sort_page_v" ||
                    pageName == "or_page_v" ||
                    pageName == "fo_page_v" ||
                    pageName == "fa_page_v") {
                // 已经是页面名，保持不变
            } else {
                // Any other name, such as an untracked Activity, maps to an empty code.
                pageName = ""
            }
            return pageName
        }

        /**
         * /path/something/%2$s/something/%3$d
         * /path/something/%1$d
         */
        private fun String.toUrlRegex(): Regex {
            // Example: /path/something/%2$s/something/%3$d loses the %2$s/ segment, and %3$d
            // becomes \d*, giving the regex /path/something/something/\d*. The replacement is
            // written as \\\\d* in the source so that one literal backslash survives the escape
            // handling in Regex.replace.
            return stringArgRegex.replace(this, "").replace(intArgRegex, "\\\\d*").toRegex()
        }
    }
}
