/*
 * Builds and shows a lecture management menu as a HandlePanelDialog when the floating action
 * button is tapped. The first non-null assignment to lectureInfo fills a fixed list of buttons,
 * many with a web address built from ApiConfig.baseUrl and the lecture and liveroom ids. Each time
 * the dialog opens, its callback decides which buttons count as promotion or edit items from the
 * lecture's type and the user's role. Taps are routed to ShareCardActivity, the presenter or
 * channel navigation. lectureInfo must be set before the first tap, or the dialog gets an empty
 * list.
 */
package com.calvonia.lecture.helper

import android.support.design.widget.FloatingActionButton
import com.calvonia.R
import com.calvonia.base.activity.BaseActivity
import com.calvonia.base.model.BaseHandleBtnModel
import com.calvonia.channel.activity.ChannelDetailActivity
import com.calvonia.lecture.model.LectureInfoModel
import com.calvonia.network.audio.ApiConfig
import com.calvonia.share.activity.ShareCardActivity
import com.calvonia.util.hasChannel
import com.calvonia.util.isAudioOrVideoMode
import com.calvonia.util.isDefaultLectureMode
import com.calvonia.util.isManager
import com.calvonia.util.isPasswordLecture
import com.calvonia.util.isPayLecture
import com.calvonia.util.isRelayer
import com.calvonia.widget.dialog.HandlePanelDialog

class LectureMenuHelper(
    private val activity: BaseActivity,
    private var fab: FloatingActionButton?,
    private val presenter: LecturePresenter,
    private val finishOnBack: Boolean
) {

    /**
     * Button models in display order. The dialog receives this same list instance, and 11 is only
     * an initial capacity for the twelve entries added below.
     */
    private val buttons by lazy {
        ArrayList<BaseHandleBtnModel>(11)
    }
    /**
     * Every assignment calls buildButtons, but only the first call that finds the list empty fills
     * it. Addresses therefore keep the ids from that assignment, and that first assignment must be
     * non-null because buildButtons dereferences lectureInfo with !!.
     */
    var lectureInfo: LectureInfoModel? = null
        set(value) {
            field = value
            buildButtons()
        }
    /**
     * Falls back to -1 when there is no lecture info or no lecture, and that -1 is then placed
     * into the button addresses.
     */
    private val lectureId: Int
        get() = lectureInfo?.lecture?.id ?: -1

    init {
        // With a null fab no listener is attached, and this class never opens the menu.
        fab?.setOnClickListener {
            showMenu()
        }
    }

    private fun showMenu() {
        val dialog = HandlePanelDialog(activity, buttons)
        dialog.callback = object : HandlePanelDialog.EmptyHandlePanelCallback() {
            override fun getTitle(): String = "课程管理"

            override fun onInvitedCard() {
                activity.startActivity(ShareCardActivity.newIntent(
                    activity,
                    "lecture",
                    lectureId
                ))
            }

            // Only "data_center", "lecture_push" and "invitedCard" can ever return true. For a pay
            // lecture, "coupon_manage" returns false for non-relayers at the final return, and
            // false for relayers because it matches none of the three names.
            override fun isPromotionItem(page: String): Boolean {
                val isPayLiveroom = lectureInfo?.lecture?.lecture_type == "pay_lecture"
                var isCouponManager = isPayLiveroom && "coupon_manage" == page
                var isPromoPrices = isPayLiveroom && "promo_price" == page
                // Coupon and promo items of a pay lecture are only matched for relayers
                if (!isCouponManager && !isPromoPrices || isRelayer(lectureInfo)) {
                    return "data_center" == page
                            || "lecture_push" == page
                            || "invitedCard" == page
                }
                return false
            }

            // Relayers can get only the channel and mode-switch entries. Other users also get
            // student, comment and guest management under their conditions, and always get lecture
            // editing. "lecture_delete" matches no branch and returns false for everyone.
            override fun isEditItem(page: String): Boolean {
                if (isRelayer(lectureInfo)) {
                    return when (page) {
                        "go_back_channel" -> hasChannel(lectureInfo)
                        "switch_manage_mode" -> isManager(lectureInfo)
                        else -> false
                    }
                }

                return when (page) {
                    "student_manage" -> isPasswordLecture(lectureInfo) || isPayLecture(lectureInfo)
                    "record_comment" -> isAudioOrVideoMode(lectureInfo)
                    "guest_manger" -> isDefaultLectureMode(lectureInfo)
                    "go_back_channel" -> hasChannel(lectureInfo)
                    "switch_manage_mode" -> isManager(lectureInfo)
                    "lecture_edit" -> true
                    else -> false
                }
            }

            override fun onManageModeSwitched() {
                presenter.toggleTrialMode()
            }

            override fun onBackToLiveroom() {
                presenter.openLiveroomDetail(lectureInfo)
            }

            // channelId is -1 without a channel and is used only when opening the channel screen.
            // When finishOnBack is set, the activity simply handles a back press instead.
            override fun onGoBackChannel() {
                val channelId = lectureInfo?.channel?.id ?: -1
                if (finishOnBack) {
                    activity.onBackPressed()
                } else {
                    ChannelDetailActivity.start(activity, channelId)
                }
            }
        }
        dialog.show()
    }

    // Fills the menu once; later updates of the lecture info keep the existing buttons
    private fun buildButtons() {
        // Prevents a second assignment to lectureInfo from appending duplicate buttons.
        if (buttons.isNotEmpty()) return
        buttons.add(BaseHandleBtnModel(
            activity.getString(R.string.data_analyse),
            "data_center",
            activity.getString(R.string.url_lecture_detail_data_center, ApiConfig.baseUrl, lectureId),
            R.drawable.ic_data_center_more_button
        ))
        buttons.add(BaseHandleBtnModel(
            activity.getString(R.string.lecture_edit),
            "lecture_edit",
            activity.getString(R.string.url_lecture_detail_edit, ApiConfig.baseUrl, lectureId),
            R.drawable.ic_channel_edit_more_button
        ))
        // A missing liveroom becomes id 0 in the comment and coupon addresses.
        val liveroomId = lectureInfo!!.liveroom?.id ?: 0
        buttons.add(BaseHandleBtnModel(
            activity.getString(R.string.record_comment),
            "record_comment",
            activity.getString(R.string.url_lecture_detail_comment_manage, ApiConfig.baseUrl, lectureId, liveroomId),
            R.drawable.ic_comment_manager_more_button
        ))
        buttons.add(BaseHandleBtnModel(
            activity.getString(R.string.lecture_push),
            "lecture_push",
            "",
            R.drawable.ic_channel_push_more_button))
        buttons.add(BaseHandleBtnModel(
            activity.getString(R.string.guest_management_center),
            "guest_manger",
            activity.getString(R.string.url_lecture_detail_guest_management, ApiConfig.baseUrl, lectureId),
            R.drawable.ic_guest_manger_more_button
        ))
        buttons.add(BaseHandleBtnModel(
            activity.getString(R.string.delete_lecture),
            "lecture_delete",
            "",
            R.drawable.menu_icon_delete
        ))
        buttons.add(BaseHandleBtnModel(
            activity.getString(R.string.student_manage),
            "student_manage",
            activity.getString(R.string.url_lecture_detail_student_management, ApiConfig.baseUrl, lectureId),
            R.drawable.ic_student_manager_more_button))
        // This address takes liveroomId before lectureId, the reverse of the comment address. The
        // arguments must follow the placeholder order of each string resource.
        buttons.add(BaseHandleBtnModel(
            activity.getString(R.string.coupon),
            "coupon_manage",
            activity.getString(R.string.url_lecture_detail_coupon_management, ApiConfig.baseUrl,
                liveroomId, lectureId),
            R.drawable.ic_coupon_manager_more_button))
        buttons.add(BaseHandleBtnModel(
            activity.getString(R.string.sale),
            "promo_price",
            activity.getString(R.string.url_lecture_detail_promo_price, ApiConfig.baseUrl, lectureId),
            R.drawable.ic_promo_prices_more_button))
        buttons.add(BaseHandleBtnModel(
            "邀请卡",
            "invitedCard",
            "",
            R.drawable.ic_share_card_more_button
        ))
        buttons.add(BaseHandleBtnModel(
            activity.getString(R.string.go_back_channel),
            "go_back_channel",
            "",
            R.drawable.ic_channel_more_button))
        buttons.add(BaseHandleBtnModel(
            activity.getString(R.string.switch_manage_mode),
            "switch_manage_mode",
            "",
            R.drawable.ic_switch_mode_more_button,
            "专注沉浸式学习"))
    }
}
