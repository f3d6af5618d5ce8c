/*
 * Wraps the shared TRTC cloud instance in one process-wide object that starts, pauses and stops a
 * published live stream, and relays the SDK's callbacks to registered TRTCListener objects. The
 * room state is tracked only in roomExited, which SDK callbacks flip, together with pendingExit
 * and inBackground, which postpone leaving the room while the app is in the background. init must
 * run before almost every other method, because checkInit throws otherwise. Background and
 * foreground events arrive through EventBus on the main thread and either defer or complete the
 * exit.
 */
package com.calvonia.utils.livepush

import android.content.Context
import android.os.Bundle
import android.support.annotation.IntRange
import android.util.Log
import com.calvonia.base.event.TaggedValueSlot
import com.tencent.live.TRTCListener
import com.tencent.live.utils.Constant
import com.tencent.rtmp.ui.TXCloudVideoView
import com.tencent.trtc.TRTCCloud
import com.tencent.trtc.TRTCCloudDef
import com.tencent.trtc.TRTCCloudListener
import com.tencent.trtc.TRTCStatistics
import java.util.concurrent.atomic.AtomicBoolean
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

object LivePushManager : TRTCCloudListener() {
    // TRTC SDK app id, assigned in init()
    private var sdkAppId: Int = 0
    /**
     * Level passed to Constant.parseResolution and Constant.parseBitrate whenever the encoder is
     * set up without explicit values.
     */
    private var resolutionLevel = 1
    private var isLandscape = false

    private var trtcCloud: TRTCCloud? = null
    private var trtcParams: TRTCCloudDef.TRTCParams? = null
    private var appContext: Context? = null
    /**
     * True while not in a room; it becomes false only once the first local video frame is sent or
     * the connection recovers, not when enterRoom is called.
     */
    val roomExited = AtomicBoolean(true)
    /**
     * Set when an exit was requested but could not run yet; it is checked again on connection
     * recovery and on return to the foreground.
     */
    private val pendingExit = AtomicBoolean(true)
    private val initialized = AtomicBoolean(false)
    /**
     * Set by the background event and cleared by the foreground event; while it is set, exitRoom
     * and stopLive only record pendingExit.
     */
    private val inBackground = AtomicBoolean(false)
    private var listeners = mutableListOf<TRTCListener>()

    init {
        // Registering in the object initializer means the object receives events from the moment
        // it is first accessed, even before init.
        EventBus.getDefault().register(this)
    }

    fun init(context: Context, appId: Int): LivePushManager {
        // This flag is re-armed on every call, while the setup below runs only on the first call.
        playRetryEnabled.set(true)
        if (!initialized.get()) {
            sdkAppId = appId
            // Keeps the application context, not the caller's, because the object outlives any
            // single screen.
            appContext = context.applicationContext
            trtcCloud = TRTCCloud.sharedInstance(appContext)
            initialized.set(true)
            trtcCloud?.setListener(this)
            setBeautyParams()
        }
        return this
    }

    fun startLive(mUserId: String, userSig: String, roomId: Int, mStreamId: String, isPortrait: Boolean, isLandscape: Boolean) {
        checkInit()
        // A second call is ignored while in a room; roomExited only turns false after the first
        // frame is sent.
        if (!roomExited.get()) return
        pendingExit.set(false)

        trtcParams = TRTCCloudDef.TRTCParams().apply {
            this.sdkAppId = LivePushManager.sdkAppId
            userId = mUserId
            streamId = mStreamId
            this.roomId = roomId// 房间号码
            this.userSig = userSig
        }
        updateLandscape(isLandscape)
        setLocalViewFillMode(isPortrait)
        //设置手势控制方向
        trtcCloud!!.setGSensorMode(TRTCCloudDef.TRTC_GSENSOR_MODE_UIFIXLAYOUT)
        trtcCloud!!.setLocalViewMirror(0)
        //设置网络质量
        trtcCloud!!.setNetworkQosParam(TRTCCloudDef.TRTCNetworkQosParam().apply {
            preference = TRTCCloudDef.TRTC_VIDEO_QOS_PREFERENCE_SMOOTH//流畅优先
            controlMode = TRTCCloudDef.VIDEO_QOS_CONTROL_SERVER
        })
        //默认直播模式为主播
        trtcCloud!!.enterRoom(trtcParams, TRTCCloudDef.TRTC_APP_SCENE_LIVE)
        trtcCloud!!.startPublishing(mStreamId, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG)
        updateVideoEncoder(Constant.parseResolution(resolutionLevel), Constant.parseBitrate(resolutionLevel), this.isLandscape)
    }

    fun addListener(listener: TRTCListener) {
        // Duplicates are skipped, so each listener is notified once per callback.
        if (!listeners.contains(listener)) listeners.add(listener)
    }

    fun removeListener(listener: TRTCListener) {
        listeners.remove(listener)
    }

    /**
     * 设置本地画面填充模式（仅移动端有效）
     */
    private fun setLocalViewFillMode(isPortrait: Boolean) {
        checkInit()
        val mode = if (isPortrait) {
            TRTCCloudDef.TRTC_VIDEO_RENDER_MODE_FILL
        } else {
            TRTCCloudDef.TRTC_VIDEO_RENDER_MODE_FIT
        }
        trtcCloud!!.setLocalViewFillMode(mode)
    }

    fun startPreview(view: TXCloudVideoView?) {
        // The previous preview is always stopped, so passing null just stops it.
        trtcCloud!!.stopLocalPreview()
        if (view != null) {
            checkInit()
            trtcCloud!!.startLocalAudio()
            trtcCloud!!.startLocalPreview(frontCamera.get(), view)
        }
    }

    private var frontCamera = AtomicBoolean(true)
    val beautyEnabled = AtomicBoolean(true)

    fun toggleBeauty(callback: ((Boolean) -> Unit)?) {
        // Turning beauty off applies style 1 with levels 0; turning it on restores the defaults 0,
        // 5, 1 used by init.
        if (beautyEnabled.compareAndSet(true, false)) {
            setBeautyParams(1, 0, 0)
        } else {
            beautyEnabled.compareAndSet(false, true)
            setBeautyParams()
        }
        callback?.invoke(beautyEnabled.get())
    }

    fun switchCamera(callback: ((Boolean) -> Unit)?) {
        checkInit()
        // Flips the flag; the callback reports the new camera before the SDK switch is issued.
        if (!frontCamera.compareAndSet(true, false)) {
            frontCamera.compareAndSet(false, true)
        }
        callback?.invoke(frontCamera.get())
        trtcCloud!!.switchCamera()
    }

    fun updateLandscape(landscape: Boolean) {
        if (isLandscape == landscape) return
        isLandscape = landscape
        checkInit()
        if (landscape) {
            updateVideoEncoder(isLandscape = landscape)
        } else {
            updateVideoEncoder(isLandscape = landscape)
        }
    }

    fun startSpeedTest(userId: String?, userSig: String?) {
        // A blank userId or an empty userSig skips the test, as does being in a room.
        if (userId.isNullOrBlank() || userSig.isNullOrEmpty()) return
        if (isInRoom()) return
        checkInit()
        trtcCloud!!.startSpeedTest(sdkAppId, userId, userSig)
    }

    fun stopSpeedTest() {
        checkInit()
        trtcCloud!!.stopSpeedTest()
    }

    fun stopPreview() {
        checkInit()
        trtcCloud!!.stopLocalPreview()
    }

    fun pauseLive() {
        if (!isInRoom()) return
        // exitRoom may only defer the exit while in the background, yet listeners are told the
        // live is paused either way.
        exitRoom()
        listeners.forEach {
            it.onPauseLive(true)
        }
    }

    fun getSdkAppId(): Int {
        return sdkAppId
    }

    @JvmStatic
    fun getResolutionLevel(): Int {
        return resolutionLevel
    }

    @JvmStatic
    fun isLandscape(): Boolean {
        return isLandscape
    }

    fun setLandscape(isLandscape: Boolean) {
        // Unlike updateLandscape, this changes only the stored flag and does not push new encoder
        // settings.
        this.isLandscape = isLandscape
    }

    fun setBeautyParams(beautyStyle: Int = 0, beautyLevel: Int = 5, whitenessLevel: Int = 1) {
        checkInit()
        trtcCloud!!.beautyManager.let {
            it.setBeautyStyle(beautyStyle)
            it.setBeautyLevel(beautyLevel.toFloat())
            it.setWhitenessLevel(whitenessLevel.toFloat())
        }
    }

    fun setDebugView(@IntRange(from = 0, to = 2) level: Int) {
        //@param:type 0:不显示 1:显示精简版状态 2:显示全量状态
        checkInit()
        trtcCloud!!.showDebugView(level)
    }

    /**
     * The defaults are evaluated per call, so they reflect the current resolutionLevel and
     * orientation; for example setResolutionLevel(2) followed by updateVideoEncoder() uses level
     * 2.
     */
    fun updateVideoEncoder(videoResolution: Int = Constant.parseResolution(resolutionLevel), videoBitrate: Int = Constant.parseBitrate(resolutionLevel), isLandscape: Boolean = this.isLandscape()) {
        checkInit()
        val param = TRTCCloudDef.TRTCVideoEncParam()
        param.videoResolution = videoResolution
        param.videoFps = 15
        param.videoBitrate = videoBitrate
        param.videoResolutionMode = if (isLandscape) TRTCCloudDef.TRTC_VIDEO_RESOLUTION_MODE_LANDSCAPE else TRTCCloudDef.TRTC_VIDEO_RESOLUTION_MODE_PORTRAIT
        trtcCloud?.setVideoEncoderParam(param)
    }

    override fun onUserAudioAvailable(userId: String?, available: Boolean) {
        super.onUserAudioAvailable(userId, available)
        Log.i("LivePushManager", "onUserAudioAvailable：userId = $userId; isExit = $available")
    }

    override fun onStatistics(statistics: TRTCStatistics?) {
        super.onStatistics(statistics)
        listeners.forEach {
            // A missing statistics object is reported as rtt -1.
            it.onStatisticsRtt(statistics?.rtt ?: -1)
        }
    }

    override fun onSendFirstLocalVideoFrame(streamType: Int) {
        super.onSendFirstLocalVideoFrame(streamType)
        roomExited.set(false)
        listeners.forEach {
            it.onStartLive()
        }
    }

    override fun onSpeedTest(currentResult: TRTCCloudDef.TRTCSpeedTestResult?, finishedCount: Int, totalCount: Int) {
        super.onSpeedTest(currentResult, finishedCount, totalCount)
        listeners.forEach {
            // A missing speed-test result is reported as rtt 50.
            it.onStatisticsRtt((currentResult?.rtt ?: 50))
        }
    }

    override fun onExitRoom(reason: Int) {
        super.onExitRoom(reason)
        roomExited.set(true)
        Log.i("LivePushManager", "0：主动exitRoom；1：被踢；2：被解散 onExitRoom :$reason")
        listeners.forEach {
            it.exit(reason)
        }
    }

    override fun onConnectionLost() {
        super.onConnectionLost()
        roomExited.set(true)
        Log.i("LivePushManager", "onConnectionLost:断开服务器")
        listeners.forEach {
            it.onConnectionLost()
        }
    }

    override fun onConnectionRecovery() {
        super.onConnectionRecovery()
        // Recovery counts as being in the room again, so a deferred exit is completed right after
        // listeners are notified.
        roomExited.set(false)
        Log.i("LivePushManager", "onConnectionRecovery:重连服务器")
        listeners.forEach {
            it.onConnectionRecovery()
        }
        if (pendingExit.get()) {
            exitRoom()
        }
    }

    override fun onTryToReconnect() {
        super.onTryToReconnect()
        Log.i("LivePushManager", "onTryToReconnect:尝试重连")
        listeners.forEach {
            it.onTryToReconnect()
        }
    }

    override fun onError(errCode: Int, errMsg: String, extraInfo: Bundle) {
        Log.d("LivePushManager", "onError: " + errMsg + "[" + errCode + "]")
        // Only this one error code tears the live down; every other error is only logged.
        if (errCode == -3301) {
            stopLive()
        }
    }

    fun stopLive() {
        // Inside run the receiver is TRTCCloud, so the calls below, including exitRoom, go
        // straight to the SDK, and return leaves stopLive itself because run is inline.
        trtcCloud?.run {
            stopSpeedTest()
            stopLocalAudio()
            stopLocalPreview()
            // In the background the audio and preview are stopped but the room is kept, and the
            // exit is left to the foreground event.
            if (inBackground.get()) {
                pendingExit.set(true)
                return
            }
            // The compare-and-set makes the SDK exit happen once even if stopLive and exitRoom
            // race.
            if (roomExited.compareAndSet(false, true))
                exitRoom()
        }
    }

    fun isInRoom(): Boolean {
        return !roomExited.get()
    }

    /** isInRoom() read as a property. */
    val isInRoom: Boolean
        @JvmName("inRoom") get() = isInRoom()

    /**
     * Whether the live screen may retry a failed play; the screen turns it off through
     * setPlayRetryEnabled(false) when it closes, and init turns it on again.
     */
    val playRetryEnabled = AtomicBoolean(true)

    fun setPlayRetryEnabled(enabled: Boolean) {
        playRetryEnabled.set(enabled)
    }

    /** The option picked in the video settings dialog, 0 to 3. */
    var currentVideo = 0

    fun exitRoom(): Boolean {
        // Returns false without leaving when backgrounded, when the cloud is absent, or when
        // already exited; true only when it issued the SDK exit.
        if (inBackground.get()) {
            pendingExit.set(true)
            return false
        }
        trtcCloud?.let {
            if (roomExited.compareAndSet(false, true)) {
                it.exitRoom()
                return true
            }
        }
        return false
    }

    fun setResolutionLevel(level: Int) {
        if (resolutionLevel == level) return
        resolutionLevel = level
        updateVideoEncoder(Constant.parseResolution(resolutionLevel), Constant.parseBitrate(resolutionLevel), isLandscape)
    }

    private fun checkInit() {
        // Most public methods call this first, so using the object before init throws.
        if (!initialized.get()) throw Exception("u should init first")
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: TaggedValueSlot<*>) {
        when (event.index) {
            // app returned to the foreground
            326 -> {
                // Clearing the flag and checking pendingExit together means a deferred exit runs
                // once, on the first return to the foreground.
                if (inBackground.compareAndSet(true, false) && pendingExit.get()) {
                    exitRoom()
                }
            }
            // app went to the background
            327 -> {
                // Only takes effect while in a room; pendingExit is reset so that a later stop
                // request, not this event, decides whether to leave.
                if (!isInRoom()) return
                trtcCloud?.stopLocalPreview()
                pendingExit.set(false)
                inBackground.compareAndSet(false, true)
            }
        }
    }
}
