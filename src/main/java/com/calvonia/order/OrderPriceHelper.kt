/*
 * Picks the price to charge for a channel or lecture; for example, money 100 with an enabled promo
 * price of 80 gives 80.
 */
package com.calvonia.order

import com.calvonia.channel.model.ChannelModel
import com.calvonia.lecture.model.LectureModel

class OrderPriceHelper {

    /**
     * A named companion, so Java callers reach these functions through
     * OrderPriceHelper.calculator.
     */
    companion object calculator {

        // 优惠价启用时取原价与优惠价中的较低者
        fun channelPrice(channelModel: ChannelModel): Int =
                if (channelModel.promoprice != null && channelModel.promoprice.isEnabled) Math.min(channelModel.money, channelModel.promoprice.price)
                else channelModel.money

        // 有限时价时取原价与限时价中的较低者
        fun lecturePrice(lectureModel: LectureModel): Int =
                if (lectureModel.limit_money != null) Math.min(lectureModel.money, lectureModel.limit_money.money)
                else lectureModel.money
    }
}
