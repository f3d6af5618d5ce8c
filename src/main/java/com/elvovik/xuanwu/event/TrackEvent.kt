/*
 * Builds the parameter map for one tracking event: Tracker's common params plus evt, evt_params,
 * rts, spm, pre_spm and oid. The factories fill in spm, pre_spm, oid and referer on the caller's
 * thread, taking them from an activity's intent, a fragment's arguments, a view's activity, or a
 * given spm. toMap is then called on the executor thread, and that is when the common params are
 * copied in.
 */
package com.elvovik.xuanwu.event

import android.app.Activity
import android.support.v4.app.Fragment
import android.view.View
import com.elvovik.xuanwu.Tracker

class TrackEvent(event: String, eventParams: String?) {

    private var eventName = event
    /**
     * Taken at construction, so rts is the time of the track call, not of sending.
     */
    private var timestamp = currentTimestamp()
    /**
     * A null or empty eventParams leaves this as "{}", so evt_params is never empty.
     */
    private var eventParams = "{}"
    private var spm = ""
    private var preSpm = ""
    private var oid = ""
    private var referer: String? = null
    /**
     * Evaluated on the first getParams, which is inside toMap, so the map holds Tracker's common
     * params as they are at send time.
     */
    private val paramsLazy = lazy {
        val params = HashMap<String, String>()
        params.putAll(Tracker.getCommonParams())
        params
    }

    init {
        if (!eventParams.isNullOrEmpty()) {
            this.eventParams = eventParams
        }
    }

    fun getReferer(): String? = referer

    fun setReferer(referer: String?) {
        this.referer = referer
    }

    fun setSpm(spm: String) {
        this.spm = spm
    }

    fun setPreSpm(preSpm: String) {
        this.preSpm = preSpm
    }

    fun setOid(oid: String) {
        this.oid = oid
    }

    /**
     * Event keys overwrite any common param with the same name; a second call returns the same map
     * instance.
     */
    fun toMap(): HashMap<String, String> {
        getParams()["evt_params"] = eventParams
        getParams()["rts"] = timestamp
        getParams()["evt"] = eventName
        getParams()["spm"] = spm
        getParams()["pre_spm"] = preSpm
        getParams()["oid"] = oid
        return getParams()
    }

    /**
     * Seconds with three decimals: 1234567 ms gives "1234.567"; String.format uses the default
     * locale, so the decimal separator follows it.
     */
    private fun currentTimestamp() = String.format("%.3f", (System.currentTimeMillis().toDouble()/1000))

    private fun getParams() = paramsLazy.value

    companion object Factory {

        /**
         * A missing extra leaves the default value: null referer, empty pre_spm and oid; the
         * Xuanwu_extra_from extra becomes pre_spm.
         */
        @JvmStatic
        @JvmOverloads
        fun fromActivity(activity: Activity, event: String, eventParams: String? = null) : TrackEvent {
            return TrackEvent(event, eventParams).also {
                activity.intent.getStringExtra("Xuanwu_referer")?.run {
                    it.setReferer(this)
                }
                activity.intent.getStringExtra("Xuanwu_extra_from")?.run {
                    it.setPreSpm(this)
                }
                activity.intent.getStringExtra("oid")?.run {
                    it.setOid(this)
                }
                // getSpm never returns null, so spm is always set, to "" for unregistered
                // classes.
                Tracker.getSpm(activity.javaClass.simpleName)?.run {
                    it.setSpm(this)
                }
            }
        }

        @JvmStatic
        @JvmOverloads
        fun fromFragment(fragment: Fragment, event: String, eventParams: String? = null) : TrackEvent {
            return TrackEvent(event, eventParams).also {
                // When the arguments are null, referer, pre_spm and oid all keep their defaults.
                fragment.arguments?.getString("Xuanwu_referer")?.run {
                    it.setReferer(this)
                }
                fragment.arguments?.getString("Xuanwu_extra_from")?.run {
                    it.setPreSpm(this)
                }
                fragment.arguments?.getString("oid")?.run {
                    it.setOid(this)
                }
                // Looked up by the fragment's own simple class name.
                Tracker.getSpm(fragment.javaClass.simpleName)?.run {
                    it.setSpm(this)
                }
            }
        }

        /**
         * The spm comes from the view's own simple class name, while referer, pre_spm and oid come
         * from its context, which must be an Activity for the cast to succeed.
         */
        @JvmStatic
        @JvmOverloads
        fun fromView(view: View, event: String, eventParams: String? = null) : TrackEvent {
            return TrackEvent(event, eventParams).also {
                (view.context as Activity).intent.getStringExtra("Xuanwu_referer")?.run {
                    it.setReferer(this)
                }
                (view.context as Activity).intent.getStringExtra("Xuanwu_extra_from")?.run {
                    it.setPreSpm(this)
                }
                (view.context as Activity).intent.getStringExtra("oid")?.run {
                    it.setOid(this)
                }
                Tracker.getSpm(view.javaClass.simpleName)?.run {
                    it.setSpm(this)
                }
            }
        }

        /**
         * Only spm is set here, so heartbeat beats go out with a null referer and empty pre_spm
         * and oid.
         */
        @JvmStatic
        @JvmOverloads
        fun fromSpm(spm: String, event: String, eventParams: String? = null) : TrackEvent  {
            return TrackEvent(event, eventParams).also {
                it.setSpm(spm)
            }
        }

    }

}
