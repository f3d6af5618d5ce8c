package com.calvonia.lecture.fragment;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetDialog;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calvonia.R;
import com.calvonia.classroom.adapter.ClassroomAdapter;
import com.calvonia.classroom.model.ClassroomInfo;
import com.calvonia.classroom.model.IMMessage;
import com.calvonia.classroom.model.Option;
import com.calvonia.player.BgPlayerHelper;
import com.util.display.ScreenUtil;
import com.util.storage.DirTypes;
import com.util.storage.StorageUtil;
import com.util.string.StringEncoder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 直播课消息列表
 *
 * The classroom messages of a live video lecture in a bottom sheet, so the teacher can look back
 * over them during the live. The live screen keeps the list in step (added, removed, changed
 * messages) whether the sheet is shown or not; subclasses find the rows to change off the main
 * thread and change the adapter on it.
 */
public abstract class BaseMsgListDialogFragment extends BottomSheetDialogFragment {

    private ClassroomInfo classroomInfo;
    private final ArrayList<IMMessage> messages = new ArrayList<>();
    /**
     * The image messages in list order, so a removed image also leaves the image preview.
     */
    private final ArrayList<IMMessage> imageMessages = new ArrayList<>();
    private ClassroomAdapter classroomAdapter;
    private MsgRecyclerView recyclerView;
    /**
     * The row to show when the sheet opens; -1 shows the latest message.
     */
    private int pendingPosition = -1;

    public void setClassroomInfo(ClassroomInfo classroomInfo) {
        this.classroomInfo = classroomInfo;
    }

    public ClassroomInfo getClassroomInfo() {
        return classroomInfo;
    }

    /**
     * -1 until the classroom is known.
     */
    public int getLectureId() {
        return classroomInfo == null || classroomInfo.getLecture() == null ? -1 : classroomInfo.getLecture().getId();
    }

    /**
     * Built on first use over the fragment's own message list, so messages can arrive before the
     * sheet has a view.
     */
    public ClassroomAdapter getClassroomAdapter() {
        if (classroomAdapter == null) {
            classroomAdapter = new ClassroomAdapter(messages);
            classroomAdapter.setTeacher(true);
            if (classroomInfo != null && classroomInfo.getOptions() != null) {
                classroomAdapter.setEnableReward(classroomInfo.getOptions().isCan_reward());
            }
        }
        return classroomAdapter;
    }

    public MsgRecyclerView getMsgRecyclerView() {
        return recyclerView;
    }

    public List<IMMessage> getMessages() {
        return messages;
    }

    public ArrayList<IMMessage> getImageMessages() {
        return imageMessages;
    }

    public int indexOfImageMessage(int messageId) {
        for (int i = 0; i < imageMessages.size(); i++) {
            if (imageMessages.get(i).getId() == messageId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Where a voice message of this lecture is cached: one folder per lecture, with the encoded
     * file name the classroom uses.
     */
    public String getAudioCachePath(int messageId) {
        return StorageUtil.getDirPath(DirTypes.AUDIO)
                + File.separator + getLectureId()
                + File.separator + StringEncoder.encode(messageId + ".mp3");
    }

    public void pauseBgPlayer() {
        if (BgPlayerHelper.getInstance().isPlaying()) {
            BgPlayerHelper.getInstance().pausePlayback();
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        return new BottomSheetDialog(requireContext(), R.style.transparent_bottom_dialog_fragment_style);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        recyclerView = new MsgRecyclerView(requireContext());
        recyclerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                (int) (ScreenUtil.screenHeight * 0.6f)));
        recyclerView.setBackgroundColor(0xffffffff);
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        getClassroomAdapter().bindToRecyclerView(recyclerView);
        scrollToPending();
        return recyclerView;
    }

    /**
     * Shows the sheet at the given row (-1: the latest message).
     */
    public void show(FragmentManager manager, String tag, int position) {
        pendingPosition = position;
        if (isAdded()) {
            scrollToPending();
            return;
        }
        show(manager, tag);
    }

    private void scrollToPending() {
        if (recyclerView == null || messages.isEmpty()) {
            return;
        }
        int position = pendingPosition < 0 || pendingPosition >= messages.size() ? messages.size() - 1 : pendingPosition;
        recyclerView.scrollToPosition(position + getClassroomAdapter().getHeaderLayoutCount());
    }

    public void addMessage(IMMessage message) {
        if (message == null) {
            return;
        }
        if ("image".equals(message.getType())) {
            imageMessages.add(message);
        }
        getClassroomAdapter().addData(message);
    }

    /**
     * Only the reward switch shows in the list: rows offer the reward button while it is on.
     */
    public void updateOption(Option option) {
        if (option != null) {
            getClassroomAdapter().setEnableReward(option.isCan_reward());
        }
    }

    /**
     * True while the sheet is not on screen (also before it was ever shown).
     */
    public boolean checkDismissed() {
        Dialog dialog = getDialog();
        return dialog == null || !dialog.isShowing();
    }

    /**
     * The live screen is closing: the list's own player stops.
     */
    public void release() {
        if (classroomAdapter != null) {
            classroomAdapter.releasePlayer();
        }
    }

    /**
     * The message list; rows are addressed by adapter position.
     */
    public static class MsgRecyclerView extends RecyclerView {

        public MsgRecyclerView(Context context) {
            super(context);
        }

        public MsgRecyclerView(Context context, @Nullable AttributeSet attrs) {
            super(context, attrs);
        }

        /**
         * Stops a running scroll before a row disappears, so the scroll does not work on stale
         * positions.
         */
        public void prepareForRemove() {
            stopScroll();
        }

        /**
         * The holder at this adapter position, or null when the row is not laid out.
         */
        public ViewHolder findViewHolderAt(int position) {
            return findViewHolderForAdapterPosition(position);
        }
    }
}
