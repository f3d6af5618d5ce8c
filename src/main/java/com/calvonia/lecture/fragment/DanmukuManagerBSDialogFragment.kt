/*
 * A bottom sheet for acting on one chat message in a live lecture: it shows the sender's avatar
 * and text, lets the user delete the message and, for managers only, block the sender as well.
 * newInstance stores the message as JSON, plus the room id, lecture id and manager flag, in the
 * arguments. onCreate reads them back before onCreateView builds the view. Each action asks for
 * confirmation in a CustomDialog, then calls ApiService. Blocking calls deleteComment only after
 * the block request succeeds, and the sheet dismisses itself right after the request is started.
 */
package com.calvonia.lecture.fragment

import android.annotation.SuppressLint
import android.app.Dialog
import android.os.Bundle
import android.support.design.widget.BottomSheetDialog
import android.support.design.widget.BottomSheetDialogFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.calvonia.R
import com.calvonia.classroom.model.IMMessage
import com.calvonia.network.ApiService
import com.calvonia.network.exception.ApiException
import com.calvonia.network.observer.ToastDialogObserver
import com.calvonia.util.loadAvatar
import com.calvonia.util.setVisibleOrGone
import com.util.string.GsonKit
import com.widget.dialog.CustomDialog

class DanmukuManagerBSDialogFragment : BottomSheetDialogFragment() {

    /**
     * Bundle.getInt returns 0 for a missing key, so both ids stay 0 when the arguments lack them.
     */
    private var liveRoomId: Int = 0
    private var lectureId: Int = 0

    /**
     * Stays null when there are no arguments, and both network actions then return at once without
     * a request.
     */
    private var message: IMMessage? = null

    /**
     * Decides only whether the block action is shown.
     */
    private var isManager: Boolean = false

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        BottomSheetDialog(context!!, R.style.transparent_bottom_dialog_fragment_style)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // The keys must match the ones newInstance writes, since the message makes a JSON
            // round trip through GsonKit.
            message = GsonKit.jsonToBean(it.getString("key_msg"), IMMessage::class.java)
            lectureId = it.getInt("key_lecture_id")
            liveRoomId = it.getInt("key_liveroom_id")
            isManager = it.getBoolean("key_is_manager")
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.dialog_danmuku_mamanger_live, null)

        //头像
        view.findViewById<ImageView>(com.shifang.edu.R.id.iv_avatar).loadAvatar(message?.account?.avatar_url)
        //内容
        view.findViewById<TextView>(com.shifang.edu.R.id.tv_content).text = (message?.content as? String)
                ?: "内容获取失败，请稍后重试"
        //删除评论
        view.findViewById<TextView>(R.id.tv_delete).setOnClickListener {
            CustomDialog.Builder(context)
                    .setTitle("温馨提示")
                    .setContent("你确定要删除该评论？")
                    .setShowChoiceInput(true)
                    .setNegativeText(R.string.cancel)
                    .setPositiveText(R.string.delete)
                    .setPositiveBackground(R.drawable.weike_dialog_btn_error_positive_selector)
                    .setPositiveListener { dialog, input ->
                        deleteComment()
                        // Runs right after the delete request is started, not when it finishes.
                        dismiss()
                    }
                    .show()
        }
        //拉黑用户
        val tvBlockUser = view.findViewById<TextView>(R.id.tv_block)
        tvBlockUser.setVisibleOrGone(isManager)
        // BlockClickListener is a nested class rather than an inner one, so it holds the fragment
        // explicitly to reach the private blockUser.
        tvBlockUser.setOnClickListener(BlockClickListener(tvBlockUser, this))
        //关闭
        view.findViewById<TextView>(R.id.tv_close).setOnClickListener {
            // dismissAllowingStateLoss lets the sheet close even after the host's state has been
            // saved, where dismiss would throw; any other exception is only printed.
            try {
                dismissAllowingStateLoss()
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
        return view
    }

    private class BlockClickListener(private val textView: TextView, private val fragment: DanmukuManagerBSDialogFragment) : View.OnClickListener {
        override fun onClick(v: View?) {
            CustomDialog.Builder(textView.context)
                    .setTitle("温馨提示")
                    .setContent("你确定要删除评论并拉黑该用户？")
                    .setShowChoiceInput(true)
                    .setNegativeText(R.string.cancel)
                    .setPositiveText(R.string.clear_cache_ok)
                    .setPositiveBackground(R.drawable.weike_dialog_btn_error_positive_selector)
                    .setPositiveListener { _, _ ->
                        fragment.blockUser()
                        fragment.dismiss()
                    }
                    .show()
        }
    }

    //拉黑该用户
    private fun blockUser() {//拉黑用户，并删除评论
        // A local copy gives a non-null value for the request body and the callbacks.
        var message = message ?: return
        var map = HashMap<String, Any>()
        // The block request names the sender's account, taken from the message, under the live
        // room id.
        map["account_id"] = message.account.id
        ApiService.getInstance()
                .postBlockAccount(liveRoomId, map)
                .subscribe(object : ToastDialogObserver<Any>(activity) {
                    // The message is deleted only after the block succeeds, so a failed block
                    // leaves it in place.
                    override fun onResult(response: Any) {
                        deleteComment()
                    }

                    override fun onFailure(e: ApiException?) {
                    }
                })

    }

    //删除该评论
    private fun deleteComment() {
        val message = message ?: return
        // The delete request sends an empty map as its body; the lecture id and message id pick
        // the item.
        var map = HashMap<String, Any>()
        ApiService.getInstance()
                .deleteDiscuss(lectureId, message.id, map)
                .subscribe(object : ToastDialogObserver<Any>(activity) {
                    override fun onResult(response: Any) {
                    }

                    override fun onFailure(e: ApiException?) {
                    }

                })
    }

    private var viewCache: HashMap<Any, Any>? = null

    fun clearViewCache() {
        viewCache?.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    companion object {

        /**
         * The only path here that fills the arguments onCreate expects, so it should be used
         * instead of the constructor.
         */
        fun newInstance(liveRoomId: Int, lectureId: Int, msg: IMMessage, isManager: Boolean): DanmukuManagerBSDialogFragment {
            val fragment = DanmukuManagerBSDialogFragment()
            val bundle = Bundle()
            bundle.putString("key_msg", GsonKit.objectToJson(msg))
            bundle.putInt("key_lecture_id", lectureId)
            bundle.putInt("key_liveroom_id", liveRoomId)
            bundle.putBoolean("key_is_manager", isManager)
            fragment.arguments = bundle
            return fragment
        }
    }
}
