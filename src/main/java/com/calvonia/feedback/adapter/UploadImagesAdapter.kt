/*
 * Drives a grid of picked feedback images that ends with an empty add-image slot while there is
 * room. New paths go in through addImagePaths, come out through removeImage and resetImages, and
 * are read back through imagePaths. Rebinding a row switches its look between the add-image
 * placeholder and a picture thumbnail. An optional OnImageCountListener receives the recounted
 * number of images after removals and resets, and whenever a picture row is bound.
 */
package com.calvonia.feedback.adapter

import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.support.constraint.ConstraintLayout
import android.view.TouchDelegate
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.calvonia.R
import com.makeramen.roundedimageview.RoundedImageView
import com.util.display.ScreenUtil
import com.util.log.LogUtil

class UploadImagesAdapter(
        data: MutableList<UploadImageModel>? = mutableListOf(UploadImageModel("")),
        private val imagesMaxSelectable:Int=4
) : BaseQuickAdapter<UploadImageModel, BaseViewHolder>(R.layout.item_simple_grid_normal, data) {

    /**
     * Last value computed by updateImageCount; it is only current right after that call.
     */
    private var imageCount = 0

    private var imageCountListener: OnImageCountListener? = null

    /**
     * Delegates to bindImage, which dereferences the item with !!.
     */
    override fun convert(helper: BaseViewHolder?, item: UploadImageModel?) {
        item.let {
            bindImage(helper, it)
        }
    }

    val maxSelectable:Int get(){
        return imagesMaxSelectable
    }
    /**
     * Counts only items with a non-empty URI, so a list of a, b and the placeholder gives 2.
     */
    private fun updateImageCount(): Int {
        imageCount = 0
        for (item in this.data) {
            if(!item.isEmpty) {
                ++imageCount
            }
        }
        return imageCount
    }

    fun setImageCountListener(listener: OnImageCountListener?) {
        imageCountListener = listener
    }

    protected fun bindImage(holder: BaseViewHolder?, item: UploadImageModel?) {
        if(holder==null)return
        item.let {
            // The delete button shows only on picture rows; the touch-area change is posted so it
            // runs after layout has given the button its bounds.
            holder.addOnClickListener(R.id.iv_image)
                    .addOnClickListener(R.id.view_del)
                    .setVisible(R.id.view_del, !it!!.isEmpty).getView<View>(R.id.view_del)?.apply {
                        (parent as ViewGroup).post(TouchAreaExpander(this))
                    }

            if (it.isEmpty) {
                val imageView = holder.itemView.findViewById<RoundedImageView>(R.id.iv_image)
                if (imageView != null) {
                    imageView.scaleType = ImageView.ScaleType.CENTER_INSIDE
                    imageView.cornerRadius = 0f
                    imageView.borderWidth = 0f
                }
                // The tag holds the background saved by a picture bind, so a recycled row gets it
                // back when it becomes the placeholder again.
                val rootLayout = holder.itemView.findViewById<ConstraintLayout>(R.id.root_layout)
                (rootLayout?.getTag(R.id.root_layout) as? Drawable)?.let { rootLayout.background = it }

                Glide.with(holder.itemView.context)
                        .asBitmap()
                        .load(R.drawable.bg_add_image_dialog)
                        .into(holder.getView<ImageView>(R.id.iv_image))

                holder.setAlpha(R.id.iv_image, 1.0f) //不透明

            } else {
                imageCountListener?.onImageCountChanged(updateImageCount())

                val imageView = holder.itemView.findViewById<RoundedImageView>(R.id.iv_image)
                if (imageView != null) {
                    imageView.scaleType = ImageView.ScaleType.CENTER_CROP
                    imageView.cornerRadius = ScreenUtil.dp2px(20F).toFloat()
                    imageView.borderWidth = 1f
                }
                val layout = holder.itemView.findViewById<ConstraintLayout>(R.id.root_layout)
                // Saves the original background once before clearing it; saving on every bind
                // would store the null set just below.
                if (layout.getTag(R.id.root_layout) == null) layout.setTag(R.id.root_layout, layout.background)
                layout.background = null

                Glide.with(holder.itemView.context)
                        .asBitmap()
                        .load(it.imageUri)
                        .into(holder.getView<ImageView>(R.id.iv_image))

                holder.setAlpha(R.id.iv_image, 0.7f)
            }
        }
    }

    /**
     * With the default limit of 4, three paths on the placeholder list become c, b, a and the
     * placeholder, because each is inserted at index 0. A fourth path overwrites index 3, which
     * replaces the placeholder, and any later path keeps overwriting that index. No count is sent
     * from here; the listener hears about it when picture rows are bound.
     */
    fun addImagePaths(pathList: List<String>) {
        for (it in pathList) {
            if (mData.size < imagesMaxSelectable) {
                addData(0, UploadImageModel(it))
            } else {
                this.data[imagesMaxSelectable - 1].imageUri = it
                notifyItemChanged(imagesMaxSelectable - 1)

            }
        }
    }

    fun removeImage(position: Int) {
        LogUtil.debug("FeedBack",position.toString())
        // -1 is ignored, so a click with no adapter position does nothing.
        if (position == -1) return

        if (this.data.size == 0) {
            addData(UploadImageModel(""))

            imageCountListener?.onImageCountChanged(updateImageCount())
            return
        }
        remove(position)
        // A filled last item means the placeholder had been overwritten at the limit, so a new
        // placeholder is appended after a removal.
        if (!this.data[this.data.size - 1].isEmpty) {
            addData(UploadImageModel(""))
        }

        imageCountListener?.onImageCountChanged(updateImageCount())
    }

    fun resetImages() {
        setNewData(mutableListOf(UploadImageModel("")))
        imageCountListener?.onImageCountChanged(updateImageCount())
    }

    /**
     * Returns the picture URIs in display order, with the placeholder dropped.
     */
    val imagePaths: List<String> get() {
        return data.map {
            if (it.isEmpty) "" else it.imageUri!!
        }.filter { it.isNotEmpty() }
    }

    /**
     * 每个图片中增加一个删除按钮用于触发事件，但是实际点击时，通过此方法扩大了点击的范围
     */
    private class TouchAreaExpander(private val view: View) : Runnable {

        /**
         * Both edges move 100 px right, so the area is the button's hit rect shifted right, not
         * widened; the parent keeps only the last delegate set.
         */
        override fun run() {
            val rect = Rect()
            view.getHitRect(rect)
            rect.right += 100
            rect.left += 100
            val touchDelegate = TouchDelegate(rect, view)
            if (view.parent is View) {
                (view.parent as View).touchDelegate = touchDelegate
            }
        }
    }
}
