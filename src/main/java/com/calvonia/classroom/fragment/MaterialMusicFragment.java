/*
 * Lists a lecture's music materials and lets the user preview one, send it into the classroom,
 * delete it after a confirmation, or add one from a pasted link. loadData fetches the list through
 * ApiService, stores it in the shared materials list and hands it to musicAdapter. Later adds and
 * deletes change the adapter directly. Before each preview the background player is paused and
 * SimpleAudioPlayer is stopped; ClassroomAudioLoader then plays the track and reports back through
 * playerListener, which writes the play state into the adapter. A successful send finishes the
 * hosting activity, and leaving the fragment pauses classroom audio.
 */
package com.calvonia.classroom.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.calvonia.R;
import com.calvonia.base.decoration.DecorationStyle;
import com.calvonia.base.decoration.SimpleItemDecoration;
import com.calvonia.classroom.adapter.MaterialMusicAdapter;
import com.calvonia.classroom.audio.ClassroomAudioLoader;
import com.calvonia.classroom.audio.SimpleAudioPlayer;
import com.calvonia.classroom.helper.ClassroomHeaderHelper;
import com.calvonia.classroom.model.IMMessage;
import com.calvonia.classroom.model.MaterialInfo;
import com.calvonia.classroom.model.Meta;
import com.calvonia.classroom.session.ServerTime;
import com.calvonia.media.player.AudioItem;
import com.calvonia.media.player.AudioPlayer;
import com.calvonia.network.ApiService;
import com.calvonia.network.LectureEventReporter;
import com.calvonia.network.exception.ApiException;
import com.calvonia.network.observer.AdapterAwareObserver;
import com.calvonia.network.observer.LoadingObserver;
import com.calvonia.network.observer.ToastDialogObserver;
import com.calvonia.player.BgPlayerHelper;
import com.widget.dialog.CustomDialog;
import com.util.toast.ToastUtil;

import java.util.HashMap;

public class MaterialMusicFragment extends BaseMaterialFragment {
    private Button addButton;

    /**
     * The lecture id is stored under "lectureId", the key parseArguments reads back.
     */
    public static MaterialMusicFragment newInstance(int lid) {
        MaterialMusicFragment fragment = new MaterialMusicFragment();

        Bundle bundle = new Bundle();
        bundle.putInt("lectureId", lid);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected void parseArguments(@NonNull Bundle arguments) {
        // Reads from getArguments() rather than the passed bundle; a missing key gives -1.
        lectureId = getArguments().getInt("lectureId", -1);
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.fragment_material_music, container, false);
        initRecyclerView(view);
        addButton = view.findViewById(R.id.materialMusicAdd);
        // The add button and the empty view's icon both open the same upload dialog.
        addButton.setOnClickListener(v -> {
            showUploadMusicDialog();
        });
        return view;
    }

    @Override
    protected void loadData() {
        loadMusicMaterials();
    }


    @Override
    void onEmptyIconClick(View iconView) {
        showUploadMusicDialog();
    }


    private void initRecyclerView(View view) {
        recyclerView = view.findViewById(com.shifang.edu.R.id.recyclerView);
        musicAdapter = new MaterialMusicAdapter(materials);
        musicAdapter.setEmptyView(getEmptyView());
        // Tapping a row toggles its preview through playMusic; a null item is ignored.
        musicAdapter.setOnItemClickListener((adapter, view1, position) -> {
            MaterialInfo.Material material = (MaterialInfo.Material) adapter.getItem(position);
            if (material == null) {
                return;
            }
            playMusic(position, material);
        });


        // A long press asks for deletion; both branches return true, so the press is always
        // consumed.
        musicAdapter.setOnItemLongClickListener((adapter, view12, position) -> {

            MaterialInfo.Material material = (MaterialInfo.Material) adapter.getItem(position);
            if (material == null) {
                return true;
            }
            confirmDelete(position, material);
            return true;
        });

        musicAdapter.setOnItemChildClickListener((adapter, view1, position) -> {
            MaterialInfo.Material material = (MaterialInfo.Material) adapter.getItem(position);
            if (material == null) {
                return;
            }
            // Only the play and send child views react; any other id falls through to default and
            // is ignored.
            switch (view1.getId()) {
                case R.id.musicPlay:
                    playMusic(position, material);
                    break;
                case R.id.musicSend:
                    onSendClicked(position, material);
                    break;
                default:
                    break;
            }
        });
        recyclerView.addItemDecoration(SimpleItemDecoration.create(getContext(), new DecorationStyle()));
        recyclerView.setAdapter(musicAdapter);
    }

    /**
     * 这里只是获取素材
     */
    private void loadMusicMaterials() {
        HashMap params = new HashMap();
        params.put("type", "music");
        params.put("scope", "liveroom");

        // Requests music materials scoped to the live room; matchesItem returns true for a null
        // response, or for one with no single material and an empty list.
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

            // Runs the observer's default onResult first, then replaces the shared materials list
            // and resets the adapter with it.
            protected void handleResult(MaterialInfo data) {
                super.onResult(data);
                materials = data.getMaterials();
                musicAdapter.setNewData(materials);
            }
        });

    }

    private void sendMusicMessage(int mid) {
        HashMap params = new HashMap();
        // The material id goes in the path and the current server time is sent as "ts".
        params.put("ts", ServerTime.formatServerTime());
        ApiService.getInstance().sendMaterial(lectureId, mid, params).subscribe(new ToastDialogObserver<Object>(getContext()) {
            @Override
            protected void onResult(Object data) {
                // On success it reports the lecture event, shows a toast, finishes the hosting
                // activity and then refreshes the classroom header.
                LectureEventReporter.reportLecture(lectureId, "music");
                ToastUtil.showSuccess(MaterialMusicFragment.this.getContext(), "音乐发送成功");
                getActivity().finish();
                ClassroomHeaderHelper.refresh();

            }

            @Override
            protected void onFailure(ApiException e) {
                e.printStackTrace();
            }
        });
    }


    /**
     * Looks the item up by id in the adapter's current data rather than by row, so the removed row
     * is the deleted material even if positions shifted while the dialog was open; only the first
     * match is removed.
     */
    private void deleteMaterial(int mid, int index) {
        HashMap params = new HashMap();
        ApiService.getInstance().deleteMaterial(lectureId, mid, params).subscribe(new ToastDialogObserver<MaterialInfo.Material>(getContext()) {
            @Override
            protected void onResult(MaterialInfo.Material data) {
                // Pauses any active classroom audio and stops scrolling before the row is removed
                // from the adapter.
                pauseClassroomAudio();
                recyclerView.stopScroll();
                for (int i = 0; i < musicAdapter.getData().size(); i++) {
                    MaterialInfo.Material item = musicAdapter.getData().get(i);
                    if (item != null && item.getId() == mid) {
                        musicAdapter.remove(i);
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
     * Posts the link as a new music material; the single material in the response is inserted at
     * the top of the list.
     */
    private void uploadMusicLink(String link) {
        HashMap params = new HashMap();
        params.put("type", "music");
        params.put("content", link);
        ApiService.getInstance().getMaterialV2(lectureId, params).subscribe(new LoadingObserver<MaterialInfo>(getContext()) {

            @Override
            protected void onResult(MaterialInfo data) {
                pauseClassroomAudio();
                musicAdapter.addData(0, data.getMaterial());
                // Scrolling waits 100 ms so the insertion at index 0 is applied before the list
                // moves to the top.
                getHandler().postDelayed(() -> {
                    scrollToTop();
                }, 100);
                ToastUtil.showSuccess(MaterialMusicFragment.this.getContext(), getString(R.string.material_toast_music_upload_success));
            }

        });
    }

    /**
     * Toggles the preview for a row. If row 2 is the playing position and its state is 1 (set by
     * onPrepared), the tap pauses the audio and resets the playing position to -1. If the state is
     * 3, the track is still loading and the tap is ignored. Any other row, or row 2 in state 2, is
     * marked 3 and then started.
     */
    private void playMusic(int position, MaterialInfo.Material material) {
        pauseBgPlayer();
        stopSimpleAudioPlayer();
        if (position == musicAdapter.getPlayingPosition()) {
            int state = musicAdapter.getPlayState();
            if (state == 1) {
                // 停止
                pauseClassroomAudio();
                musicAdapter.setPlayingPosition(-1);
                return;
            }
            if (state == 3) {
                // 处于加载中
                return;
            }
        }
        // Pauses whatever classroom audio is active before the new track starts.
        pauseClassroomAudio();
        musicAdapter.updatePlayState(position, 3);
        ClassroomAudioLoader.getInstance().playWithDefaultStream(300L, buildMessage(material), playerListener);
    }

    /**
     * 回调
     */
    private AudioPlayer.Listener playerListener = new AudioPlayer.Listener() {
        @Override
        public void onPrepared() {
            if (musicAdapter != null) {
                musicAdapter.setPlayState(1);
            }
        }

        @Override
        public void onStop(AudioItem item) {
            if (musicAdapter != null) {
                musicAdapter.setPlayState(2);
            }
        }


        @Override
        public void onStart(AudioItem item) {

        }

        @Override
        public void onProgress(AudioItem item, long progress) {

        }

    };

    /**
     * Sending needs only the material id.
     */
    private void onSendClicked(int position, MaterialInfo.Material material) {
        sendMusicMessage(material.getId());
    }


    /**
     * Captures the long-pressed position and material; deleteMaterial runs only when the positive
     * button is pressed.
     */
    private void confirmDelete(int position, MaterialInfo.Material material) {
        new CustomDialog.Builder(getContext()).setTitle(R.string.material_dialog_delete_music_title).setNegativeText(R.string.material_dialog_delete_music_cancel)
                .setPositiveText(R.string.material_dialog_delete_music_ok).setPositiveListener((d, which) -> {
            deleteMaterial(material.getId(), position);
        })
                .show();
    }


    private void showUploadMusicDialog() {
        new CustomDialog.Builder(getContext()).setTitle(R.string.material_dialog_upload_music_title)
                .setNegativeText(R.string.material_dialog_upload_music_cancel).setPositiveText(R.string.material_dialog_upload_music_ok).setPositiveListener((d, which) -> {
            // Empty or null input shows a warning and sends no request.
            String link = d.getInputText();
            if (TextUtils.isEmpty(link)) {
                ToastUtil.showWarning(getContext(), getString(R.string.material_toast_music_empty_url));
                return;
            }
            uploadMusicLink(link);
        }).setInputType(InputType.TYPE_CLASS_TEXT).show();
    }


    /**
     * Pauses only when the loader reports it is active.
     */
    private void pauseClassroomAudio() {
        if (ClassroomAudioLoader.getInstance().isActive()) {
            ClassroomAudioLoader.getInstance().pause();
        }
    }

    private void pauseBgPlayer() {
        if (BgPlayerHelper.getInstance().isPlaying()) {
            BgPlayerHelper.getInstance().pausePlayback();
        }
    }

    private void stopSimpleAudioPlayer() {
        if (SimpleAudioPlayer.getInstance().isPlaying()) {
            SimpleAudioPlayer.getInstance().stop();
        }
    }


    /**
     * Wraps the material id, song id and play URL in a Meta inside a "music" IMMessage for the
     * loader; the other constructor arguments are null or zero. getContent() must be non-null
     * here.
     */
    private IMMessage buildMessage(MaterialInfo.Material material) {

        Meta meta = new Meta();
        meta.setId(material.getId());
        meta.setSongid(material.getContent().getSongid());
        meta.setPlay_url(material.getContent().getPlay_url());
        return new IMMessage(null, 0.0, null, "music", 0, meta,null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops a preview from continuing after the fragment is destroyed.
        pauseClassroomAudio();
    }

    @Override
    public int getMaterialType() {
        // This fragment reports 4; the video fragment reports 3.
        return 4;
    }
}
