/*
 * Shows a four-column grid of classroom actions for one lecture and routes each tap to the card or
 * red packet screens, the notes list, a check-in confirmation or an image picker. Picked images
 * come back through onActivityResult and may be compressed by ImageCompressor. uploadImage then
 * sends them one at a time, collects failures in compressImages and reports them in one toast when
 * the chain ends. The fragment must be built through newInstance, because onCreate reads every
 * setting from its arguments. setUnreadNoteCount keeps the notes badge in step, both from outside
 * and after the notes list opens.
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
import com.calvonia.classroom.activity.CardActivity;
import com.calvonia.classroom.activity.NoteListActivity;
import com.calvonia.classroom.adapter.BaseActionAdapter;
import com.calvonia.classroom.helper.ClassroomHeaderHelper;
import com.calvonia.classroom.helper.MessageFactory;
import com.calvonia.classroom.model.ActionModel;
import com.calvonia.classroom.model.IMMessage;
import com.calvonia.classroom.model.SendMessageModel;
import com.calvonia.classroom.session.ServerTime;
import com.calvonia.media.compress.ImageCompressor;
import com.calvonia.media.model.CompressImageModel;
import com.calvonia.network.ApiService;
import com.calvonia.network.LectureEventReporter;
import com.calvonia.network.exception.ApiException;
import com.calvonia.network.observer.LoadingObserver;
import com.calvonia.network.observer.ToastDialogObserver;
import com.calvonia.redpacket.activity.RedpacketActivity;
import com.util.display.NetworkUtil;
import com.util.display.ScreenUtil;
import com.util.toast.ToastUtil;
import com.widget.dialog.CustomDialog;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public class InteractFragment extends BaseFragment implements BaseQuickAdapter.OnItemClickListener {

	/**
	 * Lecture ID sent with the check-in, with every image upload and to each screen this fragment
	 * opens.
	 */
	private int lectureId;
	private int liveroomId;
	private String lectureName;

	/**
	 * Forwarded unchanged to NoteListActivity.
	 */
	private boolean canManage = false;

	/**
	 * Seeds the notes badge; when it is above zero, NoteListActivity is told there are unread
	 * notes.
	 */
	private int unReadNoteCount = 0;

	private RecyclerView recyclerView;

	private ArrayList<ActionModel> actionModels = new ArrayList<>();

	/**
	 * The keys written here must match the ones onCreate reads back.
	 */
	public static InteractFragment newInstance(int lectureId, int liveroomId, String lectureName, boolean isCanmanage, int unreadNotes) {
		InteractFragment fragment = new InteractFragment();
		Bundle bundle = new Bundle();
		bundle.putInt("lecture_id", lectureId);
		bundle.putInt("liveroomId", liveroomId);
		bundle.putString("lectureName", lectureName);
		bundle.putBoolean("isCanManage", isCanmanage);
		bundle.putInt("unReadNoteCount", unreadNotes);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getArguments is only non-null when the fragment was made by newInstance; otherwise these
		// reads throw.
		lectureId = getArguments().getInt("lecture_id");
		liveroomId = getArguments().getInt("liveroomId", 0);
		lectureName = getArguments().getString("lectureName", "");
		canManage = getArguments().getBoolean("isCanManage", false);
		unReadNoteCount = getArguments().getInt("unReadNoteCount", 0);
		// The Slide enter transition is set only on API 28 (P) and newer; older versions keep the
		// default.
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
		// initActions must fill actionModels before initRecyclerView hands the list to the
		// adapter.
		initActions();
		initRecyclerView();
	}

	private View createView(LayoutInflater inflater, @Nullable ViewGroup container) {
		// The layout must supply a RecyclerView whose layout manager is a GridLayoutManager; the
		// cast below fails for any other manager.
		View view = inflater.inflate(R.layout.fragment_material_input, container, false);
		recyclerView = view.findViewById(com.shifang.edu.R.id.recyclerView);
		recyclerView.setHasFixedSize(true);
		GridLayoutManager manager = (GridLayoutManager) recyclerView.getLayoutManager();
		// Four columns hold the five actions as one full row and a second row with one item; the
		// decoration in initRecyclerView uses the same count of 4.
		manager.setSpanCount(4);
		return view;
	}

	/**
	 * Insertion order is the grid order. setUnreadNoteCount finds the notes item by its title id,
	 * not by position.
	 */
	private void initActions() {
		actionModels.clear();
		actionModels.add(new ActionModel(R.drawable.classroom_icon_material, R.string.classroom_action_title_image));
		actionModels.add(new ActionModel(R.drawable.classroom_icon_check_in, R.string.classroom_action_title_check_in));
		actionModels.add(new ActionModel(R.drawable.classroom_icon_red_packet, R.string.classroom_action_title_red_packet));
		actionModels.add(new ActionModel(R.drawable.classroom_icon_card, R.string.classroom_action_title_card));
		actionModels.add(new ActionModel(R.drawable.classroom_icon_notes_bottom, R.string.classroom_action_title_notes, unReadNoteCount));
	}

	private void initRecyclerView() {
		// The adapter is built over actionModels, which setUnreadNoteCount later looks through by
		// index.
		WeikeQuickAdapter<ActionModel, BaseViewHolder> adapter = new BaseActionAdapter(actionModels);
		adapter.setOnItemClickListener(this);
		recyclerView.setAdapter(adapter);
		// The spacing is 10 dp converted to pixels, and the first argument must stay equal to the
		// span count set in createView.
		GridSpacingItemDecoration decoration = GridSpacingItemDecoration.createWithTopEdge(4, ScreenUtil.dp2px(10.0F), true);
		recyclerView.addItemDecoration(decoration);
	}

	@Override
	public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
		// A null item is ignored, so a tap that maps to no action does nothing.
		ActionModel actionModel = (ActionModel) adapter.getItem(position);
		if (actionModel == null) {
			return;
		}
		int nameId = actionModel.getActionNameId();
		// Actions are matched by their title string id, so the grid order in initActions can
		// change without touching this switch.
		switch (nameId) {
		case R.string.classroom_action_title_card:
			CardActivity.start(getContext(), lectureId);
			break;
		case R.string.classroom_action_title_check_in:
			showCheckInDialog();
			break;
		case R.string.classroom_action_title_image:
			openImagePicker();
			break;
		// The unread flag is passed to the notes list first. setUnreadNoteCount(0) then clears the
		// badge, so the order of these calls matters.
		case R.string.classroom_action_title_notes:
			// Both start calls need a Context, which is null once the fragment is detached.
			if (getContext() == null) {
				return;
			}
			ClassroomHeaderHelper.refresh();
			NoteListActivity.start(getContext(), lectureId, canManage, unReadNoteCount > 0, liveroomId);
			setUnreadNoteCount(0);
			// Notifies event bus subscribers with tag 276 and value 1.
			EventBus.getDefault().post(new TaggedValueBox(276, 1));
			break;
		case R.string.classroom_action_title_red_packet:

			RedpacketActivity.start(getContext(), lectureId);
			break;
		}
	}

	/**
	 * 弹出签到对话框
	 */
	private void showCheckInDialog() {
		// Only the positive button sends the check-in; cancel just closes the dialog.
		new CustomDialog.Builder(getContext()).setTitle(R.string.checkin_tips).setNegativeText(R.string.cancel).setPositiveText(R.string.ok)
						.setPositiveListener((dialog, which) -> sendMsg(MessageFactory.createCheckInMessage())).show();

	}

	/**
	 * 打开图片选择器
	 */
	private void openImagePicker() {
		// The picker needs a host Activity.
		if (getActivity() == null) {
			return;
		}
		// When the host is a BaseActivity, a false canDownload stops here; other hosts go straight
		// to the picker.
		if (getActivity() instanceof BaseActivity) {
			BaseActivity baseActivity = (BaseActivity) getActivity();
			if (!baseActivity.canDownload()) {
				return;
			}
		}

		// Only JPEG, PNG and BMP can be chosen; the last call in the chain passes 1001, the code
		// onActivityResult routes to handleImagePickResult.
		Matisse.from(this).choose(MimeType.of(MimeType.JPEG, MimeType.PNG, MimeType.BMP), false).a(true).b(9).addFilter(new com.zhihu.matisse.filter.c(50, 50, 8388608))
						.addFilter(new com.zhihu.matisse.filter.d(50, 50, 8388608)).addFilter(new com.zhihu.matisse.filter.a(50, 50, 8388608))
						.d(getResources().getDimensionPixelSize(R.dimen.grid_expected_size)).c(1).a(R.style.Matisse_CalvoNia).thumbnailScale(0.85f).imageEngine(new com.zhihu.matisse.a.a.a()).b(true).e(1001);
	}

	/**
	 * Posts a check-in for this lecture with the current server time as "ts"; on success it
	 * reports a "signIn" event and refreshes the classroom header. It returns true as soon as the
	 * request is subscribed, before any result arrives.
	 */
	private boolean sendMsg(IMMessage message) {
		HashMap<String, Object> params = new HashMap<>();
		params.put("ts", ServerTime.formatServerTime());
		ApiService.getInstance().createCheckin(lectureId, params).subscribe(new ToastDialogObserver<Object>(getContext()) {
			@Override
			protected void onResult(Object result) {
				LectureEventReporter.reportLecture(lectureId, "signIn");
				ClassroomHeaderHelper.refresh();
			}

			@Override
			protected void onFailure(ApiException e) {

			}
		});
		return true;
	}

	/**
	 * originalImage picks the path: originals are uploaded as picked, otherwise they are
	 * compressed first. It also decides later whether uploaded files are deleted. A compression
	 * error reports every picked image as failed.
	 */
	private void handleImagePickResult(Intent data) {
		List<String> paths = Matisse.obtainPathResult(data);
		originalImage = Matisse.obtainOriginalState(data);

		// An empty or null selection only shows a warning and uploads nothing.
		if (paths != null && paths.size() > 0) {
			if (originalImage) {
				List<File> files = toFiles(paths);
				sendImages(files, null);
			} else {
				ImageCompressor.compressFiles(paths, new ImageCompressor.CompressCallback() {

					@Override
					public void onComplete(List<File> files, List<CompressImageModel> compressImages) {
						sendImages(files, compressImages);
					}

					@Override
					public void onError(Throwable e) {
						ToastUtil.showWarning(getContext(), getString(R.string.material_toast_send_image_error, paths.size()));
					}
				});

			}
		} else {
			ToastUtil.showWarning(getContext(), getString(R.string.image_from_local_is_empty));
		}
	}

	/**
	 * Maps paths to File objects one to one; a null or empty entry becomes File(""), so the
	 * indexes stay aligned with the paths. Null or empty input returns null.
	 */
	private List<File> toFiles(List<String> paths) {
		if (paths == null || paths.isEmpty()) {
			return null;
		}
		List<File> files = new ArrayList<>();
		for (String path : paths) {
			if (TextUtils.isEmpty(path)) {
				path = "";
			}
			File file = new File(path);
			files.add(file);
		}
		return files;
	}

	/**
	 * Clears failures left over from an earlier batch before starting at index 0, so the final
	 * toast counts only this batch.
	 */
	protected void sendImages(List<File> files, List<CompressImageModel> compressImages) {
		if (this.compressImages == null) {
			this.compressImages = new ArrayList<>();
		} else if (this.compressImages.size() > 0) {
			this.compressImages.clear();
		}
		uploadImage(files, compressImages, 0);
	}

	/**
	 * Uploads files[index], then calls itself with index + 1 from both the success and the failure
	 * callback. Uploads therefore run strictly one after another, and one failure does not stop
	 * the rest.
	 */
	private void uploadImage(List<File> files, List<CompressImageModel> compressImages, int index) {

		// The chain ends once index leaves the list. The failure count is the compressor's list
		// plus the upload failures recorded here; for example, with three files, an empty
		// compressor list and a failed second upload, the toast shows 1. If nothing failed, the
		// header is refreshed instead.
		if (index < 0 || index >= files.size()) {
			List<CompressImageModel> compressImagesAll = new ArrayList<>();
			if (compressImages != null && compressImages.size() > 0) {
				compressImagesAll.addAll(compressImages);
			}
			if (this.compressImages != null && this.compressImages.size() > 0) {
				compressImagesAll.addAll(this.compressImages);
			}
			if (compressImagesAll.size() > 0) {
				ToastUtil.showWarning(getContext(), getString(R.string.material_toast_send_image_error, compressImagesAll.size()));
			} else {
				ClassroomHeaderHelper.refresh();
			}
			return;
		}

		// Every part carries the same form fields: lecture id, "image", "mobile" and the server
		// time.
		HashMap<String, RequestBody> params = new HashMap<>();
		RequestBody id = RequestBody.create(MediaType.parse("multipart/form-data"), String.valueOf(lectureId));//需要添加的参数
		params.put("id", id);
		RequestBody type = RequestBody.create(MediaType.parse("multipart/form-data"), "image");//需要添加的参数
		params.put("type", type);
		RequestBody from = RequestBody.create(MediaType.parse("multipart/form-data"), "mobile");//需要添加的参数
		params.put("from", from);
		RequestBody timeNow = RequestBody.create(MediaType.parse("multipart/form-data"), ServerTime.formatServerTime());//服务器时间戳
		params.put("ts", timeNow);

		File file = files.get(index);
		// Each file gets its own content type from NetworkUtil and is sent under the "image" field
		// with its own file name.
		String mediaType = NetworkUtil.getImageMimeType(file);

		RequestBody requestBody = RequestBody.create(MediaType.parse(mediaType), file);

		MultipartBody.Part part = MultipartBody.Part.createFormData("image", file.getName(), requestBody);
		ApiService.getInstance().sendMultipart(lectureId, part, params).subscribe(new LoadingObserver<SendMessageModel>(getContext(), true, true, false) {

			@Override
			protected void onResult(SendMessageModel result) {
				// The next upload is requested before this file is handled. Only compressed copies
				// are deleted, so files the user picked as originals stay on disk.
				uploadImage(files, compressImages, index + 1);
				if (!originalImage) {
					if (file.exists()) {
						file.delete();
					}
				}
				LectureEventReporter.reportLecture(lectureId, "image");

			}

			@Override
			protected void onFailure(ApiException e) {
				super.onFailure(e);

				// Records the file with the server's error code and message so the end of the
				// chain can count it, then moves on.
				CompressImageModel compressImage = new CompressImageModel(file, false, e.getCode(), e.getMsg());
				InteractFragment.this.compressImages.add(compressImage);
				uploadImage(files, compressImages, index + 1);
			}
		});
	}

	/**
	 * Set in handleImagePickResult and read by every success callback of the running chain.
	 */
	private boolean originalImage;

	/**
	 * Failures collected during the current upload chain; sendImages resets it.
	 */
	protected List<CompressImageModel> compressImages = new ArrayList<>();

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The list is released with the fragment, so setUnreadNoteCount must not be called after
		// this.
		actionModels.clear();
		actionModels = null;
	}

	/**
	 * 处理PPT位置传递
	 */
	private void handlePptPositionResult(Intent data) {
		// Falls back to -1 when there is no data or no "position" extra.
		int targetPosition = data != null ? data.getIntExtra("position", -1) : -1;
		Bundle bundle = new Bundle();
		bundle.putInt("lecture_id", lectureId);
		bundle.putInt("ppt_position", targetPosition);
		// Posts the lecture id and position in a Bundle under tag 17.
		EventBus.getDefault().post(new TaggedValueBox(17, bundle));
	}

	public void setUnreadNoteCount(int unReadNoteCount) {
		this.unReadNoteCount = unReadNoteCount;
		// Before onViewCreated the list is empty, so only the stored count changes; initActions
		// picks it up later.
		if (actionModels.isEmpty()) {
			return;
		}
		// The adapter is null if the view was never set up.
		BaseActionAdapter adapter = (BaseActionAdapter) recyclerView.getAdapter();
		if (adapter == null) {
			return;
		}
		for (ActionModel actionModel : actionModels) {
			int id = actionModel.getActionNameId();
			if (id == R.string.classroom_action_title_notes) {
				actionModel.setRedDot(unReadNoteCount);
				// The same index is used for the adapter's data, which relies on the adapter
				// holding items in the same order as actionModels.
				int position = actionModels.indexOf(actionModel);
				ActionModel oldModel = adapter.getData().get(position);
				oldModel.setRedDot(unReadNoteCount);
				// Only the notes cell is redrawn.
				adapter.notifyItemChanged(position);
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled results are ignored.
		if (resultCode != Activity.RESULT_OK) {
			return;
		}
		switch (requestCode) {
		// With a null result only a warning is shown.
		case 1001://选择图片
			if (data == null) {
				ToastUtil.showWarning(getContext(), getString(R.string.data_is_empty));
				return;
			}
			handleImagePickResult(data);
			break;
		case 1002:
			// 处理ppt位置传递
			handlePptPositionResult(data);
			break;
		}
	}

}
