/*
 * Binds material items into grid cells whose height is fixed from the screen width, in either
 * delete mode or choose mode. getMaterialType picks both how the thumbnail loads and how the
 * choose indicator looks: subclasses return 2 for numbered multi-choice or 3 for single selection.
 * This base returns -1, so neither thumbnail nor choose state is drawn. The chosen list,
 * selectedId and deleteMode are shared by every row, and each setter calls notifyDataSetChanged so
 * all visible cells rebind against the new state.
 */
package com.calvonia.classroom.adapter;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseViewHolder;
import com.calvonia.R;
import com.calvonia.base.adapter.WeikeItemDraggableAdapter;
import com.calvonia.classroom.fragment.BaseMaterialFragment;
import com.calvonia.classroom.model.MaterialInfo;
import com.util.display.ScreenUtil;

import java.util.LinkedList;
import java.util.List;

public class BaseMaterialAdapter extends WeikeItemDraggableAdapter<MaterialInfo.Material, BaseViewHolder> {

    private int itemHeight;
    /**
     * Held by reference; an entry's position in this list gives the number shown on its cell, and
     * null or empty means nothing is chosen.
     */
    private LinkedList<MaterialInfo.Material> chosenMaterials;
    /**
     * -1 means no material is selected; only read by the type-3 branch of updateChooseState.
     */
    private int selectedId = -1;
    private boolean deleteMode;

    public BaseMaterialAdapter(@Nullable List<MaterialInfo.Material> data) {
        super(R.layout.classroom_item_base_material, data);
        // Three cells share the width left after four gaps, and adding 0.5 before the cast rounds
        // to nearest. Example: width 1080 and spacing 12 give (1080 - 48) / 3.0 = 344.0, so 344.
        itemHeight = (int) (((ScreenUtil.screenWidth - 4 * BaseMaterialFragment.gridSpacing) / 3.0) + 0.5);
    }

    public void setChosenMaterials(LinkedList<MaterialInfo.Material> chosenMaterials) {
        this.chosenMaterials = chosenMaterials;
        notifyDataSetChanged();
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
    protected void convert(BaseViewHolder helper, MaterialInfo.Material item) {
        bindMaterial(helper, item);
    }

    protected void bindMaterial(BaseViewHolder helper, MaterialInfo.Material material) {
        // A null item is skipped, so the recycled cell keeps whatever it showed before.
        if (material == null) {
            return;
        }

        View root = helper.getView(R.id.materialRoot);
        ViewGroup.LayoutParams layoutParams = root.getLayoutParams();
        // The height is written only when it differs; if the root has no layout params yet,
        // nothing is changed.
        if (layoutParams != null && layoutParams.height != itemHeight) {
            layoutParams.height = itemHeight;
        }

        ImageView icon = helper.getView(R.id.materialIcon);

        loadThumb(icon, material);

        // BaseViewHolder.setGone shows the view when passed true. Delete mode shows only the
        // delete button and hides both choose views. Otherwise the delete button is hidden and the
        // choose icon shown, while the number's visibility is left to updateChooseState.
        if (deleteMode) {
            helper.setGone(R.id.materialDelete, true);
            helper.setGone(R.id.materialChoose, false);
            helper.setGone(R.id.materialChooseNum, false);
        } else {
            helper.setGone(R.id.materialDelete, false);
            helper.setGone(R.id.materialChoose, true);

            updateChooseState(helper.getView(R.id.materialChoose), helper.getView(R.id.materialChooseNum), material);
        }

        // Both child clicks are registered on every bind, hidden or not; they arrive through the
        // adapter's item child click listener.
        helper.addOnClickListener(R.id.materialDelete);
        helper.addOnClickListener(R.id.materialChoose);
    }

    /**
     * Subclasses override this to pick the branch in loadThumb and updateChooseState.
     */
    public int getMaterialType() {
        return -1;
    }

    /**
     * Linear scan for the first chosen entry with this id, skipping null entries; returns -1 when
     * the list is null, empty or has no match.
     */
    private int indexOfMaterial(int id) {
        if (chosenMaterials == null || chosenMaterials.isEmpty()) {
            return -1;
        }

        for (int i = 0; i < chosenMaterials.size(); i++) {
            MaterialInfo.Material item = chosenMaterials.get(i);
            if (item != null && item.getId() == id) {
                return i;
            }
        }

        return -1;
    }

    private void loadThumb(@NonNull ImageView icon, @NonNull MaterialInfo.Material item) {
        // Type 2 always loads the content thumbnail. Type 3 uses a bundled drawable for "iframe"
        // items and the thumbnail for every other item type. Any other type leaves the icon
        // untouched.
        switch (getMaterialType()) {
            case 2:
                Glide.with(mContext)
                        .load(item.getContent().getThumb_url())
                        .apply(getRequestOptions()
                                .centerCrop()
                                .placeholder(R.drawable.placeholder_list_icon)
                                .error(R.drawable.placeholder_list_icon))
                        .into(icon);
                break;
            case 3:
                switch (item.getType()) {
                    case "iframe":
                        Glide.with(mContext)
                                .load(R.drawable.ic_iframe_bg)
                                .apply(getRequestOptions()
                                        .centerCrop()
                                        .placeholder(R.drawable.placeholder_list_icon)
                                        .error(R.drawable.placeholder_list_icon))
                                .into(icon);
                        break;
                    case "video":
                    case "shortvideo":
                    default:
                        Glide.with(mContext)
                                .load(item.getContent().getThumb_url())
                                .apply(getRequestOptions()
                                        .centerCrop()
                                        .placeholder(R.drawable.placeholder_list_icon)
                                        .error(R.drawable.placeholder_list_icon))
                                .into(icon);
                        break;
                }
                break;
            default:
                break;
        }
    }

    private void updateChooseState(@NonNull ImageView chooseIcon, @NonNull TextView orderNum, @NonNull MaterialInfo.Material item) {
        switch (getMaterialType()) {
            case 2:
                // The tag records which selector drawable is set, so a recycled view only reloads
                // the drawable when it held the other one or none.
                if (chooseIcon.getTag() == null || (int) chooseIcon.getTag() != R.drawable.classroom_icon_choose_selector) {
                    chooseIcon.setImageDrawable(loadDrawable(R.drawable.classroom_icon_choose_selector));
                    chooseIcon.setTag(R.drawable.classroom_icon_choose_selector);
                }

                // Number shown is position plus one: the first entry in the chosen list displays
                // "1", and a material not in the list hides the number.
                int index = indexOfMaterial(item.getId());
                chooseIcon.setSelected(index != -1);
                orderNum.setVisibility(index != -1 ? View.VISIBLE : View.GONE);
                orderNum.setText(index != -1 ? String.valueOf(index + 1) : "");
                break;
            case 3:
                if (chooseIcon.getTag() == null || (int) chooseIcon.getTag() != R.drawable.selector_weike_icon_check) {
                    chooseIcon.setImageDrawable(loadDrawable(R.drawable.selector_weike_icon_check));
                    chooseIcon.setTag(R.drawable.selector_weike_icon_check);
                }

                // Single selection: only the item whose id equals selectedId is marked, and -1
                // never matches. The order number is always hidden here.
                chooseIcon.setSelected(selectedId != -1 && selectedId == item.getId());
                orderNum.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

}
