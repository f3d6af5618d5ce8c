/*
 * Builds a two-tab picker inside parentView as soon as it is constructed, with one RecyclerView of
 * channels and one of lectures, each placed on a page of a ViewPager tied to a SlidingTabLayout.
 * show() and hide() slide the content panel in and out and fade the mask. The showing flag changes
 * only in onAnimationEnd, so it follows finished animations rather than calls. A tap on an item
 * selects it in its own list, clears the other list, reports the item with liveroomId through
 * ResultCallback, then hides the picker. updateData swaps both lists without rebuilding the views.
 */
package com.calvonia.main.fragment

import android.content.Context
import android.support.v4.content.ContextCompat
import android.support.v4.view.ViewPager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.flyco.tablayout.SlidingTabLayout
import com.calvonia.R
import com.calvonia.base.decoration.DecorationStyle
import com.calvonia.base.decoration.SimpleItemDecoration
import com.calvonia.room.model.LiveroomBannerListModel
import com.calvonia.room.model.LiveroomConfigChannelListModel
import com.calvonia.room.model.LiveroomConfigLectureListModel

/**
 * Bottom-sheet style picker attached to parentView at construction. It lists channels and lectures
 * on two tabs and reports one choice through listener, tagged with the liveroom id it was created with.
 */
class BannerObjectDialog(context: Context, parentView: ViewGroup, channelListModel: LiveroomConfigChannelListModel?, lectureListModel: LiveroomConfigLectureListModel?, liveroomId: Int, banner: LiveroomBannerListModel.Banner?, listener: ResultCallback?) : Animation.AnimationListener, BaseQuickAdapter.OnItemClickListener {
    private var context: Context
    private var parentView: ViewGroup
    private var contentView: View? = null
    private var maskView: View? = null
    private var dialogView: View? = null
    private var tabLayout: SlidingTabLayout? = null
    private var viewPager: ViewPager? = null
    private var listener: ResultCallback? = null
    /**
     * True only after the show animation has ended, and false again once the hide animation ends;
     * show() and hide() use it as their guard, so hide() does nothing while the slide-up is still
     * running.
     */
    private var showing = false
    private var pagerAdapter: ObjectInfoPagerAdapter? = null
    private var channelAdapter: ChannelListAdapter? = null
    private var lectureAdapter: LectureListAdapter? = null
    /**
     * Page index saved when an item is tapped and restored by the next show(), so reopening lands
     * on the tab of the last choice; it starts at 0, the channel page.
     */
    private var currentItem: Int = 0
    private val liveroomId: Int
    private val banner: LiveroomBannerListModel.Banner?

    private val showAnimation by lazy {
        val anim = AnimationUtils.loadAnimation(context, R.anim.slide_up_dialog)
        anim.setAnimationListener(this)
        return@lazy anim
    }
    private val hideAnimation by lazy {
        val anim = AnimationUtils.loadAnimation(context, R.anim.slide_out_down_dialog)
        anim.setAnimationListener(this)
        return@lazy anim
    }

    /**
     * createView reads the parentView field rather than a parameter, so the fields must be
     * assigned before it runs.
     */
    init {
        this.context = context
        this.parentView = parentView
        this.liveroomId = liveroomId
        this.banner = banner
        this.listener = listener
        createView(context, banner, channelListModel, lectureListModel)
    }


    /**
     * Inflates the layout with a null root, builds both list pages and attaches the result to
     * parentView; init ignores the returned view.
     */
    private fun createView(context: Context, banner: LiveroomBannerListModel.Banner?, channelListModel: LiveroomConfigChannelListModel?, lectureListModel: LiveroomConfigLectureListModel?): View {
        val inflater = LayoutInflater.from(context)
        dialogView = inflater.inflate(R.layout.dialog_liveroom_banner_object_list, null)
        dialogView?.run {
            viewPager = findViewById(R.id.view_pager_liveroom_banner)
            tabLayout = findViewById(R.id.tab_layout_liveroom_banner)
            maskView = findViewById(R.id.view_mask)
            // A tap on the content root closes the picker, as do taps on the outer dialog view,
            // the cancel text, the indicator and parentView itself.
            contentView = findViewById<View>(R.id.cl_root).apply { setOnClickListener { hide() } }

            val channelSRRecyclerView = LayoutInflater.from(context).inflate(R.layout.simple_recycler_view, null, false)
            val channelRecyclerView = channelSRRecyclerView.findViewById<RecyclerView>(com.shifang.edu.R.id.recycler_view)
            channelRecyclerView.layoutManager = LinearLayoutManager(context)
            channelAdapter = ChannelListAdapter(channelListModel?.all_objects_list?.toCollection(ArrayList())).apply {
                emptyView = LayoutInflater.from(context).inflate(R.layout.empty_data_view_liveroom_banner, null)
                onItemClickListener = this@BannerObjectDialog
                 // Preselects the banner's current target only in the list matching its type; the
                 // id is a string, so "12" becomes 12, while a missing or non-numeric id gives -1,
                 // the value onItemClick uses to clear a list.
                 if (banner?.object_info?.type == "channel") {
                    setSelectedId(banner?.object_info?.id?.toIntOrNull() ?: -1)
                }
            }
            channelRecyclerView.adapter = channelAdapter
            // The recycler view was just inflated, so this adds one divider; the count check keeps
            // a second decoration from being stacked.
            if (channelRecyclerView.itemDecorationCount <= 0) {
                val decoration = SimpleItemDecoration.create(context, DecorationStyle())
                channelRecyclerView.addItemDecoration(decoration)
            }

            val lectureSRRecyclerView = LayoutInflater.from(context).inflate(R.layout.simple_recycler_view, null, false)
            val lectureRecyclerView = lectureSRRecyclerView.findViewById<RecyclerView>(com.shifang.edu.R.id.recycler_view)
            lectureRecyclerView.layoutManager = LinearLayoutManager(context)
            lectureAdapter = LectureListAdapter(lectureListModel?.all_objects_list?.toCollection(ArrayList())).apply {
                emptyView = LayoutInflater.from(context).inflate(R.layout.empty_data_view_liveroom_banner, null)
                onItemClickListener = this@BannerObjectDialog
                if (banner?.object_info?.type == "lecture") {
                    setSelectedId(banner?.object_info?.id?.toIntOrNull() ?: -1)
                }
            }
            lectureRecyclerView.adapter = lectureAdapter
            if (lectureRecyclerView.itemDecorationCount <= 0) {
                val decoration = SimpleItemDecoration.create(context, DecorationStyle())
                lectureRecyclerView.addItemDecoration(decoration)
            }
            // Page order fixes tab order: index 0 is channels and index 1 is lectures, matching
            // the two titles passed to the tab layout below.
            val views = arrayOf(channelSRRecyclerView, lectureSRRecyclerView)
            pagerAdapter = ObjectInfoPagerAdapter(views)
            viewPager?.adapter = pagerAdapter
            tabLayout?.setViewPager(viewPager, arrayOf("选择专栏", "选择课程"))

            setOnClickListener { hide() }
            findViewById<TextView>(R.id.tv_cancel).setOnClickListener { hide() }
            findViewById<View>(R.id.view_indicator).setOnClickListener { hide() }

        }
        if (parentView.visibility != View.VISIBLE) {
            parentView.visibility = View.VISIBLE
        }
        // This transparent background is cleared to null in onAnimationEnd once hiding finishes.
        parentView.background = ContextCompat.getDrawable(context, R.color.transparent)
        parentView.addView(dialogView)
        parentView.setOnClickListener { hide() }
        return dialogView!!
    }


    /**
     * Replaces each list with a fresh ArrayList copy of the model's objects; a null model or list
     * passes null to setNewData.
     */
    fun updateData(channelListModel: LiveroomConfigChannelListModel?, lectureListModel: LiveroomConfigLectureListModel?) {
        channelAdapter?.setNewData(channelListModel?.all_objects_list?.toCollection(ArrayList()))
        lectureAdapter?.setNewData( lectureListModel?.all_objects_list?.toCollection(ArrayList()))
    }


    /**
     * Ignored while showing is true; otherwise it plays the slide-up and restores the tab where
     * the last choice was made.
     */
    fun show() {
        if (!showing) {
            startShowAnimation()
            viewPager?.setCurrentItem(currentItem)
        }
    }

    private fun startShowAnimation() {
        // parentView is made visible first because the hide path in onAnimationEnd sets it to
        // GONE.
        parentView.visibility = View.VISIBLE
        contentView?.startAnimation(showAnimation)
        maskView?.animate()?.alpha(0.7f)?.alpha(1f)?.setDuration(200L)?.start()
    }

    fun hide() {
        if (showing) {
            startHideAnimation()
        }
    }

    private fun startHideAnimation() {
        // If the panel's current animation has not ended, the hide request is dropped instead of
        // cutting that animation off.
        if (contentView?.animation != null && contentView?.animation?.hasEnded() == false) {
            return
        }
        maskView?.clearAnimation()
        contentView?.startAnimation(hideAnimation)
        maskView?.animate()?.alpha(0f)?.setDuration(200L)?.start()
    }

    override fun onAnimationRepeat(animation: Animation?) {}

    /**
     * Identity comparison against the two lazy animations picks the branch; hiding finishes by
     * setting parentView GONE, clearing showing and removing its background.
     */
    override fun onAnimationEnd(animation: Animation?) {
        if (animation == showAnimation) {
            showing = true
        } else if (animation == hideAnimation) {
            parentView.visibility = View.GONE
            showing = false
            parentView.background = null
        }
    }

    override fun onAnimationStart(animation: Animation?) {
        if (animation == showAnimation) {
            // 不做处理
        } else if (animation == hideAnimation) {

        }
    }

    /**
     * The adapter's type decides which model class the tapped row is cast to and which type string
     * is reported.
     */
    override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
        currentItem = viewPager?.currentItem ?: 0
        var id = -1
        var cover_url = ""
        var title = ""
        var type = ""
        var source_id: String? = null
        when(adapter) {
            is ChannelListAdapter -> {
                (adapter.data[position] as LiveroomConfigChannelListModel.AllObjects).run {
                    // A missing id becomes -1; title and cover_url pass through string templates,
                    // so a null value is reported as the text "null".
                    id = this.id ?: -1
                    title = "${this.title}"
                    type = "channel"
                    cover_url = "${this.cover_url}"
                    source_id = this.source_id
                }
                // Only one item is selected across both tabs: the tapped list gets the id and the
                // other list is cleared with -1.
                channelAdapter?.setSelectedId(id)
                lectureAdapter?.setSelectedId(-1)
            }
            is LectureListAdapter -> {
                (adapter.data[position] as LiveroomConfigLectureListModel.AllObjects).run {
                    id = this.id ?: -1
                    title = "${this.title}"
                    type = "lecture"
                    cover_url = "${this.cover_url}"
                    source_id = this.source_id
                }
                lectureAdapter?.setSelectedId(id)
                channelAdapter?.setSelectedId(-1)
            }
        }
        // Both lists are redrawn because the selection may have moved from one to the other.
        channelAdapter?.notifyDataSetChanged()
        lectureAdapter?.notifyDataSetChanged()
        // The listener gets the liveroom id given at construction together with the tapped item's
        // fields before the picker starts hiding.
        listener?.onResult(liveroomId, id, title, type, cover_url, source_id)
        hide()
    }
}
