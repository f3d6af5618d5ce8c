/*
 * Adapter for the live-class bullet-chat list. It picks a row layout from each message's action,
 * fills it in with nickname-prefixed text and an icon or avatar, and trims old rows once the list
 * grows large. The multi-type delegate chooses the layout, and bind dispatches on the same action
 * strings to a per-type binder. Those binders build their text through buildContent, shortNickname
 * and maskNickname. A data observer registered in init removes the oldest 3000 rows after inserts
 * when the list is long and the user has scrolled far enough down.
 */
package com.calvonia.lecture.adapter

import android.annotation.SuppressLint
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.ImageSpan
import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.BaseViewHolder
import com.chad.library.adapter.base.util.MultiTypeDelegate
import com.calvonia.R
import com.calvonia.base.adapter.WeikeQuickAdapter
import com.calvonia.classroom.model.MsgPromotionModel
import com.calvonia.util.loadAvatar
import com.calvonia.util.loadSimpleImage
import com.calvonia.widget.utils.CachedDrawableSpan
import com.util.log.LogUtil

/**
 *弹幕适配器
 */
class LiveDanmukuAdapter(list: MutableList<MsgPromotionModel>) : WeikeQuickAdapter<MsgPromotionModel, BaseViewHolder>(list) {
    /**
     * Created lazily, on the first like row bound, because it needs mContext; after that the same
     * span object is reused for every like label.
     */
    private val likeSpan: ImageSpan by lazy {
        CachedDrawableSpan(mContext, R.drawable.ic_like_danmuku_liveclass)
    }

    override fun convert(helper: BaseViewHolder?, item: MsgPromotionModel?) {
        bind(helper, item)
    }

    init {
        multiTypeDelegate = object : MultiTypeDelegate<MsgPromotionModel>() {
            // Must list the same actions as bind; any other action maps to the unsupported layout,
            // which bind leaves unfilled.
            override fun getItemType(model: MsgPromotionModel): Int = when (model.action) {
                "like" -> TYPE_LIKE
                "purchase" -> TYPE_PURCHASED
                "reward" -> TYPE_BASE
                "open_promotion_list" -> TYPE_BASE
                "click_coupon" -> TYPE_BASE
                else -> TYPE_UNSUPPORT
            }
        }
        multiTypeDelegate
                .registerItemType(TYPE_UNSUPPORT, R.layout.item_liveclass_danmuku_unsupport)
                .registerItemType(TYPE_BASE, R.layout.item_liveclass_danmuku_base)
                .registerItemType(TYPE_PURCHASED, R.layout.item_liveclass_danmuku_purchased)
                .registerItemType(TYPE_LIKE, R.layout.item_liveclass_danmuku_like)
        registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
                super.onItemRangeInserted(positionStart, itemCount)
                // Requires a LinearLayoutManager; the position is -1 when no row is fully visible,
                // and then no trim happens.
                val visiblePosition = (recyclerView.layoutManager as LinearLayoutManager).findFirstCompletelyVisibleItemPosition()
                // Trims only when there are at least 12000 rows and the first fully visible row is
                // at index 3000 or later; with 12000 rows and row 5000 in view, 3000 are removed,
                // 9000 remain, and that row becomes index 2000.
                val removeSize = if (data.size >= 12000 && visiblePosition >= 3000) 3000 else 0
                if (removeSize > 0) {
                    LogUtil.info("LiveDanmukuAdapter", "onItemRangeInserted ==>>> 当前数量 ${data.size}， 移除头部 $removeSize 条")
                    // Clearing the subList removes the head of the backing data list in place, and
                    // the matching notify keeps the RecyclerView in step with it.
                    data.subList(0, removeSize).clear()
                    this@LiveDanmukuAdapter.notifyItemRangeRemoved(0, removeSize)
                    LogUtil.info("MsgAndDiscussAdapter", "addData ==>>> 当前数量 ${data.size}")
                }
            }
        })
    }

    private fun bind(helper: BaseViewHolder?, model: MsgPromotionModel?) {
        if (helper != null && model != null) {
            // Unknown actions fall through with no binding.
            when (model.action) {
                "like" -> bindLike(helper, model)
                "purchase" -> bindPurchase(helper, model)
                "reward" -> bindReward(helper, model)
                "open_promotion_list" -> bindPromotionList(helper, model)
                "click_coupon" -> bindCoupon(helper, model)
            }
        }
    }

    @SuppressLint("SetTextI18n")
    private fun bindLike(helper: BaseViewHolder, model: MsgPromotionModel) {
        helper.getView<TextView>(R.id.tv_content)?.text = buildLabel(model)
        val avatar = helper.getView<ImageView>(R.id.iv_avatar)
        avatar?.also { it.loadAvatar(model.user?.avatar_url ?: "") }

        // Shows the like count as, for example, x3; it falls back to x1 when the body or its count
        // is missing.
        helper.getView<TextView>(R.id.atv_count).text = "x${model.body?.count ?: 1}"
    }

    private fun bindCoupon(helper: BaseViewHolder, model: MsgPromotionModel) {
        // Coupon rows show a fixed coupon icon in the avatar slot instead of a user avatar.
        helper.setText(R.id.tv_content, buildContent(model))
                .getView<ImageView>(R.id.iv_avatar)
                .loadSimpleImage(null, R.drawable.ic_coupon_danmuku_liveclass)
    }

    private fun bindReward(helper: BaseViewHolder, model: MsgPromotionModel) {
        helper.setText(R.id.tv_content, buildContent(model)).getView<ImageView>(R.id.iv_avatar)
                .loadSimpleImage(null, R.drawable.ic_reward_liveclass)

    }

    private fun bindPromotionList(helper: BaseViewHolder, model: MsgPromotionModel) {
        helper.setText(R.id.tv_content, buildContent(model))
                .getView<ImageView>(R.id.iv_avatar)
                .loadSimpleImage(null, R.drawable.ic_purchasing_liveclass)
    }

    private fun bindPurchase(helper: BaseViewHolder, model: MsgPromotionModel) {
        // Type 3 prefixes the text with a masked nickname and shows the sender's avatar.
        helper.setText(R.id.tv_content, buildContent(model, 3))
                .getView<ImageView>(R.id.iv_avatar)
                .loadAvatar(model.user?.avatar_url)
    }

    // type 6 shows a content that already holds the short nickname as is, other types prefix a masked nickname
    private fun buildContent(model: MsgPromotionModel, type: Int = 6): String {
        val shortName = shortNickname(model)
        val isSubContent = model.body?.content?.contains(shortName) ?: false
        // An empty nickname gives an empty shortName, which every content contains, so type 6 then
        // returns the content unchanged.
        if (6 == type && isSubContent) {
            return model.body?.content ?: ""
        }

        var prefix = ""
        if (isSubContent) {
            // the result is not used
            prefix.removeRange(0, shortName.length)
        }
        // With nickname Alexander and content " liked", type 6 gives "Ale... liked" and type 3
        // gives "A***r liked".
        prefix += if (6 == type) {
            shortNickname(model, 3)
        } else {
            maskNickname(model)
        }
        return buildString {
            append(prefix)
            append(model.body?.content ?: "")
        }
    }

    private fun maskNickname(model: MsgPromotionModel, size: Int = 3): String {
        val nickname = model.user?.nickname ?: ""
        // Nicknames of at least size characters keep only their first and last characters, so Bob
        // becomes B***b; shorter ones stay unchanged.
        return if (nickname.length >= size) nickname.first().toString() + "***" + nickname.last() else nickname
    }

    private fun shortNickname(model: MsgPromotionModel, size: Int = 6): String {
        val nickname = model.user?.nickname ?: ""
        // Nicknames longer than size are cut and given an ellipsis, so Alexander becomes
        // Alexan...; one of exactly six characters is kept whole.
        return if (nickname.length > size) nickname.substring(0, size) + "..." else nickname
    }

    private fun buildLabel(model: MsgPromotionModel): SpannableString {
        val sub = shortNickname(model) + "："
        val content = buildContent(model)
        val sp = SpannableString(content)
        // The colored span covers as many leading characters as the six-character short name plus
        // the colon, limited to the content length.
        sp.setSpan(ForegroundColorSpan(ContextCompat.getColor(mContext, R.color.weike_second_color)), 0, minOf(sub.length, sp.length), Spanned.SPAN_INCLUSIVE_INCLUSIVE)
        // The last two characters are drawn as the like icon, so the content needs at least two
        // characters.
        sp.setSpan(likeSpan, sp.length - 2, sp.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
        return sp
    }

    /**
     * These ids link getItemType to the layouts registered in init.
     */
    companion object {
        private const val TYPE_UNSUPPORT = 1
        private const val TYPE_BASE = 2
        private const val TYPE_PURCHASED = 3
        private const val TYPE_LIKE = 4
    }
}
