/*
 * Shows the lecture's image materials in a three-column grid where the user can add images, send
 * selected ones, preview, select, delete and drag to reorder them. The list comes from the API,
 * scoped to either the current lecture or the whole live room by a toggle whose state is kept in
 * preferences. Deletes and moves go to the server first, and only their results change the local
 * list and selection and notify other screens through EventBus. A drag start stores its index in
 * pendingIndex, and the drag end turns it into a move request that resets it to -1 whether the
 * request succeeds or fails.
 */
package com.calvonia.classroom.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.chad.library.adapter.base.callback.ItemDragAndSwipeCallback;
import com.chad.library.adapter.base.listener.OnItemDragListener;
import com.calvonia.R;
import com.calvonia.base.decoration.GridSpacingItemDecoration;
import com.calvonia.classroom.adapter.MaterialAllAdapter;
import com.calvonia.classroom.event.ClassroomData;
import com.calvonia.classroom.model.MaterialInfo;
import com.calvonia.config.preference.PreferenceHelper;
import com.calvonia.network.ApiService;
import com.calvonia.network.exception.ApiException;
import com.calvonia.network.observer.AdapterAwareObserver;
import com.calvonia.network.observer.ToastDialogObserver;
import com.util.toast.ToastUtil;
import com.widget.dialog.CustomDialog;

import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MaterialAllFragment extends BaseMaterialFragment {
    /**
     * When true, loadMaterials asks for scope "lecture", otherwise "liveroom"; it is read back
     * from preferences in createView, so the default of false only holds until the view is built.
     */
    private boolean onlyShowThisClass = false;

    private Button addButton;
    private Button sendButton;


    public static MaterialAllFragment newInstance(int lectureId) {
        MaterialAllFragment fragment = new MaterialAllFragment();

        Bundle bundle = new Bundle();
        bundle.putInt("lectureId", lectureId);
        fragment.setArguments(bundle);

        return fragment;
    }


    @Override
    protected void parseArguments(@NonNull Bundle bundle) {
        // Reads getArguments() rather than the bundle parameter; a missing key leaves lectureId at
        // -1, which is then sent as-is to the material API.
        lectureId = getArguments().getInt("lectureId", -1);
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        View layout = inflater.inflate(R.layout.fragment_material_all, container, false);

        initRecyclerView(layout);

        // 添加图片
        addButton = layout.findViewById(R.id.materialAllAdd);
        addButton.setOnClickListener(v -> pickImages());


        // 发送图片
        sendButton = layout.findViewById(R.id.materialAllSend);
        sendButton.setOnClickListener(v -> sendImages());

        //网课里面的只显示当前课程的
        final TextView tvOnlyCurClass = layout.findViewById(R.id.tv_only_show_this_class);

        // The saved toggle is restored before the first style update, and that update also starts
        // the first load.
        onlyShowThisClass = PreferenceHelper.getBoolean("key_material_all_fragment_show_img",false);
        updateToggleStyle(tvOnlyCurClass,onlyShowThisClass);

        // Each tap flips the flag, saves it and restyles the label; restyling reloads the list, so
        // every tap refetches with the other scope.
        tvOnlyCurClass.setOnClickListener(v -> {
            onlyShowThisClass = !onlyShowThisClass;
            PreferenceHelper.putBoolean("key_material_all_fragment_show_img",onlyShowThisClass);
            TextView tv = (TextView) v;
            updateToggleStyle(tv,onlyShowThisClass);
        });

        return layout;
    }

    /**
     * Sets the icon and text colour for the given state and then reloads materials. With no
     * context it returns after setting the icon, so neither the colour nor the reload happens
     * while the fragment is detached.
     */
    private void updateToggleStyle(TextView tvOnlyCurClass,boolean onlyShowThisClass) {
        if (onlyShowThisClass){
            tvOnlyCurClass.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_only_show_cur_class_message_selected,0,0,0);
            if (getContext() == null) return;
            tvOnlyCurClass.setTextColor(ContextCompat.getColor(getContext(),R.color.weike_main_color_orange));
        } else {
            tvOnlyCurClass.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_only_show_cur_class_message_normal,0,0,0);
            if (getContext() == null) return;
            tvOnlyCurClass.setTextColor(ContextCompat.getColor(getContext(),R.color.classroom_main_text_color));
        }
        loadMaterials();
    }

    @Override
    protected void loadData() {
        loadMaterials();
    }

    @Override
    public void onMaterialChanged(int position, boolean isDeleting) {
        // While items are in delete mode, sending is disabled, and the adapter switches its item
        // views to match.
        setSendEnabled(!isDeleting);

        if (materialAdapter != null) {
            materialAdapter.setDeleteMode(isDeleting);
        }
    }

    @Override
    protected Button getSendButton() {
        return sendButton;
    }

    @Override
    void onEmptyIconClick(View iconView) {
        pickImages();
    }

    /**
     * 初始化列表
     */
    private void initRecyclerView(View root) {
        // The layout must already declare a GridLayoutManager for this RecyclerView, or the cast
        // below throws ClassCastException.
        recyclerView = root.findViewById(com.shifang.edu.R.id.recyclerView);

        // 设置网格显示布局
        ((GridLayoutManager) recyclerView.getLayoutManager()).setSpanCount(3);
        // The column count given to the spacing decoration must match the span count of 3, or the
        // gaps are computed for the wrong number of columns.
        recyclerView.addItemDecoration(GridSpacingItemDecoration.createWithEdgeFlag(3, gridSpacing, false));

        // 适配器
        materialAdapter = new MaterialAllAdapter(materials);
        materialAdapter.setEmptyView(getEmptyView());
        materialAdapter.setOnItemClickListener((adapter, view, position) -> previewImage(position));
        materialAdapter.setOnItemChildClickListener((adapter, view, position) -> {
            MaterialInfo.Material material = (MaterialInfo.Material) adapter.getItem(position);
            // 选择或删除图片
            switch (view.getId()) {
                case R.id.materialChoose:
                    selectMaterial(material, new Callback() {
                        @Override
                        public void onSuccess() {
                        }

                        @Override
                        public void onFailure(String message) {
                            ToastUtil.showWarning(getContext(), message);
                        }
                    });
                    break;
                case R.id.materialDelete:
                    // The adapter position is captured now and used when the user confirms, so
                    // deleteMaterial removes whatever sits at that position at confirmation time.
                    new CustomDialog.Builder(getContext())
                            .setTitle(R.string.material_dialog_delete_image_title)
                            .setNegativeText(R.string.material_dialog_delete_image_cancel)
                            .setPositiveText(R.string.material_dialog_delete_image_ok)
                            .setPositiveListener((dialog, which) -> deleteMaterial(position, material.getId()))
                            .show();
                    break;
                default:
                    break;
            }
        });
        // 拖动
        ItemDragAndSwipeCallback itemDragAndSwipeCallback = new ItemDragAndSwipeCallback(materialAdapter);
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(itemDragAndSwipeCallback);
        itemTouchHelper.attachToRecyclerView(recyclerView);
        materialAdapter.enableDragItem(itemTouchHelper);
        materialAdapter.setOnItemDragListener(new OnItemDragListener() {
            @Override
            public void onItemDragStart(RecyclerView.ViewHolder viewHolder, int position) {
                // Saves the start index for moveDraggedItem and requestMoveMaterial, which clear
                // it back to -1 once the move request finishes.
                pendingIndex = position;
                // 记录起始位置，并设置透明
                viewHolder.itemView.setAlpha(0.5f);
            }

            @Override
            public void onItemDragMoving(RecyclerView.ViewHolder viewHolder, int from, RecyclerView.ViewHolder to, int position) {
            }

            @Override
            public void onItemDragEnd(RecyclerView.ViewHolder viewHolder, int position) {
                // 移动到结束位置
                moveDraggedItem(position);
                // 取消透明
                viewHolder.itemView.setAlpha(1f);
            }
        });

        recyclerView.setAdapter(materialAdapter);
    }

    /**
     * 获取图片列表
     */
    private void loadMaterials() {
        // Asks only for images; the scope value follows the onlyShowThisClass toggle.
        final HashMap<String, Object> params = new HashMap<>();
        params.put("type", "image");

        if (onlyShowThisClass){
            params.put("scope", "lecture");
        } else {
            params.put("scope", "liveroom");
        }

        // AdapterAwareObserver receives the adapter and this fragment and uses matchesItem to
        // recognise an empty result; onResult forwards to applyMaterials.
        ApiService.getInstance().getMaterialList(lectureId, params).subscribe(new AdapterAwareObserver(getActivity(), materialAdapter, this) {
            @Override
            protected void onResult(Object result) {
                applyMaterials((MaterialInfo) result);
            }

            @Override
            public boolean matchesItem(Object object) {
                return isEmptyResult((MaterialInfo) object);
            }

            /**
             * 判断是否是空集合
             */
            public boolean isEmptyResult(MaterialInfo data) {
                // && binds tighter than ||, so a result is empty when it is null, or when
                // getMaterial() is null and getMaterials() is empty at once.
                return data == null || data.getMaterial() == null && data.getMaterials().isEmpty();
            }

            /**
             * 显示所有图片
             */
            protected void applyMaterials(MaterialInfo materialInfo) {
                super.onResult(materialInfo);

                // The field is reassigned so later index lookups such as requestMoveMaterial read
                // the list the adapter now shows.
                materials = materialInfo.getMaterials();
                materialAdapter.setNewData(materials);
            }
        });
    }

    /**
     * 删除材料
     *
     * @param location   位置
     * @param materialId 材料ID
     */
    private void deleteMaterial(final int location, final int materialId) {
        HashMap<String, Object> params = new HashMap<>();

        ApiService.getInstance().deleteMaterial(lectureId, materialId, params).subscribe(new ToastDialogObserver<MaterialInfo.Material>(getContext()) {
            @Override
            protected void onResult(MaterialInfo.Material object) {
                // Scrolling is stopped before the adapter removes an item, so the grid is not
                // mid-scroll while its data changes.
                recyclerView.stopScroll();

                // 从选择中删除
                int index = indexOfMaterial(materialId);
                if (index != -1) {
                    selectedImages.remove(index);
                }

                // 从列表中删除
                materialAdapter.remove(location);

                // 发送删除事件
                EventBus.getDefault().post(new ClassroomData(
                        2, Integer.valueOf(materialId)));
            }

            @Override
            protected void onFailure(ApiException e) {
            }
        });
    }

    /**
     * 移动材料
     *
     * @param toIndex 移动的终点
     */
    private void requestMoveMaterial(final int toIndex) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("type", "picture");
        params.put("lecture_id", lectureId);
        // materials is the adapter's list, so after the drag the entry at toIndex is the dragged
        // item and its id is the one sent.
        params.put("material_id", materials.get(toIndex).getId());
        params.put("to_index", toIndex);

        ApiService.getInstance().moveMaterial(params).subscribe(new ToastDialogObserver<Object>(getContext()) {
            @Override
            protected void onResult(Object result) {
                // 1. 发送移动事件
                sendMoveEvent(pendingIndex, toIndex);

                // 2. 修改完成，需要重新设置 pendingIndex
                pendingIndex = -1;
            }

            @Override
            protected void onFailure(ApiException e) {
                // The indices are passed in reverse, from toIndex back to pendingIndex, so the
                // local grid returns to the order the server still has.
                moveMaterial(toIndex, pendingIndex);

                // 重新设置 pendingIndex
                pendingIndex = -1;

                e.printStackTrace();
            }
        });
    }

    /**
     * Runs on the main thread because the handled cases touch the list and the views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ClassroomData event) {
        // Case 1 removes the material whose id is in the value, 3 starts lazy loading with the
        // Bundle value, and 5 reloads; other indices are ignored.
        switch (event.getIndex()) {
            case 1:
                removeMaterial((int) event.getValue());
                break;
            case 3:
                onLazyLoad((Bundle) event.getValue());
                break;
            case 5:
                reload();
                break;
            default:
                break;
        }
    }

    /**
     * 拖动完成，移动图片
     */
    private void moveDraggedItem(int position) {
        // 位置错误
        if (pendingIndex < 0 || position < 0) {
            ToastUtil.showWarning(getContext(), "位置出错");
            return;
        } else if (pendingIndex == position) {
            // 位置相同，不需要交换
            return;
        }

        requestMoveMaterial(position);
    }

    /**
     * 发送移动开始和结束的位置
     *
     * @param fromIndex  起始位置
     * @param endIndex 结束位置
     */
    private void sendMoveEvent(int fromIndex, int endIndex) {
        // 通知其他页面更改排序
        Bundle bundle = new Bundle();
        // Receivers use lecture_id to tell whether the reorder belongs to the lecture they show.
        bundle.putInt("lecture_id", lectureId);
        bundle.putInt("material_from_position", fromIndex);
        bundle.putInt("material_to_position", endIndex);
        EventBus.getDefault().post(new ClassroomData(
                4, bundle));
    }

    @Override
    public int getMaterialType() {
        return 2;
    }
}
