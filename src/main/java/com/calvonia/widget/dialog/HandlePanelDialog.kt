/*
 * Shows a bottom-sheet panel of action buttons for a host activity and runs the chosen action. The
 * button models are split into an edit group and a promotion group by asking the callback about
 * each item's page key. Each group becomes its own adapter, and the layout changes depending on
 * which groups are present. The dialog is built lazily on the first show() or dismiss(), so the
 * callback must be set before then. A click is dispatched on the item's page string to a
 * host-activity method, a callback method or a web page, and then the panel closes.
 */
package com.calvonia.widget.dialog

import android.app.Activity
import android.support.constraint.Group
import android.support.design.widget.BottomSheetDialog
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.calvonia.R
import com.calvonia.base.adapter.DetailPanelAdapter
import com.calvonia.base.model.BaseHandleBtnModel
import com.calvonia.channel.activity.ChannelDetailActivity
import com.calvonia.lecture.activity.CreateLectureActivity
import com.calvonia.lecture.activity.LectureDetailActivity
import com.calvonia.lecture.activity.RecordLectureV2Activity
import com.calvonia.room.activity.LiveroomDetailActivity
import com.calvonia.webview.BaseX5WebActivity
import com.util.toast.ToastUtil

/**
 * liveroomId and tmpChanelId default to -1 and are only passed on when the native lecture-creation
 * screen is opened.
 */
class HandlePanelDialog @JvmOverloads constructor(
	private val context: Activity,
	private val list: List<BaseHandleBtnModel>,
	private val liveroomId: Int = -1,
	private val tmpChanelId: Int = -1
) : BaseQuickAdapter.OnItemClickListener {

	/**
	 * Read only while the dialog is being built, which happens once. Setting it after the first
	 * show() changes the click callbacks but not the title or the grouping.
	 */
	var callback: HandlePanelCallback? = null
	private var editAdapter: DetailPanelAdapter? = null
	private var promotionAdapter: DetailPanelAdapter? = null

	private var lectureCount: Int = 0
	private var channelCount: Int = 0
	private var addLectureUrl: String? = null
	private var addChannelUrl: String? = null

	private fun createDialog(): BottomSheetDialog {
		val dialog = BottomSheetDialog(context, R.style.transparent_video_bottom_dialog_fragment_style)
		val view = LayoutInflater.from(context).inflate(R.layout.dialog_detail_handle_panel, null)

		view.findViewById<View>(R.id.close).setOnClickListener { dismiss() }
		view.findViewById<View>(R.id.tv_back_liveroom).setOnClickListener {
			callback?.onBackToLiveroom()
		}
		view.findViewById<View>(R.id.tv_back_liveroom_promotion).setOnClickListener {
			callback?.onBackToLiveroom()
		}

		val title = view.findViewById<TextView>(R.id.tv_title_edit)
		// The title is fixed at build time; with no callback the text is null.
		title.text = callback?.getTitle()

		val rvEdit = view.findViewById<RecyclerView>(R.id.rv_edit)
		val rvPromotion = view.findViewById<RecyclerView>(R.id.rv_promotion)

		// Must run before the null checks below, because a null adapter is how an empty group is
		// signalled.
		buildAdapters()

		val editIsNull = editAdapter == null
		val promotionIsNull = promotionAdapter == null

		if (editIsNull) {
			view.findViewById<Group>(R.id.group_channel_edit).visibility = View.GONE
		}
		if (promotionIsNull) {
			view.findViewById<TextView>(R.id.tv_title_promotion)?.visibility = View.GONE
			view.findViewById<View>(R.id.view_divider).visibility = View.GONE
			view.findViewById<View>(R.id.tv_back_liveroom_promotion).visibility = View.GONE
			rvPromotion.visibility = View.GONE
		}
		when {
			!editIsNull && promotionIsNull -> {
				rvEdit.adapter = editAdapter
				rvEdit.layoutManager = GridLayoutManager(context, 4)
			}
			editIsNull && !promotionIsNull -> {
				// The promotion section's back button is shown only when the promotion group
				// stands alone.
				view.findViewById<View>(R.id.tv_back_liveroom_promotion).visibility = View.VISIBLE
				rvPromotion.adapter = promotionAdapter
				rvPromotion.layoutManager = GridLayoutManager(context, 4)
			}
			!editIsNull && !promotionIsNull -> {
				view.findViewById<View>(R.id.tv_back_liveroom_promotion).visibility = View.GONE
				rvEdit.adapter = editAdapter
				rvEdit.layoutManager = LinearLayoutManager(context).apply {
					orientation = LinearLayoutManager.HORIZONTAL
				}
				rvPromotion.adapter = promotionAdapter
				rvPromotion.layoutManager = LinearLayoutManager(context).apply {
					orientation = LinearLayoutManager.HORIZONTAL
				}
			}
		}

		dialog.setContentView(view)
		return dialog
	}

	/**
	 * The edit check wins when both checks accept a page, and items matching neither are dropped.
	 * Without a callback every item is dropped, so both adapters stay null.
	 */
	private fun buildAdapters() {
		val edit: MutableList<BaseHandleBtnModel> = mutableListOf()
		val promotion: MutableList<BaseHandleBtnModel> = mutableListOf()
		list.forEach { model ->
			val page = model.page
			when {
				isEditItem(page) -> edit.add(model)
				isPromotionItem(page) -> promotion.add(model)
			}
		}
		// An empty list yields null rather than an empty adapter, so createDialog hides that
		// section.
		editAdapter = if (edit.isEmpty()) null else DetailPanelAdapter(edit).apply {
			onItemClickListener = this@HandlePanelDialog
		}
		promotionAdapter = if (promotion.isEmpty()) null else DetailPanelAdapter(promotion).apply {
			onItemClickListener = this@HandlePanelDialog
		}
	}

	private fun isPromotionItem(page: String): Boolean {
		// With no callback this returns false, so the item is treated as not belonging to the
		// promotion group.
		return callback?.isPromotionItem(page) ?: false
	}

	private fun isEditItem(page: String): Boolean {
		return callback?.isEditItem(page) ?: false
	}

	/**
	 * Built on first access from show() or dismiss(); later calls reuse the same dialog and views.
	 */
	private val dialog: BottomSheetDialog by lazy {
		createDialog()
	}

	fun show() {
		dialog.show()
	}

	fun dismiss() {
		dialog.dismiss()
	}

	override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
		// If there is no model at this position, a warning is shown and the panel closes without
		// running any action.
		val info: BaseHandleBtnModel = adapter.getItem(position) as BaseHandleBtnModel? ?: let {
			ToastUtil.showWarning(context, "数据出错")
			dismiss()
			return
		}

		// Host actions use safe casts, so a page key that does not match the current activity type
		// does nothing apart from closing the panel.
		when (info.page) {
			"liveroom_refund" -> { // 专栏退款
				(context as? LiveroomDetailActivity)?.goRefund()
			}
			"channel_delete" -> { // 课程删除
				(context as? ChannelDetailActivity)?.showDeleteChannelDialog()
			}
			"channel_push" -> { // 课程推送状态
				(context as? ChannelDetailActivity)?.checkChannelPushState()
			}
			"liveroom_comment" -> { // 专栏留言
				(context as? LiveroomDetailActivity)?.goComment()
			}
			"channel_add_lecture" ->{ // 课程-添加讲义
				(context as? ChannelDetailActivity)?.currentChannelInfo?.let {
					val channel = it.channel
					// Request code 3 is passed for the lecture created from the channel's current
					// info.
					CreateLectureActivity.startForResult(context, 3
							, it.liveroom.id, it.channel.id
							, channel.isNeed_money, channel.name)
				}
			}
			"lecture_push" -> { // 讲义推送状态
				(context as? LectureDetailActivity)?.checkLecturePushState()
					?: (context as? RecordLectureV2Activity)?.checkLecturePushState()
			}
			"lecture_delete" -> { // 讲义删除
				(context as? LectureDetailActivity)?.checkDeleteLecture()
			}
			"go_back_channel" -> { // 课程返回
				callback?.onGoBackChannel()
			}
			"liveroom_add_channel" -> {
				// A positive channelCount selects addChannelUrl; otherwise the item's own url is
				// opened. Both use request code 2.
				if (channelCount > 0) {
					BaseX5WebActivity.startForResult(context, addChannelUrl, 2)
				} else {
					BaseX5WebActivity.startForResult(context, info.url, 2)
				}
			}
			"liveroom_add_lecture" -> {
				// A positive lectureCount opens addLectureUrl in the web view. Otherwise the
				// native creation screen opens with liveroomId and tmpChanelId, which are -1 when
				// not supplied.
				if (lectureCount > 0) {
					BaseX5WebActivity.startForResult(context, addLectureUrl, 3)
				} else {
					CreateLectureActivity.startForResult(context,
							3, liveroomId, tmpChanelId)
				}
			}
			"switch_manage_mode" -> {
				callback?.onManageModeSwitched()
			}
			"invitedCard" -> {
				callback?.onInvitedCard()
			}
			"liveroom_setting" -> { // 专栏设置
				(context as? LiveroomDetailActivity)?.goSetting()
			}
			"edit" -> {
				BaseX5WebActivity.startForResult(context, info.url, 2)
			}
			"lecture_edit" -> {
				// The web page opens only when the host is one of these two lecture screens.
				if (context is LectureDetailActivity) {
					BaseX5WebActivity.startForResult(context, info.url, 2)
				} else if (context is RecordLectureV2Activity) {
					BaseX5WebActivity.startForResult(context, info.url, 2)
				}
			}
			else -> {
				// Unknown page keys fall back to their url with request code 257; with no url, a
				// "no function" warning is shown.
				if (!TextUtils.isEmpty(info.url)) {
					BaseX5WebActivity.startForResult(context, info.url, 257)
				} else {
					ToastUtil.showWarning(context, context.getString(R.string.usercenter_no_function))
				}
			}
		}
		// Reached by every branch, so the panel always closes after a click.
		dismiss()
	}

	/**
	 * Supplies the title, decides which group each page key belongs to, and receives the
	 * navigation actions the panel cannot perform itself.
	 */
	interface HandlePanelCallback {
		fun onGoBackChannel()
		fun onBackToLiveroom()
		fun onInvitedCard()
		fun onManageModeSwitched()

		fun getTitle(): String
		fun isEditItem(page: String): Boolean
		fun isPromotionItem(page: String): Boolean
	}

	/**
	 * A do-nothing base for callers who override only some methods. Used unchanged, it rejects
	 * every page key, so the panel shows no buttons.
	 */
	open class EmptyHandlePanelCallback : HandlePanelCallback {
		override fun onGoBackChannel() {}
		override fun onBackToLiveroom() {}
		override fun onInvitedCard() {}
		override fun onManageModeSwitched() {}

		override fun getTitle(): String {
			return ""
		}
		override fun isEditItem(page: String): Boolean {
			return false
		}
		override fun isPromotionItem(page: String): Boolean {
			return  false
		}
	}
}
