/*
 * Turns uploaded recordings into published lectures, or first creates the live room or album they
 * need. submitRecords checks titles and then chooses one of three paths from the ids. The publish
 * path is two requests: createChannelLectures returns lecture ids, which are written onto the
 * records, and then editChannelLectures attaches each upload URL to its lecture. On success the
 * records are marked released in the database, the channel page opens, an event is posted on
 * EventBus and the screen finishes. Results from room and album creation go back to the view as
 * tagged messages; the caller then acts on them.
 */
package com.calvonia.record.presenter

import android.content.Context
import android.text.TextUtils
import com.calvonia.AppCache
import com.calvonia.base.IView
import com.calvonia.base.event.TaggedValueSlot
import com.calvonia.channel.activity.ChannelDetailActivity
import com.calvonia.network.ApiService
import com.calvonia.network.HttpResult
import com.calvonia.network.LectureEventReporter
import com.calvonia.network.exception.ApiException
import com.calvonia.network.observer.LoadingObserver
import com.calvonia.network.observer.ToastDialogObserver
import com.calvonia.record.model.EditLectureInfo
import com.calvonia.record.model.LectureInfo
import com.calvonia.record.model.LiveRoom
import com.calvonia.record.model.PostJsonCreateBean
import com.calvonia.record.model.PostJsonEditBean
import com.calvonia.record.model.RecordDbUtils
import com.calvonia.record.model.UploadRecord
import com.calvonia.util.toMessage
import com.util.display.DateUtil
import com.util.string.GsonKit
import com.widget.popupwindow.TipPopupWindow
import org.greenrobot.eventbus.EventBus
import java.util.ArrayList
import java.util.HashMap
import java.util.concurrent.TimeUnit

class ReleasePresenter(
        val view: IView) {

    fun submitRecords(data: List<UploadRecord>, channelId: Int, lectureId: Int, albumName: String?) {
        // Titles are checked on every path, so a blank title also blocks creating a live room or
        // album.
        val titlesValid = validateTitles(data)
        if (!titlesValid) {
            return
        }
        // The order decides the path. A channelId of -1 always creates a live room whatever
        // lectureId is, for example channel -1 with lecture 5.
        if (channelId == -1) {//创建直播间
            createLiveRoom()
        } else if (lectureId == -1) {//创建专栏
            createAlbum(channelId, albumName)
        } else {//发布逻辑
            if (titlesValid) {
                ApiService.getInstance().createChannelLectures(channelId, lectureId, buildCreateJson(data))
                        .debounce(1000, TimeUnit.MILLISECONDS)
                        .subscribe(object : ToastDialogObserver<HttpResult<List<LectureInfo>>>(view.mContext, false) {
                            override fun onResult(listHttpResult: HttpResult<List<LectureInfo>>) {
                                if (listHttpResult.isSuccess) {
                                    // Lectures are matched to records by position, relying on the
                                    // response following the order of buildCreateJson. The loop
                                    // runs over the response size, so extra records keep their
                                    // previous lectureId.
                                    val size = listHttpResult.data.size
                                    for (i in 0 until size) {
                                        val uploadRecord = data[i]
                                        val lectureCreateBean = listHttpResult.data[i]
                                        val bean = lectureCreateBean.lecture
                                        uploadRecord.setLectureId(bean.id)
                                    }
                                    // Runs only after the loop, because buildEditJson reads each
                                    // record'json lectureId set above.
                                    updateLecture(channelId, lectureId, data)
                                } else {
                                    view.mContext.showTipMessage(TipPopupWindow.Tip.ERROR, listHttpResult.msg)
                                }
                            }

                            override fun onFailure(e: ApiException) {
                                // Codes 403 and 1001 are both reported as the album having been
                                // deleted. Any other code shows the server message.
                                if (e.code == 403 || e.code == 1001) {
                                    view.mContext.showTipMessage(TipPopupWindow.Tip.ERROR,
                                            "创建课程失败，专栏已经被删除，请重新选择专栏！")
                                } else {
                                    view.mContext.showTipMessage(TipPopupWindow.Tip.ERROR, e.msg)
                                }
                            }
                        })
            }
        }
    }

    private fun updateLecture(channelId: Int, lectureId: Int, data: List<UploadRecord>) {
        val json = buildEditJson(data)
        ApiService.getInstance().editChannelLectures(channelId, lectureId, json)
                .subscribe(object : LoadingObserver<HttpResult<EditLectureInfo>>(view.mContext, true, false) {
                    override fun onResult(editLectureInfoHttpResult: HttpResult<EditLectureInfo>) {
                        if (editLectureInfoHttpResult.isSuccess) {
                            // The view is notified first and the activity finishes last, after the
                            // database update, navigation and event post.
                            view.updateView(0.toMessage(3))
                            RecordDbUtils.getInstance().updateRelease(context, data)//发布成功，更新数据库
                            ChannelDetailActivity.start(view!!.mContext, editLectureInfoHttpResult.data.channel_id.toInt(), true)
                            EventBus.getDefault().post(TaggedValueSlot(1287, 1))//广播发布成功事件
                            view!!.mContext.finish()
                        } else {
                            view!!.mContext.showTipMessage(TipPopupWindow.Tip.ERROR, editLectureInfoHttpResult.msg)
                        }
                    }

                    override fun onFailure(e: ApiException?) {
                        // With a null exception the message becomes "发布失败:null", because null
                        // concatenates as text.
                        view!!.mContext.showTipMessage(TipPopupWindow.Tip.ERROR, "发布失败:" + e?.message)
                    }
                })
    }

    //编辑
    private fun buildEditJson(list: List<UploadRecord>): String {
        // Each item pairs a lectureId from the create step with that record'json uploadUrl; every
        // item is sent as "audio".
        val bean = PostJsonEditBean()
        bean.lecture_data_list = ArrayList()
        val dataListBeans = bean.lecture_data_list
        for (record in list) {
            dataListBeans.add(PostJsonEditBean.LectureDataListBean(record.lectureId,
                "audio", record.uploadUrl))
        }
        return GsonKit.objectToJson(bean)
    }

    //创建
    private fun buildCreateJson(list: List<UploadRecord>): String {
        // Items keep list order, which the index matching in submitRecords depends on. Every item
        // is audio mode.
        val bean = PostJsonCreateBean()
        bean.lecture_data_list = ArrayList()
        val dataListBeans = bean.lecture_data_list
        for (record in list) {
            val item = PostJsonCreateBean.LectureDataListBean()
            item.lecture_mode = "audio"
            item.title = (record.title)
            // The start time is read separately for each item when the JSON is built, so items may
            // differ slightly.
            item.start_time = DateUtil.nowIsoString()
            dataListBeans.add(item)
        }
        return GsonKit.objectToJson(bean)
    }

    private fun validateTitles(list: List<UploadRecord>): Boolean {
        // The first blank title stops the check. A whitespace-only title counts as blank, and an
        // empty list passes.
        for (record in list) {
            val title = record.title
            if (title.trim().isEmpty()) {
                view!!.mContext.showTipMessage(TipPopupWindow.Tip.ERROR, "课程标题不能为空，请检查列表！")
                return false
            }
        }
        return true
    }

    /**
     * The room is named from the user'json nickname plus a fixed suffix, with both flags sent as 1. A
     * result that is not a success shows nothing.
     */
    private fun createLiveRoom() {
        val map = HashMap<String, Any>()
        map.put("name", AppCache.getAccount().nickname + "的直播间")
        map.put("is_agree", 1)
        map.put("is_subscribe", 1)
        ApiService.getInstance().createLiveroom(map)
                .subscribe(object : ToastDialogObserver<HttpResult<LiveRoom>>(view!!.mContext) {
                    override fun onResult(liveRoomHttpResult: HttpResult<LiveRoom>) {
                        if (liveRoomHttpResult.isSuccess) {
                            val liveroom_id = liveRoomHttpResult.data.liveroom_id
                            // toMessage() is called with no tag here, unlike the tagged messages
                            // used elsewhere.
                            view!!.updateView(liveroom_id.toMessage())
                        }
                    }

                    override fun onFailure(e: ApiException?) {
                        view!!.mContext.showTipMessage(TipPopupWindow.Tip.ERROR, "发布失败:" + e?.message)
                    }
                })
    }


    /**
     * Receives the album creation response as an untyped map and forwards the new channel id to
     * the presenter's view.
     */
    class AlbumCreateObserver constructor(
            context: Context,
            showLoading: Boolean,
            private val presenter:ReleasePresenter,
            private val albumName:String,private val channelId: Int) : ToastDialogObserver<Map<*,*>>(context, showLoading){

        override fun onResult(map: Map<*, *>) {
            // The cast works only if the value is a Double. toInt then truncates it, for example
            // 57.0 becomes 57.
            val channel_id = map["channel_id"] as Double
            val newChannelId = channel_id.toInt()
            // Tag 2 carries the new channel id to the view, and the creation is then reported
            // through LectureEventReporter.
            presenter!!.view.updateView(newChannelId.toMessage(2))
            LectureEventReporter.reportChannelCreated(newChannelId)
        }

        override fun onFailure(e: ApiException?) {
            presenter!!.view.mContext.showTipMessage(TipPopupWindow.Tip.ERROR, "发布失败:" + e?.message)
        }
    }

    fun createAlbum(channelId: Int, albumName: String?) {
        // The first check covers null and empty. The second catches whitespace-only names, and the
        // first check guarantees albumName!! cannot throw.
        if (TextUtils.isEmpty(albumName)) {
            view!!.mContext.showTipMessage(TipPopupWindow.Tip.WARNING, "专栏标题不能为空!")
            return
        }
        if (TextUtils.isEmpty(albumName!!.trim())) {
            view!!.mContext.showTipMessage(TipPopupWindow.Tip.WARNING, "专栏标题不能为空!")
            return
        }
        val channel = ApiService.ChannelDetail()
        channel.name = (albumName)
        channel.type = 10
        channel.channelId = channelId
        val map = HashMap<String, Any>()
        map.put("name", albumName)
        // The request always asks for 10 expected lectures, whatever the number of records.
        map.put("expected_lectures", 10)
        ApiService.getInstance().addChannel(channelId, map)
                .subscribe(AlbumCreateObserver(view!!.mContext,false,this,albumName,channelId))
    }
}
