/*
 * Drives the bottom purchase bar of a lecture detail screen. It shows either one action button or
 * a pair of lecture and channel buy buttons, fills them with prices converted from cents to yuan,
 * and sends taps back to the activity. Call bindViews once, then updateLectureInfo for each new
 * model, then applyLectureCoupon or applyChannelCoupon as coupons arrive. Timers that revert
 * limited-time prices are kept in one CompositeDisposable, which is cleared on new data or when
 * the view detaches. The companion builds a coupon pipeline: fetch, drop empty responses, flatten,
 * drop coupons whose threshold is above the price, then collect and sort, with lecture and channel
 * results zipped into a pair.
 */
package com.calvonia.lecture.helper

import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.calvonia.R
import com.calvonia.base.model.BaseDiscountModel
import com.calvonia.channel.model.ChannelInfoModel
import com.calvonia.lecture.activity.LectureDetailActivity
import com.calvonia.lecture.model.LectureInfoModel
import com.calvonia.network.ApiService
import com.calvonia.order.OrderPriceHelper
import com.calvonia.order.model.Coupon
import com.calvonia.order.model.CouponsModel
import com.calvonia.util.getLectureId
import com.calvonia.util.hasActiveLimitMoney
import com.calvonia.util.hasActivePromoPrice
import com.calvonia.util.hasChannel
import com.calvonia.util.isAuthor
import com.calvonia.util.isLecturer
import com.calvonia.util.isLecturerNotManager
import com.calvonia.util.isLockedForViewer
import com.calvonia.util.isManager
import com.calvonia.util.isOpenChannelType
import com.calvonia.util.isOpenLecture
import com.calvonia.util.isPasswordLecture
import com.calvonia.util.isPayChannel
import com.calvonia.util.isPayLecture
import com.calvonia.util.setVisibleOrGone
import com.util.string.PriceFormatter
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.Flowable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Function
import io.reactivex.functions.Predicate
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

/**
 * Drives the purchase / enter buttons at the bottom of the lecture detail page.
 */
class LectureBuyButtonHelper(private val activity: LectureDetailActivity, private val rootView: View) : View.OnClickListener {
    /**
     * The last non-null model given to updateLectureInfo; every branch check and price read in
     * this class goes through it.
     */
    private var lectureInfo: LectureInfoModel? = null
    private var singleButtonContainer: LinearLayout? = null
    private var doubleButtonContainer: LinearLayout? = null
    private var payChannelLayout: LinearLayout? = null
    private var payLectureLayout: LinearLayout? = null

    private var topSingleButton: TextView? = null
    private var bottomSingleButton: TextView? = null

    private var lecturePrice: TextView? = null
    private var channelPrice: TextView? = null
    private var lectureBuy: TextView? = null
    private var channelBuy: TextView? = null
    private var bottomDivider: View? = null

    /**
     * Written by showSingleButton and read by onClick; the initial "unKnow" matches no case there,
     * so a single-button tap does nothing until a branch has set it.
     */
    private var buttonType = "unKnow"
    /**
     * Holds the expiry timers; clear() cancels them but keeps the container usable for later
     * additions.
     */
    private var disposables: CompositeDisposable? = CompositeDisposable()

    /**
     * Stored so an expiry timer can re-apply the chosen coupon against the regular price once the
     * limited price ends.
     */
    private var lectureCoupon: BaseDiscountModel? = null
    private var channelCoupon: BaseDiscountModel? = null

    /**
     * Must run before updateLectureInfo; until then every view field is null and the safe calls
     * turn all updates into no-ops.
     */
    fun bindViews() {
        bottomDivider = rootView.findViewById(R.id.bottomDivider)
        channelBuy = rootView.findViewById(R.id.tv_channel_buy)
        channelPrice = rootView.findViewById(R.id.tv_channel_price)

        lectureBuy = rootView.findViewById(R.id.tv_lecture_buy)
        lecturePrice = rootView.findViewById(R.id.tv_lecture_price)

        payChannelLayout = rootView.findViewById(R.id.ll_pay_channel)
        payLectureLayout = rootView.findViewById(R.id.ll_pay_lecture)

        doubleButtonContainer = rootView.findViewById<LinearLayout>(R.id.ll_double_button_container).apply { setVisibleOrGone(false) }

        singleButtonContainer = rootView.findViewById(R.id.ll_single_button)

        topSingleButton = rootView.findViewById(R.id.tv_top_single_button)
        bottomSingleButton = rootView.findViewById(R.id.tv_bottom_single_button)
        bottomSingleButton?.setVisibleOrGone(false)

        payLectureLayout?.setOnClickListener(this)
        payChannelLayout?.setOnClickListener(this)
        singleButtonContainer?.setOnClickListener(this)
        // Clearing on detach cancels pending expiry timers, so none fire against a screen that is
        // gone.
        rootView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View?) {}
            override fun onViewDetachedFromWindow(v: View?) {
                disposables?.clear()
            }
        })
    }

    /**
     * A null model is ignored and the previous state stays. Clearing first cancels timers set up
     * for the previous model. The pair of buttons appears only for a lecture in a channel that is
     * not open-type, not a pay channel, not password-protected, and whose viewer is not the
     * author.
     */
    fun updateLectureInfo(lecture: LectureInfoModel?) {
        if (lecture == null) return
        this.lectureInfo = lecture
        disposables?.clear()
        if (hasChannel(lectureInfo) && !isOpenChannelType(lectureInfo) && !isPayChannel(lectureInfo) && !isAuthor(lecture) && !isPasswordLecture(lectureInfo)) {
            showDoubleButtons()
        } else {
            showSingleButton()
        }
    }

    private fun showDoubleButtons() {
        singleButtonContainer?.setVisibleOrGone(false)
        doubleButtonContainer?.setVisibleOrGone(true)

        // Limited-time lecture price; amounts are in cents, so a limit money of 990 is shown as
        // 9.9 through rmb_short.
        val limitInfo = lectureInfo?.lecture?.limit_money
        if (hasActiveLimitMoney(lectureInfo)) {//限时购买
            val lecturePriceStr = activity.getString(R.string.rmb_short, limitInfo!!.money / 100.0)
            lecturePrice?.text = lecturePriceStr
            lecturePrice?.setVisibility(View.VISIBLE)
            lectureBuy?.text = "抢购单节课"

            // expire_timestamp is in seconds and is scaled to milliseconds before the current time
            // is subtracted; an expiry 60 s ahead gives 60000.
            val leftDiff = limitInfo.expire_timestamp * 1000 - System.currentTimeMillis()
            // Passes the remaining milliseconds to the activity's handler as message 1001.
            activity.handler.sendMessage(activity.handler.obtainMessage(1001, leftDiff))

            // When the timer fires on the main thread, it re-checks the limit. If the limit is
            // still active it leaves the text alone; otherwise it restores the regular price, or
            // the stored coupon price if a coupon was applied.
            val disposable = Flowable.timer(leftDiff, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe {
                if (hasActiveLimitMoney(lectureInfo)) return@subscribe

                if (lectureCoupon == null) {
                    lecturePrice?.text = activity.getString(R.string.rmb_short, (lectureInfo?.lecture?.money ?: 0).toFloat() / 100.0)
                    lectureBuy?.text = if (hasChannel(lectureInfo)) "购买单节课" else "购买课程"
                } else {
                    applyLectureCoupon(lectureCoupon!!)
                }
            }
            disposables?.add(disposable)

        } else {
            lecturePrice?.text = activity.getString(R.string.rmb_short, (lectureInfo?.lecture?.money ?: 0).toFloat() / 100.0)
            lectureBuy?.text = if (hasChannel(lectureInfo)) "购买单节课" else "购买课程"
        }

        // The channel promo price gets a revert timer only when its deadline is enabled; without
        // one the promo text stays until the next update.
        val promoInfo = lectureInfo?.channel?.promoprice
        if (hasActivePromoPrice(lectureInfo)) {//限时优惠
            val channelPriceStr = activity.getString(R.string.rmb_short, promoInfo!!.price / 100.0)
            channelPrice?.text = channelPriceStr
            channelBuy?.text = "抢购专栏"

            if (promoInfo.isDeadline_enabled) {
                val leftDiff = promoInfo.deadline_timestamp * 1000 - System.currentTimeMillis()
                val disposable = Flowable.timer(leftDiff, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe {
                    if (hasActivePromoPrice(lectureInfo)) return@subscribe

                    if (channelCoupon == null) {
                        channelPrice?.text = activity.getString(R.string.rmb_short, (lectureInfo?.channel?.money ?: 0).toFloat() / 100.0)
                        channelBuy?.text = "购买专栏"
                    } else {
                        applyChannelCoupon(channelCoupon!!)
                    }
                }
                disposables?.add(disposable)
            }
        } else {
            channelPrice?.text = activity.getString(R.string.rmb_short, (lectureInfo?.channel?.money ?: 0).toFloat() / 100.0)
            channelBuy?.text = "购买专栏"
        }
    }

    /**
     * Branch order decides the outcome: password, then open lecture or author, then pay channel,
     * then pay lecture. If none match, buttonType and the button text keep their previous values.
     */
    private fun showSingleButton() {
        doubleButtonContainer?.setVisibleOrGone(false)
        singleButtonContainer?.setVisibleOrGone(true)

        when {
            isPasswordLecture(lectureInfo) -> {
                // The author of a password lecture goes straight to the classroom instead of being
                // asked for the password.
                if (lectureInfo?.let { isAuthor(it) } == true) {
                    buttonType = "classroom"
                    topSingleButton?.text = "进入课堂"
                } else {
                    buttonType = "password"
                    topSingleButton?.text = "输入密码"
                }
                bottomSingleButton?.setVisibleOrGone(false)
            }
            isOpenLecture(lectureInfo) || lectureInfo?.let { isAuthor(it) } == true -> {
                var topText = ""
                // Free sign-up is offered only for an open lecture that is locked for this viewer,
                // who also holds no manager or lecturer role. Everyone else here, including the
                // author of a non-open lecture, gets the classroom entry.
                if (isOpenLecture(lectureInfo) && isLockedForViewer(lectureInfo) && !isManager(lectureInfo) && !isLecturerNotManager(lectureInfo) && !isLecturer(lectureInfo)) {
                    topText = "免费报名"
                    buttonType = "subscribe"
                } else {
                    topText = "进入课堂"
                    buttonType = "classroom"
                }
                bottomSingleButton?.setVisibleOrGone(false)
                topSingleButton?.text = topText
            }
            isPayChannel(lectureInfo) -> {
                buttonType = "buyChannel"
                topSingleButton?.text = "购买专栏"
                bottomSingleButton?.setVisibleOrGone(false)
            }
            isPayLecture(lectureInfo) -> {
                val limitInfo = lectureInfo?.lecture?.limit_money

                if (hasActiveLimitMoney(lectureInfo)) {
                    val limitPrice = activity.getString(R.string.rmb_short, limitInfo!!.money / 100.0)
                    topSingleButton?.text = "立即抢购"

                    // Same seconds-to-milliseconds countdown as in the two-button layout; on
                    // expiry the single button falls back to the regular price or the stored
                    // coupon.
                    val leftDiff = limitInfo.expire_timestamp * 1000 - System.currentTimeMillis()
                    activity.handler.sendMessage(activity.handler.obtainMessage(1001, leftDiff))

                    val disposable = Flowable.timer(leftDiff, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe {
                        if (hasActiveLimitMoney(lectureInfo)) return@subscribe
                        if (lectureCoupon == null) {
                            topSingleButton?.text = "购买课程 ${activity.getString(R.string.rmb_short, (lectureInfo?.lecture?.money ?: 0).toFloat() / 100.0)}"
                            bottomSingleButton?.setVisibleOrGone(false)
                        } else {
                            applyLectureCoupon(lectureCoupon!!)
                        }
                    }
                    disposables?.add(disposable)
                } else {
                    topSingleButton?.text = "购买课程 ${activity.getString(R.string.rmb_short, (lectureInfo?.lecture?.money ?: 0).toFloat() / 100.0)}"
                    bottomSingleButton?.setVisibleOrGone(false)
                }
                // Set after both paths, so a tap reaches the lecture cashier whether or not a
                // limited price is showing.
                buttonType = "buyLecture"
            }
        }
    }

    /**
     * Skipped for open, author, password and pay-channel cases, where no lecture purchase button
     * is shown. Which layout to write into is decided by the single container's visibility, so
     * this must run after updateLectureInfo. The coupon is taken off the limit price when one is
     * active, otherwise off the regular price, with a floor of zero. For example, 1990 cents with
     * a 500-cent coupon gives 14.9 after the coupon and 19.9 as the listed price.
     */
    fun applyLectureCoupon(coupon: BaseDiscountModel) {
        if (isOpenLecture(lectureInfo) || lectureInfo?.let { isAuthor(it) } == true || isPasswordLecture(lectureInfo) || isPayChannel(lectureInfo)) return
        lectureCoupon = coupon

        val singleVisible = singleButtonContainer?.visibility == View.VISIBLE
        val couponPrice = coupon.price

        lectureInfo?.lecture?.let {

            var couponPriceStr = ""
            var lecturePriceStr = ""
            var buyTips = if (singleVisible) "购买课程" else "购买单节课"

            if (hasActiveLimitMoney(lectureInfo)) {
                val couponMoney = (it.limit_money!!.money / 100.0 - couponPrice / 100.0).coerceAtLeast(0.0)
                couponPriceStr = activity.getString(R.string.rmb_short, couponMoney)
                lecturePriceStr = activity.getString(R.string.rmb_short, it.limit_money!!.money / 100.0)
            } else {
                val couponMoney = (it.money / 100.0 - couponPrice / 100.0).coerceAtLeast(0.0)
                couponPriceStr = activity.getString(R.string.rmb_short, couponMoney)
                lecturePriceStr = activity.getString(R.string.rmb_short, it.money / 100.0)
            }

            val priceTips = "券后价 $couponPriceStr"
            // In the single layout the top button carries the formatted coupon and list price,
            // while the bottom button, made visible here, carries the buy label.
            if (singleVisible) {
                bottomSingleButton?.setVisibleOrGone(true)
                topSingleButton?.text = PriceFormatter.format(priceTips, lecturePriceStr, 2, ContextCompat.getColor(activity, R.color.lecture_price_weaken_text_color))
                bottomSingleButton?.text = buyTips
            } else {
                lecturePrice?.text = PriceFormatter.format(priceTips, lecturePriceStr, 2, ContextCompat.getColor(activity, R.color.classroom_second_text_color))
                lectureBuy?.text = buyTips
                lecturePrice?.setVisibleOrGone(true)
                lectureBuy?.setVisibleOrGone(true)
            }
        }
    }

    /**
     * Skipped for open-type channels, authors, password lectures and lectures without a channel.
     * The coupon is subtracted in cents before dividing, and negatives are clamped afterwards: a
     * promo of 4900 with a 5000 coupon gives -1.0, which becomes 0.0. It writes to the channel
     * views without checking which layout is visible.
     */
    fun applyChannelCoupon(coupon: BaseDiscountModel) {
        if (isOpenChannelType(lectureInfo) || lectureInfo?.let { isAuthor(it) } == true || isPasswordLecture(lectureInfo) || !hasChannel(lectureInfo)) return
        channelCoupon = coupon

        val couponPrice = coupon.price
        lectureInfo?.channel?.let { channelInfo ->

            var couponMoney = 0.0
            var couponPriceStr = ""
            var lecturePriceStr = ""

            if (hasActivePromoPrice(lectureInfo)) {
                val promoprice = channelInfo.promoprice!!
                couponMoney = (promoprice.price - couponPrice) / 100.0
                lecturePriceStr = activity.getString(R.string.rmb_short, channelInfo.promoprice?.price!! / 100.0)

            } else {
                couponMoney = (channelInfo.money - couponPrice) / 100.0
                lecturePriceStr = activity.getString(R.string.rmb_short, channelInfo.money / 100.0)
            }
            couponMoney = if (couponMoney <= 0) 0.0 else couponMoney
            couponPriceStr = activity.getString(R.string.rmb_short, couponMoney)

            val priceTips = "券后价 $couponPriceStr"

            channelPrice?.text = PriceFormatter.format(priceTips, lecturePriceStr, 2, ContextCompat.getColor(activity, R.color.lecture_price_weaken_text_color))
            channelBuy?.text = "购买专栏"
        }
    }

    /**
     * The pay layouts go to the cashier with true for the channel and false for the lecture. The
     * single button dispatches on buttonType; password opens the activity's password dialog with
     * request value 4097.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.ll_pay_lecture -> activity.goCashier(false)
            R.id.ll_pay_channel -> activity.goCashier(true)
            R.id.ll_single_button -> {
                when (buttonType) {
                    "password" -> activity.showPasswordDialog(4097)
                    "buyChannel" -> activity.goCashier(true)
                    "subscribe" -> activity.showSubscribeLectureDialog()
                    "classroom" -> activity.goClassroom()
                    "buyLecture" -> activity.goCashier(false)
                }
            }
        }
    }

    /**
     * Writes the regular lecture price, without any coupon or limited price, into whichever layout
     * is currently visible.
     */
    fun refreshPriceText() {
        if (singleButtonContainer?.visibility == View.VISIBLE) {
            topSingleButton?.text = "购买课程 ${activity.getString(R.string.rmb_short, (lectureInfo?.lecture?.money ?: 0).toFloat() / 100.0)}"
        } else {
            lecturePrice?.text = activity.getString(R.string.rmb_short, (lectureInfo?.lecture?.money ?: 0).toFloat() / 100.0)
            lectureBuy?.text = if (hasChannel(lectureInfo)) "购买节课" else "购买课程"
        }
    }

    companion object {
        @JvmStatic
        @JvmOverloads
        fun getCoupons(lectureInfo: LectureInfoModel? = null, channelInfo: ChannelInfoModel? = null, type: String, topicId: Int, userCode: String? = null): Observable<List<Coupon>> {
            val params = HashMap<String, Any>()
            return ApiService.getInstance().getCoupons(type, topicId, params)
                    .observeOn(Schedulers.computation())
                    .filter(CouponsNonEmpty)
                    .flatMap(CouponStreamMapper)
                    .filter(ThresholdFilter(type, lectureInfo, channelInfo))
                    .toList()
                    .toObservable()
                    .map(CodeExcluder(userCode))
        }

        /**
         * The channel request is made only when the lecture has a channel; otherwise an immediate
         * empty list lets the zip still emit one (lecture coupons, channel coupons) pair.
         */
        @JvmStatic
        fun getLectureAndChannelCoupons(lectureInfo: LectureInfoModel, userCode: String?): Observable<Pair<List<Coupon>, List<Coupon>>> {
            // 当前课程可用的折券与优惠码；并排序用券
            val channelStream: Observable<List<Coupon>> = if (hasChannel(lectureInfo)) {
                val channel = lectureInfo.channel!!
                getCoupons(lectureInfo, null, "channel", channel.id, userCode)
            } else {
                Observable.just(ArrayList())
            }

            return getCoupons(lectureInfo, null, "lecture", getLectureId(lectureInfo), userCode)
                    .zipWith(channelStream, CouponMerger)
        }

        /**
         * 课程可用的专栏折券需要再次过滤，分出专栏券和课程券即可
         */
        private object CouponMerger : BiFunction<List<Coupon>, List<Coupon>, Pair<List<Coupon>, List<Coupon>>> {
            /**
             * Copies the channel list before removing coupons whose scope is "liveroom", so the
             * input list is left untouched; lecture coupons pass through unchanged.
             */
            override fun apply(lectureCoupon: List<Coupon>, channelCoupon: List<Coupon>): Pair<List<Coupon>, List<Coupon>> {
                val filteredChannelCoupon = channelCoupon.toMutableList()
                val iterator = filteredChannelCoupon.iterator()
                while (iterator.hasNext()) {
                    val coupon = iterator.next().coupon
                    if (coupon.scope == "liveroom") iterator.remove()
                }
                return Pair(lectureCoupon, filteredChannelCoupon)
            }
        }

        /**
         * 过滤空折券
         */
        private object CouponsNonEmpty : Predicate<CouponsModel> {
            /**
             * True only when the coupon list is non-null and has at least one entry.
             */
            override fun test(couponsModel: CouponsModel) = !couponsModel.coupons.isNullOrEmpty()
        }

        /**
         * 投射折券数据流
         */
        private object CouponStreamMapper : Function<CouponsModel, Observable<Coupon>> {
            override fun apply(couponsModel: CouponsModel): Observable<Coupon> {
                return Observable.fromIterable(couponsModel.coupons)
            }
        }

        /**
         * 过滤门槛折券
         */
        private class ThresholdFilter(private val type: String, private val lectureInfo: LectureInfoModel? = null, private val channelInfo: ChannelInfoModel? = null) : Predicate<Coupon> {
            /**
             * Coupons with no inner coupon, or with the threshold disabled, always pass. Otherwise
             * the threshold in cents is compared with the calculator's price and the coupon is
             * dropped only when the threshold is greater: 5000 against 4900 is dropped, 4900
             * against 4900 is kept. Any type other than "channel" is treated as a lecture and
             * needs a non-null lectureInfo; for channels the lecture's channel is preferred over
             * channelInfo.
             */
            override fun test(item: Coupon): Boolean {
                val coupon = item.coupon
                if (coupon == null || !coupon.isThreshold_enabled) return true

                val threshold = item.coupon?.threshold_price ?: 0

                if (type == "channel") {
                    val channelModel = lectureInfo?.channel ?: channelInfo?.channel
                    if (threshold > OrderPriceHelper.calculator.channelPrice(channelModel!!)) return false

                } else {//课程
                    val lectureModel = lectureInfo!!.lecture
                    if (threshold > OrderPriceHelper.calculator.lecturePrice(lectureModel)) return false
                }

                return true
            }
        }

        /**
         * 优惠码排在转卡券前面；同类折券按价格大小降序
         */
        private class CodeExcluder(private val code: String?) : Function<List<Coupon>, List<Coupon>> {
            /**
             * compareBy puts false before true, so coupons whose code equals the user's code come
             * first, then coupons with scope "weike", then everything by price descending through
             * the negated key. Two otherwise equal coupons priced 300 and 500 end up ordered 500,
             * 300.
             */
            override fun apply(couponList: List<Coupon>): List<Coupon> {
                return if (couponList.isEmpty()) ArrayList(couponList)
                else couponList.sortedWith(compareBy<Coupon>({ it?.coupon?.code != code },
                        { it?.coupon?.scope != "weike" },
                        { -(it?.coupon?.price ?: 0) }))
            }
        }
    }
}
