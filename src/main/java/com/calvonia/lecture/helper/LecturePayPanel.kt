/*
 * Drives the purchase bar at the bottom of a lecture screen: it shows or hides a single-lecture
 * buy row, the channel price, a limited-time promotional price and a coupon-adjusted price, and
 * sends taps to LecturePresenter as purchase or password requests. bindViews must run first, since
 * it looks up the views and registers with EventBus. bindLecture stores the LectureInfoModel that
 * every other method reads and rebuilds the labels, and unbind unregisters and stops the
 * countdown. A promotion deadline is watched by an RxJava timer that, when it fires, clears
 * promoActive and redraws the price, reapplying any stored coupon. EventBus payment and update
 * events whose id matches the bound lecture, channel or live room make the presenter reload the
 * lecture.
 */
package com.calvonia.lecture.helper

import android.annotation.SuppressLint
import android.util.TypedValue
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.calvonia.MTA
import com.calvonia.R
import com.calvonia.base.activity.BaseActivity
import com.calvonia.base.event.TaggedValueSlot
import com.calvonia.base.model.BaseDiscountModel
import com.calvonia.lecture.model.LectureInfoModel
import com.calvonia.util.lectureId
import com.calvonia.util.isAuthor
import com.calvonia.util.isChannelAccessGranted
import com.calvonia.util.isDefaultLecture
import com.calvonia.util.isLectureAccessGranted
import com.calvonia.util.isListener
import com.calvonia.util.isLiveroomVip
import com.calvonia.util.isManager
import com.calvonia.util.isOpenChannel
import com.calvonia.util.isPasswordLecture
import com.calvonia.util.isPayLecture
import com.util.string.PriceFormatter

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.Flowable
import io.reactivex.disposables.Disposable

import java.util.concurrent.TimeUnit

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Every view access uses safe calls, so calls made before bindViews update no views.
 */
class LecturePayPanel(
        private val mContext: BaseActivity,
        private val rootView: View,
        private val mPresenter: LecturePresenter
) : View.OnClickListener {

    /**
     * Looked up from rootView in bindViews; an id missing from the layout leaves its field null,
     * and updates to that view are then skipped.
     */
    private var bottomLayout: View? = null
    private var bottomDivider: View? = null
    private var bottomButton: TextView? = null
    private var priceText: TextView? = null
    private var oneLayout: RelativeLayout? = null
    private var onePayInfo: TextView? = null

    private var payChannelLayout: LinearLayout? = null

    /**
     * Set only by bindLecture; while null, applyCoupon returns early, taps on the pay-channel bar
     * do nothing and every event handler ignores its event.
     */
    private var lectureInfo: LectureInfoModel? = null
    /**
     * Cleared on each bindLecture so a new lecture does not inherit it; the countdown reapplies it
     * once a promotion expires.
     */
    private var coupon: BaseDiscountModel? = null

    // A promotional price is active
    private var promoActive = false
    // Promotional deadline countdown
    private var disposable: Disposable? = null

    /**
     * Must be paired with unbind, because the default EventBus keeps this panel registered until
     * it is unregistered.
     */
    fun bindViews() {
        EventBus.getDefault().register(this)

        bottomLayout = rootView.findViewById(R.id.bottomLayout)
        bottomDivider = rootView.findViewById(R.id.bottomDivider)
        bottomButton = rootView.findViewById(R.id.bottomBtn)
        priceText = rootView.findViewById(R.id.price)
        oneLayout = rootView.findViewById(R.id.one_layout)
        onePayInfo = rootView.findViewById(R.id.one_pay_info)
        payChannelLayout = rootView.findViewById(R.id.ll_pay_channel)

        oneLayout?.setOnClickListener(this)
        payChannelLayout?.setOnClickListener(this)
    }

    /**
     * The countdown is cancelled and the coupon cleared before the early return, so a hidden panel
     * keeps no timer running.
     */
    fun bindLecture(lectureInfoModel: LectureInfoModel, isMyLecture: Boolean) {
        this.lectureInfo = lectureInfoModel
        cancelCountdown()
        this.coupon = null

        if (lectureInfoModel.isListener || isMyLecture || lectureInfoModel.isManager || lectureInfoModel.isDefaultLecture) {
            rootView.visibility = View.GONE
            return
        }

        rootView.visibility = View.VISIBLE

        // Runs before the price updates, so for a lecture in a channel updatePromoPrice and
        // updatePriceLabels can overwrite the button text it sets.
        updateBuyLabels()

        val lecture = lectureInfoModel.lecture

        // 密码课：当前用户不是主播 => 不展示价格、按钮文案为：输入密码
        if ("password_lecture" == lecture.lecture_type && !lectureInfoModel.isAuthor) {
            priceText?.visibility = View.GONE
            bottomButton?.text = "输入密码"
            // The dimension is already resolved to pixels, so it is applied with COMPLEX_UNIT_PX
            // to avoid scaling it a second time.
            var textSize = mContext.resources.getDimension(R.dimen.text_size_16)
            bottomButton?.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
        } else {
            updatePromoPrice()
            updatePriceLabels()
        }
    }

    /**
     * Prices are whole units divided by 100, e.g. a promo price of 1990 with a coupon of 500 shows
     * 19.9 crossed against 14.9.
     */
    fun applyCoupon(coupon: BaseDiscountModel) {
        // The elvis default makes an unbound panel return here too, the same as a password
        // lecture.
        if (lectureInfo?.isPasswordLecture ?: true) {
            return
        }

        this.coupon = coupon

        val couponPrice = coupon.price
        val channel = this.lectureInfo?.channel ?: return

        priceText?.visibility = View.VISIBLE
        val textSize = mContext.resources.getDimension(R.dimen.text_size_12)
        bottomButton?.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)

        var originPrice = 0.0
        var discountPrice = 0.0
        val promo = channel.promoprice

        // deadline_timestamp is in seconds and is scaled by 1000 to compare with
        // currentTimeMillis; an expired, disabled or negative promotion falls back to
        // channel.money.
        if (promo != null && promo.isEnabled && promo.price >= 0 &&
                promo.deadline_timestamp * 1000 > System.currentTimeMillis()) {
            originPrice = promo.price / 100.0
            discountPrice = promo.price / 100.0 - couponPrice / 100.0
        } else {
            originPrice = channel.money / 100.0
            discountPrice = channel.money / 100.0 - couponPrice / 100.0
        }

        // A coupon larger than the price, e.g. 3000 against 1990, would give -10.1; it is clamped
        // to 0.0 here.
        discountPrice = if (discountPrice > 0) discountPrice else 0.0
        var discountTitle = "券后价 ${mContext.getString(R.string.rmb_short, discountPrice)}"
        var originTitle = mContext.getString(R.string.rmb_short, originPrice)
        priceText?.text = PriceFormatter.format(discountTitle, originTitle, 2)
        bottomButton?.text = "购买专栏"
    }

    /**
     * A tap on one_layout always buys the single lecture; taps on the pay-channel bar are routed
     * by lecture kind.
     */
    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.one_layout -> mPresenter.buyLecture(false)
            R.id.ll_pay_channel -> {
                val lectureInfo = lectureInfo
                if (lectureInfo != null) {
                    when {
                        // 密码课
                        lectureInfo.lecture.lecture_type == "password_lecture" -> mPresenter.requestPassword()

                        // 不属于任何专栏 => 购买课程
                        lectureInfo.channel == null && !lectureInfo.isLectureAccessGranted -> mPresenter.buyLecture(false)

                        else -> {
                            // The two checks are exclusive, so exactly one buyLecture call is
                            // made: true for a closed channel, false for an open one.
                            if (!lectureInfo.isOpenChannel) {
                                mPresenter.buyLecture(true)
                            }
                            if (lectureInfo.isOpenChannel) {
                                mPresenter.buyLecture(false)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The single-lecture row shows only for a paid lecture that the user did not author;
     * lecture.money must be non-null here, since !! throws otherwise, and 990 would show as 9.9.
     */
    @SuppressLint("SetTextI18n")
    private fun updateBuyLabels() {
        // 购买单节课UI逻辑
        oneLayout?.let { oneLayout ->
                var visible = false

                // 是收费课程 & 当前用户不是该课程的主播 => 展示“购买单节课”
                if (("pay_lecture" == lectureInfo?.lecture?.lecture_type) && lectureInfo?.isAuthor == false) {
                    onePayInfo?.let {
                        it.text = "购买单节课 ${mContext.getString(R.string.rmb_short, lectureInfo?.lecture?.money!! / 100f)}"
                    }
                    visible = true
                }
                oneLayout.visibility = if (visible) View.VISIBLE else View.GONE
            }

        // A paid lecture that sits in an open channel or in no channel hides the row again and
        // puts the lecture price on the main button instead.
        lectureInfo?.let {
            // 收费课程 & (开放专栏 | 不属于任何专栏) => 购买课程
            if ((it.isOpenChannel && it.isPayLecture) ||
                    (it.channel == null) && it.isPayLecture) {
                oneLayout?.visibility = View.GONE
                bottomButton?.text = "购买课程  ${mContext.getString(R.string.rmb_short, it.lecture.money!! / 100f)}"
            }
        }
    }

    /**
     * Sets promoActive, which updatePriceLabels reads right after, so it must run first in
     * bindLecture.
     */
    private fun updatePromoPrice() {
        val lectureInfo = lectureInfo ?: return

        // 不属于任何专栏
        val channel = lectureInfo.channel ?: return

        // 非管理员、非直播间VIP且已有专栏权限 => 不展示限时特价
        if (!lectureInfo.role.isIs_manager && !lectureInfo.role.isIs_liveroom_vip && lectureInfo.isChannelAccessGranted) {
            promoActive = false
            return
        }

        // 不存在促销价
        val promoPrice = channel.promoprice
        if (promoPrice == null || !promoPrice.isEnabled || promoPrice.price < 0 ||
                promoPrice.deadline_timestamp * 1000 <= System.currentTimeMillis()) {
            promoActive = false
            return
        }

        promoActive = true
        val price = mContext.getString(R.string.rmb_short, promoPrice.price / 100.0)
        priceText?.text = "限时特价 $price"
        priceText?.visibility = View.VISIBLE
        val textSize = mContext.resources.getDimension(R.dimen.text_size_12)
        bottomButton?.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
        bottomButton?.text = "购买专栏"

        // 倒计时
        if (!promoPrice.isDeadline_enabled) {
            return
        }
        // E.g. a deadline_timestamp of 1,000,060 s at a clock of 1,000,000,000 ms leaves 60,000
        // ms.
        val deadline = promoPrice.deadline_timestamp * 1000 - System.currentTimeMillis()
        // Checked again because the clock has moved on since the validity check above.
        if (deadline <= 0) {
            return
        }
        scheduleCountdown(deadline)
    }

    /**
     * Flowable.timer emits once after the delay, and observeOn moves the callback to the main
     * thread, where views may be changed; the earlier timer is cancelled first, so only one
     * countdown runs at a time.
     */
    private fun scheduleCountdown(deadline: Long) {
        cancelCountdown()

        disposable = Flowable.timer(deadline, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe{
            promoActive = false
            // With promoActive now false, updatePriceLabels can show the regular channel price;
            // applyCoupon checks the promotion against the clock itself.
            updatePriceLabels()

            val tempCoupon = coupon
            if (tempCoupon != null) {
                applyCoupon(tempCoupon)
            }
        }
    }

    /**
     * For a channel that needs no money, the price text is hidden; otherwise the full channel
     * price is shown on the button, unless a promotion is active or the user already has channel
     * access without being a manager or live-room VIP.
     */
    @SuppressLint("SetTextI18n")
    private fun updatePriceLabels() {
        val lectureInfo = lectureInfo ?: return
        val channel = lectureInfo.channel ?: return
        if (!channel.isNeed_money) {
            priceText?.visibility = View.GONE
            val textSize = mContext.resources.getDimension(R.dimen.text_size_16)
            bottomButton?.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
            return
        }

        // 限时特价中，或非管理员、非直播间VIP且已有专栏权限 => 不展示专栏原价
        if (promoActive || (!lectureInfo.isManager && !lectureInfo.isLiveroomVip && lectureInfo.isChannelAccessGranted)) return
        bottomButton?.text = "购买专栏 ${mContext.getString(R.string.rmb_short, channel.money / 100.0)}"
        priceText?.visibility = View.GONE
        val textSize = mContext.resources.getDimension(R.dimen.text_size_16)
        bottomButton?.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
    }

    /**
     * Stopping the timer here keeps a pending callback from updating views after the screen is
     * gone.
     */
    fun unbind() {
        EventBus.getDefault().unregister(this)

        cancelCountdown()
    }

    /**
     * The reference is kept after disposal; callers check isDisposed rather than null.
     */
    private fun cancelCountdown() {
        disposable?.let {
            if (!it.isDisposed) {
                it.dispose()
            }
        }
    }

    /**
     * Delivered on the main thread; the index selects the event kind, and the value is cast to
     * Int, which throws ClassCastException for any other type. Indices not listed are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: TaggedValueSlot<*>) {
        when (event.index) {
            272 -> onLecturePaid(event.value as Int)
            273 -> onChannelPaid(event.value as Int)
            274 -> onLiveroomPaid(event.value as Int)

            279 -> onChannelUpdated(event.value as Int)
            280 -> onLectureUpdated(event.value as Int)
            281 -> onLiveroomUpdated(event.value as Int)
        }
    }

    /**
     * Besides reloading, a paid lecture is reported to MTA.trackLectureBuyClick with the
     * "pay_lecture" tag.
     */
    private fun onLecturePaid(lectureId: Int) {
        if (lectureInfo?.lectureId != lectureId) {
            return
        }

        notifyPresenter()
        MTA.trackLectureBuyClick(mContext, lectureId, "pay_lecture")
    }

    private fun onChannelPaid(channelId: Int) {
        val channel = lectureInfo?.channel ?: return
        if (channel.id != channelId) {
            return
        }

        notifyPresenter()
        MTA.trackLectureBuyClick(mContext, lectureInfo!!.lectureId, "pay_channel")
    }

    /**
     * The bound model's liveroom is used without a null check, so it must be present.
     */
    private fun onLiveroomPaid(liveroomId: Int) {
        val lectureInfo = lectureInfo ?: return
        val liveroom = lectureInfo.liveroom
        if (liveroom.id != liveroomId) {
            return
        }

        notifyPresenter()
    }

    private fun onLectureUpdated(lectureId: Int) {
        if (lectureInfo?.lectureId != lectureId) {
            return
        }

        notifyPresenter()
    }

    private fun onChannelUpdated(channelId: Int) {
        val channel = lectureInfo?.channel ?: return
        if (channel.id != channelId) {
            return
        }

        notifyPresenter()
    }

    private fun onLiveroomUpdated(liveroomId: Int) {
        val lectureInfo = lectureInfo ?: return
        val liveroom = lectureInfo.liveroom
        if (liveroom.id != liveroomId) {
            return
        }

        notifyPresenter()
    }

    /**
     * Reloads by lecture id only, whichever lecture, channel or live-room event caused it.
     */
    private fun notifyPresenter() {
        lectureInfo?.lectureId?.let { mPresenter.loadLecture(it) }
    }
}
