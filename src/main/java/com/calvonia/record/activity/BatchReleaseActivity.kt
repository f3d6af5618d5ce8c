/*
 * Shows the records not yet sent, read from RecordDbUtils, as a selectable list and uploads the
 * chosen ones in one batch through BatchUploadPresenter. onCreate reads the liveroom id, builds
 * the presenter, wires the adapter to the upload button and only then loads data. The presenter
 * reports back through the two upload overloads and updateView: what 3 opens BatchCreateActivity
 * with the uploaded records, and what 4 switches the adapter's uploading state. onDestroy releases
 * the adapter and cancels any running upload.
 */
package com.calvonia.record.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Message
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.calvonia.MTA
import com.calvonia.R
import com.calvonia.base.IView
import com.calvonia.base.activity.BaseActivity
import com.calvonia.base.event.TaggedValueSlot
import com.calvonia.record.adapter.RecordReleaseAdapter
import com.calvonia.record.model.Record
import com.calvonia.record.model.RecordDbUtils
import com.calvonia.record.model.UploadRecord
import com.calvonia.record.presenter.BatchUploadPresenter
import com.calvonia.record.utils.ResultCallback
import com.util.display.ScreenUtil
import com.widget.popupwindow.TipPopupWindow
import com.widget.toolbar.ToolbarConfig

class BatchReleaseActivity : BaseActivity(), IView {

    private lateinit var mPresenter: BatchUploadPresenter
    /**
     * Stays -1 when the launching intent has no extra, and is passed on to BatchCreateActivity
     * unchanged.
     */
    private var liveroomId: Int = -1
    private var adapter: RecordReleaseAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_batch_release)
        initData()
        initViews()
        // Must follow initViews, since loading goes through the adapter, which is still null
        // before that.
        loadUnsentRecords()
    }

    override fun getMContext(): BaseActivity {
        return this
    }

    private fun initData() {
        liveroomId = intent.getIntExtra("keyLiveroomId", -1)
        mPresenter = BatchUploadPresenter(this)
    }

    private fun setupToolbar() {
        val config = ToolbarConfig()
        config.title = "批量发布"
        setToolBar(R.id.toolbar, config)
    }


    private fun initViews() {
        setupToolbar()
        // The adapter gets the upload button as well as the click listener set below.
        adapter = RecordReleaseAdapter(ArrayList<Record>(), findViewById<TextView>(R.id.btn_upload))
        adapter!!.bindToRecyclerView(findViewById<RecyclerView>(R.id.recycler_view))
        adapter!!.setOnItemClickListener { _, _, position -> adapter!!.toggleSelection(position) }
        adapter!!.addFooterView(View(this).apply {
            // Blank spacer views that match the parent's width.
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ScreenUtil.dp2px(60f))
        })
        adapter!!.addHeaderView(View(this).apply {
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ScreenUtil.dp2px(35f))
        })
        adapter!!.setHeaderAndEmpty(false)
        findViewById<TextView>(R.id.btn_upload).setOnClickListener {
            // With nothing selected, only a warning is shown: the presenter is not called and
            // nothing is tracked.
            if (adapter!!.selectedRecords.isNotEmpty()) {
                mPresenter.startBatchUpload(adapter!!.selectedRecords)
                MTA.trackRecordPublish("batch")
            } else {
                showTipMessage(TipPopupWindow.Tip.WARNING, "请选择发布的音频！")
            }
        }
    }

    override fun onEvent(event: TaggedValueSlot<*>?) {
        super.onEvent(event)
        // The safe call makes a null event compare unequal, so only index 1287 closes the screen.
        if (event?.index == 1287) {
            finish()
        }
    }

    private fun loadUnsentRecords() {
        val dbUtils = RecordDbUtils.getInstance()
        adapter?.setNewData(dbUtils.allNoSendRecord)
    }

    /**
     * Forwards to the adapter; if the adapter is still null the callback is never invoked.
     */
    fun upload(item: Record, position: Int, callback: ResultCallback<UploadRecord>) {
        adapter?.uploadItemAt(item, position, callback)
    }

    fun upload(record: UploadRecord, position: Int, callback: ResultCallback<UploadRecord>) {
        adapter?.finishUploadAt(record, position, callback)
    }

    override fun updateView(message: Message) {
        when (message.what) {
            3 -> {
                // The cast checks only that obj is a List; its element type is not verified here.
                BatchCreateActivity.launch(this, liveroomId, message.obj as List<UploadRecord>)
            }

            4 -> {
                adapter?.setUploading(message.obj as Boolean)
            }
        }
    }

    override fun onDestroy() {
        // The adapter is released and the upload cancelled before super.onDestroy runs.
        adapter?.release()
        mPresenter.cancelUpload()
        super.onDestroy()
    }

    /**
     * Returning false keeps the media control hidden on this screen.
     */
    override fun needShowMediaControl(): Boolean {
        return false
    }

    companion object {
        fun start(context: Context, liveroomId: Int) {
            context.startActivity(Intent(context, BatchReleaseActivity::class.java).apply {
                // This key must match the one read in initData.
                putExtra("keyLiveroomId", liveroomId)
            })
        }
    }
}
