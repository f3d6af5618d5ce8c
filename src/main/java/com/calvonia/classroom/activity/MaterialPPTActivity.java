/*
 * Manages one lecture's slides in a three-column grid backed by the ppts list, which loadPpts
 * fills from the server. Adding, dragging, deleting and selecting each act on that list and the
 * adapter together. A server change is applied locally only after the server accepts it, except
 * for a drag: the grid moves the slide first and movePpt undoes the move if it fails. Uploads of
 * several picked images run one at a time, each starting when the previous one succeeds. changed
 * records whether anything succeeded so that back can report it.
 */
package com.calvonia.classroom.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.widget.TextView;

import com.chad.library.adapter.base.callback.ItemDragAndSwipeCallback;
import com.chad.library.adapter.base.listener.OnItemDragListener;
import com.calvonia.R;
import com.calvonia.base.activity.BaseActivity;
import com.calvonia.base.decoration.GridSpacingItemDecoration;
import com.calvonia.base.event.TaggedValueBox;
import com.calvonia.classroom.adapter.MaterialPPTAdapter;
import com.calvonia.classroom.model.PPT;
import com.calvonia.classroom.model.PPTS;
import com.calvonia.classroom.session.ServerTime;
import com.calvonia.network.ApiService;
import com.calvonia.network.exception.ApiException;
import com.calvonia.network.observer.LoadingObserver;
import com.calvonia.network.observer.ToastDialogObserver;
import com.calvonia.utils.livepush.LivePushManager;
import com.util.display.NetworkUtil;
import com.util.display.ScreenUtil;
import com.util.toast.ToastUtil;
import com.widget.dialog.CustomDialog;
import com.widget.toolbar.ToolbarConfig;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;

import org.greenrobot.eventbus.EventBus;
import org.parceler.Parcels;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

/**
 * The slides of a lecture as a grid: the teacher adds slides from the gallery, drags them into
 * order, deletes them, and picks the one the classroom should turn to. The picked slide's index
 * comes back as the "position" extra; each change is also posted to the PPT panel of the
 * classroom (19 inserted, 20 moved, 21 removed). The result is RESULT_OK once anything changed or
 * a slide was picked, so the classroom reloads and shows the slides.
 */
public class MaterialPPTActivity extends BaseActivity {

    /**
     * Gap between the grid cells and at the edges, in pixels.
     */
    public static final int SPACING = ScreenUtil.dp2px(10.0F);

    /**
     * Request code for the Matisse picker; onActivityResult ignores any other code.
     */
    private static final int REQUEST_PICK_IMAGES = 1001;

    private int lectureId;
    /**
     * When false the confirm button is disabled, so no slide index is ever returned.
     */
    private boolean isPpt;

    private RecyclerView recyclerView;
    private TextView deleteView;
    private MaterialPPTAdapter adapter;
    /**
     * The list the adapter is built on, in grid order; indexes sent to the server and in results
     * are positions in this list.
     */
    private final List<PPT> ppts = new ArrayList<>();
    private boolean deleteMode;
    /**
     * Set by a successful upload, move or delete; back then returns RESULT_OK with position -1
     * instead of the default cancel.
     */
    private boolean changed;
    /**
     * Start index of the slide being dragged; -1 while no drag is pending.
     */
    private int pendingIndex = -1;

    /**
     * The result arrives with the request code given here; lectureName becomes the toolbar title.
     */
    public static void startForResult(Activity activity, int lectureId, String lectureName, int requestCode, boolean isPpt) {
        activity.startActivityForResult(newIntent(activity, lectureId, lectureName, isPpt), requestCode);
    }

    public static void startForResult(Fragment fragment, int lectureId, String lectureName, int requestCode, boolean isPpt) {
        fragment.startActivityForResult(newIntent(fragment.getContext(), lectureId, lectureName, isPpt), requestCode);
    }

    private static Intent newIntent(android.content.Context context, int lectureId, String lectureName, boolean isPpt) {
        Intent intent = new Intent(context, MaterialPPTActivity.class);
        intent.putExtra("lectureId", lectureId);
        intent.putExtra("lectureName", lectureName);
        intent.putExtra("isPpt", isPpt);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_material_ppt);
        lectureId = getIntent().getIntExtra("lectureId", 0);
        isPpt = getIntent().getBooleanExtra("isPpt", false);

        ToolbarConfig config = new ToolbarConfig();
        config.titleText = getIntent().getStringExtra("lectureName");
        config.backEnabled = true;
        setToolBar(R.id.toolbar, config);

        findView(R.id.tv_add_ppt).setOnClickListener(v -> pickImages());
        deleteView = findView(R.id.tv_delete_ppt);
        deleteView.setOnClickListener(v -> toggleDeleteMode());
        TextView confirmView = findView(R.id.tv_confirm_ppt);
        // The slide can only be turned to while the classroom shows its PPT panel.
        confirmView.setEnabled(isPpt);
        confirmView.setOnClickListener(v -> confirmSelection());

        setupGrid();
        loadPpts();
    }

    private void setupGrid() {
        recyclerView = findView(R.id.recyclerView);
        // Three columns, and the spacing decoration adds SPACING pixels between cells and along
        // the outer edges.
        recyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        recyclerView.addItemDecoration(GridSpacingItemDecoration.createWithEdgeFlag(3, SPACING, true));
        adapter = new MaterialPPTAdapter(ppts);
        adapter.setOnItemChildClickListener((a, view, position) -> {
            PPT ppt = (PPT) adapter.getItem(position);
            if (ppt == null) {
                return;
            }
            switch (view.getId()) {
                case R.id.materialChoose:
                    // Selecting is one at a time: with slide 7 selected, tapping 7 clears it to -1
                    // and tapping 9 selects 9.
                    adapter.setSelectedId(adapter.getSelectedId() == ppt.getId() ? -1 : ppt.getId());
                    break;
                case R.id.materialDelete:
                    // A confirmation dialog comes first; the slide leaves the grid only after the
                    // server accepts the delete.
                    new CustomDialog.Builder(this)
                            .setTitle(R.string.classroom_ppt_delete_title)
                            .setNegativeText(R.string.cancel)
                            .setPositiveText(R.string.delete)
                            .setPositiveListener((dialog, which) -> deletePpt(ppt))
                            .show();
                    break;
            }
        });
        // The library's drag callback reorders the adapter's data while the finger moves, so when
        // the drag ends the slide already sits at its drop index.
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(new ItemDragAndSwipeCallback(adapter));
        itemTouchHelper.attachToRecyclerView(recyclerView);
        adapter.enableDragItem(itemTouchHelper);
        adapter.setOnItemDragListener(new OnItemDragListener() {
            @Override
            public void onItemDragStart(RecyclerView.ViewHolder viewHolder, int position) {
                // Records where the drag began; the half alpha marks the lifted cell until the
                // drag ends.
                pendingIndex = position;
                viewHolder.itemView.setAlpha(0.5f);
            }

            @Override
            public void onItemDragMoving(RecyclerView.ViewHolder source, int from, RecyclerView.ViewHolder target, int to) {
            }

            @Override
            public void onItemDragEnd(RecyclerView.ViewHolder viewHolder, int position) {
                viewHolder.itemView.setAlpha(1f);
                // Only a real move reaches the server: a drag from 2 to 5 calls movePpt(2, 5),
                // while a drop back on 2 or an invalid position just clears pendingIndex.
                if (pendingIndex >= 0 && position >= 0 && pendingIndex != position) {
                    movePpt(pendingIndex, position);
                } else {
                    pendingIndex = -1;
                }
            }
        });
        recyclerView.setAdapter(adapter);
    }

    /**
     * Replaces the whole list with the server's slides; a null slide list leaves the grid empty.
     */
    private void loadPpts() {
        ApiService.getInstance().getPpts(lectureId, new HashMap<>())
                .subscribe(new LoadingObserver<PPTS>(this) {
                    @Override
                    protected void onResult(PPTS result) {
                        ppts.clear();
                        if (result.getPpts() != null) {
                            ppts.addAll(result.getPpts());
                        }
                        adapter.notifyDataSetChanged();
                    }
                });
    }

    /**
     * Switches the delete controls on every cell and changes the button label between "done" and
     * "delete".
     */
    private void toggleDeleteMode() {
        deleteMode = !deleteMode;
        deleteView.setText(deleteMode ? R.string.classroom_ppt_delete_done : R.string.delete);
        adapter.setDeleteMode(deleteMode);
    }

    /**
     * Needs a selection; the result carries the slide's current index in the list, not its id.
     */
    private void confirmSelection() {
        int selectedId = adapter.getSelectedId();
        if (selectedId == -1) {
            ToastUtil.showWarning(this, getString(R.string.classroom_ppt_none_selected));
            return;
        }
        // Looked up at confirm time, so earlier drags are reflected: if selected id 42 now sits in
        // the third cell, position is 2.
        int position = indexOfPpt(selectedId);
        Intent data = new Intent();
        data.putExtra("position", position);
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * Linear search by id; returns -1 when no slide has that id.
     */
    private int indexOfPpt(int pptId) {
        for (int i = 0; i < ppts.size(); i++) {
            if (ppts.get(i).getId() == pptId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The slide is already at toIndex in the grid; a refused move puts it back where it was.
     */
    private void movePpt(int fromIndex, int toIndex) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("lecture_id", lectureId);
        // The id is read at toIndex because the dragged slide is already there: after a drag from
        // 1 to 4, ppts.get(4) is the dragged slide and to_index is 4.
        params.put("ppt_id", ppts.get(toIndex).getId());
        params.put("to_index", toIndex);
        ApiService.getInstance().movePpt(params)
                .subscribe(new ToastDialogObserver<Object>(this) {
                    @Override
                    protected void onResult(Object result) {
                        changed = true;
                        Bundle bundle = new Bundle();
                        bundle.putInt("lecture_id", lectureId);
                        bundle.putInt("ppt_from_position", fromIndex);
                        bundle.putInt("ppt_to_position", toIndex);
                        EventBus.getDefault().post(new TaggedValueBox(20, bundle));
                        // pendingIndex is cleared only when the server answers, in both branches.
                        pendingIndex = -1;
                    }

                    @Override
                    protected void onFailure(ApiException e) {
                        // Reverses the local move: for a drag from 1 to 4, the slide is removed
                        // from index 4 and reinserted at 1, restoring the old order.
                        PPT ppt = ppts.remove(toIndex);
                        ppts.add(fromIndex, ppt);
                        adapter.notifyDataSetChanged();
                        pendingIndex = -1;
                    }
                });
    }

    private void deletePpt(PPT ppt) {
        HashMap<String, Object> params = new HashMap<>();
        // The request carries the formatted server time as "ts".
        params.put("ts", ServerTime.formatServerTime());
        ApiService.getInstance().deletePpt(lectureId, ppt.getId(), params)
                .subscribe(new LoadingObserver<Object>(this) {
                    @Override
                    protected void onResult(Object result) {
                        // The index is looked up again when the answer arrives, because drags may
                        // have moved the slide meanwhile; -1 means it is already gone, so nothing
                        // changes and no event is posted.
                        int index = indexOfPpt(ppt.getId());
                        if (index == -1) {
                            return;
                        }
                        changed = true;
                        recyclerView.stopScroll();
                        adapter.remove(index);
                        // A deleted slide can no longer be confirmed, so the selection is cleared
                        // if it pointed at that slide.
                        if (adapter.getSelectedId() == ppt.getId()) {
                            adapter.setSelectedId(-1);
                        }
                        Bundle bundle = new Bundle();
                        bundle.putInt("lecture_id", lectureId);
                        bundle.putInt("ppt_id", ppt.getId());
                        bundle.putInt("ppt_position", index);
                        EventBus.getDefault().post(new TaggedValueBox(21, bundle));
                    }
                });
    }

    private void pickImages() {
        if (!canDownload()) {
            return;
        }
        // Offers JPEG, PNG and BMP, at most 9 at once; the picker is held in portrait unless live
        // pushing is landscape, then in landscape.
        Matisse.from(this)
                .choose(MimeType.of(MimeType.JPEG, MimeType.PNG, MimeType.BMP), false)
                .maxSelectable(9)
                .gridExpectedSize(getResources().getDimensionPixelSize(R.dimen.grid_expected_size))
                .restrictOrientation(!LivePushManager.isLandscape() ? 1 : 0)
                .theme(R.style.Matisse_CalvoNia)
                .thumbnailScale(0.85f)
                .imageEngine(new com.zhihu.matisse.a.a.a())
                .forResult(REQUEST_PICK_IMAGES);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or another request code leaves the grid untouched.
        if (resultCode != RESULT_OK || requestCode != REQUEST_PICK_IMAGES) {
            return;
        }
        // Null data or an empty path list shows a warning and uploads nothing.
        List<String> paths = data == null ? null : Matisse.obtainPathResult(data);
        if (paths == null || paths.isEmpty()) {
            ToastUtil.showWarning(this, getString(R.string.image_from_local_is_empty));
            return;
        }
        // Starts the chain at the first path; each later upload starts from the previous one's
        // success.
        uploadPptAt(paths, 0);
    }

    /**
     * Uploads the picked images one after another; each uploaded slide is appended to the grid
     * and to the classroom's PPT panel.
     */
    private void uploadPptAt(List<String> paths, int index) {
        // Ends the chain: with 3 paths, indexes 0, 1 and 2 are uploaded and index 3 stops.
        if (index >= paths.size()) {
            return;
        }
        File file = new File(paths.get(index));
        HashMap<String, RequestBody> map = new HashMap<>();
        // The "from" and "ts" fields go as multipart text parts beside the image part.
        map.put("from", RequestBody.create(MediaType.parse("multipart/form-data"), "mobile"));
        map.put("ts", RequestBody.create(MediaType.parse("multipart/form-data"), ServerTime.formatServerTime()));
        // The file's content type comes from NetworkUtil.getImageMimeType, and the part is named
        // "image" with the file's own name.
        RequestBody body = RequestBody.create(MediaType.parse(NetworkUtil.getImageMimeType(file)), file);
        MultipartBody.Part part = MultipartBody.Part.createFormData("image", file.getName(), body);
        ApiService.getInstance().uploadPpt(lectureId, part, map)
                .subscribe(new LoadingObserver<PPTS>(this) {
                    @Override
                    protected void onResult(PPTS result) {
                        PPT ppt = result.getPpt();
                        // An answer without a slide adds nothing but still moves on to the next
                        // path.
                        if (ppt != null) {
                            changed = true;
                            adapter.addData(ppt);
                            Bundle bundle = new Bundle();
                            bundle.putInt("lecture_id", lectureId);
                            bundle.putParcelable("ppt", Parcels.wrap(ppt));
                            EventBus.getDefault().post(new TaggedValueBox(19, bundle));
                        }
                        // The next upload starts only from onResult, so after a failed upload the
                        // remaining paths are not sent.
                        uploadPptAt(paths, index + 1);
                    }
                });
    }

    @Override
    public void onBackPressed() {
        // With no change, no result is set and the caller gets RESULT_CANCELED.
        if (changed) {
            setResult(RESULT_OK, new Intent().putExtra("position", -1));
        }
        super.onBackPressed();
    }

    @Override
    public boolean needShowMediaControl() {
        return false;
    }
}
