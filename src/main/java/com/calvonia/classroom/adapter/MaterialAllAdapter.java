/*
 * Material grid that runs the type-2 branches of its parent: content thumbnails, with chosen items
 * marked by their order number.
 */
package com.calvonia.classroom.adapter;

import android.support.annotation.Nullable;

import com.calvonia.classroom.model.MaterialInfo;

import java.util.List;

public class MaterialAllAdapter extends BaseMaterialAdapter {

    public MaterialAllAdapter(@Nullable List<MaterialInfo.Material> data) {
        super(data);
    }

    @Override
    public int getMaterialType() {
        // Type 2 selects numbered multi-choice in updateChooseState.
        return 2;
    }
}
