/*
 * Reuses BaseMaterialAdapter's binding for a material list and differs only by reporting material
 * type 3 from getMaterialType.
 */
package com.calvonia.classroom.adapter;

import android.support.annotation.Nullable;

import com.calvonia.classroom.model.MaterialInfo;

import java.util.List;

public class MaterialVideoAdapter extends BaseMaterialAdapter {

    public MaterialVideoAdapter(@Nullable List<MaterialInfo.Material> data) {
        super(data);
    }

    @Override
    public int getMaterialType() {
        return 3;
    }
}
