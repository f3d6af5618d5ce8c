/*
 * Shows a bottom sheet for rewarding a lecture, with a grid of reward amounts and a horizontal row
 * of lecturer accounts, and starts a WeChat payment when an amount is tapped. newInstance packs
 * the lecture id, the lecturers' accounts as JSON and the reward amounts into the arguments.
 * onCreate turns the JSON back into accountModels, and onCreateView binds both lists. Tapping an
 * account stores its id in AccountAdapter.selectedId. Tapping an amount reads that id and calls
 * payReward, which asks the server for pay parameters, hands them to WechatPayManager and
 * dismisses the sheet.
 */
package com.calvonia.lecture.fragment

import android.app.Dialog
import android.content.res.Resources
import android.os.Bundle
import android.support.design.widget.BottomSheetDialog
import android.support.design.widget.BottomSheetDialogFragment
import android.support.v4.app.FragmentManager
import android.support.v4.content.ContextCompat
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.calvonia.R
import com.calvonia.base.adapter.WeikeQuickAdapter
import com.calvonia.base.decoration.MarginItemDecoration
import com.calvonia.base.model.BaseAccountModel
import com.calvonia.classroom.model.ClassroomInfo
import com.calvonia.classroom.session.ServerTime
import com.calvonia.network.ApiService
import com.calvonia.network.observer.LoadingObserver
import com.calvonia.pay.WechatPayManager
import com.calvonia.pay.model.WechatPayInfo
import com.calvonia.util.CountTextFormatter
import com.calvonia.util.loadAvatar
import com.calvonia.util.setVisibleOrInvisible
import com.calvonia.util.showOrHideWithScale
import com.makeramen.roundedimageview.RoundedImageView
import com.util.display.ScreenUtil
import com.util.string.GsonKit

class RewardBSDialogFragment : BottomSheetDialogFragment() {

    /**
     * Set by showReward before the dialog is shown; onStart reads it to pick the content height.
     */
    private var fullScreen = false
    private lateinit var accountModels: MutableList<BaseAccountModel>
    /**
     * Kept so the amount click listener can read the account adapter's current selection.
     */
    private var accountRecyclerView: RecyclerView? = null
    private var contentLayout: LinearLayout? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A null parse result falls back to an empty list.
        arguments?.let { it ->
            accountModels = GsonKit.jsonToList(it.getString(KEY_ACCOUNT_LIST), BaseAccountModel::class.java) ?: mutableListOf()
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog =  BottomSheetDialog(context!!, R.style.transparent_bottom_dialog_fragment_style)
        // FLAG_NOT_TOUCH_MODAL lets touches outside the sheet reach the windows behind it, and
        // clearing FLAG_DIM_BEHIND leaves the content behind undimmed.
        dialog.window?.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL)
        dialog.window?.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_reward_live, container, false)
        contentLayout = rootView.findViewById(R.id.ll_content)

        //money
        val moneyRecycleView = rootView.findViewById<RecyclerView>(R.id.rv_money)
        moneyRecycleView.setHasFixedSize(true)
        moneyRecycleView.addItemDecoration(MarginItemDecoration.createUniform(ScreenUtil.dp2px(5f)))
        moneyRecycleView.layoutManager = GridLayoutManager(moneyRecycleView.context, 3)
        // Each amount is an Int in hundredths of the value shown, and that same Int is sent as the
        // fee.
        val adapter = RewardAdapter(arguments!!.getIntegerArrayList(KEY_REWARDS))
        adapter.onItemClickListener = BaseQuickAdapter.OnItemClickListener { _, _, position ->
            val accountRecyclerView = accountRecyclerView?.adapter
            if(accountRecyclerView is AccountAdapter)
                payReward(adapter.getItem(position)!!,accountRecyclerView.selectedId)
        }
        moneyRecycleView.adapter = adapter

        //account
        val accountRecycleView = rootView.findViewById<RecyclerView>(R.id.rv_account)
        accountRecycleView.setHasFixedSize(true)
        accountRecycleView.addItemDecoration(MarginItemDecoration.createUniform(CountTextFormatter.toPixels(5)))
        accountRecycleView.layoutManager = LinearLayoutManager(accountRecycleView.context, LinearLayoutManager.HORIZONTAL, false)
        val accountAdapter = AccountAdapter(accountModels)
        accountAdapter.onItemClickListener = BaseQuickAdapter.OnItemClickListener { _, _, position ->
            accountAdapter.selectedId = accountAdapter.data[position].id
            accountAdapter.notifyDataSetChanged()
        }
        accountRecycleView.adapter = accountAdapter
        accountRecyclerView = accountRecycleView
        return rootView
    }

    override fun onStart() {
        super.onStart()
        // In full screen the content is the screen width by the screen height minus the status
        // bar; otherwise it is the screen width by toPixels(287). Doing this in onStart picks up
        // the flag that showReward set before show.
        contentLayout?.layoutParams = if(fullScreen) {
            val srcMetrics = Resources.getSystem().displayMetrics
            FrameLayout.LayoutParams(srcMetrics.widthPixels, srcMetrics.heightPixels - ScreenUtil.getStatusBarHeight())
        } else {
            val srcMetrics = Resources.getSystem().displayMetrics
            FrameLayout.LayoutParams(srcMetrics.widthPixels, CountTextFormatter.toPixels(287))
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    class RewardAdapter(data: MutableList<Int>) : WeikeQuickAdapter<Int, BaseViewHolder>(R.layout.item_reward_live, data) {

        override fun convert(helper: BaseViewHolder?, item: Int?) {

            bindAmount(helper, item)


        }

        protected fun bindAmount(helper: BaseViewHolder?, item: Int?) {
            if (helper == null || item == null) {
                return
            }
            // Divides by 100.0 to get a Double, so 500 shows as "5.0", 150 as "1.5" and 1 as
            // "0.01".
            helper.setText(R.id.money, (item.div(100.0)).toString())

        }
    }

    class AccountAdapter(list : MutableList<BaseAccountModel>) :
            BaseQuickAdapter<BaseAccountModel, BaseViewHolder>(R.layout.item_reward_account_live, list) {
        /**
         * The value -1 means no account has been chosen, and payReward sends nothing while it
         * holds.
         */
        var selectedId = -1

        override fun convert(helper: BaseViewHolder?, item: BaseAccountModel?) {

            bindAccount(helper, item)


        }

        protected fun bindAccount(helper: BaseViewHolder?, item: BaseAccountModel?) {
            if (helper == null || item == null) {
                return
            }
            // Select the first account when nothing has been chosen yet
            if(selectedId==-1 &&data.indexOf(item) == 0){
                // Binding the first row sets the default selection. Until that row has been bound,
                // selectedId stays -1 and tapping an amount does nothing. With an empty account
                // list it stays -1 for good.
                selectedId = item.id
            }
            // Turning off clipping on the avatar's parent lets its children draw past that
            // parent's bounds and padding.
            val avatarView = helper.getView<RoundedImageView>(com.shifang.edu.R.id.iv_avatar)
            (avatarView.parent as? ViewGroup)?.clipChildren = false
            (avatarView.parent as? ViewGroup)?.clipToPadding = false
            // The selected account gets an orange border and a check mark shown with a scale;
            // every other row gets a white border and a hidden check mark.
            if (item.id == selectedId){
                avatarView.borderColor =  ContextCompat.getColor(avatarView.context,R.color.weike_main_color_orange)
                helper.getView<View>(R.id.iv_checked).showOrHideWithScale(true)
            }else{
                avatarView.borderColor =  ContextCompat.getColor(avatarView.context,R.color.white)
                helper.getView<View>(R.id.iv_checked).setVisibleOrInvisible(false)
            }
            avatarView.loadAvatar(item.avatar_url)
        }
    }

    fun showReward(fragmentManager: FragmentManager?, fullScreen: Boolean) {
        // Stored before show, so the onStart that follows reads the new value.
        this.fullScreen = fullScreen
        show(fragmentManager, "RewardBSDialogFragment")
    }

    private fun payReward(rewardPrice:Int,seller:Int){
        // No account is selected, so no request is made.
        if (seller == -1) return
        val params = HashMap<String, Any>()
        params["trade_type"] = "APP"
        params["count"] = ""
        params["description"] = ""
        params["product"] = "reward"
        // target is the selected account id, and fee is the tapped amount in its raw hundredths
        // form.
        params["target"] = seller
        params["fee"] = rewardPrice
        params["lecture_id"] = arguments!!.getInt("lecture_id")
        params["ts"] = ServerTime.formatServerTime()
        // Only onResult is handled here, so the sheet closes only after pay parameters arrive. The
        // lecture id is read again with a default of -1 for the pay call.
        ApiService.getInstance().getWechatPayInfo(params).subscribe(object : LoadingObserver<WechatPayInfo>(context, false) {
            override fun onResult(model: WechatPayInfo) {
                WechatPayManager.getInstance().pay(model.params,"reward",arguments!!.getInt("lecture_id", -1))
                this@RewardBSDialogFragment.dismiss()
            }
        })
    }

    companion object {
        private const val KEY_ACCOUNT_LIST: String = "key_account_list"
        private const val KEY_REWARDS: String = "key_rewards"
        /**
         * Same key that payReward reads through the literal "lecture_id".
         */
        private const val KEY_LECTURE_ID = "lecture_id"
        fun newInstance(info: ClassroomInfo): RewardBSDialogFragment {
            val args = Bundle()
            args.putInt(KEY_LECTURE_ID,info.lecture.id)
            // Only each lecturer's account is kept, and it is serialized to JSON so the list fits
            // in the Bundle as a String.
            args.putString(KEY_ACCOUNT_LIST, GsonKit.objectToJson(info.lecturers.map { it.account }))
            args.putIntegerArrayList(KEY_REWARDS,info.options.rewards)
            val rewardLiveDialogFragment = RewardBSDialogFragment()
            rewardLiveDialogFragment.arguments = args
            return rewardLiveDialogFragment
        }
    }
}
