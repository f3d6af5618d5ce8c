/*
 * Shows a swipeable carousel of receivable gift items, each tied to a lecture, along with a
 * countdown to local midnight and a pulsing claim button. The JSON stored by newInstance is parsed
 * in onCreate. onCreateView then sizes and wires the views in initView, and bindModel loads the
 * item list, gives the cover URLs to the adapter and shows the first item's texts. Swipes and the
 * previous/next buttons go through showGiftAt, which moves currentPosition; receiveGift later
 * reads that shared index, and every reader guards it with isOutOfRange. onDestroyView stops the
 * timer and animation that initView started.
 */
package com.calvonia.main.fragment

import android.animation.ValueAnimator
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.constraint.Group
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.PagerSnapHelper
import android.support.v7.widget.RecyclerView
import android.text.Spannable
import android.text.SpannableString
import android.text.style.StrikethroughSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.TextView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.calvonia.R
import com.calvonia.base.fragment.BaseFragment
import com.calvonia.base.util.InviteParamsUtil
import com.calvonia.lecture.activity.LectureDetailActivity
import com.calvonia.lecture.activity.RecordLectureDetailActivity
import com.calvonia.main.adapter.GiftImageAdapter
import com.calvonia.main.fragment.startlearning.BaseStartLearningFragment
import com.calvonia.main.model.BagsModel
import com.calvonia.main.utils.LectureOpener
import com.calvonia.util.CountTextFormatter
import com.calvonia.util.setVisibleOrGone
import com.util.ViewClickObservable
import com.util.display.DateUtil
import com.util.display.ScreenUtil
import com.util.log.LogUtil
import com.util.string.GsonKit
import com.util.toast.ToastUtil

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.Flowable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.Observable

import java.util.ArrayList
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.concurrent.TimeUnit

class GiftBagsFragment : BaseFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The JSON is parsed once per fragment instance here; each time the view is recreated,
        // onCreateView binds again from the parsed bagsModel.
        if (arguments != null) {
            bagsJson = arguments?.getString(bagsInfoKey)
            bagsModel = GsonKit.jsonToBean(bagsJson!!, BagsModel::class.java)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val fragmentView = inflater.inflate(R.layout.fragment_gift_bags, container, false)
        initView(fragmentView)
        // bindModel must run after initView, because updateCovers gives the covers to the adapter
        // created there. If it ran earlier, the adapter would still be null and no covers would
        // appear.
        bindModel(bagsModel)
        return fragmentView
    }

    private fun initView(fragmentView: View?) {

        // Card height is the screen height less the pixel values CountTextFormatter.toPixels
        // returns for 50, 25 and 56. Every size and margin below is a fraction of this height or
        // of the screen width, so the layout scales with the device.
        val cardHeight = ScreenUtil.screenHeight - CountTextFormatter.toPixels(50) - CountTextFormatter.toPixels(25) - CountTextFormatter.toPixels(56)
        val cardWidth = ScreenUtil.screenWidth

        val iconHeight = cardHeight * 0.2342
        val buttonHeight = 0.103235744f * cardHeight
        val buttonWidth = 0.712f * cardWidth

        val titleTopMargin = 0.03081664f * cardHeight
        val subTitleTopMargin = 0.009244992f * cardHeight
        val bagsTopMargin = 0.027734976f * cardHeight

        val recyclerViewTopMargin = 0.046224963f * cardHeight
        val bagsCoverTopMargin = (0.0431433).toFloat() * cardHeight

        if (fragmentView != null) {
            val friendLinearLayoutManager: LinearLayoutManager
            recyclerView = fragmentView.findViewById(R.id.iRecyclerView)
            if (recyclerView != null) {
                friendLinearLayoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
                recyclerView!!.layoutManager = friendLinearLayoutManager
                adapter = GiftImageAdapter(ArrayList())
                adapter!!.setOnItemChildClickListener(object : BaseQuickAdapter.OnItemChildClickListener {
                    override fun onItemChildClick(adapter: BaseQuickAdapter<Any, BaseViewHolder>?, view: View, position: Int) {
                        receiveGift()
                    }

                })
                recyclerView!!.adapter = adapter

                recyclerView!!.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                        super.onScrolled(recyclerView, dx, dy)
                        // Keeps the title, heat and price in step with swipes.
                        // findFirstVisibleItemPosition can return a negative value when nothing is
                        // laid out, and showGiftAt rejects that through isOutOfRange.
                        showGiftAt(friendLinearLayoutManager.findFirstVisibleItemPosition())
                    }
                })

                // Snapping to one item per swipe makes the first visible position the page the
                // user actually sees.
                PagerSnapHelper().attachToRecyclerView(recyclerView)


                val layoutParams = recyclerView!!.layoutParams as ConstraintLayout.LayoutParams
                layoutParams.height = (iconHeight).toInt()
                layoutParams.setMargins(0, recyclerViewTopMargin.toInt(), 0, 0)
                // The width keeps a 270:152 ratio to the height. With cardHeight 1000 the height
                // is 234 and the width is 234.2 * 270 / 152, about 416.
                layoutParams.width = ((iconHeight * 270) / 152).toInt()
                recyclerView!!.layoutParams = layoutParams
            }

            dayText = fragmentView.findViewById(R.id.tv_time_before_date)

            hourText = fragmentView.findViewById(R.id.tv_time_before_hour)
            if (hourText != null) {
                val tvTimeBeforeHour = hourText!!.layoutParams as ConstraintLayout.LayoutParams
                tvTimeBeforeHour.setMargins(0, (0.0369 * cardHeight).toInt(), 0, 0)
                hourText!!.layoutParams = tvTimeBeforeHour
            }
            minuteText = fragmentView.findViewById(R.id.tv_time_before_min)

            getBagsImage = fragmentView.findViewById(R.id.iv_get_bags)
            val bagsLinearLayout = getBagsImage!!.layoutParams as ConstraintLayout.LayoutParams
            bagsLinearLayout.setMargins(0, bagsTopMargin.toInt(), 0, 0)
            bagsLinearLayout.height = buttonHeight.toInt()
            bagsLinearLayout.width = buttonWidth.toInt()
            getBagsImage!!.layoutParams = bagsLinearLayout

            nameText = fragmentView.findViewById(com.shifang.edu.R.id.tv_title)
            if (nameText != null) {
                val titleLayout = nameText!!.layoutParams as ConstraintLayout.LayoutParams
                titleLayout.setMargins(0, titleTopMargin.toInt(), 0, 0)
                nameText!!.layoutParams = titleLayout
            }

            subtitleText = fragmentView.findViewById(R.id.tv_sub_title)
            if (subtitleText != null) {
                val subTitleLayout = subtitleText!!.layoutParams as ConstraintLayout.LayoutParams
                subTitleLayout.setMargins(0, subTitleTopMargin.toInt(), 0, 0)
                subtitleText!!.layoutParams = subTitleLayout
            }

            hotText = fragmentView.findViewById(R.id.tv_hot)

            nextButton = fragmentView.findViewById(R.id.next_bags)

            prevButton = fragmentView.findViewById(R.id.pre_bags)

            coverImage = fragmentView.findViewById(R.id.bags_cover)
            val coverLayoutParams = coverImage!!.layoutParams as ConstraintLayout.LayoutParams
            coverLayoutParams.height = (cardHeight * 0.5269).toInt()
            coverLayoutParams.setMargins(0, bagsCoverTopMargin.toInt(), 0, 0)
            // The cover is square, with each side 52.69% of the card height; the background below
            // is sized the same way.
            coverLayoutParams.width = coverLayoutParams.height
            coverImage!!.layoutParams = coverLayoutParams

            backgroundImage = fragmentView.findViewById(R.id.iv_bg)
            val backgroundLayout = backgroundImage!!.layoutParams as ConstraintLayout.LayoutParams
            backgroundLayout.height = (cardHeight * 0.5285).toInt()
            backgroundLayout.setMargins(0, bagsTopMargin.toInt(), 0, 0)
            backgroundLayout.width = backgroundLayout.height
            backgroundImage!!.layoutParams = backgroundLayout


            timeGroup = fragmentView.findViewById(R.id.time_layout)

            moneyText = fragmentView.findViewById(R.id.money)
            if (moneyText != null) {
                val priceLayout = moneyText!!.layoutParams as ConstraintLayout.LayoutParams
                priceLayout.setMargins(0, 0, 0, titleTopMargin.toInt())
                moneyText!!.layoutParams = priceLayout
            }

            nextButton?.setOnClickListener {
                scrollPage(true)
            }
            prevButton?.setOnClickListener {
                scrollPage(false)
            }

            // throttleFirst lets only the first tap in each 1.2-second window reach receiveGift,
            // so quick repeated taps on the cover or button send one claim.
            Observable
                    .create(ViewClickObservable(coverImage))
                    .throttleFirst(1200, TimeUnit.MILLISECONDS)
                    .subscribe {
                        receiveGift()
                    }

            Observable
                    .create(ViewClickObservable(getBagsImage))
                    .throttleFirst(1200, TimeUnit.MILLISECONDS)
                    .subscribe {
                        receiveGift()
                    }
            // Both are started once per created view, and onDestroyView cancels them.
            startPulseAnimation()
            startCountdown()
        }
    }

    private fun receiveGift() {
        val context = activity
        context?.let {

            // If the list is null or the index is stale, the claim ends without any message.
            if (isOutOfRange(currentPosition)) {
                return
            }
            if (canReceiveList != null) {
                val item = canReceiveList!![currentPosition]
                item?.let {
                    // The callback uses the position captured when the request was made.
                    val requestPosition = currentPosition
                    LectureOpener.receiveBonus(context, it) { lectureId ->
                        openLecture(requestPosition, lectureId)
                        // After the lecture opens, a parent of type BaseStartLearningFragment is
                        // told to show its start-learning state.
                        var parent = parentFragment
                        if (parent is BaseStartLearningFragment && parent != null) {
                            parent.showStartLearning()
                        }
                    }
                }
            }
        }
    }

    /**
     * Wraps around at both ends. With three items, next from index 2 goes to 0 and previous from 0
     * goes to 2. The adapter count is the bound because updateCovers fills the adapter with one
     * cover per list item.
     */
    private fun scrollPage(next: Boolean) {
        if (next) {
            if (currentPosition < adapter!!.itemCount - 1) {
                recyclerView?.scrollToPosition(currentPosition + 1)
                currentPosition += 1
            } else {
                recyclerView?.scrollToPosition(0)
                currentPosition = 0
            }
        } else {
            if (currentPosition == 0) {
                recyclerView?.scrollToPosition(adapter!!.itemCount - 1)
                currentPosition = adapter!!.itemCount - 1
            } else {
                recyclerView?.scrollToPosition(currentPosition - 1)
                currentPosition -= 1
            }
        }
        showGiftAt(currentPosition)

        LogUtil.info("GiftBagsFragment", "currentPosition = " + currentPosition)
    }

    private fun startPulseAnimation() {
        // Animates a scale factor between 1.1 and 1.0 on the claim button and the price. With
        // REVERSE and INFINITE repeat, each grow-and-shrink cycle takes 2 × 750 ms.
        val alphaValueAnimator = ValueAnimator.ofFloat(1.1.toFloat(), 1.toFloat())
        alphaValueAnimator.addUpdateListener { valueAnimator ->
            val alpha = valueAnimator.animatedValue as Float
            getBagsImage?.scaleX = alpha
            getBagsImage?.scaleY = alpha
            moneyText?.scaleX = alpha
            moneyText?.scaleY = alpha

        }
        alphaValueAnimator.duration = 750
        alphaValueAnimator.interpolator = LinearInterpolator()
        alphaValueAnimator.repeatCount = ValueAnimator.INFINITE
        alphaValueAnimator.repeatMode = ValueAnimator.REVERSE
        alphaValueAnimator.start()
        // Kept so onDestroyView can cancel this endless animation, which would otherwise keep
        // updating views that are no longer shown.
        pulseAnimator = alphaValueAnimator
    }

    private fun startCountdown() {
        val remainingSeconds = getSecondsToMidnight()

        // Disposing any earlier subscription first means only one timer writes to the text views.
        if (timerDisposable != null && !timerDisposable!!.isDisposed()) {
            timerDisposable!!.dispose()
        }
        timeGroup?.let {
            it.setVisibleOrGone(true)
        }

        // interval emits 0, 1, 2, … once per second, starting at once. take(remainingSeconds + 1)
        // makes the last value equal remainingSeconds, so the final countdown is 0. For example,
        // with 2 seconds left the views get 2000, 1000 and 0 ms, and then doOnComplete hides the
        // time group.
        timerDisposable = Flowable.interval(0, 1, TimeUnit.SECONDS)
                .take(remainingSeconds + 1)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnComplete(Action {
                    timeGroup?.let {
                        it.setVisibleOrGone(false)
                    }
                })
                .subscribe(Consumer<Long> { aLong ->
                    val countdown = (remainingSeconds - aLong) * 1000
                    updateCountdownText(countdown)
                }, ErrorConsumer())
    }

    // The three text views show hours, minutes and seconds of the remaining time
    private fun updateCountdownText(time: Long) {
        // dayHours is the number of hours in whole days; subtracting it first keeps hour below 24.
        // For example, 3,725,000 ms gives dayHours 0, hour 1, minute 2 and second 5, so dayText
        // gets 1, hourText gets 2 and minuteText gets 5.
        val dayHours = time / 86400000 * 24
        val dayRest = time - dayHours * 60 * 60 * 1000
        val hour = dayRest / 3600000
        val hourRest = dayRest - hour * 60 * 60 * 1000
        val minute = hourRest / 60000
        val second = (hourRest - 60 * minute * 1000) / 1000

        if (minuteText != null) {
            val tag = minuteText!!.tag
            // The tag holds the last value written, so each view's text is set again only when its
            // unit changes, not on every tick.
            if (tag == null || tag as Long != second) {
                minuteText!!.text = DateUtil.padTwoDigits(second.toInt())
                minuteText!!.tag = second
            }
        }

        if (hourText != null) {
            val tag = hourText!!.tag
            if (tag == null || tag as Long != minute) {
                hourText!!.text = DateUtil.padTwoDigits(minute.toInt())
                hourText!!.tag = minute
            }
        }

        if (dayText != null) {
            val tag = dayText!!.tag
            if (tag == null || tag as Long != hour) {
                dayText!!.text = DateUtil.padTwoDigits(hour.toInt())
                dayText!!.tag = hour
            }
        }
    }


    /**
     * Passed as onError so that a stream failure is logged instead of reaching RxJava's
     * unhandled-error path.
     */
    private class ErrorConsumer : Consumer<Throwable> {
        override fun accept(t: Throwable) {
            LogUtil.wtf("showBeforeTime", t.message)
        }
    }

    private fun getSecondsToMidnight(): Long {
        val currentDate = Calendar.getInstance()

        // This is the next day of the month at 00:00:00. GregorianCalendar is lenient by default,
        // so the last day of a month rolls over into the next month or year.
        val tomorrowDate = GregorianCalendar(
                currentDate.get(Calendar.YEAR),
                currentDate.get(Calendar.MONTH),
                currentDate.get(Calendar.DATE) + 1,
                0,
                0,
                0)

        val diff = tomorrowDate.getTimeInMillis() - currentDate.getTimeInMillis()

        // Integer division drops the remainder. At 23:59:30.400 the difference is 29,600 ms and
        // the result is 29 seconds.
        return diff / 1000
    }


    /**
     * position is the index captured when the claim was made. id comes from the receiveBonus
     * callback and is passed to InviteParamsUtil.buildInviterParams for the detail screen.
     */
    private fun openLecture(position: Int, id: Int) {
        if (isOutOfRange(position)) {
            return
        }
        if (canReceiveList != null) {
            val lecture = canReceiveList!![position]
            lecture?.let {
                val data = lecture.lecture
                // The "default" and "live_v" modes open LectureDetailActivity, and "video" and
                // "audio" open RecordLectureDetailActivity. Any other mode only shows a warning
                // toast.
                if (data.lecture_mode == "default"
                        || "live_v" == data.lecture_mode) {
                    LectureDetailActivity.start(activity, data.id, InviteParamsUtil.buildInviterParams(id))
                } else if (data.lecture_mode == "video" || data.lecture_mode == "audio") {
                    RecordLectureDetailActivity.start(activity, data.id, InviteParamsUtil.buildInviterParams(id), true)
                } else {
                    activity?.let {
                        ToastUtil.showWarning(it, "当前APP版本不支持该课程，请留意最新版本!")
                    }
                }
            }
        }

    }

    private fun showGiftAt(position: Int) {
        if (isOutOfRange(position)) {
            return
        }

        if (canReceiveList != null) {
            val model = canReceiveList!![position]
            model?.let {
                // currentPosition changes only for an in-range, non-null item. A rejected position
                // leaves the previous selection and texts as they were.
                currentPosition = position
                val data = model.lecture
                val channel = data.channel
                nameText?.text = channel.name
                subtitleText?.text = channel.subtitle
                val heat = channel.popular
                // At 10,000 or more, the vague format gets the heat in units of ten thousand, so
                // 25,000 becomes 2.5. Below that, the exact count is used.
                if (heat >= 10 * 1000) {
                    hotText?.text = getString(R.string.weike_detail_vague_popular, heat / 10000f)
                } else {
                    hotText?.text = getString(R.string.weike_detail_definite_popular, heat)
                }

                // The spaces around the price are inside the strikethrough span, which covers the
                // whole string.
                val priceString = " ¥${model.money} "
                val spannedPrice = SpannableString(priceString)
                spannedPrice.setSpan(StrikethroughSpan(), 0, priceString.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                moneyText?.text = spannedPrice


            }
        }
    }

    private fun isOutOfRange(position: Int): Boolean {
        // A list that was never bound counts as out of range for every position.
        canReceiveList ?: return true
        return position < 0 || canReceiveList!!.size <= position
    }

    /**
     * A null model leaves any previously bound list and covers unchanged.
     */
    fun bindModel(model: BagsModel?) {
        if (model != null) {
            // canReceiveList and the adapter's covers come from the same list, so adapter
            // positions match list indices.
            canReceiveList = model.can_receive
            updateCovers(model.can_receive)
        }

    }

    private fun updateCovers(models: List<BagsModel.CanReceiveBean>?) {
        models?.let {
            val covers = ArrayList<String>()
            for (model in models) {
                val data = model.lecture
                val channel = data.channel
                covers.add(channel.cover_url)
            }
            adapter?.setNewData(covers)
            // The previous/next buttons are made visible only when there is more than one item;
            // otherwise their visibility stays as the layout set it.
            if (covers.size > 1) {
                nextButton.setVisibleOrGone(true)
                prevButton.setVisibleOrGone(true)
                backgroundImage?.setImageResource(R.drawable.icon_bg_bags_1)
            } else {
                backgroundImage?.setImageResource(R.drawable.icon_bg_bags_no_yinying)
            }
        }
        // Runs even for a null list. In that case canReceiveList is also null, so showGiftAt
        // returns without changing the texts.
        showGiftAt(0)
    }

    /**
     * The same key is written by newInstance and read back by onCreate.
     */
    private val bagsInfoKey = "GiftBagsInfo"
    private var bagsJson: String? = null
    private var recyclerView: RecyclerView? = null
    private var nameText: TextView? = null
    private var subtitleText: TextView? = null
    private var hotText: TextView? = null
    private var getBagsImage: ImageView? = null

    private var moneyText: TextView? = null
    private var minuteText: TextView? = null

    private var dayText: TextView? = null
    private var hourText: TextView? = null

    private var nextButton: ImageView? = null
    private var prevButton: ImageView? = null

    private var backgroundImage: ImageView? = null
    private var coverImage: ImageView? = null
    private var timeGroup: Group? = null
    private var adapter: GiftImageAdapter? = null
    /**
     * Elements may be null, and every reader skips a null item.
     */
    private var canReceiveList: List<BagsModel.CanReceiveBean?>? = null
    private var bagsModel: BagsModel? = null
    private var timerDisposable: Disposable? = null
    private var pulseAnimator: ValueAnimator? = null
    /**
     * The index into canReceiveList, shared by scrolling, the buttons and the claim flow; it
     * starts at 0.
     */
    private var currentPosition = 0


    companion object {

        @JvmStatic
        fun newInstance(gift: String): GiftBagsFragment {
            val fragment = GiftBagsFragment()
            // Passes R.id.content_layout to setContainerId from BaseFragment.
            fragment.setContainerId(R.id.content_layout);
            val args = Bundle()
            args.putString(fragment
                    .bagsInfoKey, gift)
            fragment.setArguments(args)
            return fragment
        }
    }

    /**
     * The timer and animator were started in initView for this view; a new view from onCreateView
     * starts fresh ones.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        if (timerDisposable != null && !timerDisposable!!.isDisposed()) {
            timerDisposable!!.dispose()
        }
        pulseAnimator?.cancel()
        pulseAnimator = null
    }

}
