/*
 * Models one row of a multi-type user-center list. getItemType returns the stored type, which a
 * BaseRecyclerViewAdapterHelper multi-item adapter uses to pick the row layout. The constructor
 * stores a type code plus whichever optional payloads the caller passes. It has optional button
 * lists, a teacher button and an ad model.
 */
package com.calvonia.main.model

import android.view.View

import com.chad.library.adapter.base.entity.MultiItemEntity

class UserCenterModel : MultiItemEntity {

    companion object {
        const val TYPE_SELF_STUDENT = 1
        const val TYPE_SELF_TEACHER = 2
        const val TYPE_SERVICES = 3
        const val TYPE_MANAGER_LIVEROOM = 4
        const val TYPE_HELPER = 5
        const val TYPE_AD = 6
    }

    var type: Int = 0

    /**
     * There is no primary constructor, so the property initializers below run before this body,
     * and their null defaults do not overwrite the arguments assigned here.
     */
    constructor(type: Int, teacherModel: BaseBtnModel? = null, managedLiveroomModel: ArrayList<BaseBtnModel>? = null, servicesButtonModels: ArrayList<BaseBtnModel>? = null, helperButtonModels: ArrayList<BaseBtnModel>? = null, adsModel: AdsModel? = null) {
        this.type = type
        this.teacherModel = teacherModel
        this.managedLiveroomModel = managedLiveroomModel
        this.servicesButtonModels = servicesButtonModels
        this.helperButtonModels = helperButtonModels
        this.adsModel = adsModel
    }

    var teacherModel: BaseBtnModel? = null
    var managedLiveroomModel: ArrayList<BaseBtnModel>? = null
    var servicesButtonModels: ArrayList<BaseBtnModel>? = null
    var helperButtonModels: ArrayList<BaseBtnModel>? = null
    var adsModel: AdsModel? = null
    override fun getItemType(): Int {
        return type
    }

    /**
     * Describes a single button. When not given, iconRes defaults to -1 and liveroom_id and
     * verifyType default to 0. clickListener lets a caller attach a handler directly to the
     * button.
     */
    data class BaseBtnModel(
            var name: String? = null,
            var page: String? = null,
            var url: String? = null,
            var icon: String? = null,
            var iconRes: Int = -1,
            var liveroom_id: Int = 0,
            var showRedDot: Boolean = false,
            var verifyType: Int = 0,
            var extraMsg: String? = null,
            var clickListener: View.OnClickListener? = null
    )

}
