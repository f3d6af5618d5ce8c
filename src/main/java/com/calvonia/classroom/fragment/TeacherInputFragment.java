package com.calvonia.classroom.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvonia.R;
import com.calvonia.base.event.TaggedValueBox;
import com.calvonia.base.fragment.BaseFragment;
import com.calvonia.classroom.helper.ClassroomHeaderHelper;
import com.calvonia.classroom.model.DiscussMsg;
import com.calvonia.classroom.model.NoteUnreadCountModel;
import com.calvonia.media.recorder.AudioRecorder;
import com.calvonia.network.ApiService;
import com.calvonia.network.exception.ApiException;
import com.calvonia.network.observer.ToastDialogObserver;
import com.calvonia.widget.view.HaloTextView;
import com.util.string.GsonKit;

import java.util.concurrent.TimeUnit;

import io.reactivex.android.schedulers.AndroidSchedulers;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.jetbrains.annotations.NotNull;
import io.reactivex.disposables.Disposable;

public class TeacherInputFragment extends BaseFragment {

    private static final int TAB_TEXT = 1;
    private static final int TAB_MATERIAL = 2;
    private static final int TAB_ADVANCED = 3;
    private static final int TAB_INTERACT = 4;
    private static final int TAB_VOICE = 0;

    public static TeacherInputFragment newInstance(int lectureId, boolean isPPT, int liveRoomId, boolean isRelaying, boolean isSelfManager, boolean isGuest, boolean isAllowComment, boolean isCanReward,int verify_type,String lectureName) {
        TeacherInputFragment teacherInputFragment = new TeacherInputFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("lecture_id", lectureId);
        bundle.putBoolean("isPPT", isPPT);
        bundle.putInt("liveroom_id", liveRoomId);
        bundle.putBoolean("isRelay", isRelaying);
        bundle.putBoolean("isManager", isSelfManager);
        bundle.putBoolean("isGuest", isGuest);
        bundle.putBoolean("isAllowComment", isAllowComment);
        bundle.putBoolean("isCanReward", isCanReward);
        bundle.putInt("verifyType", verify_type);
        bundle.putString("lectureName",lectureName);
        teacherInputFragment.setArguments(bundle);
        return teacherInputFragment;
    }

    private FragmentManager mChildFragmentManager;
    private int lectureId;
    private int currentPanel = -1;
    private DiscussMsg quote = null;
    private int unreadNoteCount = 0;
    private ClassroomHeaderHelper mFragmentHelper;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mChildFragmentManager = getChildFragmentManager();
        lectureId = getArguments().getInt("lecture_id");
        loadUnreadNoteCount();
    }

    private void loadUnreadNoteCount() {
        ApiService.getInstance().getNoteUnreadCount(lectureId)
                .subscribe(new ToastDialogObserver<NoteUnreadCountModel>(getContext()) {
                    @Override
                    protected void onResult(NoteUnreadCountModel noteUnreadCountModel) {
                        setInteractDotVisible(noteUnreadCountModel.getLecturer_unread_note_count() > 0);
                        applyUnreadCount(noteUnreadCountModel);
                    }

                    @Override
                    protected void onFailure(ApiException e) {
                        e.printStackTrace();
                    }
                });
    }

    private void applyUnreadCount(NoteUnreadCountModel noteUnreadCountModel) {
        if (noteUnreadCountModel.getLecturer_unread_note_count() != null) {
            unreadNoteCount = noteUnreadCountModel.getLecturer_unread_note_count();
        } else {
            unreadNoteCount = 0;
        }
        if (interactFragment != null) {
            interactFragment.setUnreadNoteCount(unreadNoteCount);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NotNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return createContentView(inflater, container);
    }

    @Override
    public void onSaveInstanceState(@NotNull Bundle outState) {
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getView() != null) {
            getView().setBackgroundColor(Color.TRANSPARENT);
        }
    }

    private ConstraintLayout contentLayout;
    private View voiceButton;
    private ImageView voiceIcon;
    private TextView voiceLabel;
    private View textButton;
    private ImageView textIcon;
    private TextView textLabel;
    private View materialButton;
    private ImageView materialIcon;
    private TextView materialLabel;
    private View advancedButton;
    private ImageView advancedIcon;
    private TextView advancedLabel;
    private View interactButton;
    private ImageView interactIcon;
    private TextView interactLabel;
    private View interactRedDot;

    private View createContentView(LayoutInflater inflater, @Nullable ViewGroup container) {
        View rootView = inflater.inflate(R.layout.fragment_teacher_input, container, false);
        voiceButton = rootView.findViewById(R.id.teacherVoice);
        voiceIcon = rootView.findViewById(R.id.teacherVoiceIcon);
        voiceLabel = rootView.findViewById(R.id.teacherVoiceName);
        textButton = rootView.findViewById(R.id.teacherText);
        textIcon = rootView.findViewById(R.id.teacherTextIcon);
        textLabel = rootView.findViewById(R.id.teacherTextName);

        materialButton = rootView.findViewById(R.id.teacherMaterial);
        materialIcon = rootView.findViewById(R.id.teacherMaterialIcon);
        materialLabel = rootView.findViewById(R.id.teacherMaterialName);

        advancedButton = rootView.findViewById(R.id.teacherAdvanced);
        advancedIcon = rootView.findViewById(R.id.teacherAdvancedIcon);
        advancedLabel = rootView.findViewById(R.id.teacherAdvancedName);

        interactButton = rootView.findViewById(R.id.teacherInteract);
        interactIcon = rootView.findViewById(R.id.teacherInteractIcon);
        interactLabel = rootView.findViewById(R.id.teacherInteractName);
        interactRedDot = rootView.findViewById(R.id.teacherInteract_red_dot);
        contentLayout = rootView.findViewById(R.id.content_layout);
        voiceButton.setOnClickListener(view -> toggleVoicePanel());
        textButton.setOnClickListener(view -> toggleTextPanel());
        materialButton.setOnClickListener(view -> toggleMaterialPanel());
        advancedButton.setOnClickListener(view -> toggleAdvancedPanel());
        interactButton.setOnClickListener(view -> refreshInteractPanel());

        return rootView;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(TaggedValueBox data) {
        switch (data.getIndex()) {
            case 6:
                handleDanmaku((Bundle) data.getValue());
                break;
            case 273:
                hidePanel();
                break;
            case 276:
                setInteractDotVisible(false);
                break;
        }
    }

    private void setInteractDotVisible(boolean visible) {
        if (interactRedDot == null) {
            return;
        }
        if (visible) {
            interactRedDot.setVisibility(View.VISIBLE);
        } else {
            interactRedDot.setVisibility(View.GONE);
        }
    }

    private void handleDanmaku(Bundle data) {
        if (data == null) {
            return;
        }
        int lectureId = data.getInt("lecture_id", -1);
        String danmaku_json = data.getString("danmaku");
        DiscussMsg danmaku = null == danmaku_json ? null : GsonKit.jsonToBean(danmaku_json, DiscussMsg.class);
        if (this.lectureId != lectureId) {
            return;
        }
        this.quote = danmaku;
        showReplyPreview();
    }

    public void toggleVoicePanel() {
        if (currentPanel == TAB_VOICE && voiceFragment != null) {
            hidePanel();
            currentPanel = -1;
            return;
        }
        FragmentTransaction transaction = mChildFragmentManager.beginTransaction();
        if (currentPanel != TAB_VOICE) {
            hidePanel();
        }
        if (voiceFragment == null) {
            voiceFragment = (BaseVoiceInputFragment) mChildFragmentManager.findFragmentByTag(BaseVoiceInputFragment.class.getSimpleName());
        }
        if (voiceFragment == null) {
            voiceFragment = VoiceInputFragment.newInstance(lectureId);
            transaction.add(R.id.attach_to_area, voiceFragment, BaseVoiceInputFragment.class.getSimpleName());
        } else {
            transaction.show(voiceFragment);
        }
        transaction.commit();
        currentPanel = TAB_VOICE;
        setVoiceSelected(true);
        voiceButton.setVisibility(View.VISIBLE);
        floatingIcon.setVisibility(View.GONE);
        floatingText.clearAnimation();
        floatingText.setVisibility(View.GONE);
        setBottomBarVisible(true);
    }

    private void setVoiceSelected(boolean selected) {
    }

    private void setBottomBarVisible(boolean visible) {
        if (visible) {
            if (floatingPanel.getVisibility() != View.VISIBLE) {
                floatingPanel.setVisibility(View.VISIBLE);
                floatingPanel.setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fade_ins));
            }
        } else {
            if (floatingPanel.getVisibility() != View.GONE) {
                floatingPanel.setVisibility(View.GONE);
                floatingPanel.setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out));
            }
        }
    }

    private void toggleTextPanel() {
        if (currentPanel == TAB_TEXT && textFragment != null) {
            hidePanel();
            currentPanel = -1;
            return;
        }
        FragmentTransaction transaction = mChildFragmentManager.beginTransaction();
        if (currentPanel != TAB_TEXT) {
            hidePanel();
        }
        if (textFragment == null) {
            textFragment = (TextInputFragment) mChildFragmentManager.findFragmentByTag(TextInputFragment.class.getSimpleName());
        }
        if (textFragment == null) {
            textFragment = TextInputFragment.newInstance(lectureId);
            transaction.add(R.id.attach_to_area2, textFragment, TextInputFragment.class.getSimpleName());
        } else {
            transaction.show(textFragment);
        }
        transaction.commit();
        currentPanel = TAB_TEXT;
        setTextPanelSelected(true);
    }

    private void refreshInteractPanel() {
        ApiService.getInstance().getNoteUnreadCount(lectureId)
                .subscribe(new ToastDialogObserver<NoteUnreadCountModel>(getContext()) {
                    @Override
                    protected void addDisposable(Disposable disposable) {
                        super.addDisposable(disposable);
                    }

                    @Override
                    protected void onResult(NoteUnreadCountModel noteUnreadCountModel) {
                        applyUnreadCount(noteUnreadCountModel);
                    }

                    @Override
                    protected void onFailure(ApiException e) {
                        e.printStackTrace();
                    }
                });
        showInteractPanel();
    }

    private void showInteractPanel() {
        if (currentPanel == TAB_INTERACT && interactFragment != null) {
            hidePanel();
            currentPanel = -1;
            return;
        }
        FragmentTransaction transaction = mChildFragmentManager.beginTransaction();
        if (currentPanel != TAB_INTERACT) {
            hidePanel();
        }
        if (interactFragment == null) {
            interactFragment = (InteractFragment) mChildFragmentManager.findFragmentByTag(InteractFragment.class.getSimpleName());
        }
        if (interactFragment == null) {
            interactFragment = InteractFragment.newInstance(lectureId, getArguments().getInt("liveroom_id", 0), getArguments().getString("lectureName"), getArguments().getBoolean("isManager") || getArguments().getBoolean("isGuest"), unreadNoteCount);
            transaction.add(R.id.attach_to_area, interactFragment, InteractFragment.class.getSimpleName());
        } else {
            transaction.show(interactFragment);
        }
        transaction.commit();
        currentPanel = TAB_INTERACT;
        setInteractSelected(true);
        setBottomBarVisible(true);
    }

    private void setInteractSelected(boolean selected) {
        interactIcon.setSelected(selected);
        interactLabel.setSelected(selected);
    }

    private void toggleMaterialPanel() {
        if (currentPanel == TAB_MATERIAL && materialFragment != null) {
            hidePanel();
            currentPanel = -1;
            return;
        }
        FragmentTransaction transaction = mChildFragmentManager.beginTransaction();
        if (currentPanel != TAB_MATERIAL) {
            hidePanel();
        }
        if (materialFragment == null) {
            materialFragment = (MaterialInputFragment) mChildFragmentManager.findFragmentByTag(MaterialInputFragment.class.getSimpleName());
        }
        if (materialFragment == null) {
            materialFragment = MaterialInputFragment.newInstance(lectureId, getArguments().getBoolean("isPPT"), getArguments().getInt("liveroom_id", 0),getArguments().getString("lectureName"));
            transaction.add(R.id.attach_to_area, materialFragment, MaterialInputFragment.class.getSimpleName());
        } else {
            transaction.show(materialFragment);
        }
        transaction.commit();
        currentPanel = TAB_MATERIAL;
        setMaterialSelected(true);
        setBottomBarVisible(true);
    }

    private void toggleAdvancedPanel() {
        if (currentPanel == TAB_ADVANCED && advancedFragment != null) {
            hidePanel();
            currentPanel = -1;
            return;
        }
        FragmentTransaction transaction = mChildFragmentManager.beginTransaction();
        if (currentPanel != TAB_ADVANCED) {
            hidePanel();
        }
        if (advancedFragment == null) {
            advancedFragment = (AdvancedInputFragment) mChildFragmentManager.findFragmentByTag(AdvancedInputFragment.class.getSimpleName());
        }
        if (advancedFragment == null) {
            advancedFragment = AdvancedInputFragment.newInstance(lectureId,
                    getArguments().getInt("liveroom_id"),
                    getArguments().getBoolean("isRelay"),
                    getArguments().getBoolean("isManager"),
                    getArguments().getBoolean("isGuest"),
                    getArguments().getBoolean("isAllowComment"),
                    getArguments().getBoolean("isCanReward")
            );
            transaction.add(R.id.attach_to_area, advancedFragment, AdvancedInputFragment.class.getSimpleName());
        } else {
            transaction.show(advancedFragment);
        }
        transaction.commit();
        currentPanel = TAB_ADVANCED;
        setAdvancedSelected(true);
        setBottomBarVisible(false);
    }

    private void setTextPanelSelected(boolean selected) {
        textIcon.setSelected(selected);
        textLabel.setSelected(selected);
        if (selected) {
            if (contentLayout.getVisibility() != View.GONE) {
                contentLayout.setVisibility(View.GONE);
            }
        } else {
            if (contentLayout.getVisibility() != View.VISIBLE) {
                contentLayout.setVisibility(View.VISIBLE);
                contentLayout.setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fade_ins));
            }
        }
        if (selected) {
            floatingIcon.setVisibility(View.GONE);
            floatingText.setVisibility(View.GONE);
            floatingText.clearAnimation();
        } else {
            resetVoiceEntry();
        }
    }

    private void setMaterialSelected(boolean selected) {
        materialIcon.setSelected(selected);
        materialLabel.setSelected(selected);
    }

    private void setAdvancedSelected(boolean selected) {
        advancedIcon.setSelected(selected);
        advancedLabel.setSelected(selected);
        if (selected && mFragmentHelper != null && advancedFragment != null) {
            mFragmentHelper.showSettingsDialog(getArguments().getBoolean("isAllowComment"), getArguments().getBoolean("isCanReward"), this);
        }
    }

    public void hidePanel() {
        if (currentPanel < TAB_VOICE) return;
        FragmentTransaction transaction = mChildFragmentManager.beginTransaction();
        switch (currentPanel) {
            case TAB_VOICE:
                setVoiceSelected(false);
                transaction.hide(voiceFragment);
                resetVoiceEntry();
                break;
            case TAB_TEXT:
                transaction.hide(textFragment);
                //收起键盘，稍后再恢复底部栏
                textFragment.sendFromButton();
                AndroidSchedulers.mainThread().scheduleDirect(() -> setTextPanelSelected(false), 100L, TimeUnit.MILLISECONDS);
                break;
            case TAB_MATERIAL:
                setMaterialSelected(false);
                transaction.hide(materialFragment);
                break;
            case TAB_ADVANCED:
                setAdvancedSelected(false);
                transaction.hide(advancedFragment);
                break;
            case TAB_INTERACT:
                setInteractSelected(false);
                transaction.hide(interactFragment);
                break;
        }
        transaction.commit();
        currentPanel = -1;
        setBottomBarVisible(false);
    }

    //重置语音按钮
    public void resetVoiceEntry() {
        //录音按钮
        voiceButton.setVisibility(View.INVISIBLE);
        //浮窗按钮状态重置
        if (AudioRecorder.getInstance().isRecording()) {
            floatingText.setVisibility(View.VISIBLE);
            floatingIcon.setVisibility(View.GONE);
        } else {
            showFloatingControls();
        }
    }

    private void showReplyPreview() {
        RelativeLayout replyLayout = findView(R.id.reply_layout);
        if (quote == null) {
            replyLayout.setVisibility(View.GONE);
        } else {
            replyLayout.setVisibility(View.VISIBLE);
            TextView reply_content = findView(R.id.reply_content);

            reply_content.setText(String.format("%s%s", String.format(getString(R.string.reply_user), quote.getAccount().getNickname()), quote.getContent()));
            findView(R.id.reply_cancel).setOnClickListener(view -> {
                replyLayout.setVisibility(View.GONE);
                quote = null;
            });
            toggleVoicePanel();
        }
    }

    public DiscussMsg getReplyTarget() {
        return quote;
    }

    public BaseVoiceInputFragment getVoiceFragment() {
        return voiceFragment;
    }

    public TextInputFragment getTextFragment() {
        return textFragment;
    }

    public View getMaterialButton() {
        return materialButton;
    }

    public View getInteractButton() {
        return interactButton;
    }

    private BaseVoiceInputFragment voiceFragment;
    private TextInputFragment textFragment;
    private MaterialInputFragment materialFragment;
    private AdvancedInputFragment advancedFragment;
    private InteractFragment interactFragment;

    private View floatingPanel;
    private ImageView floatingIcon;
    private TextView floatingText;

    @Override
    public void onDestroy() {
        super.onDestroy();
        floatingIcon = null;
        floatingPanel = null;
        floatingText = null;
    }

    public void bindFloatingControls(ImageView floatingIcon, HaloTextView floatingText, View floatingPanel, ClassroomHeaderHelper mFragmentHelper) {
        this.floatingIcon = floatingIcon;
        this.floatingPanel = floatingPanel;
        this.floatingText = floatingText;
        this.mFragmentHelper = mFragmentHelper;
        floatingIcon.setVisibility(View.VISIBLE);
        //点击文字就可以录音
        floatingText.setOnClickListener(view -> toggleVoicePanel());
        //点击图标就可以录音
        floatingIcon.setOnClickListener(view -> toggleVoicePanel());
        floatingPanel.setOnClickListener(view -> hidePanel());
    }

    public void showFloatingControls() {
        if (floatingIcon != null) {
            floatingIcon.setVisibility(View.VISIBLE);
        }
        if (floatingText != null) {
            floatingText.setVisibility(View.GONE);
            floatingText.clearAnimation();
        }
    }

    public void refreshFloatingControls() {
        if (currentPanel != TAB_VOICE) {
            showFloatingControls();
        }
    }

    public boolean handleBackPressed() {
        if (currentPanel == TAB_VOICE) {
            toggleVoicePanel();
            return false;
        }
        return true;
    }

}
