/*
 * Shows a bottom sheet listing background music tracks that can be previewed and chosen for use.
 * The sheet and its MusicAdapter are built during construction, which also sends the first list
 * request. show() repeats the request only when an adapter exists with no rows, and each response
 * re-highlights the music given to setBgMusic. Row taps and play-button taps go to playMusicItem,
 * which drives the shared AudioPlayer and copies its callbacks into the adapter's playing state.
 * The use button goes to onMusicSelected, which downloads the track if needed before notifying the
 * caller's item listener, and cancelling or dismissing the sheet stops playback.
 */
package com.calvonia.widget.dialog

import android.content.Context
import android.support.design.widget.BottomSheetDialog
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.calvonia.AnalyticsTracker
import com.calvonia.MTA
import com.calvonia.R
import com.calvonia.base.decoration.DecorationStyle
import com.calvonia.base.decoration.SimpleItemDecoration
import com.calvonia.base.event.TaggedValueSlot
import com.calvonia.network.ApiService
import com.calvonia.network.exception.ApiException
import com.calvonia.network.observer.ToastDialogObserver
import com.calvonia.record.adapter.MusicAdapter
import com.calvonia.record.model.Music
import com.calvonia.record.model.downloadMusic
import com.calvonia.record.model.getCacheUrl
import com.calvonia.record.model.isDownload
import com.calvonia.record.utils.AudioPlayer
import com.calvonia.record.utils.EmptyPlayerListener
import com.calvonia.record.utils.ResultCallback
import com.util.display.ScreenUtil
import com.util.toast.ToastUtil
import com.widget.dialog.CustomDialog
import org.greenrobot.eventbus.EventBus

class BgMusicDialog(val context: Context) : View.OnClickListener {
    /**
     * Built while the object is constructed; createDialog wires click listeners that capture this
     * instance and sends the first music-list request before the sheet is ever shown.
     */
    private val dialog: BottomSheetDialog = createDialog(context)
    private var adapter: MusicAdapter? = null
    /**
     * One player is shared by all rows, so every preview goes through the same instance that the
     * cancel and dismiss listeners stop.
     */
    private val player = AudioPlayer()
    /**
     * Track set by the caller, kept so it can be located again whenever requestMusicList replaces
     * the rows.
     */
    private var bgMusic: Music? = null
    /**
     * Caller's listener, notified only when a track is chosen for use through onMusicSelected,
     * never on a preview tap.
     */
    private var itemClickListener: BaseQuickAdapter.OnItemClickListener? = null

    /**
     * A list that already has rows is shown as is; an empty one, for example after a request that
     * returned nothing, triggers a fresh request before the sheet opens.
     */
    fun show() {
        val musicAdapter = adapter
        if (musicAdapter != null && musicAdapter.data.isEmpty()) {
            requestMusicList(context)
        }
        dialog.show()
    }

    fun dismiss() {
        dialog.dismiss()
    }

    fun setOnItemClickListener(listener: BaseQuickAdapter.OnItemClickListener) {
        itemClickListener = listener
    }

    /**
     * The music is stored before locating it, so a list that arrives later can still highlight it
     * through requestMusicList.
     */
    fun setBgMusic(music: Music) {
        bgMusic = music
        adapter?.locateUsingMusic(music)
    }

    /**
     * Inflates the sheet, sends the cancel and advice buttons to onClick, sends row and child-view
     * taps to the nested listener classes, and gives the empty view a retry action.
     */
    private fun createDialog(context: Context): BottomSheetDialog {
        val dialog = BottomSheetDialog(context, R.style.transparent_music_style)
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_bg_music_list, null)
        dialog.setContentView(view)
        val recyclerView = view.findViewById<RecyclerView>(com.shifang.edu.R.id.recycler_view) as RecyclerView
        view.findViewById<View>(R.id.cancel).setOnClickListener(this)
        view.findViewById<View>(R.id.tv_advice).setOnClickListener(this)
        val adapter = MusicAdapter(arrayListOf())
        adapter.setOnItemChildClickListener(ItemChildClickListener(adapter, this, context))
        adapter.onItemClickListener = ItemClickListener(adapter, this, context)
        this.adapter = adapter
        recyclerView.adapter = adapter
        val emptyView = LayoutInflater.from(context).inflate(R.layout.empty_data_view, null)
        // When the adapter has no rows the empty view is shown, and its action button below
        // retries the request, giving a way to reload after an empty result.
        adapter.emptyView = emptyView
        val actionView = emptyView.findViewById<View>(R.id.action)
        actionView.visibility = View.VISIBLE
        actionView.setOnClickListener { requestMusicList(context) }
        // item decoration between list rows
        recyclerView.addItemDecoration(SimpleItemDecoration.create(context, DecorationStyle()))
        requestMusicList(context)
        // Both listeners stop playback, so a preview does not keep playing once the sheet goes
        // away by back press, an outside tap or dismiss().
        dialog.setOnCancelListener { player.stop() }
        dialog.setOnDismissListener { player.stop() }
        return dialog
    }

    /**
     * Fetches the track list from a fixed remote JSON file; on success the adapter rows are
     * replaced and bgMusic, if one was set, is located in the new list.
     */
    private fun requestMusicList(context: Context) {
        ApiService.getInstance()
            .getMusicList("http://cdn.example/static/app_config/an_music.json")
            .subscribe(
                object : ToastDialogObserver<List<Music>>(context, false) {
                    override fun onResult(musicList: List<Music>) {
                        this@BgMusicDialog.adapter?.setNewData(musicList)
                        bgMusic?.let {
                            this@BgMusicDialog.adapter?.locateUsingMusic(it)
                        }
                    }

                    override fun onFailure(e: ApiException?) {
                    }

                }
            )
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.cancel -> {
                dismiss()
            }
            R.id.tv_advice -> {
                showAdviceDialog()
            }
        }
    }

    /**
     * Opens an input dialog limited to 100 characters; the positive button reports the trimmed
     * text and closes only when it is non-empty, otherwise a warning toast appears and the dialog
     * stays open.
     */
    private fun showAdviceDialog() {
        CustomDialog.Builder(context)
            .setType(CustomDialog.Builder.DIALOG_TYPE_INPUT)
            .setTitle(R.string.adview_title)
            .setInputHeight(ScreenUtil.dp2px(100f))
            .setInputMaxLength(100)
            .setInputHint(R.string.record_advice)
            .setShowKeyboard(true)
            .setShowChoiceInput(true)
            .setNegativeText(R.string.cancel)
            .setPositiveText(R.string.clear_cache_ok)
            .setPositiveListener { customDialog, button ->
                val editText = customDialog.inputView!!
                // Strips every leading and trailing character at or below a space, so input made
                // only of blanks or control characters counts as empty.
                val inputContent = editText.text.toString().trim { it <= ' ' }
                if (!TextUtils.isEmpty(inputContent)) {
                    AnalyticsTracker.reportMoreMusicRequest(inputContent)
                    ToastUtil.showSuccess(context, "提交成功")
                    customDialog.dismiss()
                } else {
                    ToastUtil.showWarning(context, "内容不能为空")
                }
            }.show()
    }

    /**
     * Resolves a playable URL for the row's cached file and passes it to playOrToggle, so tapping
     * the row that is already playing toggles it. The listener sets isPlaying false and keeps
     * playingPosition on prepare and play, and clears playingPosition to -1 on pause, completion
     * and stop.
     */
    private fun playMusicItem(
        musicAdapter: MusicAdapter,
        position: Int,
        context: Context
    ) {
        val music = musicAdapter.getItem(position)
        if (music != null) {
            val playableUrl = player.getPlayableUrl(context, music.getCacheUrl())
            // Only a newly tapped row gets isPlaying true and the new position right away; tapping
            // the current row again leaves both flags to the player callbacks.
            if (musicAdapter.playingPosition != position) {
                musicAdapter.isPlaying = true
                musicAdapter.playingPosition = position
            }
            player.playOrToggle(playableUrl, object : EmptyPlayerListener() {
                override fun onPrepared(url: String?) {
                    super.onPrepared(url)
                    musicAdapter.isPlaying = false
                    musicAdapter.playingPosition = position
                }

                override fun onPlay() {
                    super.onPlay()
                    musicAdapter.isPlaying = false
                    musicAdapter.playingPosition = position
                }

                override fun onPause() {
                    super.onPause()
                    musicAdapter.isPlaying = false
                    musicAdapter.playingPosition = -1
                }

                override fun onComplete() {
                    super.onComplete()
                    musicAdapter.isPlaying = false
                    musicAdapter.playingPosition = -1
                }

                override fun onStop() {
                    super.onStop()
                    musicAdapter.isPlaying = false
                    musicAdapter.playingPosition = -1
                }

            })
        }

    }

    /**
     * Toggles which row is in use. Tapping the row already in use clears usingPosition and posts a
     * TaggedValueSlot event, unless its download is still running. Tapping another row selects it
     * at once and notifies itemClickListener when the file is downloaded; otherwise the row is
     * selected, shown as loading and downloaded first.
     */
    private fun onMusicSelected(
        musicAdapter: MusicAdapter,
        position: Int,
        baseAdapter: BaseQuickAdapter<*, *>,
        view: View
    ) {
        val music = musicAdapter.getItem(position)
        // Deselecting is refused while the track downloads, so a running download keeps its
        // selection.
        if (musicAdapter.usingPosition == position) {
            if (music !=null&&music.isLoading) {
                ToastUtil.showSuccess(context, "音频下载中...")
                return
            }
            musicAdapter.usingPosition = -1
            EventBus.getDefault().post(
                TaggedValueSlot(
                    1544,
                    0
                )
            )
        } else {
            if (music!!.isDownload()) {
                musicAdapter.usingPosition = position
                itemClickListener?.onItemClick(baseAdapter, view, position)
            } else {
                // The tapped ImageView is kept so both download callbacks restore the selector
                // icon on that same view.
                val iv_using =
                    view.findViewById<ImageView>(R.id.btn_using_bgm)
                        .apply { setImageResource(R.drawable.icon_record_loading) }
                music.isLoading = true
                musicAdapter.usingPosition = position
                ToastUtil.showSuccess(context, "音频下载中...")
                music.downloadMusic(object : ResultCallback<String> {
                    override fun onSuccess(data: String?) {
                        iv_using.setImageResource(R.drawable.weike_icon_select_music_selector)
                        // Redraws every row from adapter state before the caller learns of the
                        // choice.
                        musicAdapter.notifyDataSetChanged()
                        itemClickListener?.onItemClick(baseAdapter, view, position)
                    }

                    override fun onFailure(msg: String?) {
                        iv_using.setImageResource(R.drawable.weike_icon_select_music_selector)
                        // Undoes the selection made before the download started, so no row stays
                        // marked as in use.
                        musicAdapter.usingPosition = -1
                    }
                })
            }
        }
    }

    /**
     * Sends a whole-row tap to playMusicItem, so tapping a row previews it just as its play button
     * does.
     */
    private class ItemClickListener(
        private val musicAdapter: MusicAdapter,
        private val bgMusicDialog: BgMusicDialog,
        private val context: Context
    ) : BaseQuickAdapter.OnItemClickListener {
        override fun onItemClick(
            baseAdapter: BaseQuickAdapter<Any, BaseViewHolder>,
            view: View,
            position: Int
        ) {
            bgMusicDialog.playMusicItem(musicAdapter, position, context)
        }
    }

    /**
     * Dispatches child-view taps by id: the play button previews the track, the use button records
     * a tracking event and then goes to onMusicSelected with the tapped view, and any other id is
     * ignored.
     */
    private class ItemChildClickListener(
        private val musicAdapter: MusicAdapter,
        private val bgMusicDialog: BgMusicDialog,
        private val context: Context
    ) : BaseQuickAdapter.OnItemChildClickListener {
        override fun onItemChildClick(
            baseAdapter: BaseQuickAdapter<Any, BaseViewHolder>,
            view: View,
            position: Int
        ) {
            when (view.id) {
                R.id.iv_play -> {
                    bgMusicDialog.playMusicItem(musicAdapter, position, context)
                }
                R.id.btn_using_bgm -> {
                    MTA.trackEvent("record_use_bgm")
                    bgMusicDialog.onMusicSelected(musicAdapter, position, baseAdapter, view)
                }
            }
        }
    }
}
