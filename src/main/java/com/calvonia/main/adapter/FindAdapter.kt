/*
 * Binds a list of feed modules, each a HomeItemModel, into a RecyclerView: the item's module_style
 * string picks one of eleven registered layouts, and a matching bind method fills it, usually by
 * building a fresh nested adapter over the item's contents. The multiTypeDelegate set in init
 * turns style strings into view types, and convert routes each holder by that view type through
 * convertItem. Clicks in nested lists go to the router with a URL, a fixed integer per module and
 * the item's lecture mode. The attach and detach hooks report holders that contain R.id.anchor and
 * start or stop countdowns, treating end_time as seconds. Listeners stay null until their setters
 * run, and every call on them is null-safe.
 */
package com.calvonia.main.adapter

import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.helper.ItemTouchHelper
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.chad.library.adapter.base.util.MultiTypeDelegate
import com.calvonia.R
import com.calvonia.base.adapter.WeikeQuickAdapter
import com.calvonia.base.decoration.DecorationStyle
import com.calvonia.base.decoration.MarginItemDecoration
import com.calvonia.base.decoration.SimpleItemDecoration
import com.calvonia.countdownview.CountDownView
import com.calvonia.main.ItemSelectListener
import com.calvonia.main.activity.SecondFindActivity
import com.calvonia.main.model.CategoryModel
import com.calvonia.main.model.FindSubjectModel
import com.calvonia.main.model.HomeItemModel
import com.calvonia.widget.touch.TouchAnimator
import com.calvonia.widget.view.SwipeCardCallback
import com.calvonia.widget.view.SwipeCardLayoutManager
import com.util.display.ScreenUtil

/**
 * Rows come from the data list given here. The same view-type numbers must agree across
 * resolveItemType, the registerItemType chain and convertItem.
 */
class FindAdapter(data : List<HomeItemModel>) : WeikeQuickAdapter<HomeItemModel, BaseViewHolder>(data) {

    /**
     * Gets false when a holder that contains R.id.anchor is attached and true when such a holder
     * is detached.
     */
    private var categoryVisibleChangeListener: CategoryVisibleChangeListener? = null

    /**
     * Gets every click from the nested lists as a URL, a module-specific integer and a lecture
     * mode. While it is null, those clicks do nothing.
     */
    private var router : ItemSelectListener? = null

    /**
     * Holds the swipe helper from the latest bindWeeklyFeatureModule call, so that the next call
     * can detach it before attaching a new one.
     */
    private var itemTouchHelper: ItemTouchHelper? = null

    /**
     * Can fire more than once for the same module: on each attach of an expired countdown row, and
     * from the CountDownView's onFinish.
     */
    private var countDownEndListener: CountDownEndListener? = null

    init {
        multiTypeDelegate = object : MultiTypeDelegate<HomeItemModel>() {
            override fun getItemType(homeItemModel: HomeItemModel): Int {
                return resolveItemType(homeItemModel)
            }

            private fun resolveItemType(homeItemModel: HomeItemModel): Int {
                // View types do not always equal the style number: "10" gives 6, "11" gives 7 and
                // "12" gives 5. Style "1" compares end_time in seconds, times 1000, with the
                // current time in milliseconds. With end_time 60 s ahead it yields 1 (the limit
                // layout). Once that moment has passed it yields 1024, the placeholder layout, the
                // same type used for styles 5 to 8 and any unlisted string.
                return when(homeItemModel.module_style){
                    "0" -> 0
                    "1" -> if(homeItemModel.end_time * 1000 > System.currentTimeMillis()) 1 else 1024
                    "2" -> 2
                    "3" -> 3
                    "4" -> 4
                    "5", "6", "7", "8" -> 1024
                    "10" -> 6
                    "11" -> 7
                    "12" -> 5
                    "999" -> 999
                    "666" -> 666
                    else -> 1024
                }
            }
        }

        // Type 1024 is registered as well, so every value resolveItemType can return has a layout.
        multiTypeDelegate.registerItemType(1024, R.layout.item_find_unknow)
                .registerItemType(0, R.layout.item_find_module_guess)
                .registerItemType(666, R.layout.item_find_module_category)
                .registerItemType(999, R.layout.item_find_module_operating)
                .registerItemType(1, R.layout.item_find_module_limit)
                .registerItemType(2, R.layout.item_find_module_linear)
                .registerItemType(3, R.layout.item_find_module_grid)
                .registerItemType(4, R.layout.item_find_module_many_pic)
                .registerItemType(5, R.layout.model_weekly_feature_home_fragment)
                .registerItemType(6, R.layout.model_hot_range_home_fragment)
                .registerItemType(7, R.layout.item_find_module_square)
    }

    /**
     * All binding work happens in convertItem, keyed on the holder's view type.
     */
    override fun convert(helper: BaseViewHolder, item: HomeItemModel) {
        convertItem(helper, item)
    }

    override fun onViewAttachedToWindow(helper: BaseViewHolder) {
        super.onViewAttachedToWindow(helper)
        // Any holder whose layout has an R.id.anchor view counts here, whatever its module. Its
        // attach reports false to the listener.
        if(categoryVisibleChangeListener != null && helper.getView<View>(R.id.anchor) != null) categoryVisibleChangeListener?.onCategoryVisibleChanged(false)
        if(helper.getView<View>(R.id.countdownView) != null){
            val countdownView = helper.getView<CountDownView>(R.id.countdownView)
            // The data index is the layout position minus the header rows. With one header, layout
            // position 3 reads data[2].
            val item = getData()[helper.layoutPosition - headerLayoutCount] as HomeItemModel
            // end_time is in seconds, so it is scaled to milliseconds before the subtraction. With
            // end_time 90 s ahead, leftTime is about 90000 and the countdown starts from that. At
            // zero or below, the view stops and the end listener fires at once.
            val leftTime = item.end_time * 1000 - System.currentTimeMillis()
            if(leftTime > 0){
                countdownView.setCountDown(leftTime).start()
            }else {
                countdownView.stop()
                countDownEndListener?.onCountDownEnd()
            }
        }
    }

    fun setCategoryVisibleChangeListener(categoryVisibleChangeListener: CategoryVisibleChangeListener){
        this.categoryVisibleChangeListener = categoryVisibleChangeListener
    }

    override fun onViewDetachedFromWindow(helper: BaseViewHolder) {
        super.onViewDetachedFromWindow(helper)
        if(categoryVisibleChangeListener != null && helper.getView<View>(R.id.anchor) != null) categoryVisibleChangeListener?.onCategoryVisibleChanged(true)
        if(helper.getView<View>(R.id.countdownView) != null){
            // Stopping off-screen is enough, because the next attach computes the remaining time
            // again from end_time instead of resuming.
            helper.getView<CountDownView>(R.id.countdownView).stop()
        }
    }

    /**
     * Implemented by the caller. The value passed is false while an anchor holder is attached and
     * true after it detaches.
     */
    interface CategoryVisibleChangeListener {
        fun onCategoryVisibleChanged(visible: Boolean)
    }

    fun setRouter(router: ItemSelectListener){
        this.router = router
    }

    fun setCountDownEndListener(countDownEndListener: CountDownEndListener){
        this.countDownEndListener = countDownEndListener
    }

    /**
     * Implemented by the caller. It may be called repeatedly for one module, so the handler should
     * tolerate duplicates.
     */
    interface CountDownEndListener {
        fun onCountDownEnd()
    }

    /**
     * Switches on the holder's view type, not on module_style. Type 1024, and any other value not
     * listed, falls through to bindUnknownModule.
     */
    protected fun convertItem(helper: BaseViewHolder, item: HomeItemModel) {
        when(helper.itemViewType){
            0 -> {
                bindGuessModule(helper, item)
            }
            1 -> {
                bindLimitModule(helper, item)
            }
            2 -> {
                bindLinearModule(helper, item)
            }
            3 -> {
                bindGridModule(helper, item)
            }
            4 -> {
                bindManyPicModule(helper, item)
            }
            666 -> {
                bindCategoryModule(helper, item)
            }
            999 -> {
                bindOperatingModule(helper, item)
            }
            5 -> {
                bindWeeklyFeatureModule(helper, item)
            }
            6 -> {
                bindHotRangeModule(helper, item)
            }
            7 -> {
                bindSquareModule(helper, item)
            }
            else -> {
                bindUnknownModule()
            }
        }
    }

    private fun bindSquareModule(holder: BaseViewHolder, model: HomeItemModel) {
        holder.setText(R.id.title, model.name)
        // This id comes from another package's R class, while the title uses this module's R.
        val recyclerView = holder.getView<RecyclerView>(com.shifang.edu.R.id.recycler_view)
        recyclerView.setHasFixedSize(true)
        // Holders are recycled, so the decoration is added only when none exists yet. Otherwise
        // every rebind would stack another set of margins.
        if(recyclerView.itemDecorationCount == 0) {
            val resultInset = 10
            val space = 5
            recyclerView.addItemDecoration(MarginItemDecoration.createWithMargins(resultInset, 0, space, 0))
        }
        // A new, empty adapter is made on every bind and then filled from contents, so nothing
        // carries over from the previous model.
        val adapter = SquareAdapter(ArrayList())
        adapter.setOnItemClickListener { adapter, view, position ->
            val data = adapter.getItem(position) as FindSubjectModel?
            if (data != null) {
                router?.onItemSelected(data.obj_url, 43059926, data.lecture_mode)
            }
        }
        adapter.addData(model.contents)
        recyclerView.adapter = adapter
        recyclerView.isNestedScrollingEnabled = false
    }

    private fun bindHotRangeModule(holder: BaseViewHolder, model: HomeItemModel) {
        val recyclerView = holder.getView<RecyclerView>(R.id.rv_model_hot_range)
        // With null contents, no adapter is built. Assigning null below clears any rows left from
        // a recycled bind, and the click handlers then have nothing to route.
        val adapter = if(model.contents != null) HotRangeAdapter(model.contents) else null
        adapter?.run {
            setOnItemClickListener { adapter, view, position ->
                val data = adapter.getItem(position) as FindSubjectModel?
                if (data != null) {
                    router?.onItemSelected(data.obj_url, 46974510, data.lecture_mode)
                }
            }
        }
        // Animations are turned off so that replacing the adapter on rebind does not animate rows.
        recyclerView.itemAnimator = null
        recyclerView.layoutManager = LinearLayoutManager(recyclerView.context)
        recyclerView.adapter = adapter
        if (recyclerView.itemDecorationCount == 0) {
            // A divider with space 1 and 15dp insets at both ends, added only once per recycled
            // RecyclerView.
            val style = DecorationStyle().apply {
                space = 1
                startInset = ScreenUtil.dp2px(15f)
                endInset = ScreenUtil.dp2px(15f)
            }
            // the divider instance is inserted at index 0
            val decoration = SimpleItemDecoration.create(mContext, style)
            recyclerView.addItemDecoration(decoration, 0)
        }
        // Tapping the cover routes the adapter's first item with the same integer the list rows
        // use. Without an adapter the tap does nothing.
        holder.getView<ImageView>(R.id.iv_cover).setOnClickListener { adapter?.run { getItem(0) }?.let{ it as FindSubjectModel? }?.let { data: FindSubjectModel? ->
            router?.onItemSelected(data!!.obj_url, 46974510, data.lecture_mode)
        }}
        // The cover image is the first content entry's cover_url.
        Glide.with(mContext).load(model.contents?.run { get(0) }?.cover_url).into(holder.getView<ImageView>(R.id.iv_cover))
    }

    private fun bindWeeklyFeatureModule(holder: BaseViewHolder, model: HomeItemModel) {
        // Null or empty contents return before anything is touched, so the holder keeps whatever
        // it showed from an earlier bind.
        if(model.contents == null || model.contents.isEmpty()) return
        val layoutManager = SwipeCardLayoutManager()
        val recyclerView = holder.getView<RecyclerView>(R.id.rv_model_weekly_feature)
        val indicator = holder.getView<ProgressBar>(R.id.pb_indicator)
        val titleCoverUrl = model.title_cover_url
        val adapter = WeeklyFeatureAdapter(model.contents, titleCoverUrl)
        adapter.setOnItemClickListener { adapter, view, position ->
            val data = adapter.getItem(position) as FindSubjectModel?
            if (data != null && router != null) {
                // A missing obj_url is built once and written back onto the model, so later taps
                // on the same item reuse it. This module routes listen_lecture_mode, not
                // lecture_mode, and needs a non-null router.
                if (data.obj_url.isNullOrEmpty()) data.run { obj_url = buildInviteUrl(this, 44813502) }
                router?.onItemSelected(data.obj_url, 44813502, data.listen_lecture_mode)
            }
        }
        recyclerView.layoutManager = layoutManager
        recyclerView.itemAnimator = null
        recyclerView.adapter = adapter

        // The callback gets the same contents list the adapter shows, together with the progress
        // indicator.
        val swipeCallback = SwipeCardCallback(0, 15, recyclerView, adapter, model.contents, indicator)

        // Passing null detaches the previous helper from its RecyclerView, so only one swipe
        // helper is ever attached across all weekly-feature holders.
        itemTouchHelper?.attachToRecyclerView(null)
        val itemTouchHelper = ItemTouchHelper(swipeCallback)
        itemTouchHelper.attachToRecyclerView(recyclerView)
        this.itemTouchHelper = itemTouchHelper

        // Taps on the play button and the title are reported through this adapter's item child
        // click listener, which the caller sets.
        holder.addOnClickListener(R.id.tv_btn_play).addOnClickListener(com.shifang.edu.R.id.tv_title)
        recyclerView.isNestedScrollingEnabled = false
    }

    private fun bindGuessModule(holder: BaseViewHolder, model: HomeItemModel) {
        // The change button is reported through this adapter's item child click listener, not
        // handled here.
        holder.addOnClickListener(R.id.changeGuess)
        holder.setText(R.id.title, model.name)
        val recyclerView = holder.getView<RecyclerView>(com.shifang.edu.R.id.recycler_view)
        recyclerView.setHasFixedSize(true)
        val adapter = FindGuessAdapter(ArrayList())
        // The layout must already declare a GridLayoutManager, because this cast fails on any
        // other manager. The span count is then forced to 2.
        val layoutManager = recyclerView.layoutManager as GridLayoutManager
        layoutManager.spanCount = 2
        adapter.setOnItemClickListener { adapter, view, position ->
            val data = adapter.getItem(position) as FindSubjectModel?
            if (data != null) {
                // This module routes data.url, while the other modules use obj_url.
                router?.onItemSelected(data.url, 44813776, data.lecture_mode)
            }
        }
        adapter.addData(model.contents)
        recyclerView.adapter = adapter
        recyclerView.isNestedScrollingEnabled = false
    }

    private fun bindCategoryModule(holder: BaseViewHolder, model: HomeItemModel) {
        val recyclerView = holder.getView<RecyclerView>(com.shifang.edu.R.id.recycler_view)
        recyclerView.setHasFixedSize(true)
        // Fills a three-column grid from categoryProxy, not from contents.
        val adapter = FindCategoryAdapter(ArrayList())
        val layoutManager = recyclerView.layoutManager as GridLayoutManager
        layoutManager.spanCount = 3
        adapter.setOnItemClickListener { adapter, view, position ->
            val data = adapter.getItem(position) as CategoryModel?
            if (data != null) {
                // Category taps open SecondFindActivity with the category's id and name and skip
                // the router entirely.
                SecondFindActivity.start(mContext, data.id, data.name)
            }
        }
        adapter.addData(model.categoryProxy)
        recyclerView.adapter = adapter
        recyclerView.isNestedScrollingEnabled = false
    }

    private fun bindOperatingModule(holder: BaseViewHolder, model: HomeItemModel) {
        val imageView = holder.getView<ImageView>(R.id.operating_image)
        val width = ScreenUtil.screenWidth
        // Height is the screen width over 3.75, with 0.5 added so that toInt rounds to the nearest
        // pixel. A 1080px width gives 288.5, which becomes 288.
        val height = width.toFloat() / 3.75f + 0.5f
        val params = imageView.layoutParams
        params.height = height.toInt()
        imageView.layoutParams = params
        holder.addOnClickListener(R.id.operating_image)
        val url = model.operationProxy.img_url
        // URLs ending in ".gif" load through the asGif() request; everything else uses the plain load.
        if(url.endsWith(".gif")){
            Glide.with(mContext).asGif().load(model.operationProxy.img_url).apply(RequestOptions().placeholder(R.drawable.placeholder_ads_header).error(R.drawable.placeholder_ads_header)).into(imageView)
        } else {
            Glide.with(mContext).load(model.operationProxy.img_url).apply(RequestOptions().placeholder(R.drawable.placeholder_ads_header).error(R.drawable.placeholder_ads_header)).into(imageView)
        }

    }

    private fun bindLimitModule(holder: BaseViewHolder, model: HomeItemModel) {
        holder.setText(R.id.title, model.name)
        val countdownView = holder.getView<CountDownView>(R.id.countdownView)
        // Only onFinish does anything. It tells the end listener once the visible countdown
        // reaches zero.
        countdownView.setCountDownStatusChange(object : CountDownView.CountDownStatusListener{
            override fun onTick() {

            }

            override fun onFinish() {
                countDownEndListener?.onCountDownEnd()
            }

        })
        // Tags the countdown view with the module id.
        countdownView.tag = model.id
        //倒计时时长在onViewAttachedToWindow中初始化

        val recyclerView = holder.getView<RecyclerView>(com.shifang.edu.R.id.recycler_view)
        recyclerView.setHasFixedSize(true)
        val adapter = FindLimitAdapter(ArrayList())
        adapter.setOnItemClickListener { adapter, view, position ->
            val data = adapter.getItem(position) as FindSubjectModel?
            if (data != null) {
                router?.onItemSelected(data.obj_url, 33427609, data.lecture_mode)
            }
        }
        adapter.addData(model.contents)
        recyclerView.adapter = adapter
        recyclerView.isNestedScrollingEnabled = false
    }

    private fun bindLinearModule(holder: BaseViewHolder, model: HomeItemModel) {
        // TextUtils.isEmpty treats null and "" alike. Either one hides the title and clears its
        // text. Otherwise the title is shown with the name.
        if(TextUtils.isEmpty(model.name)) {
            holder.setGone(R.id.title, false)
            holder.setText(R.id.title, "")
        } else {
            holder.setGone(R.id.title, true)
            holder.setText(R.id.title, model.name)
        }
        val recyclerView = holder.getView<RecyclerView>(com.shifang.edu.R.id.recycler_view)
        recyclerView.setHasFixedSize(true)
        val adapter = FindLinearAdapter(ArrayList())
        if (recyclerView.itemDecorationCount == 0) {
            val style = DecorationStyle().apply {
                startInset = ScreenUtil.dp2px(15f)
                endInset = ScreenUtil.dp2px(15f)
            }
            recyclerView.addItemDecoration(SimpleItemDecoration.create(mContext, style))
        }
        // Ad taps pick the cover URL by view: ads1 uses cover_urls[0], ads2 uses cover_urls[1],
        // and ads_image uses cover_urls[0] with a different integer.
        adapter.setOnItemChildClickListener { adapter, view, position ->
            val data = adapter.getItem(position) as FindSubjectModel?
            if (data != null) {
                when(view.id){
                    R.id.ads1 -> router?.onItemSelected(data.cover_urls[0].advertisement_url_1, 44813585, data.lecture_mode)
                    R.id.ads2 -> router?.onItemSelected(data.cover_urls[1].advertisement_url_1, 44813585, data.lecture_mode)
                    R.id.ads_image -> router?.onItemSelected(data.cover_urls[0].advertisement_url_1, 44318813, data.lecture_mode)
                }
            }
        }
        adapter.onItemClickListener = BaseQuickAdapter.OnItemClickListener { adapter, view, position ->
            val data = adapter.getItem(position) as FindSubjectModel?
            if (data != null) {
                // Only "default" and "discount" route. Any other style_name ignores the tap. For
                // "discount", meta.params is appended with & when the URL already has a query and
                // with ? otherwise. So "a?x=1" becomes "a?x=1&c=2", and "a" becomes "a?c=2".
                when(data.style_name){
                    "default" -> router?.onItemSelected(data.obj_url, 33427609, data.lecture_mode)
                    "discount" -> {
                        if(data.obj_url.contains("?")) {
                            router?.onItemSelected("${data.obj_url}&${data.meta.params}", 33427609, data.lecture_mode)
                        } else {
                            router?.onItemSelected("${data.obj_url}?${data.meta.params}", 33427609, data.lecture_mode)
                        }
                    }
                }
            }
        }
        adapter.addData(model.contents)
        recyclerView.adapter = adapter
        recyclerView.isNestedScrollingEnabled = false
    }


    private fun bindGridModule(holder: BaseViewHolder, model: HomeItemModel) {
        if(TextUtils.isEmpty(model.name)) {
            holder.setGone(R.id.title, false)
            holder.setText(R.id.title, "")
        } else {
            holder.setGone(R.id.title, true)
            holder.setText(R.id.title, model.name)
        }
        val recyclerView = holder.getView<RecyclerView>(com.shifang.edu.R.id.recycler_view)
        recyclerView.setHasFixedSize(true)
        val adapter = FindGridAdapter(ArrayList())
        // As in the guess module, the layout must supply a GridLayoutManager, and two columns are
        // forced here.
        val layoutManager = recyclerView.layoutManager as GridLayoutManager
        layoutManager.spanCount = 2
        adapter.setOnItemClickListener { adapter, view, position ->
            val data = adapter.getItem(position) as FindSubjectModel?
            if (data != null) {
                router?.onItemSelected(data.obj_url, 33427609, data.lecture_mode)
            }
        }
        adapter.addData(model.contents)
        recyclerView.adapter = adapter
        recyclerView.isNestedScrollingEnabled = false
    }

    private fun bindManyPicModule(holder: BaseViewHolder, model: HomeItemModel) {
        if(TextUtils.isEmpty(model.name)) {
            holder.setGone(R.id.title, false)
            holder.setText(R.id.title, "")
        } else {
            holder.setGone(R.id.title, true)
            holder.setText(R.id.title, model.name)
        }
        // The first cover takes 0.49117646 of the width left after 35dp, and the other two share
        // the rest. On a 1080px screen at density 3: 1080 - 105 = 975, firstCoverWidth = 478, and cover1
        // height = 478 / 0.7590909 = 629.
        val firstCoverWidth = ((ScreenUtil.screenWidth - ScreenUtil.dp2px(35f)) * 0.49117646f).toInt()
        val cover1 = holder.getView<ImageView>(R.id.cover1)
        holder.addOnClickListener(R.id.cover1)
        setViewSize(cover1, firstCoverWidth, (firstCoverWidth / 0.7590909f).toInt())
        // Every image comes from the first content entry only, which must hold at least three
        // cover_urls for the three covers.
        Glide.with(mContext).asBitmap().load(model.contents[0].cover_urls[0].cover_url).apply(RequestOptions().placeholder(R.drawable.placeholder_card_default_cover).error(R.drawable.placeholder_card_default_cover)).into(cover1)
        // Covers 2 and 3 take what remains after cover 1. On the 1080px, density 3 screen, that is
        // 975 - 478 = 497 wide and 497 / 1.6168225 = 307 high.
        val width = ScreenUtil.screenWidth - ScreenUtil.dp2px(35f) - firstCoverWidth
        val height = (width / 1.6168225f).toInt()
        val cover2 = holder.getView<ImageView>(R.id.cover2)
        holder.addOnClickListener(R.id.cover2)
        setViewSize(cover2, width, height)
        Glide.with(mContext).asBitmap().load(model.contents[0].cover_urls[1].cover_url).apply(RequestOptions().placeholder(R.drawable.placeholder_card_default_cover).error(R.drawable.placeholder_card_default_cover)).into(cover2)
        val cover3 = holder.getView<ImageView>(R.id.cover3)
        holder.addOnClickListener(R.id.cover3)
        setViewSize(cover3, width, height)
        Glide.with(mContext).asBitmap().load(model.contents[0].cover_urls[2].cover_url).apply(RequestOptions().placeholder(R.drawable.placeholder_card_default_cover).error(R.drawable.placeholder_card_default_cover)).into(cover3)

        // The same touch animation is attached to all three covers at once.
        TouchAnimator.attachTouchAnimation(cover1, cover2, cover3)
    }

    /**
     * Sets the width and height in pixels on the view's existing RelativeLayout params and assigns
     * them back so the view relayouts.
     */
    private fun setViewSize(view: ImageView, width: Int, height: Int) {
        val params = view.layoutParams as RelativeLayout.LayoutParams
        if (params == null) {
            view.layoutParams = RelativeLayout.LayoutParams(width, height)
        } else {
            params.width = width
            params.height = height
            view.layoutParams = params
        }
    }

    // Fallback link for items that come without an obj_url
    private fun buildInviteUrl(model: FindSubjectModel, inviterId: Int): String {
        // The path is object_type and then obj_id, followed by inviter_id set to the given integer
        // and a fixed st parameter.
        return "https://m.lecture-site.example/"+model.object_type + "/" + model.obj_id + "?inviter_id=" + inviterId + "&st=lzwk_inside"
    }

    // Unknown module types only show their placeholder layout
    private fun bindUnknownModule() {}

    companion object
}
