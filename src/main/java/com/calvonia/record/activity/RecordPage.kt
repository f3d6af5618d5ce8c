/*
 * Builds a transition Scene with a pager of recording lists (published and drafts), and passes tab
 * changes and bus events to the host through an IntEventListener. The constructor inflates the
 * layout, wraps it in a Scene under mRoot, and wires views and fragments in initViews. initViews
 * also registers the page on the default EventBus, so the owner must call unregisterBus when done.
 * refreshData handles TaggedValueSlot events by index: it toggles draft edit mode, switches tabs,
 * replaces the lecture id, or acts on a chosen SendFile. For a SendFile, the "needClose" intent
 * extra decides whether to return a result, re-upload first, or open CreateLectureActivity.
 */
package com.calvonia.record.activity

import android.app.Activity
import android.content.Intent
import android.support.v4.app.Fragment
import android.support.v4.view.ViewPager
import android.support.v7.app.AppCompatActivity
import android.transition.Scene
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout

import com.flyco.tablayout.SlidingTabLayout
import com.calvonia.MTA
import com.calvonia.R
import com.calvonia.base.event.TaggedValueSlot
import com.calvonia.lecture.activity.CreateLectureActivity
import com.calvonia.main.adapter.WeikeFragmentPagerAdapter
import com.calvonia.network.ApiService
import com.calvonia.network.LectureEventReporter
import com.calvonia.network.exception.ApiException
import com.calvonia.network.observer.ToastDialogObserver
import com.calvonia.record.fragment.RecordListFragment
import com.calvonia.record.model.Record
import com.calvonia.record.model.RecordDbUtils
import com.calvonia.record.model.SendFile
import com.calvonia.record.utils.IntEventListener
import com.calvonia.widget.view.ScrollableViewPager

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * lectureId is mutable because a 1541 event can replace it. If lectureId, classId or channelId is
 * -1, a SendFile in needClose mode is returned to the caller directly instead of being
 * re-uploaded.
 */
class RecordPage(
    private val activity: AppCompatActivity,
    mRoot: ViewGroup,
    private var callback: IntEventListener?,
    private var lectureId: Int,
    private val classId: Int,          //课程Id
    private val channelId: Int
) {

    private lateinit var rootLayout: RelativeLayout
    /**
     * MODE_BOTH shows the published and draft tabs. initViews drops to MODE_DRAFT_ONLY when the
     * launching intent carries needClose=true, and the mode is read only while the pages are
     * built.
     */
    private var tabMode: Int = MODE_BOTH
    private var tabLayout: SlidingTabLayout? = null
    private var viewPager: ScrollableViewPager? = null
    private var stateIcon: ImageView? = null
    private var recordView: FrameLayout? = null

    private var draftFragment: RecordListFragment? = null
    private var publishedFragment: RecordListFragment? = null

    val scene: Scene

    /**
     * Only the draft list is consulted, so the current record always comes from the drafts tab.
     */
    val currentRecord: Record?
        get() = draftFragment?.currentRecord

    init {
        rootLayout = LayoutInflater.from(activity).inflate(R.layout.page_record_class, null) as RelativeLayout
        scene = Scene(mRoot, rootLayout)
        initViews(rootLayout)
        onSetup()
    }

    private fun initViews(layout: RelativeLayout) {
        EventBus.getDefault().register(this)
        tabLayout = layout.findViewById(R.id.tabLayout)
        viewPager = layout.findViewById(R.id.viewPager)
        stateIcon = layout.findViewById(R.id.iv_record_state)
        recordView = layout.findViewById(com.shifang.edu.R.id.rl_record_view)
        // Clears both lists' selections before sending event 0 to the host.
        stateIcon!!.setOnClickListener {
            refreshFragments()
            callback!!.onEvent(0)
        }

        if (activity.intent.getBooleanExtra("needClose", false)) {
            tabMode = MODE_DRAFT_ONLY
        }

        val titles = mutableListOf<String>()
        val fragments = mutableListOf<Fragment>()
        // Pages are added in order. With MODE_BOTH, index 0 is the published list and index 1 the
        // drafts. In draft-only mode the drafts list is the only page, at index 0, with the tab
        // bar hidden and swiping off.
        if (tabMode == MODE_BOTH) {
            titles.add("已发布")
            publishedFragment = RecordListFragment.newInstance(MODE_BOTH, "")
            publishedFragment!!.setListener(callback)
            fragments.add(publishedFragment!!)
        } else {
            tabLayout?.visibility = View.GONE
            viewPager?.setScrollable(false)
        }
        titles.add("草稿箱")
        draftFragment = RecordListFragment.newInstance(MODE_DRAFT_ONLY, "点击发布，可分享给好友")
        draftFragment!!.setListener(callback)
        fragments.add(draftFragment!!)

        val adapter = WeikeFragmentPagerAdapter(activity.supportFragmentManager, fragments, titles)
        viewPager?.adapter = adapter
        tabLayout?.setViewPager(viewPager)


        viewPager?.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            // With both tabs, landing on page 0 clears the draft list's selection and sends 8.
            // Landing on page 1 clears the published list's selection and sends 7. Either way the
            // list just left loses its selection; switchTab sends the same codes.
            override fun onPageSelected(position: Int) {
                if (position == 0) {
                    draftFragment?.clearSelection()
                    callback?.onEvent(8)
                } else {
                    publishedFragment?.clearSelection()
                    callback?.onEvent(7)
                }
            }

            override fun onPageScrollStateChanged(state: Int) {

            }
        })

    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    fun refreshData(event: TaggedValueSlot<*>) {
        // Runs on the main thread. Values are cast by index, so a 1285 event must carry a SendFile
        // and a 1541 event an Int.
        when (event.index) {
            1281 -> draftFragment?.setEditMode(true)
            1283 -> switchTab(0)
            1285 -> {
                val model: SendFile = event.value as SendFile
                // With needClose the activity finishes instead of opening a new lecture screen. If
                // any id is -1, the post URL is returned as "postUrl". Otherwise the audio is
                // marked released for channelId in the database and the file is re-uploaded.
                if (activity.intent.getBooleanExtra("needClose", false)) {

                    //如果没有lectureId  课程信息直接回调主界面
                    if (lectureId == -1 || classId == -1 || channelId == -1) {
                        val resultIntent = Intent()
                        resultIntent.putExtra("postUrl", model.url)
                        activity.setResult(Activity.RESULT_OK, resultIntent)
                        activity.finish()
                        return
                    }
                    //更新数据库
                    RecordDbUtils.getInstance().updateRelease(model.audioUrl, channelId, "record")
                    reupload(model.url)
                    return
                }
                // Passes the current lectureId, which a 1541 event may have replaced.
                CreateLectureActivity.start(activity, lectureId, model.url, model.audioUrl)
            }

            1541 -> {
                lectureId = event.value as Int
            }
        }
    }

    fun switchTab(index: Int) {
        viewPager?.currentItem = index
        if (index == 1) {
            callback?.onEvent(7)
        } else {
            callback?.onEvent(8)
        }
    }

    /**
     * Sends the URL with the page's ids and then finishes the activity in both cases. Success
     * reports the upload, tracks an event and sets RESULT_OK; failure sets RESULT_CANCELED. A null
     * URL returns at once and leaves the activity open.
     */
    private fun reupload(url: String?) {
        if (url == null) {
            return
        }
        val uploadParams = ApiService.UploadParams()
        uploadParams.lectureId = lectureId
        uploadParams.roomId = classId
        uploadParams.userId = channelId
        uploadParams.audioUrl = url
        val resultIntent = Intent()
        ApiService.getInstance().uploadRecording(uploadParams)
            .subscribe(object : ToastDialogObserver<Any>(activity, false) {
                override fun onResult(resultBean: Any) {
                    LectureEventReporter.reportAudioUpload(channelId, "record_lecture")
                    MTA.trackEvent("re_upload_ok")
                    activity.setResult(Activity.RESULT_OK, resultIntent)
                    activity.finish()
                }

                override fun onFailure(ex: ApiException) {
                    activity.setResult(Activity.RESULT_CANCELED, resultIntent)
                    activity.finish()
                }
            })
    }


    fun refreshFragments() {
        draftFragment?.clearSelection()
        publishedFragment?.clearSelection()
    }

    fun unregisterBus() {
        EventBus.getDefault().unregister(this)
    }

    /*--------------------------------private functions--------------------------------------------*/

    private fun onSetup() {

    }

    /*--------------------------------interfaces and innerclass------------------------------------*/
    companion object {
        private const val MODE_DRAFT_ONLY = 1
        private const val MODE_BOTH = 2
    }
}
