/*
 * User-centre helpers built around one list of liverooms: the user's own room first, then the
 * managed ones. That list feeds lookup by id and the room-picker dialog. Other helpers shorten
 * long names and store the account and user-centre model in AppCache.
 */
package com.calvonia.main.activity

import android.content.Context
import android.support.v7.app.AppCompatActivity
import com.calvonia.AppCache
import com.calvonia.base.model.BaseLiveroomModel
import com.calvonia.main.model.UserCenterAPIModel
import com.calvonia.widget.dialog.LiveroomListDialogFragment
import com.util.toast.ToastUtil

/**
 * 在列表中查找指定的直播间
 */
fun UserCenterAPIModel?.findLiveroomById(liveRoomId: Int): BaseLiveroomModel? {
    return this.findLiveroomByIdNullable(liveRoomId)
}

/**
 * 简化优化名称
 */
fun String.abbreviateName(): String {
    return this.abbreviateTitle()
}

/**
 * 获取直播间列表
 */
fun UserCenterAPIModel.getLiveroomList(): MutableList<BaseLiveroomModel> {
    return this.collectLiverooms()
}

/**
 * 展示直播间列表弹窗
 */
fun UserCenterAPIModel?.showLiveroomPicker(
        context: Context?, selectId: Int, listener: LiveroomListDialogFragment.OnRoomSelectedListener?
) {
    this.showLiveroomDialog(context, selectId, listener)
}

/**
 * 保存账户数据
 */
fun UserCenterAPIModel.saveAccount() {
    this.persistAccount()
}

/**
 * 简化优化名称
 */
private fun String.abbreviateTitle(): String {
    // A string longer than 8 characters keeps its first 7 plus "...", so "ABCDEFGHI" becomes
    // "ABCDEFG..."; an 8-character string is returned unchanged.
    return if (this.length > 8) {
        "${this.substring(0, 7)}..."
    } else {
        this
    }
}

/**
 * 在列表中查找指定的直播间
 */
private fun UserCenterAPIModel?.findLiveroomByIdNullable(liveRoomId: Int): BaseLiveroomModel? {
    var findLiveroom: BaseLiveroomModel? = null
    this?.apply {
        // Scans the whole list without stopping, so with duplicate ids the last match wins; a null
        // model gives null.
        this.collectLiverooms().forEach {
            if (it.id == liveRoomId) {
                findLiveroom = it
            }
        }
    }
    return findLiveroom
}

/**
 * 展示直播间列表弹窗
 */
private fun UserCenterAPIModel?.showLiveroomDialog(
        context: Context?, selectId: Int, listener: LiveroomListDialogFragment.OnRoomSelectedListener?
) {
    //检查数据是否异常
    (if (this == null || this.collectLiverooms().isEmpty() || selectId == -1) {
        // A null model, no rooms, or selectId -1 yields null, which leads to the error toast
        // below. On that path context must be non-null because of the !! there.
        null
    } else {
        this
    })?.let { userCenterData ->
        //直播间列表
        val liveroomList = userCenterData.collectLiverooms()

        /**
         * 生成弹窗对象
         */
        LiveroomListDialogFragment.newInstance(liveroomList, selectId,
                userCenterData.my_liveroom?.id ?: -1).apply {
            //设置监听
            this.listener = listener
        }.takeIf {
            //检查上下文是否合法
            context is AppCompatActivity
        }?.let {
            //展示弹窗
            it.show((context as AppCompatActivity).supportFragmentManager, "LiveroomListDialogFragment")
        }
        // Keeps this block non-null even when context is not an AppCompatActivity and no dialog is
        // shown, so the toast fires only for bad data.
        Unit
    } ?: ToastUtil.showError(context!!, "直播间为空")
}

/**
 * 保存账户数据
 */
private fun UserCenterAPIModel.persistAccount() {
    AppCache.setAccount(account)
    // The user-centre model is keyed by the id of the account just stored.
    AppCache.setUserCenter(account.id, this)
}

/**
 * 从列表数据中收集直播间
 */
private fun UserCenterAPIModel.collectLiverooms(): MutableList<BaseLiveroomModel> {
    // Builds a new list on each call, so callers may change it without touching the model.
    var list: MutableList<BaseLiveroomModel> = ArrayList()
    this.my_liveroom?.apply {
        list.add(this)
    }
    this.manage_liverooms?.apply {
        list.addAll(this)
    }
    return list
}
