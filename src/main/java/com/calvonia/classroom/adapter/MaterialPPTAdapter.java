/*
 * Binds PPT page items into grid tiles whose height is one third of the screen width after
 * spacing, and loads each thumbnail through Glide. Two pieces of adapter state drive every bind:
 * deleteMode swaps the choose checkbox for a delete button, and selectedId marks the single chosen
 * page. Either setter refreshes all rows. Taps on the delete and choose views are reported through
 * the base adapter's child-click mechanism.
 */
package com.calvonia.classroom.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseViewHolder;
import com.calvonia.R;
import com.calvonia.base.adapter.WeikeItemDraggableAdapter;
import com.calvonia.classroom.activity.MaterialPPTActivity;
import com.calvonia.classroom.model.PPT;
import com.util.display.ScreenUtil;

import java.util.List;

public class MaterialPPTAdapter extends WeikeItemDraggableAdapter {

    /**
     * -1 means no page is selected; any other value is compared against PPT.getId() during
     * binding.
     */
    private int selectedId = -1;
    private boolean deleteMode;

    /**
     * Three columns share the width left after four gaps (both edges plus two between). For
     * example, if SPACING were 20 on a 1080 px screen, (1080 − 80) / 3 = 333.3, and adding 0.5
     * before truncation rounds it to 333.
     */
    private int itemHeight = (int) (((ScreenUtil.screenWidth - 4 * MaterialPPTActivity.SPACING) / 3.0) + 0.5);

    public MaterialPPTAdapter(List data) {
        super(R.layout.classroom_item_base_material, data);
    }

    public void setSelectedId(int selectedId) {
        this.selectedId = selectedId;
        notifyDataSetChanged();
    }

    public int getSelectedId() {
        return selectedId;
    }

    public void setDeleteMode(boolean deleteMode) {
        this.deleteMode = deleteMode;
        notifyDataSetChanged();
    }

    @Override
    protected void convert(BaseViewHolder helper, Object item) {
        bindPpt(helper, (PPT) item);
    }

    protected void bindPpt(BaseViewHolder helper, PPT item) {
        if (null == item) {
            return;
        }
        // Recycled rows may carry another height, so the root is forced to itemHeight, and it is
        // only written when it differs.
        View view = helper.getView(R.id.materialRoot);
        ViewGroup.LayoutParams lps = view.getLayoutParams();
        if (lps != null && lps.height != itemHeight) {
            lps.height = itemHeight;
        }
        loadThumbnail((ImageView) helper.getView(R.id.materialIcon), item);
        // In this library's BaseViewHolder, setGone(id, true) shows the view and false hides it,
        // so delete mode shows only the delete button.
        if (deleteMode) {
            helper.setGone(R.id.materialDelete, true);
            helper.setGone(R.id.materialChoose, false);
            helper.setGone(R.id.materialChooseNum, false);
        } else {
            helper.setGone(R.id.materialDelete, false);
            helper.setGone(R.id.materialChoose, true);
            updateChooseState((ImageView) helper.getView(R.id.materialChoose),
                    (TextView) helper.getView(R.id.materialChooseNum),
                    item);
        }
        helper.addOnClickListener(R.id.materialDelete);
        helper.addOnClickListener(R.id.materialChoose);
    }

    private void loadThumbnail(ImageView view, PPT ppt) {
        Glide.with(mContext).load(ppt.getSmall_ppt_url())
                .apply(getRequestOptions().centerCrop().placeholder(R.drawable.placeholder_list_icon).error(R.drawable.placeholder_list_icon))
                .into(view);
    }

    private void updateChooseState(ImageView chooseImage, TextView chooseNumber, PPT ppt) {

        // The tag records which drawable resource is already set, so a recycled view skips
        // reloading the selector on every bind.
        if (chooseImage.getTag() == null || (int) chooseImage.getTag() != R.drawable.selector_weike_icon_check) {
            chooseImage.setImageDrawable(loadDrawable(R.drawable.selector_weike_icon_check));
            chooseImage.setTag(R.drawable.selector_weike_icon_check);
        }
        // The selected state picks the selector's checked image; while selectedId is -1, no tile
        // is checked.
        chooseImage.setSelected(selectedId != -1 && selectedId == ppt.getId());

        // Only one page can be chosen at a time, so the number badge stays hidden.
        chooseNumber.setVisibility(View.GONE);
    }
}
