/*
 * Plays a lecture's video inline at the top of the classroom. newInstance stores the lecture's
 * fields in the arguments, onCreate reads them back, and onActivityCreated runs loadVideo once the
 * views exist. bindData later overwrites the same fields and reloads only when needed. loadVideo
 * either shows a hint through showStatus or asks the api for the play url, whose answer chooses
 * between the hint and the player. playUrl, set by that answer, gates openFullscreen, and pause
 * serves both onPause and the full-screen button.
 */
package com.calvonia.classroom.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvonia.R;
import com.calvonia.base.model.BaseShareInfoModel;
import com.calvonia.classroom.model.QCVideoFileModel;
import com.calvonia.lecture.model.LectureModel;
import com.calvonia.lecture.model.LectureRoleModel;
import com.calvonia.network.ApiService;
import com.calvonia.network.exception.ApiException;
import com.calvonia.network.observer.ToastDialogObserver;
import com.calvonia.player.activity.VideoPlayerActivity;
import com.shuyu.gsyvideoplayer.GSYVideoManager;
import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer;
import com.util.string.GsonKit;

/**
 * The video of a lecture in video mode, shown at the top of the classroom. The lecture's cloud
 * video file id is resolved into a play url (new_classroom) and played inline; the full-screen
 * button opens the video page at the same position, with the lecture's share info. Without access
 * to the lecture, or before a video was uploaded, only a hint is shown.
 */
public class VideoPlayFragment extends BaseMediaFragment {

    private StandardGSYVideoPlayer videoPlayer;
    private TextView statusView;

    private String fileId;
    private int lectureStatus;
    private String lectureName;
    private String coverUrl;
    private boolean isManager;
    private boolean isLecturer;
    private boolean isLectureGranted;
    private boolean isChannelGranted;
    private BaseShareInfoModel shareInfo;

    private String playUrl;

    public static VideoPlayFragment newInstance(String fileId, int lectureStatus, boolean isRecordLecture,
                                                LectureModel lectureModel, LectureRoleModel roleModel,
                                                boolean isLectureGranted, boolean isChannelGranted,
                                                BaseShareInfoModel shareInfo) {
        VideoPlayFragment fragment = new VideoPlayFragment();
        Bundle bundle = new Bundle();
        bundle.putString("fileId", fileId);
        bundle.putInt("lectureStatus", lectureStatus);
        // A missing lecture or role model gives an empty name and cover and no roles instead of
        // failing.
        bundle.putString("lectureName", lectureModel == null ? "" : lectureModel.getName());
        bundle.putString("coverUrl", lectureModel == null ? "" : lectureModel.getCover_url());
        bundle.putBoolean("isManager", roleModel != null && roleModel.isIs_manager());
        bundle.putBoolean("isLecturer", roleModel != null && roleModel.isIs_lecturer());
        bundle.putBoolean("isLectureGranted", isLectureGranted);
        bundle.putBoolean("isChannelGranted", isChannelGranted);
        // The share info travels as JSON and is parsed back in onCreate.
        bundle.putString("shareInfo", GsonKit.objectToJson(shareInfo));
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // The defaults cover keys that were never put; the booleans default to false, which means
        // no access.
        fileId = args.getString("fileId", "");
        lectureStatus = args.getInt("lectureStatus", 0);
        lectureName = args.getString("lectureName", "");
        coverUrl = args.getString("coverUrl", "");
        isManager = args.getBoolean("isManager");
        isLecturer = args.getBoolean("isLecturer");
        isLectureGranted = args.getBoolean("isLectureGranted");
        isChannelGranted = args.getBoolean("isChannelGranted");
        shareInfo = GsonKit.jsonToBean(args.getString("shareInfo"), BaseShareInfoModel.class);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_video_play, container, false);
        videoPlayer = view.findViewById(R.id.video_player);
        statusView = view.findViewById(R.id.tv_video_status);
        // The button's click is replaced by openFullscreen, which opens the separate video page.
        ImageView fullscreenButton = videoPlayer.getFullscreenButton();
        if (fullscreenButton != null) {
            fullscreenButton.setOnClickListener(v -> openFullscreen());
        }
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loading waits until here so that statusView and videoPlayer, found in onCreateView,
        // exist when the answer arrives.
        loadVideo();
    }

    /**
     * Called again when the classroom reloads its info; the video is resolved again only when the
     * file or the access to it changed.
     */
    public void bindData(String fileId, int lectureStatus, boolean isRecordLecture,
                         LectureModel lectureModel, LectureRoleModel roleModel,
                         boolean isLectureGranted, boolean isChannelGranted, BaseShareInfoModel shareInfo) {
        // Both the old file id and the old access are read before the fields change, since
        // isGranted reads those fields; for example, isLectureGranted going from false to true
        // with the same file id still reloads.
        boolean fileChanged = !TextUtils.equals(this.fileId, fileId);
        boolean wasGranted = isGranted();
        this.fileId = fileId;
        this.lectureStatus = lectureStatus;
        this.lectureName = lectureModel == null ? "" : lectureModel.getName();
        this.coverUrl = lectureModel == null ? "" : lectureModel.getCover_url();
        this.isManager = roleModel != null && roleModel.isIs_manager();
        this.isLecturer = roleModel != null && roleModel.isIs_lecturer();
        this.isLectureGranted = isLectureGranted;
        this.isChannelGranted = isChannelGranted;
        this.shareInfo = shareInfo;
        // videoPlayer is null before onCreateView, and onActivityCreated loads then anyway, so an
        // early bindData only stores the values.
        if ((fileChanged || wasGranted != isGranted()) && videoPlayer != null) {
            loadVideo();
        }
    }

    private boolean isGranted() {
        // Any one of lecture access, channel access, the manager role or the lecturer role is
        // enough.
        return isLectureGranted || isChannelGranted || isManager || isLecturer;
    }

    private void loadVideo() {
        if (!isGranted()) {
            showStatus(getString(R.string.classroom_video_not_granted));
            return;
        }
        // With access but no file id, the hint tells a lecture that has not started from one whose
        // video is missing.
        if (TextUtils.isEmpty(fileId)) {
            // 257 is a lecture that has not started yet.
            showStatus(getString(lectureStatus == 257
                    ? R.string.classroom_video_not_started : R.string.classroom_video_not_uploaded));
            return;
        }
        ApiService.getInstance().getVideoFileWithFlag(fileId, true)
                .subscribe(new ToastDialogObserver<QCVideoFileModel>(getContext(), false) {
                    @Override
                    protected void onResult(QCVideoFileModel model) {
                        playUrl = model.getPlay_url();
                        // A url that is empty or does not start with http can't be played; the
                        // server's err_msg is shown if it sent one, otherwise a generic not-ready
                        // hint.
                        if (TextUtils.isEmpty(playUrl) || !playUrl.startsWith("http")) {
                            showStatus(TextUtils.isEmpty(model.getErr_msg())
                                    ? getString(R.string.classroom_video_not_ready) : model.getErr_msg());
                            return;
                        }
                        // A cover sent with the file replaces the lecture cover, which
                        // openFullscreen passes to the video page.
                        if (!TextUtils.isEmpty(model.getCover_url())) {
                            coverUrl = model.getCover_url();
                        }
                        statusView.setVisibility(View.GONE);
                        videoPlayer.setVisibility(View.VISIBLE);
                        // GSYVideoPlayer's setUp takes the url, whether to cache while playing
                        // (true here) and the title, here the lecture name.
                        videoPlayer.setUp(playUrl, true, lectureName);
                    }

                    @Override
                    protected void onFailure(ApiException e) {
                        // A failed request only shows the load-failed hint.
                        showStatus(getString(R.string.classroom_video_load_failed));
                    }
                });
    }

    private void showStatus(String text) {
        // Guards calls made before onCreateView has found the views.
        if (statusView == null) {
            return;
        }
        videoPlayer.setVisibility(View.GONE);
        statusView.setVisibility(View.VISIBLE);
        statusView.setText(text);
    }

    private void openFullscreen() {
        // Without a play url there is nothing to hand over, and without a context no page can be
        // started.
        if (TextUtils.isEmpty(playUrl) || getContext() == null) {
            return;
        }
        // The position is read before pausing, so the video page starts where the inline player
        // stood.
        int position = videoPlayer.getCurrentPositionWhenPlaying();
        pause();
        VideoPlayerActivity.start(getContext(), playUrl, coverUrl, position, shareInfo, videoPlayer);
    }

    public boolean isPlaying() {
        // Only the player's playing state counts; paused, buffering or preparing states give
        // false.
        return videoPlayer != null && videoPlayer.getCurrentState() == StandardGSYVideoPlayer.CURRENT_STATE_PLAYING;
    }

    public void pause() {
        if (isPlaying()) {
            videoPlayer.onVideoPause();
        }
    }

    /**
     * Back first leaves a full-screen player; only then may the classroom close.
     */
    public boolean canExit() {
        // backFromWindowFull returns true when it closed a full-screen window, which makes canExit
        // false for that press; with no activity the classroom may exit.
        return getActivity() == null || !GSYVideoManager.backFromWindowFull(getActivity());
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen pauses the inline video.
        pause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (videoPlayer != null) {
            // The player is released together with its view.
            videoPlayer.release();
        }
    }
}
