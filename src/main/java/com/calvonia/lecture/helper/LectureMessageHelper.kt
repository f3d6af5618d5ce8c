/*
 * Routes lecture-room events from the default EventBus to registered listeners, keeping only those
 * whose lecture id matches this helper. The bus stays registered while the listener set is in use,
 * and events arrive on the main thread in onEvent. handleEvent picks a handler by the event's
 * index; each handler reads a Bundle and then either notifies listeners at once or first searches
 * the message list on a new thread. Those background searches are held in a CompositeDisposable
 * and hand their results back through the activity's runOnUiThread, so every listener callback
 * runs on the main thread. Companion helpers search the message list and post synthetic promotion
 * events that come back through the same handlers.
 */
package com.calvonia.lecture.helper

import android.os.Bundle
import android.os.Parcelable
import android.text.TextUtils
import com.calvonia.R
import com.calvonia.base.activity.BaseActivity
import com.calvonia.base.event.TaggedValueBox
import com.calvonia.base.model.BaseAccountModel
import com.calvonia.classroom.model.DiscussMsg
import com.calvonia.classroom.model.IMMessage
import com.calvonia.classroom.model.MsgPromotionModel
import com.calvonia.classroom.model.Option
import com.util.string.GsonKit
import io.reactivex.disposables.CompositeDisposable
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import io.reactivex.schedulers.Schedulers

/**
 * lectureId filters incoming events, messages is the list that search positions refer to, and
 * activity is used to get back to the UI thread; when activity is null, the results of background
 * searches are dropped.
 */
internal class LectureMessageHelper(private val lectureId: Int, messages: List<IMMessage>, private val activity: BaseActivity?) {
    /**
     * Read by the background searches and never changed here, so every position handed to a
     * listener is an index into this list as it was when the search ran.
     */
    val messages: List<IMMessage>

    /**
     * Lazily created holder for pending background searches; removeListener clears it when the
     * last listener leaves.
     */
    private val disposables: CompositeDisposable by lazy { CompositeDisposable() }
    /**
     * A HashSet, so adding the same listener twice keeps one entry and the notification order is
     * not fixed; it is only read from main-thread code.
     */
    private val listeners: HashSet<Listener> by lazy { HashSet<Listener>() }

    init {
        this.messages = messages
    }

    /**
     * Registers the helper on the bus even when the listener is null; the isRegistered check is
     * needed because EventBus throws when the same subscriber registers twice.
     */
    fun addListener(listener: DefaultListener?) {
        if (null != listener) {
            listeners.add(listener)
        }
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    /**
     * The helper leaves the bus only when the set is empty after removal, which can happen with a
     * null argument if no listener was added.
     */
    fun removeListener(listener: DefaultListener?) {
        if (null != listener) {
            listeners.remove(listener)
        }
        if (listeners.isEmpty()) {
            EventBus.getDefault().unregister(this)
            // Pending lookups are cleared once the last listener is removed. The composite stays
            // usable, so lookups work again after a listener is added.
            disposables.clear()
        }
    }

    fun getLectureId(): Int {
        return lectureId
    }

    /**
     * Gets every TaggedValueBox posted on the default bus, including events for other lectures, so
     * each handler checks lecture_id itself; ThreadMode.MAIN makes the direct notifications run on
     * the main thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: TaggedValueBox<*>) {
        handleEvent(event)
    }

    /**
     * Indices not listed fall through to the empty else branch, including 34, the index
     * postMessageEvent posts, so forwarded messages do not come back here; a value that is not a
     * Bundle becomes null through as? and most handlers then return early.
     */
    private fun handleEvent(event: TaggedValueBox<*>) {
        val index = event.index
        when (index) {
            1 -> onRecordVolumeReceived(event.value as? Bundle)
            2 -> onLectureResetReceived(event.value as? Bundle)
            3 -> onRecordStartedReceived(event.value as? Bundle)
            4 -> onRecordStoppedReceived(event.value as? Bundle)
            5 -> onInputtingReceived(event.value as? Bundle)
            7 -> onDiscussReceived(event.value as? Bundle)
            8 -> onDanmakuReceived(event.value as? Bundle)
            9 -> onPopularReceived(event.value as? Bundle)
            16 -> onOptionReceived(event.value as? Bundle)
            22 -> onMessageReceived(event.value as? Bundle)
            23 -> onMessageUpdatedReceived(event.value as? Bundle)
            24 -> onMediaVisibilityReceived(event.value as? Bundle)
            33 -> onMessageAppendedReceived(event.value as? Bundle)
            35 -> onMessageSentReceived(event.value as? Bundle)
            // Index 37 carries the lecture id as a bare Int rather than a Bundle.
            37 -> onSeekRequested(event.value as Int)
            38 -> onLikeMessageReceived(event.value as? Bundle)
            39 -> onMarkMessageReceived(event.value as? Bundle)
            40 -> onChoiceOptionReceived(event.value as? Bundle)
            41 -> onVisitorReceived(event.value as? Bundle)
            43 -> onPurchaseReceived(event.value as? Bundle)
            44 -> onOpenPromotionListReceived(event.value as? Bundle)
            45 -> onSubscribeReceived(event.value as? Bundle)
            46 -> onLikeClicked(event.value as? Bundle)
            47 -> onCouponClicked(event.value as? Bundle)
            // Indices 48 and 52 share one handler and differ only in the type, 0 or 1, passed to
            // onMessageCountChanged.
            48 -> onMessageCountReceived(event.value as? Bundle, 0)
            52 -> onMessageCountReceived(event.value as? Bundle, 1)
            65 -> onFakeTextReceived(event.value as? Bundle)
            else -> {
            }
        }
    }

    /**
     * Every Parcelable promotion handler follows this pattern: it needs a bundle and a model under
     * its own key, and getInt without a default returns 0 when lecture_id is missing, so such a
     * bundle reaches only a helper whose lectureId is 0.
     */
    private fun onCouponClicked(couponBundle: Bundle?) {
        if (couponBundle == null) return
        val model = couponBundle.getParcelable<MsgPromotionModel>("msg_promotion_click_coupon") ?: return
        val lectureId = couponBundle.getInt("lecture_id")
        if (lectureId != getLectureId()) {
            return
        }
        notifyCoupon(model)
    }

    /**
     * Same pattern as the coupon handler, with key "msg_promotion_like".
     */
    private fun onLikeClicked(likeBundle: Bundle?) {
        if (likeBundle == null) return
        val model = likeBundle.getParcelable<MsgPromotionModel>("msg_promotion_like") ?: return
        val lectureId = likeBundle.getInt("lecture_id")
        if (lectureId != getLectureId()) {
            return
        }
        notifyLike(model)
    }

    /**
     * Gets the events sent by sendFakeText, which post index 65 with key "key_fake_text".
     */
    private fun onFakeTextReceived(textBundle: Bundle?) {
        if (textBundle == null) return
        val model = textBundle.getParcelable<MsgPromotionModel>("key_fake_text") ?: return
        val lectureId = textBundle.getInt("lecture_id")
        if (lectureId != getLectureId()) {
            return
        }
        notifyFakeText(model)
    }

    /**
     * Same pattern under key "msg_subscribe".
     */
    private fun onSubscribeReceived(subscribeBundle: Bundle?) {
        if (subscribeBundle == null) return
        val model = subscribeBundle.getParcelable<MsgPromotionModel>("msg_subscribe") ?: return
        val lectureId = subscribeBundle.getInt("lecture_id")
        if (lectureId != getLectureId()) {
            return
        }
        notifySubscribe(model)
    }

    private fun onDanmakuReceived(threadBundle: Bundle?) {
        // The -1 fallback applies only when the bundle is null; a present bundle without
        // danmaku_id gives 0, which passes the -1 check and is searched like any id.
        val lectureId = threadBundle?.getInt("lecture_id") ?: -1
        val danmakuId = threadBundle?.getInt("danmaku_id") ?: -1
        if (lectureId != getLectureId()) {
            return
        }
        if (-1 == danmakuId) {
            return
        }

        val disposable = disposables
        val eventMessages = messages
        // With an empty list the search is skipped and listeners still get the id with position -1
        // and a null message.
        if (eventMessages.size <= 0) {
            activity?.takeIf { !it.isDestroyed }?.run { runOnUiThread(Runnable { this@LectureMessageHelper.notifyMessageUpdatedIndex(danmakuId, -1, null) }) }
            return
        }

        // The search runs on a new thread and is held in disposables, so a search still pending
        // when the last listener is removed is disposed. Example: ids [3, 7, 9] and danmaku id 7
        // give onMessageUpdated(7, 1, message 7), while id 5 gives onMessageUpdated(5, -1, null).
        disposable.add((Schedulers.newThread()).scheduleDirect(Runnable {
            val position = LectureMessageHelper.MessageUtils.findIndexById(eventMessages, danmakuId)
            val message = if (-1 == position) null else eventMessages[position]
            activity?.takeIf { !it.isDestroyed }?.apply {
                runOnUiThread(Runnable { this@LectureMessageHelper.notifyMessageUpdatedIndex(danmakuId, position, message) })
            }
        }))
    }

    /**
     * The JSON is parsed before the lecture check, so the parsing cost is paid for other lectures'
     * events too; a missing "danmaku" string leaves discuss null and the handler returns.
     */
    private fun onDiscussReceived(discussBundle: Bundle?) {
        val lectureId = discussBundle?.getInt("lecture_id") ?: -1
        val json = discussBundle?.getString("danmaku")
        val discuss = if (null != json) GsonKit.jsonToBean<DiscussMsg>(json, DiscussMsg::class.java) else null
        if (lectureId != getLectureId()) {
            return
        }
        if (null == discuss) {
            return
        }
        notifyDiscuss(discuss)
    }

    private fun onPopularReceived(popularBundle: Bundle?) {
        // update lecture popular count
        val lectureId = popularBundle?.getInt("lecture_id") ?: -1
        // As with the danmaku id, -1 is seen only for a null bundle; a bundle without "popular"
        // forwards 0.
        val popular = popularBundle?.getInt("popular") ?: -1
        if (lectureId != getLectureId()) {
            return
        }
        if (-1 == popular) {
            return
        }
        notifyPopularChanged(popular)
    }

    /**
     * Listeners get only the type, not a count; the bundle is only read for the lecture check.
     */
    private fun onMessageCountReceived(countBundle: Bundle?, type: Int) {
        val lectureId = countBundle?.getInt("lecture_id") ?: -1
        if (getLectureId() != lectureId) {
            return
        }
        notifyMessageCountChanged(type)
    }


    /**
     * Gets the events sent by sendPurchase under key "msg_purchase".
     */
    private fun onPurchaseReceived(purchaseBundle: Bundle?) {
        if (purchaseBundle == null) return
        val model = purchaseBundle.getParcelable<MsgPromotionModel>("msg_purchase") ?: return
        val lectureId = purchaseBundle.getInt("lecture_id")
        if (lectureId != getLectureId()) {
            return
        }
        notifyPurchase(model)
    }

    /**
     * Same pattern under key "msg_open_promotion_list".
     */
    private fun onOpenPromotionListReceived(promotionBundler: Bundle?) {
        if (promotionBundler == null) return
        val model = promotionBundler.getParcelable<MsgPromotionModel>("msg_open_promotion_list") ?: return
        val lectureId = promotionBundler.getInt("lecture_id")
        if (lectureId != getLectureId()) {
            return
        }
        notifyOpenPromotionList(model)
    }

    /**
     * Gets the events sent by postFakeVisitor as well as any other sender using index 41 and key
     * "msg_visitor".
     */
    private fun onVisitorReceived(visitorBundle: Bundle?) {
        if (visitorBundle == null) return
        val model = visitorBundle.getParcelable<MsgPromotionModel>("msg_visitor") ?: return
        val lectureId = visitorBundle.getInt("lecture_id")
        if (lectureId != getLectureId()) {
            return
        }
        notifyVisitor(model)
    }

    private fun onInputtingReceived(inputingBundler: Bundle?) {
        val lectureId = inputingBundler?.getInt("lecture_id") ?: -1
        val nickName = inputingBundler?.getString("inputing")

        if (getLectureId() != lectureId) {
            return
        }

        // TextUtils.isEmpty covers both a null and an empty nickname, so listeners never get a
        // blank one.
        if (TextUtils.isEmpty(nickName)) {
            return
        }
        notifyInputting(nickName)
    }

    /**
     * Parses an incoming message and decides whether listeners treat it as new, as an insertion at
     * a known position, or as removal of the entry already stored at that position.
     */
    private fun onMessageReceived(messageBundle: Bundle?) {
        // The key is spelled "meassge"; postMessageEvent writes the same spelling, so senders and
        // readers must keep it exactly.
        val eventMessage = messageBundle?.run { GsonKit.jsonToBean<IMMessage>(messageBundle.getString("meassge"), IMMessage::class.java) }
        val lectureId = messageBundle?.getInt("lecture_id", -1) ?: -1

        if (null == eventMessage) {
            return
        }

        if (lectureId != getLectureId()) {
            return
        }

        // The parsed object is marked before any listener sees it, on every path below.
        eventMessage.from = "message"

        val timestamp = eventMessage.getTimestamp()
        val disposable = disposables
        val eventMessages = this@LectureMessageHelper.messages
        // In an empty list the id search always returns -1, so this branch always stamps the
        // lecture id and reports the message as sent.
        if (eventMessages.size <= 0) {
            if (-1 == findIndexByIdInstance(eventMessage.getId())) {
                eventMessage.setLecture_id(getLectureId())
                activity?.takeIf { !it.isDestroyed }?.apply {
                    runOnUiThread(Runnable { this@LectureMessageHelper.notifyMessageSent(eventMessage, true) })
                }
            }
            return
        }

        // Example: stored timestamps [10.0, 20.0] and an incoming message with timestamp 20.0 and
        // id 55 that is not stored gives onMessageAdded(incoming, 1); the same message with id 0
        // gives onMessageRemoved(stored message at 1, 1); timestamp 30.0 matches nothing and goes
        // to onMessageSent.
        disposable.add((Schedulers.newThread()).scheduleDirect(Runnable {
            val position = LectureMessageHelper.MessageUtils.findIndexByTimestamp(eventMessages, timestamp)
            if (-1 == position) {
                if (-1 == findIndexByIdInstance(eventMessage.getId())) {
                    eventMessage.setLecture_id(getLectureId())
                    activity?.takeIf { !it.isDestroyed }?.apply {
                        runOnUiThread(Runnable {
                            this@LectureMessageHelper.notifyMessageSent(eventMessage, true)
                        })
                    }
                }
                return@Runnable
            }
            val message = eventMessages[position]
            // A positive id that is already stored leads to no callback, which keeps a message
            // from being added twice.
            if (eventMessage.getId() > 0) {
                if (-1 == findIndexByIdInstance(eventMessage.getId())) {
                    activity?.takeIf { !it.isDestroyed }?.apply {
                        runOnUiThread(Runnable {
                            this@LectureMessageHelper.notifyMessageAdded(eventMessage, position)
                        })
                    }
                }
            } else {
                activity?.takeIf { !it.isDestroyed }?.apply {
                    runOnUiThread(Runnable {
                        this@LectureMessageHelper.notifyMessageRemoved(message, position)
                    })
                }
            }
        }))
    }

    /**
     * Despite the handler's name, a message found by message_id is reported through
     * onMessageRemoved; an empty list or an id not found leads to no callback.
     */
    private fun onMessageUpdatedReceived(messageBundle: Bundle?) {
        val lectureId = messageBundle?.getInt("lecture_id", -1) ?: -1
        val messageId = messageBundle?.getInt("message_id", -1) ?: -1

        if (getLectureId() != lectureId) {
            return
        }

        if (-1 == messageId) {
            return
        }

        val disposable = disposables
        val eventMessages = messages
        if (eventMessages.size > 0) {
            disposable.add((Schedulers.newThread()).scheduleDirect(Runnable {
                val position = LectureMessageHelper.MessageUtils.findIndexById(eventMessages, messageId)
                if (-1 == position) return@Runnable
                val message = eventMessages[position]
                activity?.takeIf { !it.isDestroyed }?.apply {
                    runOnUiThread(Runnable { this@LectureMessageHelper.notifyMessageRemoved(message, position) })
                }
            }))
        }
    }

    /**
     * The message is parsed from the same "meassge" key; after the lecture and null checks,
     * dispatchMessage does the position work.
     */
    private fun onMessageSentReceived(messageBundle: Bundle?) {
        val lectureId = messageBundle?.getInt("lecture_id", -1) ?: -1
        val eventMessage = messageBundle?.run { GsonKit.jsonToBean<IMMessage>(messageBundle.getString("meassge"), IMMessage::class.java) }

        if (getLectureId() != lectureId) {
            return
        }

        if (null == eventMessage) {
            return
        }

        dispatchMessage(eventMessage)
    }


    private fun onOptionReceived(optionBundle: Bundle?) {
        val lectureId = optionBundle?.getInt("lecture_id", -1) ?: -1
        // The option is read as a Parcelable and unwrapped with Parceler, so the sender must have
        // wrapped it with Parcels.wrap under "set_option".
        val option = optionBundle?.run { org.parceler.Parcels.unwrap(optionBundle.getParcelable<Parcelable>("set_option")) as Option? }

        if (getLectureId() != lectureId) {
            return
        }

        if (null == option) {
            return
        }

        notifyOptionSet(option)
    }

    private fun onMediaVisibilityReceived(visibilityBundle: Bundle?) {
        if (null == visibilityBundle) {
            return
        }

        val lectureId = visibilityBundle.getInt("lecture_id", -1)
        // A bundle without "media_show_hide" reports the media as hidden.
        val visible = visibilityBundle.getBoolean("media_show_hide", false)
        if (getLectureId() != lectureId) {
            return
        }
        notifyMediaVisibilityChanged(visible)
    }

    /**
     * Unlike onMessageReceived, no search is done and the lecture id is not stamped; the parsed
     * message goes straight to onMessageSent with fromMessageEvent true.
     */
    private fun onMessageAppendedReceived(messageBundle: Bundle?) {
        val lectureId = messageBundle?.getInt("lecture_id", -1) ?: -1
        val eventMessage = messageBundle?.run { GsonKit.jsonToBean<IMMessage>(messageBundle.getString("meassge"), IMMessage::class.java) }

        if (getLectureId() != lectureId) {
            return
        }

        if (null == eventMessage) {
            return
        }

        notifyMessageSent(eventMessage, true)
    }

    /**
     * A matching seek request is reported to listeners as recording true.
     */
    private fun onSeekRequested(lectureId: Int) {
        if (getLectureId() != lectureId) {
            return
        }
        notifyRecording(true)
    }

    private fun onRecordVolumeReceived(volumeBundle: Bundle?) {
        val lectureId = volumeBundle?.getInt("lecture_id", -1) ?: -1
        // A missing volume is forwarded as -1 rather than filtered out.
        val volume = volumeBundle?.getInt("record_volume", -1) ?: -1
        if (getLectureId() != lectureId) {
            return
        }
        notifyRecordVolume(volume)
    }

    private fun onLectureResetReceived(resetBundle: Bundle?) {
        val lectureId = resetBundle?.getInt("lecture_id", -1) ?: -1
        if (getLectureId() != lectureId) {
            return
        }
        notifyLectureReset()
    }

    private fun onRecordStartedReceived(recordBundle: Bundle?) {
        val lectureId = recordBundle?.getInt("lecture_id", -1) ?: -1
        if (getLectureId() != lectureId) {
            return
        }
        // Start and stop events share onRecordState and differ only in the Boolean.
        notifyRecordState(true)
    }

    private fun onRecordStoppedReceived(recordBundle: Bundle?) {
        val lectureId = recordBundle?.getInt("lecture_id", -1) ?: -1
        if (getLectureId() != lectureId) {
            return
        }
        notifyRecordState(false)
    }

    //点赞取消
    private fun onLikeMessageReceived(likeBundle: Bundle?) {
        val isLike = likeBundle?.getBoolean("msg_like", false) ?: false
        // lecture_id is read as a Long here, so it matches only when the sender stored a Long;
        // Bundle returns the given default of -1 for a key stored as another type.
        val lectureId = likeBundle?.getLong("lecture_id", -1) ?: -1L
        val messageId = likeBundle?.getLong("message_id", -1) ?: -1L
        val accountId = likeBundle?.getLong("msg_account_id", -1) ?: -1L
        if (getLectureId().toLong() != lectureId) {
            return
        }
        // Message and account ids are narrowed to Int with toInt before searching and notifying.
        val id = messageId.toInt()
        val disposable = disposables
        val eventMessages = this@LectureMessageHelper.messages
        // With an empty list, listeners still get the like state and account, with position -1 and
        // a null message.
        if (eventMessages.size <= 0) {
            activity?.takeIf { !it.isDestroyed }?.run {
                runOnUiThread(Runnable {
                    this@LectureMessageHelper.notifyMessageAtPositionFlagIndex(-1, null, accountId.toInt(), isLike)
                })
            }
            return
        }

        // Background search by id as in the danmaku handler; a missing id gives position -1 and a
        // null message.
        disposable.add((Schedulers.newThread()).scheduleDirect(Runnable {
            val position = LectureMessageHelper.MessageUtils.findIndexById(eventMessages, id)
            val message = if (-1 == position) null else eventMessages[position]
            activity?.takeIf { !it.isDestroyed }?.apply {
                runOnUiThread(Runnable { this@LectureMessageHelper.notifyMessageAtPositionFlagIndex(position, message, accountId.toInt(), isLike) })
            }
        }))
    }

    //改变消息flag未收藏或被收藏
    private fun onMarkMessageReceived(markBundle: Bundle?) {
        // No lecture id is read, so a mark event reaches listeners whatever lecture it came from.
        val messageId = markBundle?.getLong("message_id", -1) ?: -1L
        val isMark = markBundle?.getBoolean("msg_mark", false) ?: false

        val id = messageId.toInt()
        val disposable = disposables
        val eventMessages = this@LectureMessageHelper.messages
        if (eventMessages.size <= 0) {
            activity?.takeIf { !it.isDestroyed }?.run { runOnUiThread(Runnable { this@LectureMessageHelper.notifyMessageChangedFlagIndex(-1, null, isMark) }) }
            return
        }

        // Example: ids [4, 8] and message_id 8 give onMessageChangedFlag(1, message 8, isMark).
        disposable.add((Schedulers.newThread()).scheduleDirect(Runnable {
            val position = LectureMessageHelper.MessageUtils.findIndexById(eventMessages, id)
            val message = if (-1 == position) null else eventMessages[position]
            activity?.takeIf { !it.isDestroyed }?.apply {
                runOnUiThread(Runnable { this@LectureMessageHelper.notifyMessageChangedFlagIndex(position, message, isMark) })
            }
        }))
    }


    //选项点击
    private fun onChoiceOptionReceived(markBundle: Bundle?) {
        // The Int under "msg_choice_option_id" reaches listeners as agreeOptionId, and the value
        // under "msg_account_id" reaches them as optionId.
        val optionId = markBundle?.getInt("msg_choice_option_id", -1) ?: -1
        // Listeners get the account id from "msg_account_id" as accountId and the Int from
        // "msg_choice_option_id" as agreeOptionId, along with the found position and message.
        val lectureId = markBundle?.getLong("lecture_id", -1) ?: -1L
        val messageId = markBundle?.getLong("message_id", -1) ?: -1L
        val accountId = markBundle?.getLong("msg_account_id", -1) ?: -1L

        if (getLectureId().toLong() != lectureId) {
            return
        }
        val id = messageId.toInt()
        val disposable = disposables
        val eventMessages = this@LectureMessageHelper.messages
        if (eventMessages.size <= 0) {
            activity?.takeIf { !it.isDestroyed }?.run {
                runOnUiThread(Runnable { this@LectureMessageHelper.notifyMessageAtPositionIndex(-1, null, accountId.toInt(), optionId) })
            }
            return
        }

        // Search and callback follow the like handler; position -1 with a null message means the
        // id is not in the list.
        disposable.add((Schedulers.newThread()).scheduleDirect(Runnable {
            val position = LectureMessageHelper.MessageUtils.findIndexById(eventMessages, id)
            val message = if (-1 == position) null else eventMessages[position]
            activity?.takeIf { !it.isDestroyed }?.apply {
                runOnUiThread(Runnable { this@LectureMessageHelper.notifyMessageAtPositionIndex(position, message, accountId.toInt(), optionId) })
            }
        }))
    }

    /**
     * 发布通知给其它想要接受的地方
     */
    private fun dispatchMessage(message: IMMessage) {
        // Finds the stored entry with the same timestamp and reports an addition or removal there;
        // with an empty list or no timestamp match, nothing is reported and nothing is forwarded.
        val timestamp = message.getTimestamp()
        val disposable = disposables
        val eventMessages = this@LectureMessageHelper.messages
        if (eventMessages.size > 0) {
            disposable.add((Schedulers.newThread()).scheduleDirect(Runnable {
                val findMessagePosition = LectureMessageHelper.MessageUtils.findIndexByTimestamp(eventMessages, timestamp)
                if (-1 == findMessagePosition) {
                    return@Runnable
                }
                val oldMessage = eventMessages[findMessagePosition]
                // Status 259 is reported as added with no duplicate-id check and is not forwarded
                // on the bus; every other status goes through the id checks below and is then
                // forwarded by postMessageEvent.
                if (message.getMsgStatus() == 259) {
                    activity?.takeIf { !it.isDestroyed }?.apply {
                        runOnUiThread(Runnable {
                            this@LectureMessageHelper.notifyMessageAdded(message, findMessagePosition)
                        })
                    }
                } else {
                    // A positive id already in the list gets no callback but is still forwarded.
                    if (message.getId() > 0) {
                        if (-1 == findIndexByIdInstance(message.getId())) {
                            activity?.takeIf { !it.isDestroyed }?.apply {
                                runOnUiThread(Runnable {
                                    this@LectureMessageHelper.notifyMessageAdded(message, findMessagePosition)
                                })
                            }
                        }
                    } else {
                        activity?.takeIf { !it.isDestroyed }?.apply {
                            runOnUiThread(Runnable {
                                this@LectureMessageHelper.notifyMessageRemoved(oldMessage, findMessagePosition)
                            })
                        }
                    }
                    // 事件外部转发
                    postMessageEvent(message)
                }
            }))
        }
    }

    /**
     * Posts the message under index 34, which handleEvent does not handle, so only other
     * subscribers on the bus get it; the lecture id written is this helper's.
     */
    private fun postMessageEvent(message: IMMessage) {
        val messageBundle = Bundle()
        messageBundle.putInt("lecture_id", getLectureId())
        messageBundle.putString("meassge", GsonKit.objectToJson(message))
        EventBus.getDefault().post(TaggedValueBox(34, messageBundle))
    }

    /**
     * Searches the helper's own list; used to skip messages whose id is already stored.
     */
    private fun findIndexByIdInstance(id: Int): Int {
        return LectureMessageHelper.MessageUtils.findIndexById(messages, id)
    }

    /**
     * Each notify method loops over the whole listener set; all of them are called either from
     * onEvent on the main thread or from runOnUiThread.
     */
    private fun notifyDiscuss(discuss: DiscussMsg) {
        for (listener in listeners) {
            listener.onDiscuss(discuss)
        }
    }

    private fun notifyInputting(nickName: String?) {
        for (listener in listeners) {
            listener.onInputting(nickName)
        }
    }

    /**
     * Every call shown here passes true for fromMessageEvent.
     */
    private fun notifyMessageSent(sentMessage: IMMessage, fromMessageEvent: Boolean) {
        for (listener in listeners) {
            listener.onMessageSent(sentMessage, fromMessageEvent)
        }
    }

    private fun notifyMessageRemoved(message: IMMessage?, position: Int) {
        for (listener in listeners) {
            listener.onMessageRemoved(message, position)
        }
    }

    private fun notifyMessageAdded(message: IMMessage, position: Int) {
        for (listener in listeners) {
            listener.onMessageAdded(message, position)
        }
    }

    private fun notifyOptionSet(option: Option) {
        for (listener in listeners) {
            listener.onOptionSet(option)
        }
    }

    /**
     * Position is -1 and message is null when the id was not found or the list was empty.
     */
    private fun notifyMessageAtPositionFlagIndex(position: Int, message: IMMessage?, accountId: Int, isLike: Boolean) {
        for (listener in listeners) {
            listener.onMessageAtPositionFlag(position, message, accountId, isLike)
        }
    }

    /**
     * accountId and agreeOptionId come from the choice handler's bundle keys.
     */
    private fun notifyMessageAtPositionIndex(position: Int, message: IMMessage?, accountId: Int, agreeOptionId: Int) {
        for (listener in listeners) {
            listener.onMessageAtPosition(position, message, accountId, agreeOptionId)
        }
    }

    private fun notifyMessageChangedFlagIndex(position: Int, message: IMMessage?, isMark: Boolean) {
        for (listener in listeners) {
            listener.onMessageChangedFlag(position, message, isMark)
        }
    }

    /**
     * danmakuId is passed through even when no message was found, so listeners can still tell
     * which id was asked for.
     */
    private fun notifyMessageUpdatedIndex(danmakuId: Int, position: Int, message: IMMessage?) {
        for (listener in listeners) {
            listener.onMessageUpdated(danmakuId, position, message)
        }
    }

    private fun notifyMediaVisibilityChanged(visible: Boolean) {
        for (listener in listeners) {
            listener.onMediaVisibilityChanged(visible)
        }
    }

    private fun notifyRecording(recording: Boolean) {
        for (listener in listeners) {
            listener.onRecording(recording)
        }
    }

    private fun notifyRecordState(recording: Boolean) {
        for (listener in listeners) {
            listener.onRecordState(recording)
        }
    }

    private fun notifyRecordVolume(volume: Int) {
        for (listener in listeners) {
            listener.onRecordVolume(volume)
        }
    }

    private fun notifyMessageCountChanged(type: Int) {
        for (listener in listeners) {
            listener.onMessageCountChanged(type)
        }
    }

    private fun notifyPopularChanged(popular: Int) {
        for (listener in listeners) {
            listener.onPopularChanged(popular)
        }
    }

    private fun notifyLectureReset() {
        for (listener in listeners) {
            listener.onLectureReset()
        }
    }

    private fun notifyVisitor(visitor: MsgPromotionModel) {
        for (listener in listeners) {
            listener.onVisitor(visitor)
        }
    }

    private fun notifyOpenPromotionList(openPromotionList: MsgPromotionModel) {
        for (listener in listeners) {
            listener.onOpenPromotionList(openPromotionList)
        }
    }

    private fun notifyPurchase(purchase: MsgPromotionModel) {
        for (listener in listeners) {
            listener.onPurchase(purchase)
        }
    }

    private fun notifySubscribe(subscribe: MsgPromotionModel) {
        for (listener in listeners) {
            listener.onSubscribe(subscribe)
        }
    }

    private fun notifyFakeText(fakeModel: MsgPromotionModel) {
        for (listener in listeners) {
            listener.onFakeText(fakeModel)
        }
    }

    private fun notifyLike(like: MsgPromotionModel) {
        for (listener in listeners) {
            listener.onLike(like)
        }
    }

    private fun notifyCoupon(coupon: MsgPromotionModel) {
        for (listener in listeners) {
            listener.onCoupon(coupon)
        }
    }

    /**
     * Static helpers: list searches used by the background searches, and senders that post
     * synthetic promotion events through the same bus.
     */
    companion object MessageUtils {
        /**
         * Searches from the end, so the last match wins and -1 means none or an empty list.
         * Example: timestamps [1.0, 2.0, 2.0] and 2.0 return 2; the comparison is exact Double
         * equality.
         */
        fun findIndexByTimestamp(messages: List<IMMessage>, timestamp: Double): Int {
            val size = messages.size
            for (i in (size - 1) downTo 0) {
                val find = messages[i]
                if (find.timestamp == timestamp) {
                    return i
                }
            }
            return -1
        }

        /**
         * Same backwards search by id. Example: ids [5, 6, 5] and 5 return 2; an empty list
         * returns -1.
         */
        fun findIndexById(messages: List<IMMessage>, id: Int): Int {
            val size = messages.size
            for (i in (size - 1) downTo 0) {
                if (messages[i].id == id) {
                    return i
                }
            }
            return -1
        }

        /**
         * Posts a local promotion notice that comes back through index 65 to onFakeTextReceived
         * and then onFakeText for helpers of the same lecture. The default fakeIconId is a random
         * value from 0 to 998.
         */
        fun sendFakeText(
            lectureId: Int,
            content: String,
            fakeName: String = "示例小秘书",
            fakeIconId: Int = kotlin.random.Random.nextInt(0, 999),
            fakeAvatar: String? = null,
            defaultFakeIcon: Int = R.drawable.ic_avatar_default_live_class
        ) {
            // The fake icon id takes the user-id slot of the model, with the given name and
            // avatar.
            val fakeModel = MsgPromotionModel(
                "local_fake_tips", MsgPromotionModel.Body(content),
                MsgPromotionModel.User(fakeIconId, fakeName, fakeAvatar),
                "PROMOTION_NOTICE_MESSAGE", null)
            val bundle = Bundle()
            bundle.putInt("lecture_id", lectureId)
            bundle.putParcelable("key_fake_text", fakeModel)
            EventBus.getDefault().post(TaggedValueBox(65, bundle))
        }

        /**
         * Builds a purchase notice from the account's id, nickname and avatar and posts it on
         * index 43, the index onPurchaseReceived handles.
         */
        fun sendPurchase(
            lectureId: Int,
            content: String = "刚刚抢到了好课",
            model: BaseAccountModel,
            defaultFakeIcon: Int = R.drawable.ic_avatar_default_live_class
        ) {
            val msgModel = MsgPromotionModel(
                "purchase",
                MsgPromotionModel.Body(content),
                MsgPromotionModel.User(model.id, model.nickname, model.avatar_url),
                "PROMOTION_NOTICE_MESSAGE", null)
            val bundle = Bundle()
            bundle.putInt("lecture_id", lectureId)
            bundle.putParcelable("msg_purchase", msgModel)
            EventBus.getDefault().post(TaggedValueBox(43, bundle))
        }

        /**
         * A visitor notice for an account shown as entering the room; it reaches the listeners of
         * this lecture as onVisitor, like a real visitor does.
         */
        fun postFakeVisitor(
            lectureId: Int,
            content: String = "进入直播课",
            account: BaseAccountModel
        ) {
            // The body is the nickname followed directly by content, with no separator between
            // them.
            val msgModel = MsgPromotionModel(
                "visitor",
                MsgPromotionModel.Body("${account.nickname}$content"),
                MsgPromotionModel.User(account.id, account.nickname, account.avatar_url),
                "PROMOTION_NOTICE_MESSAGE", null)
            val bundle = Bundle()
            bundle.putInt("lecture_id", lectureId)
            bundle.putParcelable("msg_visitor", msgModel)
            // Index 41 with key "msg_visitor" is the pair onVisitorReceived reads.
            EventBus.getDefault().post(TaggedValueBox(41, bundle))
        }

    }


    /**
     * No-op implementation of every callback so users override only what they need; addListener
     * and removeListener accept only this type, though the set stores Listener.
     */
    open class DefaultListener : Listener {
        override fun onDiscuss(discuss: DiscussMsg) {}

        override fun onInputting(nickName: String?) {}

        override fun onLectureReset() {}

        override fun onMessageSent(sentMessage: IMMessage, fromMessageEvent: Boolean) {}

        override fun onMessageRemoved(message: IMMessage?, position: Int) {}

        override fun onMessageAdded(message: IMMessage, position: Int) {}

        override fun onOptionSet(option: Option) {}

        override fun onRecording(recording: Boolean) {}

        override fun onMediaVisibilityChanged(visible: Boolean) {}

        override fun onRecordVolume(volume: Int) {}

        override fun onRecordState(recording: Boolean) {}

        override fun onPopularChanged(popular: Int) {}

        //收藏
        override fun onMessageChangedFlag(position: Int, message: IMMessage?, isMark: Boolean) {}

        //点赞
        override fun onMessageAtPositionFlag(position: Int, message: IMMessage?, accountId: Int, isLike: Boolean) {}

        //选项点击
        override fun onMessageAtPosition(position: Int, message: IMMessage?, accountId: Int, agreeOptionId: Int) {}

        //其他信息
        override fun onMessageUpdated(danmakuId: Int, position: Int, message: IMMessage?) {}

        override fun onVisitor(visitor: MsgPromotionModel) {}

        override fun onOpenPromotionList(openPromotionList: MsgPromotionModel) {}

        override fun onMessageCountChanged(type: Int) {}

        override fun onPurchase(purchase: MsgPromotionModel) {}

        override fun onSubscribe(subscribe: MsgPromotionModel) {}

        override fun onFakeText(fakeModel: MsgPromotionModel) {}

        override fun onLike(like: MsgPromotionModel) {}

        override fun onCoupon(coupon: MsgPromotionModel) {}
    }

    /**
     * Callback contract for lecture events; the helper calls these only on the main thread, and a
     * position of -1 with a null message means no stored entry matched.
     */
    internal interface Listener {

        fun onDiscuss(discuss: DiscussMsg)

        fun onOptionSet(option: Option)

        fun onInputting(nickName: String?)

        fun onLectureReset()

        fun onMediaVisibilityChanged(visible: Boolean)

        fun onMessageSent(sentMessage: IMMessage, fromMessageEvent: Boolean)

        fun onMessageRemoved(message: IMMessage?, position: Int)

        fun onMessageAdded(message: IMMessage, position: Int)

        fun onRecording(recording: Boolean)

        fun onRecordState(recording: Boolean)

        fun onRecordVolume(volume: Int)

        fun onPopularChanged(popular: Int)

        //收藏
        fun onMessageChangedFlag(position: Int, message: IMMessage?, isMark: Boolean)

        //点赞
        fun onMessageAtPositionFlag(position: Int, message: IMMessage?, accountId: Int, isLike: Boolean)

        //选项点击
        fun onMessageAtPosition(position: Int, message: IMMessage?, accountId: Int, agreeOptionId: Int)

        //其他信息
        fun onMessageUpdated(danmakuId: Int, position: Int, message: IMMessage?)

        fun onVisitor(visitor: MsgPromotionModel)

        fun onOpenPromotionList(openPromotionList: MsgPromotionModel)

        fun onMessageCountChanged(type: Int)

        fun onPurchase(purchase: MsgPromotionModel)

        fun onSubscribe(subscribe: MsgPromotionModel)

        fun onFakeText(fakeModel: MsgPromotionModel)

        fun onCoupon(coupon: MsgPromotionModel)

        fun onLike(like: MsgPromotionModel)
    }
}
