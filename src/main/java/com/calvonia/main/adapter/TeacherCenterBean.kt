/*
 * Holds the data for one row of a multi-type teacher center list: a title, optional stats and
 * optional button entries. getItemType returns the itemType passed to the constructor, which a
 * multi-item adapter reads to choose the row layout. The nested classes carry the contents of the
 * stats and button rows.
 */
package com.calvonia.main.adapter

import com.chad.library.adapter.base.entity.MultiItemEntity

class TeacherCenterBean(
        val title: String = "",
        var stats: DataCenterModel? = null,
        val btnsData: ArrayList<BtnsDataModel>? = null,
        private val itemType: Int
) : MultiItemEntity {

    companion object {
        @Retention(AnnotationRetention.SOURCE)
        annotation class TeacherCenterType
    }

    /**
     * type returns the same value as getItemType and is marked with the source-only
     * TeacherCenterType annotation.
     */
    @TeacherCenterType
    val type get() = itemType

    override fun getItemType(): Int = itemType

    data class DataCenterItem(
            val data: String = "0",
            val tips: String = "",
            val iconRes: Int = -1
    )

    class BtnsDataModel(
            val title: String = "",
            val desc: String = "",
            val iconRes: Int = -1,
            var extra: String = "",
            var redDot: String = "",
            private val link: String = "",
            val bgRes: Int = -1,
            @BtnsDataModel.Companion.InnerItemType
            val type: Int
    ) {
        companion object {
            @Target(AnnotationTarget.TYPE, AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.PROPERTY)
            @Retention(AnnotationRetention.SOURCE)
            annotation class InnerItemType
        }

        /**
         * True only when extra is non-empty; because extra is mutable, the result can change after
         * construction.
         */
        fun hasExtra() = extra.isNotEmpty()

    }

    data class DataCenterModel(
        val fans: Int = 0, // 粉丝数
        val fansIconRes: Int? = null,
        val visitors: Int = 0, // 访客数
        val visitorIconRes: Int? = null,
        val orders: Int = 0, // 订单数
        val ordersIconRes: Int? = null,
        val profit: Float = 0f, // 金额
        val profitIconRes: Int? = null
    )


}
