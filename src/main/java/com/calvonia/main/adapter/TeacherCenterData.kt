/*
 * Defines the static layout and code tables for a teacher-center list. buildTeacherCenterMenu
 * produces a stats header (itemType 101) followed by five button sections, and tags each button
 * with a numeric type code. Codes are grouped per section in blocks starting at 17, 33, 49, 65 and
 * 81. getButtonIndex turns a code into its position within a section, and the per-section
 * get…ButtonCode functions turn a position back into a code, so replaceButton can swap a button in
 * place. buildDailyStats and buildStatItems turn live-room numbers into the header's four stat
 * tiles, while formatCount and getDataCenterButtonCode format counts and map tile clicks.
 */
package com.calvonia.main.adapter

import android.view.View
import com.calvonia.R
import com.calvonia.room.model.LiveroomBasicDataModel

/**
 * Maps a button type code to its position in its section's btnsData list. Codes sit in blocks of
 * sixteen, so the index is the code minus the block base (16 × n + 1); for example, 35 − 33 = 2
 * for the third promotion button. Any code outside the listed cases returns -1.
 */
fun getButtonIndex(buttonType: Int): Int {
    return when (buttonType) {

        //展示管理
        17 -> 0
        18 -> 1
        19 -> 2
        20 -> 3
        21 -> 4

        //运营推广
        33 -> 0
        34 -> 1
        35 -> 2
        36 -> 3

        //权限管理
        49 -> 0

        50 -> 1
        51 -> 2
        52 -> 3

        //微课服务
        65 -> 0
        66 -> 1
        67 -> 2
        68 -> 3

        //讲师攻略
        81 -> 0
        82 -> 1
        83 -> 2
        84 -> 3
        else -> -1
    }
}


/**
 * Swaps the button at buttonIndex in place. Nothing happens when btnsData is null; otherwise the
 * index must lie within the list, so a -1 from getButtonIndex has to be filtered out before
 * calling.
 */
fun replaceButton(bean: TeacherCenterBean, buttonIndex: Int, replace: TeacherCenterBean.BtnsDataModel) {
    bean.btnsData?.set(buttonIndex, replace)
}

/**
 * Produces the four stat tiles in fixed order: fans, visitors, orders, profit. Each value is shown
 * via toString, and each tile uses the model's icon resource when it is set, otherwise a bundled
 * default drawable.
 */
internal fun buildStatItems(dataCenterModel: TeacherCenterBean.DataCenterModel): ArrayList<TeacherCenterBean.DataCenterItem> {
    return ArrayList<TeacherCenterBean.DataCenterItem>(4)
        .apply {
            add(
                TeacherCenterBean.DataCenterItem(
                    dataCenterModel.fans.toString(),
                    "新增粉丝数",
                    dataCenterModel.fansIconRes ?: R.drawable.ic_fans_teacher_center
                )
            )
            add(
                TeacherCenterBean.DataCenterItem(
                    dataCenterModel.visitors.toString(),
                    "访问人数",
                    dataCenterModel.visitorIconRes ?: R.drawable.ic_visitors_teacher_center
                )
            )
            add(
                TeacherCenterBean.DataCenterItem(
                    dataCenterModel.orders.toString(),
                    "订单数",
                    dataCenterModel.ordersIconRes
                        ?: R.drawable.ic_orders_teacher_center
                )
            )
            add(
                TeacherCenterBean.DataCenterItem(
                    dataCenterModel.profit.toString(),
                    "净收入（元）",
                    dataCenterModel.profitIconRes
                        ?: R.drawable.ic_profit_teacher_center
                )
            )
        }
}

/**
 * Creates a fresh header entry with the same title and itemType 101 as the first entry of
 * buildTeacherCenterMenu. It fills stats from the live-room model: new_fans becomes fans, uv
 * becomes visitors, order_count becomes orders and earn becomes profit.
 */
internal fun buildDailyStats(liveroomBasicDataModel: LiveroomBasicDataModel): TeacherCenterBean {
    return TeacherCenterBean(
        "今日实时数据",
        itemType = 101
    ).apply {
        stats = TeacherCenterBean.DataCenterModel(
            liveroomBasicDataModel.new_fans,
            visitors = liveroomBasicDataModel.uv,
            orders = liveroomBasicDataModel.order_count,
            profit = liveroomBasicDataModel.earn
        )
    }
}




/**
 * Returns a new list on each call: a stats header without buttons (itemType 101) followed by five
 * sections with itemType 102 to 106. The order of buttons in each btnsData list is what
 * getButtonIndex and the get…ButtonCode functions index into, so reordering buttons or changing
 * type codes means updating those tables too. Only the service and guide sections set bgRes and
 * non-empty descriptions.
 */
internal fun buildTeacherCenterMenu(): ArrayList<TeacherCenterBean> {
    return arrayListOf(
        TeacherCenterBean(
            "今日实时数据",
            itemType = 101
        ),
        TeacherCenterBean(
            "展示管理",
            btnsData = arrayListOf(
                TeacherCenterBean.BtnsDataModel(
                    "直播间信息",
                    "",
                    iconRes = R.drawable.ic_liveroom_teacher_center,
                    type = 17
                ),
                TeacherCenterBean.BtnsDataModel(
                    "专栏排序",
                    "",
                    iconRes = R.drawable.ic_add_leacture_teacher_center,
                    type = 18
                ),
                TeacherCenterBean.BtnsDataModel(
                    "课程排序",
                    "",
                    iconRes = R.drawable.ic_add_leacture_teacher_center,
                    type = 19
                ),
                TeacherCenterBean.BtnsDataModel(
                    "评论",
                    "",
                    iconRes = R.drawable.ic_comment_teacher_center,
                    type = 20
                )
            ),
            itemType = 102
        ),
        TeacherCenterBean(
            "运营推广",
            btnsData = arrayListOf(
                TeacherCenterBean.BtnsDataModel(
                    "邀请卡",
                    "",
                    iconRes = R.drawable.ic_invited_card_teacher_center,
                    type = 33
                ),
                TeacherCenterBean.BtnsDataModel(
                    "VIP 会员",
                    "",
                    iconRes = R.drawable.ic_vip_teacher_center,
                    type = 34
                ),
                TeacherCenterBean.BtnsDataModel(
                    "优惠券",
                    "",
                    iconRes = R.drawable.ic_coupon_teacher_center,
                    type = 35
                ),
                TeacherCenterBean.BtnsDataModel(
                    "退款",
                    "",
                    iconRes = R.drawable.ic_refund_teacher_center,
                    type = 36
                )
            ),
            itemType = 103
        ),
        TeacherCenterBean(
            "权限管理",
            btnsData = arrayListOf(
                TeacherCenterBean.BtnsDataModel(
                    "管理员设置",
                    "",
                    iconRes = R.drawable.ic_manager_teacher_center,
                    type = 49
                ),
                TeacherCenterBean.BtnsDataModel(
                    "黑名单管理",
                    "",
                    iconRes = R.drawable.ic_blacklist_teacher_center,
                    type = 50
                )
            ),
            itemType = 104
        ),
        TeacherCenterBean(
            "微课服务",
            btnsData = arrayListOf(
                TeacherCenterBean.BtnsDataModel(
                    "我要上首页",
                    "去申请",
                    iconRes = R.drawable.ic_want_to_go_home_page_teacher_center,
                    bgRes = R.drawable.bg_gradient_go_home_page_teacher_center,
                    type = 65
                ),
                TeacherCenterBean.BtnsDataModel(
                    "专属客服",
                    "去咨询",
                    iconRes = R.drawable.ic_custom_services_teacher_center,
                    bgRes = R.drawable.bg_gradient_custom_service_teacher_center,
                    type = 66
                )
            ),
            itemType = 105
        ),
        TeacherCenterBean(
            "讲师攻略",
            btnsData = arrayListOf(
                TeacherCenterBean.BtnsDataModel(
                    "如何选题",
                    "爆款题只需四步",
                    iconRes = R.drawable.ic_how_to_select_project_teacher_center,
                    bgRes = R.color.recycler_view_divider_color_teacher_center,
                    type = 81
                ),
                TeacherCenterBean.BtnsDataModel(
                    "录音技巧",
                    "这样录音更动听",
                    iconRes = R.drawable.ic_record_tips_teacher_center,
                    bgRes = R.color.recycler_view_divider_color_teacher_center,
                    type = 82
                ),
                TeacherCenterBean.BtnsDataModel(
                    "授课方式",
                    "零成本玩授课",
                    iconRes = R.drawable.ic_teaching_method_teacher_center,
                    bgRes = R.color.recycler_view_divider_color_teacher_center,
                    type = 83
                ),
                TeacherCenterBean.BtnsDataModel(
                    "如何包装",
                    "三步搞定包装",
                    iconRes = R.drawable.ic_how_to_packing_teacher_center,
                    bgRes = R.color.recycler_view_divider_color_teacher_center,
                    type = 84
                )
            ),
            itemType = 106
        )
    )
}

/**
 * Inverse of getButtonIndex for the display section: positions 0–3 give 17–20, and any other
 * position, negatives included, falls through to 21.
 */
internal fun getPrimaryButtonCode(index: Int): Int {
    return when (index) {
        0 -> 17
        1 -> 18
        2 -> 19
        3 -> 20
        else -> 21
    }
}

/**
 * Position-to-code mapping for the promotion section: 0–2 give 33–35, and every other value clamps
 * to 36 (for example, 9 → 36).
 */
internal fun getMarketingButtonCode(index: Int): Int {
    return when (index) {
        0 -> 33
        1 -> 34
        2 -> 35
        else -> 36
    }
}

/**
 * Same pattern for the permission section with base 49; any position outside 0–2 yields 52.
 */
internal fun getManagerButtonCode(index: Int): Int {
    return when (index) {
        0 -> 49
        1 -> 50
        2 -> 51
        else -> 52
    }
}

/**
 * The service section has only two codes: 0 gives 65, and every other position gives 66.
 */
internal fun getServiceButtonCode(index: Int): Int {
    return when (index) {
        0 -> 65
        else -> 66
    }
}

/**
 * Guide section with base 81; positions above 2 or below 0 all give 84.
 */
internal fun getGuideButtonCode(index: Int): Int {
    return when (index) {
        0 -> 81
        1 -> 82
        2 -> 83
        else -> 84
    }
}

/**
 * Formats a count for display. Zero or a negative gives an empty string, 9999 and above is capped
 * to "9999" (12000 → "9999"), and values in between print as they are (57 → "57").
 */
internal fun formatCount(count: Int): String {
    return when {
        count <= 0 -> ""
        count >= 9999 -> "9999"
        else -> "$count"
    }
}

/**
 * Turns a click inside the stats area into a code. A click on the tv_title view returns -1
 * whatever the position; otherwise position 0 gives 2, 1 gives 3, 2 gives 4, and any other
 * position, negatives included, gives 5.
 */
fun getDataCenterButtonCode(position: Int, view: View): Int {
    if (view.id == com.shifang.edu.R.id.tv_title) {
        return -1
    }
    return when (position) {
        0 -> {
            2
        }
        1 -> {
            3
        }
        2 -> {
            4
        }
        else -> {
            5
        }
    }
}
