/*
 * Binds a list of user-center rows, choosing one of six layouts per row from each
 * UserCenterModel's type and filling it in bindModel, which convert calls for every bound row.
 * Rows holding nested lists build an inner RecyclerView with its own adapter, and clicks on those
 * inner items are forwarded through the single itemClickListener together with the inner adapter,
 * element and position. The live-room manager row can expand and collapse: its open state lives in
 * an ExpandToggleListener created on each bind, and the icon and container forward their clicks to
 * the same root view. Before toggling, that listener starts a slide transition through
 * animateContainer so the visibility change is animated.
 */
package com.calvonia.main.adapter

import android.annotation.SuppressLint
import android.os.Build
import android.support.v7.widget.CardView
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.transition.Slide
import android.transition.TransitionManager
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.chad.library.adapter.base.util.MultiTypeDelegate
import com.calvonia.R
import com.calvonia.base.adapter.WeikeQuickAdapter
import com.calvonia.base.decoration.DecorationStyle
import com.calvonia.base.decoration.GridSpacingItemDecoration
import com.calvonia.base.decoration.SimpleItemDecoration
import com.calvonia.config.preference.PreferenceHelper
import com.calvonia.main.model.UserCenterModel
import com.calvonia.util.loadVerifyIcon
import com.calvonia.widget.touch.TouchAnimator
import com.calvonia.widget.view.InnerRecyclerView
import com.util.display.ScreenUtil

/**
 * Row layouts are registered in init; the library inflates the registered layout for each item's
 * type before convert is called.
 */
class UserCenterAdapter(data: MutableList<UserCenterModel>?) : WeikeQuickAdapter<UserCenterModel, BaseViewHolder>(data) {
    init {
        multiTypeDelegate = object : MultiTypeDelegate<UserCenterModel>() {
            override fun getItemType(model: UserCenterModel?): Int {
                return itemTypeOf(model)
            }

            // A null model yields -1, which has no registered layout.
            private fun itemTypeOf(model: UserCenterModel?) = model?.getItemType() ?: -1
        }

        multiTypeDelegate.registerItemType(UserCenterModel.TYPE_SELF_STUDENT, R.layout.item_user_center_model_student)
                .registerItemType(UserCenterModel.TYPE_SELF_TEACHER, R.layout.item_user_center_model_teacher)
                .registerItemType(UserCenterModel.TYPE_MANAGER_LIVEROOM, R.layout.item_user_center_model_manger_liveroom)
                .registerItemType(UserCenterModel.TYPE_SERVICES, R.layout.item_user_center_model_my_services)
                .registerItemType(UserCenterModel.TYPE_HELPER, R.layout.item_user_center_model_my_hepler)
                .registerItemType(UserCenterModel.TYPE_AD, R.layout.item_user_center_ad_layout)
    }

    override fun convert(helper: BaseViewHolder?, item: UserCenterModel?) {
        bindModel(helper, item)
    }

    /**
     * Read at click time by the inner-list handlers, so it can be set before or after binding;
     * while null, inner-item clicks are dropped.
     */
    var itemClickListener: ItemClickListener? = null

    var slideEdge = 0

    @SuppressLint("ClickableViewAccessibility")
    protected fun bindModel(helper: BaseViewHolder?, model: UserCenterModel?) {
        // Rows are chosen by model.type. A null model, or a type not listed below, leaves the view
        // unbound.
        when (model?.type) {
            UserCenterModel.TYPE_SELF_TEACHER -> {
                helper?.apply {
                    setText(R.id.tv_liveroom_name, model.teacherModel?.name)

                    model.teacherModel?.verifyType?.let {
                        getView<ImageView>(R.id.iv_identify).loadVerifyIcon(it)
                    }

                    // The red dot is shown only once, then the flag is cleared
                    val need2showRedDot = PreferenceHelper.getBoolean("user_center_teacher_center_red_dot", true)
                    if (need2showRedDot) {
                        PreferenceHelper.putBoolean("user_center_teacher_center_red_dot", !need2showRedDot)
                    }

                    // need2showRedDot still holds the value read before the write, so this bind
                    // shows the dot and every later bind of this row reads false and hides it.
                    setVisible(R.id.iv_red_dot, need2showRedDot)
                    Glide.with(itemView.context)
                            .load(model.teacherModel?.icon)
                            .into(getView<ImageView>(R.id.iv_liveroom_avatar))
                    // These child views are registered so their clicks reach the outer adapter's
                    // child-click listener rather than itemClickListener.
                    addOnClickListener(R.id.btn_record)
                    addOnClickListener(R.id.btn_teacher_center)
                    addOnClickListener(R.id.btn_create_lecture)
                    addOnClickListener(R.id.view_liveroom_mask)
                }
            }
            UserCenterModel.TYPE_MANAGER_LIVEROOM -> {
                helper?.apply {
                    val innerListView = getView<InnerRecyclerView>(com.shifang.edu.R.id.recycler_view)
                    innerListView.maxHeight = 200f
                    innerListView.layoutManager = LinearLayoutManager(itemView.context)
                    // A new inner adapter is attached on each bind. Manager rows must carry
                    // managedLiveroomModel: the !! throws a NullPointerException when it is null.
                    innerListView.adapter = ManagerLiveroomAdapter(model.managedLiveroomModel!!).apply {
                        onItemClickListener = object : BaseQuickAdapter.OnItemClickListener {
                            override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
                                if (adapter is ManagerLiveroomAdapter) {
                                    // Forwards the clicked element of the inner list and its index
                                    // within that list, not the outer row position.
                                    itemClickListener?.onBtnClick(adapter, adapter.data[position], position)
                                }
                            }
                        }
                    }

                    // Views are recycled and rebound, so the divider is added only when none
                    // exists; without the check each bind would stack another decoration.
                    if (innerListView.itemDecorationCount == 0) {
                        val style = DecorationStyle()
                        style.space = 1
                        // Dividers are 1 pixel thick with 15 dp insets at both ends, and
                        // includeFirst also draws one for the first item.
                        style.startInset = ScreenUtil.dp2px(15f)
                        style.endInset = ScreenUtil.dp2px(15f)
                        style.includeFirst = true
                        innerListView.addItemDecoration(SimpleItemDecoration.create(mContext, style))
                    }

                    val rl_manager_root = getView<RelativeLayout>(R.id.rl_manager_root)
                    // The holder is passed as both holder and helper. Each bind makes a fresh
                    // listener whose expanded flag starts false, so any open state from an earlier
                    // bind of this view is lost.
                    rl_manager_root.setOnClickListener(ExpandToggleListener(this, this@UserCenterAdapter, this, model))
                    // The views are put back in the not-expanded state to match the new listener.
                    val rootParams = rl_manager_root.layoutParams as RelativeLayout.LayoutParams
                    rootParams.addRule(RelativeLayout.CENTER_IN_PARENT)
                    rl_manager_root.layoutParams = rootParams
                    Glide.with(itemView.context)
                            .load(R.drawable.ic_user_center_to_expand)
                            .into(getView<ImageView>(R.id.iv_manager))
                    // In this library setGone(id, false) hides the view, so the inner list starts
                    // collapsed, matching expanded = false.
                    setGone(com.shifang.edu.R.id.recycler_view, false)
                    // The arrow icon and the container both call performClick on the root, so all
                    // three views drive the same toggle and its one expanded flag.
                    getView<ImageView>(R.id.iv_manager).setOnClickListener(ManagerIconClickListener(rl_manager_root))
                    getView<RelativeLayout>(R.id.ll_container).setOnClickListener(ContainerClickListener(rl_manager_root))
                }
            }
            UserCenterModel.TYPE_SERVICES -> {
                helper?.apply {
                    val recyclerView = getView<RecyclerView>(com.shifang.edu.R.id.recycler_view)
                    // Three columns, with a spacing of 30 dp passed to the grid decoration, which
                    // is added only once per recycled view.
                    recyclerView.layoutManager = GridLayoutManager(itemView.context, 3)
                    if (recyclerView.itemDecorationCount == 0) {
                        recyclerView.addItemDecoration(GridSpacingItemDecoration.createWithEdges(3, ScreenUtil.dp2px(30f), false, false))
                    }
                    // Service rows must carry servicesButtonModels; the !! throws when it is null.
                    // Inner clicks arrive through child-click events, unlike the manager list,
                    // which uses item clicks.
                    recyclerView.adapter = BaseBtnAdapter(model.servicesButtonModels!!).apply {
                        onItemChildClickListener = object : BaseQuickAdapter.OnItemChildClickListener {
                            override fun onItemChildClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
                                if (adapter is BaseBtnAdapter) {
                                    itemClickListener?.onBtnClick(adapter, adapter.data[position], position)
                                }
                            }
                        }
                    }
                }
            }
            UserCenterModel.TYPE_HELPER -> {
                helper?.apply {
                    val recyclerView = getView<RecyclerView>(com.shifang.edu.R.id.recycler_view)
                    recyclerView.layoutManager = GridLayoutManager(itemView.context, 3)
                    if (recyclerView.itemDecorationCount == 0) {
                        recyclerView.addItemDecoration(GridSpacingItemDecoration.createWithEdges(3, ScreenUtil.dp2px(30f), false, false))
                    }
                    // Same grid and forwarding as the services row, but fed from
                    // helperButtonModels, which must also be non-null.
                    recyclerView.adapter = BaseBtnAdapter(model.helperButtonModels!!).apply {
                        onItemChildClickListener = object : BaseQuickAdapter.OnItemChildClickListener {
                            override fun onItemChildClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
                                if (adapter is BaseBtnAdapter) {
                                    itemClickListener?.onBtnClick(adapter, adapter.data[position], position)
                                }
                            }
                        }
                    }
                }
            }
            UserCenterModel.TYPE_SELF_STUDENT -> {
                helper?.apply {
                    // The touch listener only animates the press, shrinking to 97% on both axes;
                    // the click itself reaches the outer adapter through addOnClickListener below.
                    getView<Button>(R.id.btn_create_lecture_by_one_key)?.setOnTouchListener(CreateButtonTouchListener)
                    getView<View>(R.id.rl_intro_create_lecture)?.setOnTouchListener(IntroTouchListener)
                    addOnClickListener(R.id.btn_create_lecture_by_one_key)
                    addOnClickListener(R.id.rl_intro_create_lecture)
                }
            }
            UserCenterModel.TYPE_AD -> {
                helper?.apply {
                    // When adsModel is null nothing is bound, and the recycled views keep whatever
                    // they last showed.
                    model.adsModel?.let { ads ->
                        Glide.with(mContext)
                                .load(ads.img_url)
                                .apply(RequestOptions().placeholder(R.drawable.placeholder_ads_header).error(R.drawable.placeholder_ads_header))
                                .into(getView<ImageView>(R.id.ads_image))
                        getView<CardView>(R.id.ads_layout)?.setOnTouchListener(AdsCardTouchListener)
                        getView<ImageView>(R.id.ads_image)?.setOnTouchListener(AdsImageTouchListener)
                        addOnClickListener(R.id.ads_layout)
                        addOnClickListener(R.id.ads_image)
                    }
                }
            }
        }
    }

    /**
     * Redirects a click on the arrow icon to the manager root so the toggle runs once.
     */
    private class ManagerIconClickListener(val layout: RelativeLayout) : View.OnClickListener {
        override fun onClick(v: View?) {
            layout.performClick()
        }
    }

    /**
     * Redirects a click on the container to the manager root, same as the icon.
     */
    private class ContainerClickListener(val layout: RelativeLayout) : View.OnClickListener {
        override fun onClick(v: View?) {
            layout.performClick()
        }
    }

    // Collapses or expands the list of managed live rooms
    private class ExpandToggleListener(val holder: BaseViewHolder,
                                       val adapter: UserCenterAdapter,
                                       val helper: BaseViewHolder,
                                       val model: UserCenterModel) : View.OnClickListener {
        /**
         * Held per listener instance, not in the model, so it lasts only until the row is bound
         * again.
         */
        private var expanded = false

        override fun onClick(v: View?) {
            // Halts any scroll of the outer list before this row changes height.
            adapter.recyclerView?.stopScroll()

            expanded = !expanded
            val rl_manager_root = holder.getView<RelativeLayout>(R.id.rl_manager_root)
            rl_manager_root?.let {
                val params = rl_manager_root.layoutParams as RelativeLayout.LayoutParams
                // Expanded: centering is removed so the root falls back to its other layout rules;
                // collapsed: it is re-centered, the same state bindModel sets.
                if (expanded) {
                    params.removeRule(RelativeLayout.CENTER_IN_PARENT)
                } else {
                    params.addRule(RelativeLayout.CENTER_IN_PARENT)
                }
                rl_manager_root.layoutParams = params
                rl_manager_root.requestLayout()
            }

            Glide.with(helper.itemView.context)
                    .load(if (expanded) R.drawable.ic_user_center_to_collpase else R.drawable.ic_user_center_to_expand)
                    .into(helper.getView<ImageView>(R.id.iv_manager))
            // beginDelayedTransition must run before the visibility change below; it records the
            // current layout so the change that follows is animated as a slide from the top.
            adapter.animateContainer(Gravity.TOP, helper.getView(R.id.ll_container))

            // recycler_view is visible while expanded is true and gone otherwise.
            helper.setGone(com.shifang.edu.R.id.recycler_view, expanded)
        }
    }

    companion object {
        /**
         * Stateless singletons, shared by every row that uses them.
         */
        private object CreateButtonTouchListener : View.OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                return TouchAnimator.animateScale(v, event, pressedScaleX = 0.97f, pressedScaleY = 0.97f)
            }
        }

        private object IntroTouchListener : View.OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                // Fades the intro view to 60% opacity while pressed.
                return TouchAnimator.animateAlpha(v, event, pressedAlpha = 0.6f)
            }
        }

        private object AdsCardTouchListener : View.OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                // The card and the image use identical alpha arguments.
                return TouchAnimator.animateAlpha(v, event, 1f, 0.7f)
            }
        }

        private object AdsImageTouchListener : View.OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                return TouchAnimator.animateAlpha(v, event, 1f, 0.7f)
            }
        }
    }

    /**
     * Only starts a 350 ms Slide transition from the given Gravity edge on API 21 and above; on
     * older devices the following layout changes apply immediately without animation.
     */
    public fun animateContainer(edge: Int, container: ViewGroup) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val anim = Slide(edge)
            anim.duration = 350
            anim.interpolator = AccelerateDecelerateInterpolator()
            TransitionManager.beginDelayedTransition(container, anim)
        }
    }

    /**
     * Receives clicks on inner-list items from the manager, services and helper rows; the adapter
     * argument tells which inner list fired.
     */
    interface ItemClickListener {
        fun onBtnClick(adapter: BaseQuickAdapter<*, *>, model: UserCenterModel.BaseBtnModel, position: Int)
    }
}
