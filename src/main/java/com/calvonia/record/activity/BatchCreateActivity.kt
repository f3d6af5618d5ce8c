/*
 * Lets the user edit a batch of uploaded records and then submit them together under one channel.
 * The launch path turns the record list into JSON and puts it in the intent with a room id.
 * onCreate parses the list back, picks the channel mode from whether the room id is -1, and loads
 * the records into a list the user can drag to reorder. Channel choices arrive through
 * RecordChannelListDialog callbacks and are written into the shared Data holder, which is also
 * saved to preferences per user and room. Both the upload button and updateView pass the adapter's
 * current list and the channel to ReleasePresenter.submitRecords.
 */
package com.calvonia.record.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Message
import android.support.annotation.Keep
import android.support.v7.widget.helper.ItemTouchHelper
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup

import com.chad.library.adapter.base.callback.ItemDragAndSwipeCallback
import com.calvonia.AppCache
import com.calvonia.R
import com.calvonia.base.IView
import com.calvonia.base.activity.BaseActivity
import com.calvonia.channel.model.ChannelBasicListModel
import com.calvonia.config.preference.PreferenceHelper
import com.calvonia.lecture.fragment.CreateRecordLectureFragment
import com.calvonia.network.GsonFactory
import com.calvonia.record.adapter.EditCreateLectureAdapter
import com.calvonia.record.fragment.RecordChannelListDialog
import com.calvonia.record.model.UploadRecord
import com.calvonia.record.presenter.ReleasePresenter
import com.calvonia.record.utils.HideUtil
import com.calvonia.record.utils.KeyboardObserver
import com.calvonia.util.toMessage
import com.util.display.ScreenUtil
import com.util.string.GsonKit
import com.widget.dialog.CustomDialog
import com.widget.popupwindow.TipPopupWindow
import com.widget.toolbar.ToolbarConfig

import kotlinx.android.synthetic.main.activity_batch_create.*

class BatchCreateActivity : BaseActivity(), IView,
    RecordChannelListDialog.ChannelSelectListener {

  companion object {
    @JvmStatic
    fun start(context: Context, liveroomId: Int, dataList: List<UploadRecord>) {
      launch(context, liveroomId, dataList)
    }

    /**
     * The records travel in the intent as one JSON string, so UploadRecord must convert cleanly
     * through GsonKit; initData reads the string back with jsonToList.
     */
    fun launch(context: Context, liveroomId: Int, dataList: List<UploadRecord>) {
      val intent = Intent(context, BatchCreateActivity::class.java)
      intent.putExtra("liveRoomId", liveroomId)
      intent.putExtra("dataList", GsonKit.objectToJson(dataList))
      context.startActivity(intent)
    }
  }

  // Holds the selection state that the channel callbacks, updateView messages and preference
  // save/restore all read and change; room and channel both start at -1, meaning unset.
  private val data: Data = Data()
  private var recordList: List<UploadRecord>? = null

  private var presenter: ReleasePresenter? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_batch_create)
    // The order matters: initView reads the liveroomId and selectChannelType set here, and
    // initAdapterData needs the lateinit adapter, which initRecyclerView creates inside initView.
    initData()
    initView()
    initAdapterData()
  }

  private fun initData() {
    if (intent == null) return
    data.liveroomId = intent.getIntExtra("liveRoomId", -1)
    // A missing room id falls back to -1 and means NO_CHANNEL, so the user types a channel name;
    // any other id lets the user pick a channel from the dialog.
    if (data.liveroomId == -1) {
      data.selectChannelType = CreateRecordLectureFragment.SelectChannelTypeEnum.NO_CHANNEL
    } else {
      data.selectChannelType = CreateRecordLectureFragment.SelectChannelTypeEnum.CHANNEL_CAN_CHANGE
    }
    recordList = GsonKit.jsonToList(intent.getStringExtra("dataList"), UploadRecord::class.java)
    presenter = ReleasePresenter(this)
  }

  private fun initView() {
    initToolbar()
    initRecyclerView()
    updateChannelNameView()
    ensureChannelFragment()
    btn_upload.setOnClickListener {
      hideKeyboard()
      // It sends adapter.data rather than recordList, so drags and deletes made on screen are part
      // of the upload; the trimmed text of the field goes as the channel argument.
      presenter?.submitRecords(adapter.data, data.liveroomId, data.channelId,
          et_create_record_lecture.text.toString().trim())
    }
    et_create_record_lecture.setOnClickListener { onChannelInputClick() }
    // hide the send bar while the keyboard is up
    KeyboardObserver.attach(this, object : KeyboardObserver.KeyboardListener {
      override fun onKeyboardShown() {
        ll_send.visibility = View.INVISIBLE
      }

      override fun onKeyboardHidden() {
        ll_send.visibility = View.VISIBLE
      }
    })
  }

  private lateinit var adapter: EditCreateLectureAdapter

  private fun initRecyclerView() {
    adapter = EditCreateLectureAdapter(ArrayList())
    adapter.bindToRecyclerView(recycler_view)
    val dragAndSwipeCallback = ItemDragAndSwipeCallback(adapter)
    val itemTouchHelper = ItemTouchHelper(dragAndSwipeCallback)
    itemTouchHelper.attachToRecyclerView(recycler_view)
    // open drag
    adapter.enableDragItem(itemTouchHelper, R.id.qmui_fl, true)
    HideUtil.init(this)
    // This empty 60dp footer gives the list extra space at the bottom, so the last row can scroll
    // up clear of the screen's lower edge.
    val view = View(this)
    view.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ScreenUtil
        .dp2px(60f))
    adapter.addFooterView(view)
  }

  private fun onChannelInputClick() {
    // In NO_CHANNEL mode a click makes the field editable so a name can be typed; in
    // CHANNEL_CAN_CHANGE mode it opens the channel dialog, creating it first if needed.
    when (data.selectChannelType) {
      CreateRecordLectureFragment.SelectChannelTypeEnum.NO_CHANNEL -> {
        et_create_record_lecture.isFocusable = true
        et_create_record_lecture.isFocusableInTouchMode = true
        et_create_record_lecture.requestFocus()
      }
      CreateRecordLectureFragment.SelectChannelTypeEnum.CHANNEL_CAN_CHANGE -> {
        if (channelFragment == null) ensureChannelFragment()
        channelFragment?.show()
      }
      else -> {

      }
    }
  }

  private fun initAdapterData() {
    adapter.setNewData(recordList)
    adapter.setOnItemChildClickListener { _, view, position ->
      when (view.id) {
        R.id.iv_del -> {
          // The last remaining row cannot be deleted here; the user gets a warning instead, so
          // this path never leaves the list empty.
          if (adapter.data.size > 1) adapter.remove(position)
          else showTipMessage(TipPopupWindow.Tip.WARNING, "至少一节课，才能发布")
        }
        else -> {
        }
      }
    }
  }

  private fun initToolbar() {
    val toolbarConfig = ToolbarConfig()
    toolbarConfig.title = "编辑课程"
    setToolBar(R.id.toolbar, toolbarConfig)
  }

  override fun getMContext(): BaseActivity = this

  // Message codes: 1 stores the room id and creates an album named after the field text; 2 stores
  // the channel id and reloads the dialog; 3 saves the channel; 5 submits.
  override fun updateView(msg: Message) {
    when (msg.what) {
      1 -> {
        data.liveroomId = msg.obj as Int
        presenter?.createAlbum(data.liveroomId, et_create_record_lecture.text.toString())
      }
      2 -> {
        data.channelId = msg.obj as Int
        selectChannel(data.channelId)
        // This calls updateView again with what 5, so the submit check runs right after the
        // channel is set.
        updateView(0.toMessage(what = 5))
      }
      3 -> {
        saveChannelInfo(data)
      }
      5 -> {
        // Submitting is blocked only while the name still equals the placeholder and the channel
        // id is still -1; a typed name alone lets it through.
        if (data.channelName == "点击选择专栏" && data.channelId == -1) {
          showTipMessage(TipPopupWindow.Tip.WARNING, "请选择专栏")
        } else {
          presenter?.submitRecords(adapter.data, data.liveroomId, data.channelId, data.channelName)
        }
      }
    }
  }

  private var channelFragment: RecordChannelListDialog? = null
  // The dialog is created at most once, so it keeps the room id that was set on the first call.
  private fun ensureChannelFragment() {
    if (channelFragment != null) return
    channelFragment = RecordChannelListDialog(this, data.liveroomId)
    channelFragment?.listener = this
  }

  override fun onChannelClick(channelsBean: ChannelBasicListModel.ChannelsBean, index: Int) {
    data.channelName = channelsBean.title
    data.channelId = channelsBean.id
    // Any positive price marks the channel as paid, for example price 0 → false and price 5 →
    // true; the adapter is then told whether the rows need a purchase.
    data.needPayChannel = channelsBean.price > 0
    adapter.setPurchaseRequired(data.needPayChannel)
    et_create_record_lecture.setText(data.channelName)
  }

  override fun onChannelHasUpdate(isEmpty: Boolean) {
    // An empty channel list switches to typing a new name; otherwise the last saved channel for
    // this user and room is restored.
    if (isEmpty) {
      data.selectChannelType = CreateRecordLectureFragment.SelectChannelTypeEnum.NO_CHANNEL
      updateChannelNameView()
    } else {
      restoreChannelInfo()
    }
  }


  private fun updateChannelNameView() {
    when (data.selectChannelType) {
      CreateRecordLectureFragment.SelectChannelTypeEnum.NO_CHANNEL -> {
        enableNameInput()
        et_create_record_lecture.isClickable = true
        // The field is filled in with a default channel name built from the account nickname.
        et_create_record_lecture.setText(AppCache.getAccount().nickname + " 的" + "第一个专栏")
        iv_create_record_edit.visibility = View.VISIBLE
        iv_create_record_edit.setImageResource(R.drawable.ic_create_record_edit_channel_name)
        ensureChannelFragment()
      }
      CreateRecordLectureFragment.SelectChannelTypeEnum.CHANNEL_CAN_CHANGE -> {
        enableNameInput()
        et_create_record_lecture.isClickable = false
        // Because the field is not focusable, its text can change only through the channel dialog.
        et_create_record_lecture.isFocusable = false
        et_create_record_lecture.setText(R.string.click_to_select_channel)
        iv_create_record_edit.visibility = View.VISIBLE
        iv_create_record_edit.setImageResource(R.drawable.find_icon_more)
        ensureChannelFragment()
      }
      else -> {

      }
    }
  }

  private fun saveChannelInfo(data: Data) {
    val userId = AppCache.getAccount().id.toString() + ""
    // The key joins the user id, a fixed tag and the room id, so each user and room keep their own
    // last channel; the value is the parameter's JSON, while the key uses this.data's room id.
    val channelInfo = userId + "lecture_last_channel_info" + this.data.liveroomId
    val gson = GsonFactory.createGson()
    PreferenceHelper.putString(channelInfo, gson.toJson(data))
  }

  private fun restoreChannelInfo() {
    val userId = AppCache.getAccount().id.toString() + ""
    val channelInfo = userId + "lecture_last_channel_info" + this.data.liveroomId
    val data: String? = PreferenceHelper.getString(channelInfo, "")
    // The saved channel is restored only if one exists and the channel id is still unset (-1 or
    // -2); otherwise the dialog's first channel is selected, if it has any.
    if (!TextUtils.isEmpty(data) &&
        (this.data.channelId == -1 || this.data.channelId == -2)) {
      // restore channelId then reset name
      val gson = GsonFactory.createGson()
      val lastChannelInfo = gson.fromJson<Data>(data, Data::class.java)
      if (lastChannelInfo != null) {
        this.data.channelName = lastChannelInfo.channelName
        this.data.channelId = lastChannelInfo.channelId
        et_create_record_lecture.setText(this.data.channelName)
        this.data.needPayChannel = lastChannelInfo.needPayChannel
        // A paid channel sets the type to pay_channel; a free channel sets it to open_lecture.
        if (lastChannelInfo.needPayChannel) {
          this.data.lectureType = "pay_channel"
        } else {
          this.data.lectureType = "open_lecture"
        }
        adapter.setPurchaseRequired(lastChannelInfo.needPayChannel)
        channelFragment?.refreshItem(this.data.channelId)
      }
    } else {
      if (channelFragment != null) {
        val list = channelFragment?.getChannels()
        if (list != null && list.isNotEmpty()) channelFragment?.selectItem(0)
      }
    }
  }

  public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    // When request code 2 returns RESULT_OK, its channel_id extra is used to reload the dialog.
    if (resultCode == RESULT_OK && requestCode == 2) {
      selectChannel(data!!.getIntExtra("channel_id", -1))
    }
  }

  private fun selectChannel(channelId: Int) {
    channelFragment?.reload(channelId)
  }

  private fun enableNameInput() {
    et_create_record_lecture.isEnabled = true
    et_create_record_lecture.alpha = 1.0f
  }

  override fun onBackPressed() {
    hideKeyboard()
    // Only the positive button calls the real back action; cancelling keeps the screen and its
    // edits.
    CustomDialog.Builder(this)
        .setTitle("温馨提示")
        .setContent("是否退出编辑课程?")
        .setNegativeText("取消")
        .setPositiveText("退出")
        .setPositiveListener(object : CustomDialog.ButtonClickListener {
          override fun onClick(dialog: CustomDialog?, s: String?) {
            super@BatchCreateActivity.onBackPressed()
          }
        })
        .show()
  }

  override fun needShowMediaControl(): Boolean {
    return false
  }

  // @Keep stops shrinking tools from renaming these fields, because Gson reads and writes them by
  // reflection in saveChannelInfo and restoreChannelInfo.
  @Keep
  private inner class Data {
    internal var liveroomId = -1
    internal var channelName: String? = null
    /**
     * -1 means no channel is chosen yet; restoreChannelInfo also treats -2 as unset.
     */
    internal var channelId = -1
    internal var needPayChannel = false
    internal var selectChannelType = CreateRecordLectureFragment.SelectChannelTypeEnum.NO_CHANNEL
    internal var lectureType = "open_lecture"
  }
}
