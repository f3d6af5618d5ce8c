package com.calvonia.lecture.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import java.util.HashMap

/**
 * 听课页面 (recorded lecture): the name the rest of the app opens the recorded lecture page by.
 * RecordLectureV2Activity is the page itself; this class only adds the ways to open it. Extras:
 * lecture_id, map (invite parameters), is_new_resell, sid, lfr, isFromChannel, isShowMedal and
 * mp3Url (a recording to upload once the new lecture has loaded).
 */
class RecordLectureDetailActivity : RecordLectureV2Activity() {

    companion object {

        @JvmStatic
        fun newIntent(context: Context, lectureId: Int, map: HashMap<String, *>?): Intent {
            val intent = Intent(context, RecordLectureDetailActivity::class.java)
            intent.putExtra("lecture_id", lectureId)
            if (map != null) {
                intent.putExtra("map", map)
            }
            return intent
        }

        @JvmStatic
        fun start(context: Context?, lectureId: Int) {
            context ?: return
            context.startActivity(newIntent(context, lectureId, null))
        }

        @JvmStatic
        fun start(context: Context?, lectureId: Int, map: HashMap<String, *>?) {
            context ?: return
            context.startActivity(newIntent(context, lectureId, map))
        }

        /**
         * Opened from a channel's lecture list.
         */
        @JvmStatic
        fun start(context: Context?, lectureId: Int, isFromChannel: Boolean) {
            context ?: return
            context.startActivity(newIntent(context, lectureId, null).putExtra("isFromChannel", isFromChannel))
        }

        @JvmStatic
        fun start(context: Context?, lectureId: Int, map: HashMap<String, *>?, isFromChannel: Boolean) {
            context ?: return
            context.startActivity(newIntent(context, lectureId, map).putExtra("isFromChannel", isFromChannel))
        }

        /**
         * Opened right after a recorded lecture was created: the recording at mp3Url is uploaded
         * to it, and the medal dialog is shown when the creator asked for it.
         */
        @JvmStatic
        fun start(context: Context?, lectureId: Int, mp3Url: String?, map: HashMap<String, *>?, isShowMedal: Boolean) {
            context ?: return
            context.startActivity(newIntent(context, lectureId, map)
                    .putExtra("mp3Url", mp3Url)
                    .putExtra("isShowMedal", isShowMedal))
        }

        @JvmStatic
        fun startForResult(activity: Activity, lectureId: Int, requestCode: Int, map: HashMap<String, *>?) {
            activity.startActivityForResult(newIntent(activity, lectureId, map), requestCode)
        }

        /**
         * A lecture shared for resell: the sid and the live room it came from (lfr) go with it.
         */
        @JvmStatic
        fun startForResult(activity: Activity, lectureId: Int, requestCode: Int, isNewResell: Boolean, sid: String?, liveroomId: Int, map: HashMap<String, *>?) {
            activity.startActivityForResult(newIntent(activity, lectureId, map)
                    .putExtra("is_new_resell", isNewResell)
                    .putExtra("sid", sid)
                    .putExtra("lfr", liveroomId), requestCode)
        }
    }
}
