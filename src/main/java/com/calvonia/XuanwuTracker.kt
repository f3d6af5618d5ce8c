/*
 * Sends analytics events to a collection endpoint through the Tracker library, adding platform and
 * version parameters to each event. init passes the app code, a persisted device id, the version
 * and a per-page spm table to Tracker, and registers SpmListener so that reports Tracker sends
 * through it reach postTrack. postTrack turns the extras into query parameters and fires a GET
 * request with the shared OkHttp client. The track methods first add the common keys to the
 * caller's map, then serialise it to JSON. The lecture and channel helpers also set an object id
 * on the activity before tracking.
 */
package com.calvonia

import android.app.Activity
import android.app.Application
import android.support.v4.app.Fragment
import android.view.View

import com.elvovik.xuanwu.HttpClient
import com.elvovik.xuanwu.Tracker
import com.elvovik.xuanwu.setXuanwuOId
import com.calvonia.base.util.EnvironmentUtil
import com.calvonia.channel.activity.ChannelDetailActivity
import com.calvonia.classroom.activity.ClassroomActivity
import com.calvonia.lecture.activity.LectureDetailActivity
import com.calvonia.lecture.activity.LiveLectureActivity
import com.calvonia.lecture.activity.RecordLectureV2Activity
import com.calvonia.main.activity.MainActivity
import com.calvonia.main.fragment.UserCenterFragment
import com.calvonia.main.fragment.startlearning.BaseStartLearningFragment
import com.calvonia.network.download.OkHttpClients
import com.calvonia.record.activity.MyRecordActivity
import com.calvonia.util.PathStringHelper
import com.calvonia.widget.view.GlobalMediaControlView
import com.calvonia.config.preference.PreferenceHelper
import com.util.string.GsonKit

import java.io.IOException

import kotlin.random.Random

import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.Request
import okhttp3.Response

object XuanwuTracker {
    /**
     * Preference key under which getOrCreateTorId persists the generated id across launches.
     */
    private const val SP_KEY_XUANWU_TOR_ID = "xuanwu_tor_id"

    /** The tracker itself, for callers that reach it as XuanwuTracker.instance. */
    @JvmField
    val instance = this

    private val appVersion : String
    /**
     * Prefix of every spm string in buildPageSpmMap, and also passed to Tracker.init.
     */
    private val appCode = "wka"
    private val collectUrl : String

    init {
        val tempAppVersion = "1.0.0.0".split(".")
        appVersion = if (tempAppVersion.size > 3) {
            tempAppVersion[0] + "." + tempAppVersion[1] + "." + tempAppVersion[2]
        } else {
            "1.0.0.0"
        }
        // Debug environments report to the dev collector and all others to the production one;
        // this is fixed once, when the object is initialized.
        collectUrl = if(EnvironmentUtil.isDebugEnvironment()) {
            "https://collect-dev.analytics.example/collect"
        } else {
            "https://collect.analytics.example/collect"
        }
    }

    /**
     * Keys are simple class names, so two pages sharing a simple name would share one entry. The
     * table goes to Tracker via addExtras and is rebuilt on every trackStartLearning call.
     */
    private fun buildPageSpmMap() : HashMap<String, String> {
        val hashMap = HashMap<String, String>(8)
        val activityDefaultEvent = "l00a"
        hashMap[MainActivity::class.java.simpleName] = "$appCode.ma001a.cd0.$activityDefaultEvent"
        hashMap[ChannelDetailActivity::class.java.simpleName] = "$appCode.ch001a.cd0.$activityDefaultEvent"
        hashMap[RecordLectureV2Activity::class.java.simpleName] = "$appCode.rl2001a.cd0.$activityDefaultEvent"
        hashMap[ClassroomActivity::class.java.simpleName] = "$appCode.cr001a.df0.d00a"
        hashMap[MyRecordActivity::class.java.simpleName] = "$appCode.mr001a.cd0.100a"
        hashMap[UserCenterFragment::class.java.simpleName] = "$appCode.uc001a.ua0.100a"
        hashMap[GlobalMediaControlView::class.java.simpleName] = "$appCode.mv001a.ua0.100a"
        hashMap[BaseStartLearningFragment::class.java.simpleName] = "$appCode.ma001a.sl0.$activityDefaultEvent"
        hashMap[LiveLectureActivity::class.java.simpleName] = "$appCode.lv001a.te0.$activityDefaultEvent"
        hashMap[LectureDetailActivity::class.java.simpleName] = "$appCode.le001a.cd0.$activityDefaultEvent"
        return hashMap
    }

    /**
     * Reads or creates the persisted tor id before Tracker.init, and sets SpmListener as the HTTP
     * client so Tracker's reports go through postTrack.
     */
    fun init(app: Application) {
        val spmListener = SpmListener()
        Tracker.init(app, collectUrl, appCode, getOrCreateTorId(), appVersion).setHttpClient(spmListener).addExtras(buildPageSpmMap())
    }

    fun setUserId(userId: String) {
        Tracker.setUserId(userId)
    }

    @JvmOverloads
    fun trackFragment(fragment: Fragment, event: String, extras: HashMap<String, String>? = null) {
        // Mutates the caller's map. With null extras, no common params are added and Tracker
        // receives null instead of JSON.
        addCommonParams(extras)
        val extrasJson = extras?.let {
            GsonKit.objectToJson(it)
        }
        Tracker.trackFragment(fragment, event, extrasJson)
    }

    @JvmOverloads
    fun trackActivity(activity: Activity, event: String, extras: HashMap<String, String>? = null) {
        addCommonParams(extras)
        val extrasJson = extras?.let {
            GsonKit.objectToJson(it)
        }
        Tracker.trackActivity(activity, event, extrasJson)
    }

    @JvmOverloads
    fun trackView(view: View, event: String, extras: HashMap<String, String>? = null) {
        addCommonParams(extras)
        val extrasJson = extras?.let {
            GsonKit.objectToJson(it)
        }
        Tracker.trackView(view, event, extrasJson)
    }

    @JvmOverloads
    fun trackSpm(spm: String, event: String, extras: HashMap<String, String>? = null) {
        addCommonParams(extras)
        val extrasJson = extras?.let {
            GsonKit.objectToJson(it)
        }
        Tracker.trackSpm(spm, event, extrasJson)
    }

    /**
     * Reports a lecture play click on the page of the given activity.
     */
    @JvmStatic
    fun trackLecturePlay(context: Activity, type: String, lectureId: Int) {
        // Negative ids are ignored. For lectureId 42, the object id becomes "lec_42" and the
        // extras carry type, lec_id=42, plat and ver.
        if (lectureId < 0) return
        setXuanwuOId(context, "lec_$lectureId")
        val extras = HashMap<String, String>()
        extras["type"] = type
        extras["lec_id"] = "$lectureId"
        XuanwuTracker.trackActivity(context, "le_play_ck", extras)
    }

    /**
     * Reports a lecture play click on the given view; the view must belong to an activity.
     */
    @JvmStatic
    fun trackLecturePlayFromView(view: View, type: String, lectureId: Int) {
        if (lectureId < 0) return
        // The cast throws ClassCastException when the view's context is not itself an Activity,
        // for example when it is a wrapping context.
        setXuanwuOId(view.context as Activity, "lec_$lectureId")
        val extras = HashMap<String, String>()
        extras["type"] = type
        extras["lec_id"] = "$lectureId"
        XuanwuTracker.trackView(view, "le_play_ck", extras)
    }

    /**
     * The default map is created fresh for each call, but a map passed in is modified and gains
     * lec_id, plat and ver.
     */
    @JvmStatic
    @JvmOverloads
    fun trackLectureEvent(context: Activity, event: String, lectureId: Int, params: HashMap<String, String> = HashMap<String, String>()) {
        if (lectureId < 0) return
        setXuanwuOId(context, "lec_$lectureId")
        params.put("lec_id", "$lectureId")
        XuanwuTracker.trackActivity(context, event, params)
    }

    @JvmStatic
    fun trackChannelEvent(context: Activity, event: String, channelId: Int) {
        // Negative channel ids are dropped before anything is set. Channel 7 yields object id
        // "ch_7" and extras ch_id=7.
        if (channelId < 0) return
        setXuanwuOId(context, "ch_$channelId")
        val map = HashMap<String, String>()
        map["ch_id"] = "$channelId"
        XuanwuTracker.trackActivity(context, event, map)
    }

    @JvmStatic
    fun trackStartLearning(event: String) {
        // Builds the whole page table for one lookup; the fallback literal is the same value the
        // table holds.
        val spmId = buildPageSpmMap()[BaseStartLearningFragment::class.java.simpleName]
        trackSpm(spmId ?: "$appCode.ma001a.sl0.l00a", event, HashMap<String, String>())
    }

    /**
     * Sends the collected extras to [reportUrl] as query parameters; events without an spm are dropped.
     */
    private fun postTrack(reportUrl: String?, referer: String?, extras: HashMap<String, String>) {
        // Without a URL there is nowhere to send, so the report is dropped without notice.
        if (reportUrl == null) {
            return
        }
        val spm = extras["spm"]
        if (spm.isNullOrEmpty()) {
            return
        }
        // HttpUrl.parse returns null for a malformed reportUrl, so the !! throws here.
        val httpUrl = HttpUrl.parse(reportUrl)!!
        val httpUrlBuilder = httpUrl.newBuilder()
        // Every extra, spm included, becomes a query parameter; entries whose value
        // PathStringHelper.isNotEmpty rejects are skipped.
        extras.forEach {
            if (PathStringHelper.isNotEmpty(it.value)) {
                httpUrlBuilder.addQueryParameter(it.key, it.value)
            }
        }
        val request = Request.Builder()
            .get()
            .url(httpUrlBuilder.build())
            .apply {
                // Sent as the referer header when present.
                if (referer != null) {
                    addHeader("referer", referer)
                }
            }
            .build()
        // Fire-and-forget: enqueue returns at once and NoopCallback ignores the outcome, so the
        // caller never learns whether the report arrived.
        httpClient.newCall(request).enqueue(NoopCallback())
    }

    private fun getOrCreateTorId(): String {
        // A missing or empty value triggers a new id, which is saved so that later launches reuse
        // the same one.
        val saved: String? = PreferenceHelper.getString(SP_KEY_XUANWU_TOR_ID, "")
        if (saved.isNullOrEmpty()) {
            val newId = generateRandomId()
            PreferenceHelper.putString(SP_KEY_XUANWU_TOR_ID, newId)
            return newId
        }

        return saved
    }

    // Builds a 9-character id without repeated characters.
    private fun generateRandomId(): String {
        val charsPool = "0aAbBc1CdDeE2fFgGh3HiIjJ4kKlLm5MnNoO6pPqQr7RsStT8uUvVw9WxXyY0zZ".toCharArray()
        var tempId = ""
        // Draws random characters from the pool and retries on any already used; the pool holds
        // far more than nine distinct characters, so the loop ends.
        while (tempId.length < 9) {
            val random = charsPool[Random.nextInt(62)]
            if (tempId.contains(random.toString())) continue
            tempId += random
        }

        return tempId
    }

    private fun addCommonParams(extras: HashMap<String, String>?) {
        // put overwrites any plat or ver the caller already set; ver is "1.0.0", taken from
        // appVersion.
        extras?.put("plat", "app_A")
        extras?.put("ver", appVersion)
    }

    /**
     * Closing the response releases its connection back to OkHttp; failures are dropped with no
     * retry.
     */
    class NoopCallback : Callback {
        override fun onResponse(call: Call, response: Response) {
            response.close()
        }

        override fun onFailure(call: Call, e: IOException) {
        }
    }

    /**
     * Adapter handed to Tracker in init; it forwards each send unchanged to postTrack.
     */
    class SpmListener : HttpClient {
        override fun send(reportUrl: String?, referer: String?, extras: HashMap<String, String>) {
            postTrack(reportUrl, referer, extras)
        }
    }

    /**
     * Initialized with the object, after the init block, so it exists before postTrack can be
     * reached.
     */
    private val httpClient = OkHttpClients.createNoLoggingClient()
}

/**
 * XuanwuTracker.trackLecturePlay as a top-level call.
 */
fun trackLecturePlay(context: Activity, type: String, lectureId: Int) = XuanwuTracker.trackLecturePlay(context, type, lectureId)
