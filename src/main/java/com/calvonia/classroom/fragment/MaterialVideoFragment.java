/*
 * Shows a lecture's video materials in a three-column grid where items can be played, chosen for
 * sending, deleted, or dragged into a new order. loadData rebuilds the two add-option labels and
 * then fetches the list, which is stored in the shared materials list and the adapter. Reordering
 * is a short protocol: drag start records pendingIndex, drag end asks the server to move the item,
 * and a failed request moves it back. Items with status "checking" cannot be played; "iframe"
 * items open in a web view, and all others open in VideoPlayerActivity.
 */
package com.calvonia.classroom.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.chad.library.adapter.base.callback.ItemDragAndSwipeCallback;
import com.chad.library.adapter.base.listener.OnItemDragListener;
import com.calvonia.R;
import com.calvonia.base.decoration.GridSpacingItemDecoration;
import com.calvonia.base.model.BaseListItemModel;
import com.calvonia.classroom.activity.PlayInX5WebActivity;
import com.calvonia.classroom.adapter.MaterialVideoAdapter;
import com.calvonia.classroom.model.MaterialContent;
import com.calvonia.classroom.model.MaterialInfo;
import com.calvonia.network.ApiService;
import com.calvonia.network.exception.ApiException;
import com.calvonia.network.observer.AdapterAwareObserver;
import com.calvonia.network.observer.ToastDialogObserver;
import com.calvonia.player.activity.VideoPlayerActivity;
import com.widget.dialog.CustomDialog;
import com.util.toast.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class MaterialVideoFragment extends BaseMaterialFragment {
    private Button sendButton;
    private Button addButton;

    /**
     * Both ids are read back by parseArguments, with -1 as the default when missing.
     */
    public static MaterialVideoFragment newInstance(int lid, int roomId) {
        MaterialVideoFragment fragment = new MaterialVideoFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("lectureId", lid);
        bundle.putInt("liveroomId", roomId);
        fragment.setArguments(bundle);
        return fragment;
    }


    @Override
    protected void parseArguments(@NonNull Bundle arguments) {
        lectureId = getArguments().getInt("lectureId", -1);
        roomId = getArguments().getInt("liveroomId", -1);
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.fragment_material_video, container, false);
        initRecyclerView(view);
        addButton = view.findViewById(R.id.materialVideoAdd);
        addButton.setOnClickListener(v -> {
            onAddMaterial();
        });
        sendButton = view.findViewById(R.id.materialVideoSend);
        sendButton.setOnClickListener(v -> {
            sendVideo();
        });
        return view;
    }

    @Override
    protected void loadData() {
        initItemModels();
        loadVideoMaterials();
    }

    @Override
    public void onMaterialChanged(int selectedId, boolean draggable) {
        setSendEnabled(!draggable);
        if (materialAdapter != null)
            materialAdapter.setDeleteMode(draggable);
    }

    @Override
    protected Button getSendButton() {
        return sendButton;
    }


    @Override
    void onEmptyIconClick(View iconView) {
        onAddMaterial();
    }


    private void initRecyclerView(View view) {
        recyclerView = view.findViewById(com.shifang.edu.R.id.recyclerView);
        // The cast assumes the layout declares a GridLayoutManager; the span count of 3 matches
        // the spacing decoration's column count.
        GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
        layoutManager.setSpanCount(3);
        recyclerView.addItemDecoration(GridSpacingItemDecoration.createWithEdgeFlag(3, gridSpacing, false));
        materialAdapter = new MaterialVideoAdapter(materials);
        materialAdapter.setEmptyView(getEmptyView());
        materialAdapter.setOnItemClickListener((adapter, view1, position) -> {
            MaterialInfo.Material material = (MaterialInfo.Material) adapter.getItem(position);
            if (material == null)
                return;
            // Items still under review only show a warning and are never played.
            if ("checking".equals(material.getStatus())) {
                ToastUtil.showWarning(getContext(), "视频审核中\n如需帮助，请点击个人中心—联系客服");
                return;
            }
            playVideo(position, material, view1);
        });
        materialAdapter.setOnItemChildClickListener((adapter, view12, position) -> {
            // No null check here, unlike the item click; the choose action reports only failures,
            // as a warning toast.
            MaterialInfo.Material material = (MaterialInfo.Material) adapter.getItem(position);
            switch (view12.getId()) {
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
                    new CustomDialog.Builder(getContext()).setTitle(R.string.material_dialog_delete_video_title)
                            .setNegativeText(R.string.material_dialog_delete_video_cancel).setPositiveText(R.string.material_dialog_delete_video_ok).setPositiveListener((d, which) -> {
                        deleteVideo(position, material.getId());
                    }).show();
                    break;
                default:
                    break;
            }
        });
        // Attaches an ItemTouchHelper driven by the adapter's drag callback, so long-press
        // dragging reorders the adapter's items.
        ItemDragAndSwipeCallback itemTouchHelperCallback = new ItemDragAndSwipeCallback(materialAdapter);
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(itemTouchHelperCallback);
        itemTouchHelper.attachToRecyclerView(recyclerView);
        materialAdapter.enableDragItem(itemTouchHelper);
        materialAdapter.setOnItemDragListener(new OnItemDragListener() {

            @Override
            public void onItemDragStart(RecyclerView.ViewHolder viewHolder, int pos) {
                // Remembers the start position for the server request and the rollback, and dims
                // the dragged cell.
                pendingIndex = pos;
                viewHolder.itemView.setAlpha(0.5f);
            }

            @Override
            public void onItemDragMoving(RecyclerView.ViewHolder source, int from, RecyclerView.ViewHolder target, int to) {
            }

            @Override
            public void onItemDragEnd(RecyclerView.ViewHolder viewHolder, int pos) {
                // Requests the move to the drop position, then restores full opacity.
                moveMaterialTo(pos);
                viewHolder.itemView.setAlpha(1.0f);
            }


        });
        recyclerView.setAdapter(materialAdapter);
    }

    /**
     * Reuses the list when it exists and clears it, so repeated loads never duplicate the two add
     * options.
     */
    private void initItemModels() {
        if (itemModels == null)
            itemModels = new ArrayList<>();
        else if (!itemModels.isEmpty()) {
            itemModels.clear();
        }
        itemModels.add(new BaseListItemModel(R.string.material_title_video_from_photo));
        itemModels.add(new BaseListItemModel(R.string.material_title_video_from_link));
    }



    private void loadVideoMaterials() {
        HashMap params = new HashMap();
        params.put("type", "video");
        params.put("scope", "liveroom");
        ApiService.getInstance().getMaterialList(lectureId, params).subscribe(new AdapterAwareObserver<MaterialInfo>(getActivity(), materialAdapter, this) {

            @Override
            protected void onResult(MaterialInfo data) {
                handleResult(data);
            }

            @Override
            public boolean matchesItem(MaterialInfo data) {
                return isEmptyResult(data);
            }

            public boolean isEmptyResult(MaterialInfo info) {
                return info == null || (info.getMaterial() == null && info.getMaterials().isEmpty());
            }

            protected void handleResult(MaterialInfo data) {
                super.onResult(data);
                materials = data.getMaterials();
                materialAdapter.setNewData(materials);
            }
        });

    }


    private void deleteVideo(int position, int mid) {
        HashMap params = new HashMap();
        ApiService.getInstance().deleteMaterial(lectureId, mid, params).subscribe(new ToastDialogObserver<Object>(getContext()) {
            @Override
            protected void onResult(Object data) {
                recyclerView.stopScroll();
                // The selection is cleared only if it was the deleted id, but selectedVideo is
                // reset in every case.
                if (materialAdapter.getSelectedId() == mid)
                    materialAdapter.setSelectedId(-1);
                selectedVideo = null;
                // Removes the first row whose id matches.
                for (int i = 0; i < materialAdapter.getData().size(); i++) {
                    MaterialInfo.Material item = materialAdapter.getData().get(i);
                    if (item != null && item.getId() == mid) {
                        materialAdapter.remove(i);
                        break;
                    }
                }

            }

            @Override
            protected void onFailure(ApiException e) {
                e.printStackTrace();

            }
        });
    }


    /**
     * Sends the id found at the drop position together with to_index. Dragging from 1 to 4 sends
     * the material at index 4 with to_index 4; success resets pendingIndex to -1, and failure
     * calls moveMaterial(4, 1) before resetting it.
     */
    private void requestMoveMaterial(int position) {
        HashMap params = new HashMap();
        params.put("type", "video");
        params.put("lecture_id",lectureId);
        params.put("material_id",materials.get(position).getId());
        params.put("to_index",position);
        ApiService.getInstance().moveMaterial(params).subscribe(new ToastDialogObserver<Object>(getContext()) {
            @Override
            protected void onResult(Object data) {
                onDragMovingIgnored(pendingIndex, position);
                pendingIndex = -1;
            }

            @Override
            protected void onFailure(ApiException e) {
                moveMaterial(position, pendingIndex);
                pendingIndex = -1;
                e.printStackTrace();
            }
        });
    }

    private void onDragMovingIgnored(int from, int to) {

    }

    private void moveMaterialTo(int to) {
        // Negative positions show a warning, and a drop on the start position sends no request; in
        // both cases pendingIndex is left unchanged.
        if (pendingIndex < 0 || to < 0) {
            ToastUtil.showWarning(getContext(), "位置出错");
            return;
        }
        if (pendingIndex == to)
            return;
        requestMoveMaterial(to);
    }

    @Override
    public int getMaterialType() {
        return 3;
    }


    private void playVideo(int position, MaterialInfo.Material material, View view) {
        MaterialContent content = material.getContent();
        // getType() must be non-null; "iframe" items open their iframe URL, and every other type
        // plays video_url with its thumbnail, passing the tapped view along.
        if (material.getType().equals("iframe"))
            openVideoLink(content.getIframe_url());
        else
            VideoPlayerActivity.start(getContext(), content.getVideo_url(), content.getThumb_url(), view);
    }

    private void openVideoLink(String link) {
        // Links that do not start with "http" get "https:" prefixed, so a protocol-relative link
        // beginning with "//" becomes an https URL.
        String url = link.startsWith("http") ? link : "https:" + link;
        startActivity(PlayInX5WebActivity.newIntent(getContext(), url));
    }
}
