/*
 * Backs a classroom material screen. Users choose materials of the subclass's type to send to the
 * lecture: up to nine images, or one video. They can also add new materials from local pictures, a
 * local video or a video link. Picked pictures come from Matisse, are compressed with Luban on an
 * IO thread unless the original option is set, and upload one at a time; each server response
 * starts the next upload, and all failures are shown in one dialog at the end. Sending also walks
 * selectedImages one request at a time and finishes the host activity only when no send failed.
 * The VoicePlayerCallback methods switch the empty view between a loading animation, a
 * type-specific tip and a retry icon.
 */
package com.calvonia.classroom.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.airbnb.lottie.LottieAnimationView;
import com.calvonia.AppCache;
import com.calvonia.R;
import com.calvonia.base.activity.BaseActivity;
import com.calvonia.base.event.TaggedValueBox;
import com.calvonia.base.event.TaggedValueSlot;
import com.calvonia.base.fragment.BaseLazyFragment;
import com.calvonia.base.model.BaseListItemModel;
import com.calvonia.classroom.adapter.BaseMaterialAdapter;
import com.calvonia.classroom.adapter.ImageErrorAdapter;
import com.calvonia.classroom.adapter.MaterialChoiceAdapter;
import com.calvonia.classroom.adapter.MaterialFileAdapter;
import com.calvonia.classroom.adapter.MaterialMusicAdapter;
import com.calvonia.classroom.event.ClassroomData;
import com.calvonia.classroom.helper.ClassroomHeaderHelper;
import com.calvonia.classroom.helper.VoicePlayerCallback;
import com.calvonia.classroom.model.MaterialInfo;
import com.calvonia.classroom.session.ServerTime;
import com.calvonia.media.activity.PictureViewPagerActivity;
import com.calvonia.media.compress.VideoPicker;
import com.calvonia.media.model.CompressImageModel;
import com.calvonia.network.ApiService;
import com.calvonia.network.HttpResult;
import com.calvonia.network.LectureEventReporter;
import com.calvonia.network.exception.ApiException;
import com.calvonia.network.observer.LoadingObserver;
import com.calvonia.utils.livepush.LivePushManager;
import com.calvonia.widget.dialog.WeikeListDialog;
import com.util.display.NetworkUtil;
import com.util.display.ScreenUtil;
import com.util.file.FileUtil;
import com.util.toast.ToastUtil;
import com.widget.dialog.CustomDialog;
import com.widget.dialog.WeikeDialog;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.filter.d;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.greenrobot.eventbus.EventBus;

import top.zibin.luban.Luban;

/**
 * 课堂素材内容添加页面
 */
public abstract class BaseMaterialFragment extends BaseLazyFragment implements VoicePlayerCallback {
    /**
     * Ten dp converted to pixels once, when the class is loaded, using the screen density at that
     * moment.
     */
    public static final int gridSpacing = ScreenUtil.dp2px(10.0F);
    protected RecyclerView recyclerView;
    /**
     * Every selection and list change goes through this adapter: setSelectedId for the single
     * video, setChosenMaterials for images, and remove/addData for the list itself.
     */
    protected BaseMaterialAdapter materialAdapter;
    protected MaterialChoiceAdapter choiceAdapter;
    protected MaterialFileAdapter fileAdapter;
    protected MaterialMusicAdapter musicAdapter;

    /**
     * The one video chosen for sending, or null when none is chosen; toggleVideo keeps it in step
     * with materialAdapter's selected id.
     */
    protected MaterialInfo.Material selectedVideo;
    /**
     * Images chosen for sending, in tap order, which is also the send order; toggleImage caps the
     * list at nine entries.
     */
    protected LinkedList<MaterialInfo.Material> selectedImages = new LinkedList<>();
    /**
     * Materials whose send failed during the current sendImages run; it is cleared before each run
     * starts.
     */
    protected LinkedList<MaterialInfo.Material> failedMaterials = new LinkedList<>();
    /**
     * Holds one CompressImageModel per failed upload in the current uploadImages run; it is
     * cleared at the start of each run and merged into the failure dialog at the end.
     */
    protected List<CompressImageModel> compressFailures = new ArrayList<>();
    protected int pendingIndex = -1;
    /**
     * Position lookups index into this list and then act on materialAdapter at the same position,
     * so the two must hold the same items in the same order.
     */
    protected List<MaterialInfo.Material> materials;
    // 添加素材动作
    protected List<BaseListItemModel> itemModels;
    protected int roomId;
    /**
     * Lecture id used in every material request and event report made by this class.
     */
    protected int lectureId;

    /**
     * Returns the position of id in selectedImages, or -1 when it is absent
     * or the selection is empty.
     */
    protected int indexOfSelected(int id) {
        if (selectedImages == null || selectedImages.isEmpty()) {
            return -1;
        }
        for (int i = 0; i < selectedImages.size(); i++) {
            MaterialInfo.Material material = selectedImages.get(i);
            // Null entries are skipped, and if an id appears more than once only its first
            // position is returned.
            if (material != null && material.getId() == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Linear search by id over materials; it returns -1 when the list is null, empty or has no
     * match.
     */
    protected int indexOfMaterial(int id) {
        if (materials == null || materials.isEmpty()) {
            return -1;
        }
        for (int i = 0; i < materials.size(); i++) {
            MaterialInfo.Material material = materials.get(i);
            if (material != null && material.getId() == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * For material types other than 2 and 3, nothing happens and the callback is never called.
     */
    protected void selectMaterial(MaterialInfo.Material material, Callback callback) {
        switch (getMaterialType()) {
            case 2://图片
                toggleImage(material, callback);
                break;
            case 3://视频
                toggleVideo(material, callback);
                break;
        }
    }

    /**
     * Single-selection toggle: tapping the selected video clears the selection, and tapping
     * another video replaces it.
     */
    private void toggleVideo(MaterialInfo.Material material, Callback callback) {
        if (material == null) {
            if (callback != null) {
                callback.onFailure("数据为空，请重试");
            }
            return;
        }
        if (materialAdapter == null) {
            if (callback != null) {
                callback.onFailure("materialAdapter == null");
            }
            return;
        }
        // A video whose status is "checking" cannot be selected, and the previous selection stays
        // as it was.
        if ("checking".equals(material.getStatus())) {
            if (callback != null) {
                callback.onFailure("视频审核中\n如需帮助，请点击个人中心—联系客服");
            }
            return;
        }
        // Both lines compare against the adapter's old selected id, so this assignment must come
        // before setSelectedId. Example: if id 7 is selected, tapping 7 sets null and -1, while
        // tapping 8 stores material 8 and sets id 8.
        selectedVideo = materialAdapter.getSelectedId() == material.getId() ? null : material;
        materialAdapter.setSelectedId(materialAdapter.getSelectedId() == material.getId() ? -1 : material.getId());
        if (callback != null) {
            callback.onSuccess();
        }
    }

    /**
     * Multi-selection toggle by id: a material already in selectedImages is removed; otherwise it
     * is appended, unless nine are already chosen.
     */
    private void toggleImage(MaterialInfo.Material material, Callback callback) {
        if (material == null) {
            if (callback != null) {
                callback.onFailure("数据为空，请重试");
            }
            return;
        }
        if (materialAdapter == null) {
            if (callback != null) {
                callback.onFailure("materialAdapter == null");
            }
            return;
        }
        // Removal is checked before the size limit, so with nine images chosen one of them can
        // still be deselected, but a tenth gets the max-size failure message.
        int selectedIndex = indexOfSelected(material.getId());
        if (selectedIndex != -1) {
            selectedImages.remove(selectedIndex);
        } else {
            if (selectedImages != null) {
                if (selectedImages.size() >= 9) {
                    if (callback != null) {
                        callback.onFailure(getString(R.string.material_toast_max_selected_size, 9));
                    }
                    return;
                }
            }
            if (selectedImages == null) {
                selectedImages = new LinkedList<>();
            }
            selectedImages.add(material);
        }
        // After every change the adapter gets the same list instance, so it always reflects the
        // current selection.
        materialAdapter.setChosenMaterials(selectedImages);
        if (callback != null) {
            callback.onSuccess();
        }
    }

    /**
     * Skipped while pendingLoad is set, so a load already under way is not started twice.
     */
    protected void onLazyLoad(Bundle savedInstanceState) {
        if (pendingLoad) {
            return;
        }
        loadData();
    }

    /**
     * Removes the id from the selection first and then from the adapter, so a deleted material can
     * no longer be sent. The whole call is ignored while a load is pending.
     */
    protected void removeMaterial(int id) {
        if (pendingLoad) {
            return;
        }
        int selectedIndex = indexOfSelected(id);
        if (selectedIndex != -1) {
            selectedImages.remove(selectedIndex);
        }
        int index = indexOfMaterial(id);
        if (index != -1) {
            materialAdapter.remove(index);
        }
    }

    /**
     * Loads again, unless a load is already pending.
     */
    protected void reload() {
        if (pendingLoad) {
            return;
        }
        loadData();
    }

    /**
     * 调整图片顺序
     */
    protected void moveMaterial(int from, int to) {
        // Out-of-range indices are ignored. `to` indexes the list after the removal: with five
        // items, move(4, 0) puts the last item first, and move(0, 4) appends the first item at the
        // end.
        if (materials == null || materials.isEmpty()) {
            return;
        }
        if (from < 0 || from > materials.size() - 1) {
            return;
        }
        if (to < 0 || to > materials.size() - 1) {
            return;
        }
        MaterialInfo.Material source = materials.get(from);
        materialAdapter.remove(from);
        materialAdapter.addData(to, source);
    }

    /**
     * Selects the behaviour of the whole class: 2 is images and 3 is video. Texts and icons
     * further down also distinguish 4, 5 and 6.
     */
    public abstract int getMaterialType();

    /**
     * Returns null by default. sendVideo and sendImages throw when it is not overridden, while
     * setSendEnabled accepts null.
     */
    protected Button getSendButton() {
        return null;
    }

    /**
     * Returns silently when there is no host activity or when a BaseActivity host reports
     * canDownload() as false. The picked paths come back through onActivityResult under
     * REQUEST_PICK_IMAGES.
     */
    protected void pickImages() {
        if (getActivity() == null) {
            return;
        }
        if (getActivity() instanceof BaseActivity && !((BaseActivity) getActivity()).canDownload()) {
            return;
        }
        // 选择图片
        Matisse.from(this)
                .choose(MimeType.of(MimeType.JPEG, MimeType.PNG, MimeType.BMP), false)
                .a(true)
                .maxSelectable(9)
                .addFilter(new com.zhihu.matisse.filter.c(50, 50, 8388608))
                .addFilter(new d(50, 50, 8388608))
                .addFilter(new com.zhihu.matisse.filter.a(50, 50, 8388608))
                .gridExpectedSize(getResources().getDimensionPixelSize(R.dimen.grid_expected_size))
                .restrictOrientation(!LivePushManager.isLandscape() ? 1 : 0)
                .theme(R.style.Matisse_CalvoNia)
                .thumbnailScale(0.85f)
                .imageEngine(new com.zhihu.matisse.a.a.a())
                .b(true)
                .forResult(REQUEST_PICK_IMAGES);
    }

    /**
     * index is a position in materials; getPreviewUrls keeps those positions aligned by writing an
     * empty string for null entries.
     */
    protected void previewImage(int index) {
        PictureViewPagerActivity.start(getContext(), getPreviewUrls(), index);
    }

    /**
     * The button is disabled before anything else so repeated taps cannot start a second send. It
     * is enabled again on warning, failure and dialog cancel; on success the activity finishes.
     */
    protected void sendVideo() {
        if (getSendButton() == null) {
            throw new NullPointerException("getMaterialSend需要覆写");
        }
        getSendButton().setEnabled(false);
        if (selectedVideo == null) {
            ToastUtil.showWarning(getContext(), getString(R.string.material_toast_no_selected_video));
            getSendButton().setEnabled(true);
        } else {
            sendSelectedVideo();
        }
    }

    /**
     * Clears failures left from an earlier run before the chain starts at index 0, because the
     * final check in sendImageAt depends on that list.
     */
    protected void sendImages() {
        if (getSendButton() == null) {
            throw new NullPointerException("getMaterialSend需要覆写");
        }
        getSendButton().setEnabled(false);
        if (selectedImages == null || selectedImages.size() == 0) {
            ToastUtil.showWarning(getContext(), getString(R.string.material_toast_no_selected_image));
            getSendButton().setEnabled(true);
        } else {
            if (failedMaterials == null) {
                failedMaterials = new LinkedList<>();
            } else if (failedMaterials.size() > 0) {
                failedMaterials.clear();
            }
            sendImageAt(0);
        }
    }

    /**
     * Distinct from REQUEST_PICK_VIDEO and REQUEST_OPEN_PICKER so that onActivityResult can tell
     * the three results apart.
     */
    private static final int REQUEST_PICK_IMAGES = 1001;

    /**
     * Registers the link as a material of type "iframe" with the URL as content, inserts the
     * returned material at the top and scrolls there 100 ms later.
     */
    private void uploadVideoLink(String url) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("type", "iframe");
        map.put("content", url);
        ApiService.getInstance().getMaterialV2(lectureId, map)
                .subscribe(new LoadingObserver<MaterialInfo>(getContext()) {
                    @Override
                    protected void onResult(MaterialInfo material) {
                        materialAdapter.addData(0, material.getMaterial());
                        getHandler().postDelayed(() -> scrollToTop(), 100);
                        ToastUtil.showSuccess(getContext(), getString(R.string.material_toast_video_upload_success));
                    }
                });
    }

    /**
     * Sends with a server-time "ts". On success both selections are cleared, the adapter's
     * selected id is reset, the host activity finishes and the classroom header refreshes.
     */
    private void sendSelectedVideo() {
        HashMap<String, Object> map = new HashMap<>();
        map.put("ts", ServerTime.formatServerTime());
        ApiService.getInstance().sendMaterial(lectureId, selectedVideo.getId(), map)
                .subscribe(new LoadingObserver<Object>(getContext(), true, true, false) {
                    @Override
                    protected void onResult(Object data) {
                        // 上传视频素材成功
                        LectureEventReporter.reportLecture(lectureId, "video");
                        selectedImages.clear();
                        selectedVideo = null;
                        if (materialAdapter != null) {
                            materialAdapter.setSelectedId(-1);
                        }
                        getSendButton().setEnabled(true);
                        getActivity().finish();
                        ClassroomHeaderHelper.refresh();
                    }

                    @Override
                    protected void onFailure(ApiException e) {
                        super.onFailure(e);
                        getSendButton().setEnabled(true);
                        ToastUtil.showError(getContext(), e.getMsg(), Toast.LENGTH_SHORT);
                    }

                    @Override
                    protected void onDialogCancel(DialogInterface dialog) {
                        super.onDialogCancel(dialog);
                        getSendButton().setEnabled(true);
                    }
                });
    }

    /**
     * Sends images one request at a time; each response calls this method with index + 1. Example
     * with three images where the second fails: 0 succeeds, 1 is added to failedMaterials, 2
     * succeeds, then index 3 equals the size, so an error toast shows and the activity stays open.
     */
    private void sendImageAt(int index) {
        // Reaching the end clears the selection either way. The activity is finished only when no
        // send failed.
        if (index == selectedImages.size()) {
            if (failedMaterials == null || failedMaterials.isEmpty()) {
                selectedImages.clear();
                if (materialAdapter != null) {
                    materialAdapter.setChosenMaterials(selectedImages);
                }
                getSendButton().setEnabled(true);
                getActivity().finish();
                ClassroomHeaderHelper.refresh();
            } else {
                ToastUtil.showError(getContext(), getString(R.string.material_toast_send_image_error, selectedImages.size()));
                selectedImages.clear();
                if (materialAdapter != null) {
                    materialAdapter.setChosenMaterials(selectedImages);
                }
                getSendButton().setEnabled(true);
            }
            return;
        }
        MaterialInfo.Material material = selectedImages.get(index);
        HashMap<String, Object> map = new HashMap<>();
        map.put("ts", ServerTime.formatServerTime());
        ApiService.getInstance().sendMaterial(lectureId, material.getId(), map)
                .subscribe(new LoadingObserver<Object>(getContext(), true, true, false) {
                    @Override
                    protected void onResult(Object data) {
                        sendImageAt(index + 1);
                        // 上传图片素材成功
                        LectureEventReporter.reportLecture(lectureId, "image");
                    }

                    @Override
                    protected void onFailure(ApiException e) {
                        super.onFailure(e);
                        // The failure is recorded before moving on so the end-of-run check sees
                        // it; one failed image does not stop the rest.
                        failedMaterials.add(material);
                        sendImageAt(index + 1);
                        ToastUtil.showError(getContext(), e.getMsg(), Toast.LENGTH_SHORT);
                    }

                    // Cancelling the loading dialog only re-enables the button; sendImageAt is not
                    // called from this callback, so the chain goes no further through it.
                    @Override
                    protected void onDialogCancel(DialogInterface dialog) {
                        super.onDialogCancel(dialog);
                        getSendButton().setEnabled(true);
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed result is ignored for all three request codes.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case REQUEST_PICK_IMAGES://选择图片
                if (data == null) {
                    ToastUtil.showWarning(getContext(), getString(R.string.data_is_empty));
                } else {
                    handlePickResult(data);
                }
                break;
            case REQUEST_PICK_VIDEO:
                // VideoPicker handles the result, and its pick callback, registered in
                // getPickerHelper, passes the file to uploadVideo.
                getPickerHelper().onActivityResult(data);
                break;
            case REQUEST_OPEN_PICKER:
                // This request code posts an event instead of handling a picker result here.
                postOpenPicker();
                break;
        }
    }


    /**
     * True when the user chose the original-picture option in Matisse; the picked files are then
     * uploaded without compression.
     */
    private boolean keepOriginal;
    private List<String> pickedPhotos;

    private void handlePickResult(Intent data) {
        List<String> photos = Matisse.obtainPathResult(data);
        // Kept in fields because uploadImageAt reads them later, after the uploads return, to
        // decide whether to delete each file. A new pick overwrites them.
        keepOriginal = Matisse.obtainOriginalState(data);
        pickedPhotos = photos;
        if (photos != null && photos.size() > 0) {
            // The original files are uploaded as they are, with no prior failures, so images is
            // null.
            if (keepOriginal) {
                uploadImages(toFiles(photos), null);
            } else {
                // Luban compresses every picked picture on an IO thread, and the result is
                // delivered back on the main thread. The Disposable is kept so onDestroy can
                // cancel an unfinished compression.
                Observable.just(photos)
                        .subscribeOn(Schedulers.io())
                        .map(list -> Luban.with(getContext()).load(list).get())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Observer() {
                            @Override
                            public void onSubscribe(Disposable d) {
                                disposable = d;
                            }

                            @Override
                            public void onNext(Object compressedFiles) {
                                onCompressed((List<File>) compressedFiles);
                            }

                            public void onCompressed(List<File> files) {
                                uploadImages(files, new ArrayList<>());
                            }

                            @Override
                            public void onError(Throwable e) {
                                e.printStackTrace();
                                ToastUtil.showError(getContext(), "图片加载失败，请尝试选择「原图」上传 \n" + e.getMessage());
                            }

                            @Override
                            public void onComplete() {
                            }
                        });
            }
        } else {
            ToastUtil.showWarning(getContext(), getString(R.string.image_from_local_is_empty));
        }
    }

    /**
     * Holds only the most recent compression subscription.
     */
    private Disposable disposable;

    /**
     * Resets the failure list from any earlier run, then starts the upload chain at the first
     * file. Any CompressImageModel entries passed in are shown together with the upload failures
     * at the end.
     */
    protected void uploadImages(List<File> files, List<CompressImageModel> images) {
        if (compressFailures == null) {
            compressFailures = new ArrayList<>();
        } else if (compressFailures.size() > 0) {
            compressFailures.clear();
        }
        uploadImageAt(files, images, 0);
    }

    /**
     * Uploads files one at a time; each server response calls this method with index + 1. With two
     * files the calls run 0, 1, 2, and index 2 ends the run by showing failures and posting the
     * list event.
     */
    private void uploadImageAt(List<File> files, List<CompressImageModel> images, int index) {
        if (index < 0 || index >= files.size()) {// 全部完成
            reportFailures(images);
            notifyListChanged();
            return;
        }
        HashMap<String, RequestBody> map = new HashMap<>();
        map.put("type", RequestBody.create(MediaType.parse("multipart/form-data"), "image"));
        // The upload scope is "lecture" for image materials (type 2) and "liveroom" for every
        // other type.
        map.put("scope", RequestBody.create(MediaType.parse("multipart/form-data"), getMaterialType() == 2 ? "lecture" : "liveroom"));
        map.put("from", RequestBody.create(MediaType.parse("multipart/form-data"), "mobile"));
        map.put("ts", RequestBody.create(MediaType.parse("multipart/form-data"), ServerTime.formatServerTime()));

        File file = files.get(index);
        // The part's content type comes from the file itself, and the file travels in the "image"
        // form field under its own name.
        String type = NetworkUtil.getImageMimeType(file);
        RequestBody requestBody = RequestBody.create(MediaType.parse(type), file);
        MultipartBody.Part part = MultipartBody.Part.createFormData("image", file.getName(), requestBody);
        ApiService.getInstance().submitMaterial(lectureId, part, map)
                .subscribe(new LoadingObserver<MaterialInfo>(getContext(), true, false, false) {
                    @Override
                    protected void onResult(MaterialInfo materialInfo) {
                        // Each uploaded material goes to position 0, so after a run the last file
                        // uploaded appears first.
                        materialAdapter.addData(0, materialInfo.getMaterial());
                        scrollToTop();
                        uploadImageAt(files, images, index + 1);
                        // Only files produced by Luban compression are deleted; Luban hands back
                        // a picture it leaves as it is, and the user's original pictures are never
                        // removed here. This runs after the next upload has already been started.
                        if (!keepOriginal && !pickedPhotos.contains(file.getPath()) && file.exists()) {
                            file.delete();
                        }
                    }

                    @Override
                    protected void onFailure(ApiException e) {
                        super.onFailure(e);
                        // The failed file is recorded with the server's code and message, and the
                        // chain carries on with the next file.
                        compressFailures.add(new CompressImageModel(file, false, e.getCode(), e.getMsg()));
                        uploadImageAt(files, images, index + 1);
                    }
                });
    }

    /**
     * Merges the caller's failures with those collected during uploading; the dialog is shown only
     * when the merged list is not empty.
     */
    private void reportFailures(List<CompressImageModel> failures) {
        List<CompressImageModel> list = new ArrayList<>();
        if (failures != null && failures.size() > 0) {
            list.addAll(failures);
        }
        if (compressFailures != null && compressFailures.size() > 0) {
            list.addAll(compressFailures);
        }
        if (list.size() > 0) {
            showFailureDialog(list);
        }
    }

    /**
     * Only the image type posts a ClassroomData event after uploads finish; other types post
     * nothing.
     */
    private void notifyListChanged() {
        switch (getMaterialType()) {
            case 2:
                EventBus.getDefault().post(new ClassroomData(5, null));
                break;
            default:
                break;
        }
    }

    protected void scrollToTop() {
        if (recyclerView == null) {
            return;
        }
        recyclerView.scrollToPosition(0);
    }

    /**
     * Returns null when there are no materials, and previewImage passes that on unchanged.
     */
    private ArrayList<String> getPreviewUrls() {
        if (materials == null || materials.isEmpty()) {
            return null;
        }
        ArrayList<String> list = new ArrayList<>();
        for (MaterialInfo.Material material : materials) {
            list.add(material == null ? "" : material.getContent().getImage_url());
        }
        return list;
    }

    /**
     * Maps each path to a File, with an empty path becoming File(""); it returns null for a null
     * or empty list.
     */
    private List<File> toFiles(List<String> array) {
        if (array == null || array.isEmpty()) {
            return null;
        }
        List<File> files = new ArrayList<>();
        for (String path : array) {
            files.add(new File(TextUtils.isEmpty(path) ? "" : path));
        }
        return files;
    }

    /**
     * Releases the video picker and forgets it, so getPickerHelper builds a new one if called
     * again, and disposes a compression that is still running.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (pickerHelper != null) {
            getPickerHelper().release();
            pickerHelper = null;
        }
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
    }

    /**
     * Entry point for adding material: it opens the upload-type choice dialog.
     */
    protected void onAddMaterial() {
        showUploadTypeDialog();
    }

    private static final int REQUEST_PICK_VIDEO = 1002;
    private static final int REQUEST_OPEN_PICKER = 1003;

    /**
     * Returns true only when AppCache's tab index is 1 or 2.
     */
    private boolean isPhotoAllowed() {
        switch (AppCache.getTabIndex()) {
            case 1:
            case 2:
                return true;
            default:
                return false;
        }
    }

    /**
     * Informational dialog with a single OK button that just closes it.
     */
    private void showPermissionTip() {
        new CustomDialog.Builder(getContext())
                .setTitle(R.string.verify_type_title)
                .setPositiveText(R.string.ok)
                .setPositiveBackground(R.drawable.weike_dialog_btn_one_positive_selector)
                .setPositiveListener((dialog, which) -> {
                    dialog.dismiss();
                })
                .show();
    }

    /**
     * Runs the action that matches the chosen item's nameId; any other item shows a "no function"
     * warning. The dialog closes after any non-null item is chosen.
     */
    private void showUploadTypeDialog() {
        WeikeListDialog dialog = new WeikeListDialog(getContext(), itemModels);
        dialog.setOnItemClickListener((adapter, view, position) -> {
            BaseListItemModel item = (BaseListItemModel) adapter.getItem(position);
            if (item == null) {
                return;
            }
            switch (item.nameId) {
                case R.string.material_title_video_from_link:
                    showLinkDialog();
                    break;
                case R.string.material_title_video_from_photo:
                    if (isPhotoAllowed()) {
                        pickPhoto();
                    } else {
                        showPermissionTip();
                    }
                    break;
                default:
                    ToastUtil.showWarning(getContext(), getString(R.string.usercenter_no_function));
                    break;
            }
            dialog.dismiss();
        });
        dialog.show();
    }

    /**
     * A positive click with empty input does nothing; any other text is uploaded as a video link.
     */
    private void showLinkDialog() {
        new WeikeDialog.Builder(getContext())
                .setTitle(R.string.material_dialog_upload_video_title)
                .setContent(R.string.material_dialog_upload_video_content)
                .setNegativeText(R.string.material_dialog_upload_video_cancel)
                .setPositiveText(R.string.material_dialog_upload_video_ok)
                .setPositiveListener((dialog, which) -> {
                    String content = dialog.getInputText();
                    if (!TextUtils.isEmpty(content)) {
                        uploadVideoLink(content);
                    }
                })
                .setType(1)
                .show();
    }

    /**
     * Starts VideoPicker with REQUEST_PICK_VIDEO; the result comes back through onActivityResult.
     */
    private void pickPhoto() {
        getPickerHelper().startPick(REQUEST_PICK_VIDEO);
    }

    private VideoPicker pickerHelper;

    /**
     * Created lazily with its pick callback registered once. The md5 value handed to the callback
     * is not used here.
     */
    private VideoPicker getPickerHelper() {
        if (pickerHelper == null) {
            pickerHelper = new VideoPicker(this);
            pickerHelper.setPickCallback((file, md5) -> {
                uploadVideo(file);
            });
        }
        return pickerHelper;
    }

    /**
     * Posts a TaggedValueBox carrying the lecture id, for code that listens on EventBus.
     */
    private void postOpenPicker() {
        EventBus.getDefault().post(new TaggedValueBox(37, lectureId));
    }

    /**
     * Uploads the picked video as multipart form data in the "video" field. On success the
     * returned material goes to the top of the list; the local file is deleted after a non-null
     * result or a failure.
     */
    private void uploadVideo(File file) {
        HashMap<String, RequestBody> map = new HashMap<>();
        map.put("type", RequestBody.create(MediaType.parse("multipart/form-data"), "video"));
        map.put("from", RequestBody.create(MediaType.parse("multipart/form-data"), "mobile"));
        map.put("ts", RequestBody.create(MediaType.parse("multipart/form-data"), ServerTime.formatServerTime()));

        RequestBody requestBody = RequestBody.create(MediaType.parse("video/*"), file);
        MultipartBody.Part part = MultipartBody.Part.createFormData("video", file.getName(), requestBody);
        ApiService.getInstance().uploadMaterial(lectureId, part, map)
                .subscribe(new LoadingObserver<HttpResult<MaterialInfo>>(getContext(), true, true, false) {
                    @Override
                    protected void onResult(HttpResult<MaterialInfo> result) {
                        // A server message other than "ok" is shown to the user before the list is
                        // updated.
                        if (result != null && !"ok".equals(result.getMsg())) {
                            ToastUtil.showSuccess(context, result.getMsg());
                        }
                        if (result == null) {
                            return;
                        }
                        materialAdapter.addData(0, result.getData().getMaterial());
                        getHandler().postDelayed(() -> scrollToTop(), 100);
                        FileUtil.deleteRecursive(file);
                    }

                    @Override
                    protected void onFailure(ApiException e) {
                        super.onFailure(e);
                        FileUtil.deleteRecursive(file);
                    }
                });
    }

    /**
     * Unlike sendVideo and sendImages, this does nothing when no send button is provided.
     */
    protected void setSendEnabled(boolean enabled) {
        Button view = getSendButton();
        if (view != null) {
            view.setEnabled(enabled);
        }
    }

    /**
     * Empty hook with no behaviour here; subclasses may override it.
     */
    public void onMaterialChanged(int type, boolean changed) {

    }

    @Override
    public void onEvent(TaggedValueSlot event) {
        super.onEvent(event);
        switch (event.getIndex()) {
            case 326://重新加载素材
                if (pendingLoad) {
                    return;
                }
                if (materials == null || materials.isEmpty()) {
                    loadData();
                }
                break;
        }
    }

    /**
     * For image and video types, each selectMaterial call reaches exactly one of these methods, as
     * long as a callback is given.
     */
    public interface Callback {
        void onSuccess();

        void onFailure(String message);
    }

    /**
     * Inflated once and reused; the VoicePlayerCallback methods change its contents in place.
     */
    private View emptyView;

    /**
     * Sets only the type-specific icon; the tip text is filled in by onPlayStateChanged or
     * onPlayStop.
     */
    View getEmptyView() {
        if (emptyView == null) {
            emptyView = View.inflate(getContext(), R.layout.empty_material, null);
            ImageView iconView = emptyView.findViewById(R.id.iv_tips);
            iconView.setImageResource(getEmptyIcon());
        }
        return emptyView;
    }

    /**
     * Tip shown when the list is empty, chosen per material type; any unknown type gets the
     * generic text.
     */
    private String getEmptyText() {
        switch (getMaterialType()) {
            case 2:
                return "上传图片素材，随时都可发送";
            case 3:
                return "添加视频素材，分享更多细节";
            case 4:
                return "添加音乐素材，创造更好氛围";
            case 6:
                return "添加文件资料，分享给学员";
            case 5:
                return "课堂实时问答，提高学员参与度";
            default:
                return "上传素材，随时发送";
        }
    }

    /**
     * Only type 6 shows the file size and format limits. Other types hide and clear this view
     * because the empty view is reused.
     */
    private void setSecondTips(TextView secondTips) {
        if (secondTips == null) {
            return;
        }
        if (getMaterialType() == 6) {
            secondTips.setVisibility(View.VISIBLE);
            secondTips.setText("上传的文件须小于100M\n" +
                    "支持格式：*PDF、*PPT、*PPTX、*XLS、*XLSX、*DOC、*DOCX、*TXT");
        } else {
            secondTips.setVisibility(View.GONE);
            secondTips.setText("");
        }
    }

    /**
     * Type 6 and any unknown type both fall to the files icon.
     */
    private int getEmptyIcon() {
        switch (getMaterialType()) {
            case 2:
                return R.drawable.bg_empty_images;
            case 3:
                return R.drawable.bg_empty_viceo;
            case 4:
                return R.drawable.bg_empty_musci;
            case 5:
                return R.drawable.bg_empty_choice;
            default:
                return R.drawable.bg_empty_files;
        }
    }

    @Override
    public void onPlayReset() {
        if (emptyView == null) {
            return;
        }
        TextView tipsView = emptyView.findViewById(com.shifang.edu.R.id.tv_tips);
        tipsView.setText("正在加载中...");

        ImageView iconView = emptyView.findViewById(R.id.iv_tips);
        iconView.setVisibility(View.GONE);
        iconView.setOnClickListener(null);
        LottieAnimationView animationView = emptyView.findViewById(R.id.animationView);
        if (!animationView.isAnimating()) {
            animationView.playAnimation();
        }
        animationView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPlayStateChanged(boolean start) {
        if (emptyView == null) {
            return;
        }
        if (start) {
            ImageView iconView = emptyView.findViewById(R.id.iv_tips);
            iconView.setVisibility(View.VISIBLE);
            TextView tipsView = emptyView.findViewById(com.shifang.edu.R.id.tv_tips);
            tipsView.setText(getEmptyText());
            TextView secondTips = emptyView.findViewById(R.id.tv_second_tips);
            setSecondTips(secondTips);
            iconView.setImageResource(getEmptyIcon());
            iconView.setOnClickListener(this::onEmptyIconClick);
        }
        LottieAnimationView animationView = emptyView.findViewById(R.id.animationView);
        animationView.cancelAnimation();
        animationView.setVisibility(View.GONE);
    }

    /**
     * Click handler for the icon shown in the normal empty state, supplied by each subclass.
     */
    abstract void onEmptyIconClick(View v);

    @Override
    public void onPlayStop() {
        if (emptyView == null) {
            return;
        }
        TextView tipsView = emptyView.findViewById(com.shifang.edu.R.id.tv_tips);
        tipsView.setText("加载失败，点击重试");

        ImageView iconView = emptyView.findViewById(R.id.iv_tips);
        iconView.setImageResource(R.drawable.weike_icon_error);
        iconView.setVisibility(View.VISIBLE);
        iconView.setOnClickListener(v -> onRetry());
        LottieAnimationView animationView = emptyView.findViewById(R.id.animationView);
        animationView.cancelAnimation();
        animationView.setVisibility(View.GONE);
    }

    /**
     * Unlike reload, this loads without checking pendingLoad.
     */
    protected void onRetry() {
        loadData();
    }

    /**
     * Lists every failed picture with its code and message in a dialog capped at a height of 150.
     */
    private void showFailureDialog(List<CompressImageModel> list) {
        new WeikeDialog.Builder(getContext())
                .setTitle("图片失败列表")
                .setMaxHeight(150)
                .setAdapter(new ImageErrorAdapter(list), null)
                .setPositiveText(R.string.ok)
                .setType(6)
                .show();
    }
}
