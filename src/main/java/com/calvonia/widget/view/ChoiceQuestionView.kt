/*
 * Shows the options of a choice question as a vertical RecyclerView list, where each row has a
 * title, a bordered background, a count and a proportional progress bar. updateOptions rebuilds
 * the adapter from a map keyed by index strings and then sets the manager and guest flags. Rows
 * highlight when an option's is_choice flag is true. Row clicks go to onChoiceListener with the
 * position, the option and the result of hasChoice() on the adapter data. Counts and percentages
 * stay hidden or zero unless hasChoice() is true or the viewer is a manager or guest. The
 * adapter's two animation flags switch themselves off after the last row binds.
 */
package com.calvonia.widget.view

import android.content.Context
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.view.View
import android.widget.RelativeLayout
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.calvonia.R
import com.calvonia.base.decoration.DecorationStyle
import com.calvonia.base.decoration.SimpleItemDecoration
import com.calvonia.classroom.model.ChoiceOption
import com.util.display.ScreenUtil
import kotlin.annotation.AnnotationRetention
import me.shetj.qmui.layout.QMUIRelativeLayout

class ChoiceQuestionView : RelativeLayout {

    private var recyclerView: RecyclerView
    var choiceViewAdapter: ChoiceViewAdapter
    @JvmField
    var choiceMode: String = "single"

    var onChoiceListener: ChoiceSelectListener? = null

    /**
     * recyclerView and choiceViewAdapter are non-null without initializers, so each constructor
     * must assign both; that is why all three repeat the same setup.
     */
    constructor(context: Context?) : super(context) {
        val rootView = View.inflate(context, R.layout.simple_recycler_view, this)
        choiceViewAdapter = ChoiceViewAdapter(arrayListOf(), false, false).also {
            // The type check also smart-casts the adapter so that data can be read; position
            // indexes data directly.
            it.setOnItemClickListener { adapter, view, position ->
                if (adapter is ChoiceViewAdapter) {
                    onChoiceListener?.onChoiceChanged(position, adapter.data[position], adapter.data.hasChoice())
                }
            }
        }
        recyclerView = rootView.findViewById<RecyclerView>(com.shifang.edu.R.id.recycler_view).also {
            it.layoutManager = LinearLayoutManager(it.context)
            it.adapter = choiceViewAdapter
            // A transparent divider with a 15dp gap and no insets separates rows by space alone.
            it.addItemDecoration(SimpleItemDecoration.create(it.context, DecorationStyle().apply {
                dividerColor = R.color.transparent
                startInset = 0
                space = ScreenUtil.dp2px(15f)
                endInset = 0
            }))
        }
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        val rootView = View.inflate(context, R.layout.simple_recycler_view, this)
        choiceViewAdapter = ChoiceViewAdapter(arrayListOf(), false, false).also {
            it.setOnItemClickListener { adapter, view, position ->
                if (adapter is ChoiceViewAdapter) {
                    onChoiceListener?.onChoiceChanged(position, adapter.data[position], adapter.data.hasChoice())
                }
            }
        }
        recyclerView = rootView.findViewById<RecyclerView>(com.shifang.edu.R.id.recycler_view).also {
            it.layoutManager = LinearLayoutManager(it.context)
            it.adapter = choiceViewAdapter
            it.addItemDecoration(SimpleItemDecoration.create(it.context, DecorationStyle().apply {
                dividerColor = R.color.transparent
                startInset = 0
                space = ScreenUtil.dp2px(15f)
                endInset = 0
            }))
        }
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        val rootView = View.inflate(context, R.layout.simple_recycler_view, this)
        choiceViewAdapter = ChoiceViewAdapter(arrayListOf(), false, false).also {
            it.setOnItemClickListener { adapter, view, position ->
                if (adapter is ChoiceViewAdapter) {
                    onChoiceListener?.onChoiceChanged(position, adapter.data[position], adapter.data.hasChoice())
                }
            }
        }
        recyclerView = rootView.findViewById<RecyclerView>(com.shifang.edu.R.id.recycler_view).also {
            it.layoutManager = LinearLayoutManager(it.context)
            it.adapter = choiceViewAdapter
            it.addItemDecoration(SimpleItemDecoration.create(it.context, DecorationStyle().apply {
                dividerColor = R.color.transparent
                startInset = 0
                space = ScreenUtil.dp2px(15f)
                endInset = 0
            }))
        }
    }

    fun updateOptions(
        options: HashMap<String, ChoiceOption>,
        isManager: Boolean, isGuest: Boolean) {
        // Clears the old rows before the options are re-added.
        choiceViewAdapter.setNewData(null)
        // Looks up the keys "0", "1" and so on up to size-1, skipping missing ones. A map of size
        // 2 keyed "0" and "2" yields only option 0, because key "2" is never reached.
        for (i in 0 until options.size) {
            val choiceOption = options[i.toString()] ?: continue
            choiceViewAdapter.addData(i, choiceOption)
        }
        choiceViewAdapter.isManager = isManager
        choiceViewAdapter.isGuest = isGuest
    }

    /**
     * Binds each ChoiceOption to item_choice_view. isManager and isGuest decide whether counts and
     * progress show before the data reports a choice.
     */
    class ChoiceViewAdapter(optionsList: ArrayList<ChoiceOption>, var isManager: Boolean, var isGuest: Boolean)
        : BaseQuickAdapter<ChoiceOption, BaseViewHolder>(R.layout.item_choice_view, optionsList) {

        /**
         * One-shot flags: when set to true, the next bind pass animates progress and counts, and
         * bindOption clears them once the last row binds.
         */
        var enableAnimation = false
        var countAnimation = false

        override fun convert(holder: BaseViewHolder?, item: ChoiceOption?) {
            bindOption(holder, item)
        }

        private fun bindOption(holder: BaseViewHolder?, option: ChoiceOption?) {
            val curOptionCountColor = R.color.classroom_main_text_color

            // bind option title
            holder?.setText(R.id.tv_option_title, option?.text)
                    ?.setTextColor(R.id.tv_option_title, ContextCompat.getColor(mContext,
                            if (option?.is_choice == true) R.color.choice_view_default_highlight_color
                            else R.color.classroom_main_text_color))

            // bind option bg
            holder?.getView<QMUIRelativeLayout>(R.id.rl_choice_option_root)
                    ?.let {
                        if (option?.is_choice == true) {
                            it.setBorderColor(ContextCompat.getColor(it.context, R.color.choice_view_default_highlight_border_color))
                        } else {
                            it.setBorderColor(ContextCompat.getColor(it.context, R.color.choice_view_default_border_color))
                        }
                    }

            // bind option count
            holder?.getView<AnimationTextView>(R.id.tv_option_count)?.apply {
                this.enableAnimation = countAnimation
                this.text = (option?.count ?: 0).toString()
                this.setTextColor(ContextCompat.getColor(mContext,
                        if (option?.is_choice == true) R.color.choice_view_default_highlight_color
                        else curOptionCountColor))
                // GONE only when hasChoice() is false and the viewer is neither manager nor guest;
                // any one of those three conditions makes the count visible.
                this.visibility = if (!data.hasChoice() && !isManager && !isGuest) View.GONE else View.VISIBLE
            }

            // bind progress
            holder?.getView<ProgressView>(R.id.progress_view)?.apply {
                this.enableAnimation = this@ChoiceViewAdapter.enableAnimation
                this.setHighLightColor(ContextCompat.getColor(mContext,
                        if (option?.is_choice == true) R.color.choice_view_default_highlight_bg_color
                        else R.color.choice_view_default_normal_bg_color))
                // Fraction of data.totalCount(): an option with 3 of 12 gives 0.25. A total of 0
                // gives 0 instead of dividing by zero.
                this.setHighLightPercent(if (!data.hasChoice() && !isManager && !isGuest) 0f
                else data.totalCount().toFloat().let { if (it == 0f) 0f else (option?.count ?: 0) / it })
            }

            // 最后一份答卷 则 画完progress后将enableAnimation置为false
            if (this.enableAnimation && data.indexOf(option) == data.size - 1) {
                this.enableAnimation = false
            }

            // 最后一份答卷 则 画完count后将countAnimation置为false
            if (this.countAnimation && data.indexOf(option) == data.size - 1) {
                this.countAnimation = false
            }
        }
    }


    /**
     * Source retention means this marker annotation leaves nothing in the compiled classes.
     */
    companion object {
        @Retention(AnnotationRetention.SOURCE)
        annotation class ChoiceMode
    }
}
