/*
 * Shows a four-column grid of input actions for a lecture (material library, voice record and, for
 * PPT lectures, a PPT picker) and starts the screen each one opens. Picked images come back
 * through onActivityResult with code 1001, are either kept as they are or compressed first, and
 * are then uploaded one at a time as multipart requests, each upload starting the next from its
 * result callback. Upload failures collect in compressedImages, and one warning with their count
 * is shown when the chain ends. A chosen PPT position, returned with code 1002, is posted over
 * EventBus.
 */
package com.calvonia.classroom.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.transition.Slide;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.calvonia.R;
import com.calvonia.base.activity.BaseActivity;
import com.calvonia.base.adapter.WeikeQuickAdapter;
import com.calvonia.base.decoration.GridSpacingItemDecoration;
import com.calvonia.base.event.TaggedValueBox;
import com.calvonia.base.fragment.BaseFragment;
import com.calvonia.classroom.activity.MaterialActivity;
import com.calvonia.classroom.activity.MaterialPPTActivity;
import com.calvonia.classroom.adapter.BaseActionAdapter;
import com.calvonia.classroom.model.ActionModel;
import com.calvonia.classroom.model.DiscussMsg;
import com.calvonia.classroom.model.SendMessageModel;
import com.calvonia.classroom.session.ServerTime;
import com.calvonia.media.compress.ImageCompressor;
import com.calvonia.media.model.CompressImageModel;
import com.calvonia.network.ApiService;
import com.calvonia.network.LectureEventReporter;
import com.calvonia.network.exception.ApiException;
import com.calvonia.network.observer.LoadingObserver;
import com.calvonia.record.activity.RecordListActivity;
import com.util.display.NetworkUtil;
import com.util.display.ScreenUtil;
import com.util.toast.ToastUtil;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.filter.d;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.greenrobot.eventbus.EventBus;

public class MaterialInputFragment extends BaseFragment implements BaseQuickAdapter.OnItemClickListener {
    private boolean isPpt;
    private boolean isOriginal;
    private int lectureId;
    private int liveroomId;
    private String lectureName;
    private RecyclerView recyclerView;
    private ArrayList<ActionModel> actionModels = new ArrayList<>();
    /**
     * Holds the upload failures of the current batch; startUpload empties it and each failed
     * upload adds one entry.
     */
    protected List<CompressImageModel> compressedImages = new ArrayList<>();

    public static MaterialInputFragment newInstance(int lectureId, boolean isPpt, int liveroomId, String lectureName) {
        MaterialInputFragment fragment = new MaterialInputFragment();
        Bundle args = new Bundle();
        args.putInt("lecture_id", lectureId);
        args.putBoolean("isPPT", isPpt);
        args.putInt("liveroomId", liveroomId);
        args.putString("lectureName", lectureName);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // lecture_id and isPPT have no explicit default, so missing keys give 0 and false;
        // arguments must be set, as newInstance does, or getArguments() returns null here.
        lectureId = args.getInt("lecture_id");
        isPpt = args.getBoolean("isPPT");
        liveroomId = args.getInt("liveroomId", 0);
        lectureName = args.getString("lectureName", "");
        // The slide enter transition is only set on Android P and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            setEnterTransition(new Slide());
        }
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return createView(inflater, container);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Actions are built before the adapter so the adapter starts with the full list.
        initActions();
        initAdapter();
    }

    private View createView(LayoutInflater inflater, @Nullable ViewGroup container) {
        View root = inflater.inflate(R.layout.fragment_material_input, container, false);
        recyclerView = root.findViewById(com.shifang.edu.R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
        layoutManager.setSpanCount(4);
        return root;
    }

    private void initActions() {
        actionModels.clear();
        actionModels.add(new ActionModel(R.drawable.icon_classroom_material, R.string.classroom_action_title_material));
        actionModels.add(new ActionModel(R.drawable.classroom_icon_record, R.string.classroom_action_title_record));
        // The PPT action is added only for PPT lectures, so the grid shows two or three items.
        if (isPpt) {
            actionModels.add(new ActionModel(R.drawable.icon_classroom_ppt, R.string.classroom_action_title_ppt));
        }
    }

    private void initAdapter() {
        WeikeQuickAdapter<ActionModel, BaseViewHolder> adapter = new BaseActionAdapter(actionModels);
        adapter.setOnItemClickListener(this);
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(GridSpacingItemDecoration
                .createWithTopEdge(4, ScreenUtil.dp2px(10.0F), true));
    }


    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        ActionModel model = (ActionModel) adapter.getItem(position);
        if (model == null) {
            return;
        }
        // Actions are told apart by their title string resource id, which is also what each
        // ActionModel was built with.
        switch (model.getActionNameId()) {
            // 读取相册
            case R.string.classroom_action_title_image:
                openImagePicker();
                break;

            // 材料库
            case R.string.classroom_action_title_material:
                openMaterial();
                break;

            // ppt
            case R.string.classroom_action_title_ppt:
                openPpt();
                break;

            // 语音
            case R.string.classroom_action_title_record:
                openRecord();
                break;

            default:
                break;
        }
    }

    private void openRecord() {

        // This fragment must be a child of TeacherInputFragment; any other parent makes the cast
        // throw ClassCastException.
        DiscussMsg msg = ((TeacherInputFragment)getParentFragment()).getReplyTarget();
        RecordListActivity.start(getActivity(), lectureId, liveroomId, msg);
    }

    private void openImagePicker() {
        if (getActivity() == null) {
            return;
        }

        // When the host is a BaseActivity whose canDownload() is false, the picker is not opened
        // at all.
        if (getActivity() instanceof BaseActivity
                && !((BaseActivity) getActivity()).canDownload()) {
            return;
        }

        // The picker's result comes back to this fragment's onActivityResult under request code
        // 1001.
        Matisse.from(this)
                .choose(MimeType.of(MimeType.JPEG, MimeType.PNG, MimeType.BMP), false)
                .a(true)
                .b(9)
                .a(new com.zhihu.matisse.filter.c(50, 50, 8388608))
                .a(new d(50, 50, 8388608))
                .a(new com.zhihu.matisse.filter.a(50, 50, 8388608))
                .d(getResources().getDimensionPixelSize(R.dimen.grid_expected_size))
                .c(1)
                .a(R.style.Matisse_CalvoNia)
                .thumbnailScale(0.85f)
                .a(new com.zhihu.matisse.a.a.a())
                .b(true)
                .e(1001);
    }

    private void openMaterial() {
        // The result is requested with code 1003, which onActivityResult here does not handle, so
        // it ends in the default branch.
        MaterialActivity.startForResult(this, lectureId, liveroomId, lectureName, 1003);
    }


    private void openPpt() {
        MaterialPPTActivity.startForResult(this, lectureId, lectureName, 1002, isPpt);
    }

    private void handleImageResult(Intent data) {
        List<String> paths = Matisse.a(data);
        // Stored in a field because uploadImage later checks it to decide whether to delete each
        // file after upload.
        isOriginal = Matisse.b(data);
        // 未获得图片
        if (paths == null || paths.size() <= 0) {
            ToastUtil.showWarning(getContext(), getString(R.string.image_from_local_is_empty));
            return;
        }
        // Kept images are uploaded from their own paths; otherwise compressed copies are uploaded
        // and passed on with their models.
        if (isOriginal) {
            List<File> files = toFiles(paths);
            startUpload(files, null);
        } else {
            ImageCompressor.compressFiles(paths, new ImageCompressor.CompressCallback() {
                @Override
                public void onError(Throwable throwable) {
                    // On a compression error no upload starts, and the warning counts every picked
                    // path as failed.
                    ToastUtil.showWarning(getContext(), getString(R.string.material_toast_send_image_error, paths.size()));
                }

                @Override
                public void onComplete(List<File> files, List<CompressImageModel> msg_list) {
                    startUpload(files, msg_list);
                }
            });
        }
    }

    private List<File> toFiles(List<String> paths) {
        if (paths == null || paths.isEmpty()) {
            return null;
        }

        List<File> fileList = new ArrayList<>();
        for (String path : paths) {
            // Blank paths still yield a File, so the list keeps one entry per picked path and the
            // upload indices stay aligned.
            if (TextUtils.isEmpty(path)) {
                path = "";
            }
            File file = new File(path);
            fileList.add(file);
        }

        return fileList;
    }

    protected void startUpload(List<File> files, List<CompressImageModel> msg_list) {


        // The failure list is emptied before each batch so the closing warning counts only this
        // batch.
        if (compressedImages == null) {
            compressedImages = new ArrayList<>();
        } else if (compressedImages.size() > 0) {
            compressedImages.clear();
        }

        uploadImage(files, msg_list, 0);
    }

    /**
     * 逐张上传图片，全部结束后提示失败的数量
     */
    private void uploadImage(final List<File> files, final List<CompressImageModel> msg_list, int index) {
        // The chain ends once index passes the last file. The warning count is the size of
        // msg_list plus the upload failures: for example, no msg_list and one failed upload out of
        // three gives a warning for 1.
        if (index < 0 || index >= files.size()) {
            List<CompressImageModel> modelList = new ArrayList<>();
            if (msg_list != null && msg_list.size() > 0) {
                modelList.addAll(msg_list);
            }
            if (compressedImages != null && compressedImages.size() > 0) {
                modelList.addAll(compressedImages);
            }
            if (modelList.size() > 0) {
                ToastUtil.showWarning(getContext(), getString(R.string.material_toast_send_image_error, modelList.size()));
            }
            return;
        }
        HashMap<String, RequestBody> map = new HashMap<>();
        // The local copy is used for the form field, the request path and the report inside the
        // callback.
        int lectureId = this.lectureId;
        map.put("id", RequestBody.create(MediaType.parse("multipart/form-data"), String.valueOf(lectureId)));
        map.put("type", RequestBody.create(MediaType.parse("multipart/form-data"), "image"));
        map.put("from", RequestBody.create(MediaType.parse("multipart/form-data"), "mobile"));
        // Every field is plain text in a multipart form-data part, and ts is the formatted server
        // time of this request.
        map.put("ts", RequestBody.create(MediaType.parse("multipart/form-data"), ServerTime.formatServerTime()));

        final File imageFile = files.get(index);

        // The part's MIME type is taken from the file by NetworkUtil, and the part is named
        // "image" with the file's own name.
        RequestBody request = RequestBody.create(MediaType
                .parse(NetworkUtil.getImageMimeType(imageFile)), imageFile);
        MultipartBody.Part part = MultipartBody.Part
                .createFormData("image", imageFile.getName(), request);

        ApiService.getInstance().sendMultipart(lectureId, part, map)
                .subscribe(new LoadingObserver<SendMessageModel>(getContext(),
                        true, true, false) {
                    @Override
                    protected void onResult(SendMessageModel result) {
                        // The next upload is started first, so the batch goes on in order whatever
                        // the cleanup below does.
                        uploadImage(files, msg_list, index + 1);

                        // Only compressed copies are deleted; files uploaded as they are remain on
                        // the device.
                        if (!isOriginal && imageFile.exists()) {
                            imageFile.delete();
                        }

                        LectureEventReporter.reportLecture(lectureId,"image");
                    }

                    @Override
                    protected void onFailure(ApiException e) {
                        super.onFailure(e);
                        // The failed file is recorded with its error code and message, and the
                        // chain moves on so one failure does not stop the rest.
                        compressedImages.add(new CompressImageModel(imageFile,
                                false, e.getCode(), e.getMsg()));
                        uploadImage(files, msg_list, index + 1);
                    }
                });

    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        actionModels.clear();
        // actionModels is null after destroy, so initActions must not run again on this instance.
        actionModels = null;
    }


    private void sendPptPosition(Intent data) {
        // A missing intent or extra sends -1 as the position.
        int position = -1;
        if (null != data) {
            position = data.getIntExtra("position", -1);
        }
        Bundle bundle = new Bundle();
        bundle.putInt("lecture_id", lectureId);
        bundle.putInt("ppt_position", position);
        // The event carries both the lecture id and the position so receivers can match it to
        // their lecture.
        EventBus.getDefault()
                .post(new TaggedValueBox(17, bundle));
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 1001:
                    // Image results need the intent to read the picked paths, so a missing one
                    // only shows a warning.
                    if (data == null) {
                        ToastUtil.showWarning(getContext(), getString(R.string.data_is_empty));
                        return;
                    }
                    handleImageResult(data);
                    break;
                case 1002:
                    // The PPT result is posted even without an intent, in which case the position
                    // is -1.
                    sendPptPosition(data);
                    break;
                default:
                    break;

            }
        }
    }

}
