/*
 * Converts between the user-center button model and the liveroom model in both directions, copying
 * id, name, icon or avatar URL and verify type. The public extensions only delegate to private
 * ones; the list version maps each element in order, so an empty list gives an empty list.
 */
package com.calvonia.widget.dialog

import com.calvonia.base.model.BaseLiveroomModel
import com.calvonia.main.model.UserCenterModel

fun UserCenterModel.BaseBtnModel.toLiveroomModel(): BaseLiveroomModel {
    return this.convertToLiveroom()
}

fun List<BaseLiveroomModel>.toBtnModels(): List<UserCenterModel.BaseBtnModel> {
    return this.convertToBtnModels()
}

private fun UserCenterModel.BaseBtnModel.convertToLiveroom(): BaseLiveroomModel {
    val item = BaseLiveroomModel()
    item.id = liveroom_id
    item.name = name
    item.avatar_url = icon
    item.verify_type = verifyType
    return item
}

private fun List<BaseLiveroomModel>.convertToBtnModels(): List<UserCenterModel.BaseBtnModel> {
    return map {
        val id = it.id
        val name = it.name
        val verifyType = it.verify_type
        val icon = it.avatar_url
        UserCenterModel.BaseBtnModel(name, liveroom_id = id, verifyType = verifyType, icon = icon)
    }
}
