/*
 * Drives the student's comment bar in a classroom: a text field with send, complain, lecture-list,
 * playback-speed and clear buttons, plus an ask toggle. Flags read in onCreate decide whether
 * commenting is allowed and which side buttons appear. A text watcher swaps the side buttons for
 * the clear button while text is present. Event-bus messages for the same lecture can later change
 * the comment permission and speed support, and speed events refresh the icon and any open speed
 * dialog. Sending posts the trimmed text with the ask flag, while the side buttons delegate to
 * ClassroomActivity or the shared BgPlayerHelper.
 */
package com.calvonia.classroom.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.calvonia.R;
import com.calvonia.base.event.TaggedValueBox;
import com.calvonia.base.event.TaggedValueSlot;
import com.calvonia.base.fragment.BaseFragment;
import com.calvonia.classroom.activity.ClassroomActivity;
import com.calvonia.classroom.model.Option;
import com.calvonia.network.ApiService;
import com.calvonia.network.HttpResult;
import com.calvonia.network.observer.LoadingObserver;
import com.calvonia.player.BgPlayerHelper;
import com.calvonia.widget.dialog.VideoSpeedDialog;
import com.util.toast.ToastUtil;

import java.util.HashMap;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.parceler.Parcels;

public class StudentInputFragment extends BaseFragment {

    private EditText inputEdit;
    private TextView sendButton;
    private ImageView complainButton;
    private ImageView lectureListButton;
    private ImageView speedButton;
    private ImageView closeButton;

    /**
     * Used both to post comments and to ignore events whose lecture_id differs.
     */
    private int lectureId;

    /**
     * Starts from the isAllowComment argument and can be replaced by a lecture option event;
     * updateInputState applies it to the input field.
     */
    private boolean canComment;
    private boolean showLectureList;
    private boolean supportAudioRate;
    /**
     * Mirrors the ask checkbox and is sent as is_ask with each comment.
     */
    private boolean isAsk;

    /**
     * The raw HashMap from the "map" argument, replaced by an empty map when that argument is
     * absent.
     */
    private HashMap extras;
    /**
     * Created on first use by showSpeedDialog and reused after that.
     */
    private VideoSpeedDialog speedDialog;
    private CheckBox askCheckBox;

    public static StudentInputFragment newInstance(int lectureId, int liveroomId, boolean isRelay, boolean isManager, boolean isGuest,
                                                   boolean isAllowComment, boolean isShowLectureList, boolean isSupportAudioRate, HashMap extras) {
        StudentInputFragment fragment = new StudentInputFragment();
        Bundle args = new Bundle();

        args.putInt("lecture_id", lectureId);
        args.putInt("liveroom_id", liveroomId);
        args.putBoolean("isRelay", isRelay);
        args.putBoolean("isManager", isManager);
        args.putBoolean("isGuest", isGuest);

        args.putBoolean("isAllowComment", isAllowComment);
        args.putBoolean("isShowLectureList", isShowLectureList);
        args.putBoolean("isSupportAudioRate", isSupportAudioRate);
        args.putSerializable("map", extras);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lectureId = getArguments().getInt("lecture_id");
        canComment = getArguments().getBoolean("isAllowComment");
        showLectureList = getArguments().getBoolean("isShowLectureList");
        supportAudioRate = getArguments().getBoolean("isSupportAudioRate");
        if (getArguments().getSerializable("map") == null) {
            extras = new HashMap();
        } else {
            extras = (HashMap) getArguments().getSerializable("map");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_student_input, container, false);
        inputEdit = view.findViewById(R.id.studentInput);
        sendButton = view.findViewById(R.id.studentSend);
        complainButton = view.findViewById(R.id.studentComplain);
        lectureListButton = view.findViewById(R.id.studentLectureList);
        speedButton = view.findViewById(R.id.studentSpeed);
        askCheckBox = view.findViewById(R.id.check_isAsk);
        closeButton = view.findViewById(R.id.iv_close);
        // Clearing the text fires the watcher's empty branch, which restores the side buttons and
        // hides this clear button; the keyboard is then hidden.
        closeButton.setOnClickListener((closeView)-> {
            inputEdit.setText("");
            clearInput();
        });
        bindInputListeners();
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Icons are set once the view exists. initIcons ends in updateInputState, so the initial
        // comment permission is applied here.
        initIcons();
    }

    private void bindInputListeners() {
        inputEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Empty text disables sending and brings back the side buttons, with speed and
                // lecture list still gated by their flags. Any text leaves only send and clear.
                // Whitespace-only text counts as non-empty here; sendComment rejects it after
                // trimming.
                if (TextUtils.isEmpty(s.toString())) {
                    sendButton.setEnabled(false);
                    complainButton.setVisibility(View.VISIBLE);
                    speedButton.setVisibility(supportAudioRate ? View.VISIBLE : View.GONE);
                    lectureListButton.setVisibility(showLectureList ? View.VISIBLE : View.GONE);
                    closeButton.setVisibility(View.GONE);
                } else {
                    sendButton.setEnabled(true);
                    complainButton.setVisibility(View.GONE);
                    speedButton.setVisibility(View.GONE);
                    lectureListButton.setVisibility(View.GONE);
                    closeButton.setVisibility(View.VISIBLE);
                }
            }
        });

        sendButton.setOnClickListener((view)-> {
            sendComment();
        });

        complainButton.setOnClickListener((view)-> {
            openComplain();
        });

        lectureListButton.setOnClickListener((view)-> {
            openLectureList();
        });

        speedButton.setOnClickListener((view)-> {
            showSpeedDialog();
        });
        // isAsk only records the box state; it is read when the next comment is sent.
        askCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> isAsk = isChecked);
    }

    private void initIcons() {
        lectureListButton.setVisibility(showLectureList ? View.VISIBLE : View.GONE);
        lectureListButton.setImageDrawable(getResources().getDrawable(R.drawable.student_icon_lecture_list));
        complainButton.setImageDrawable(getResources().getDrawable(R.drawable.student_icon_complain));
        speedButton.setVisibility(supportAudioRate ? View.VISIBLE : View.GONE);
        // The icon comes from BgPlayerHelper.getSpeedIcon(true) and is left empty when speed
        // changes are unsupported.
        speedButton.setImageDrawable(supportAudioRate ? getResources().getDrawable(BgPlayerHelper.getInstance().getSpeedIcon(true)) : null);
        updateInputState();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Drops the drawables set in initIcons and in the speed handlers.
        complainButton.setImageDrawable(null);
        speedButton.setImageDrawable(null);
        lectureListButton.setImageDrawable(null);
    }

    /**
     * Delivered on the main thread because the handler touches views. Index 16 carries a Bundle
     * with lecture_id and a wrapped Option.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(TaggedValueBox event) {
        if (event.getIndex() == 16) {
            onLectureOptionUpdated((Bundle) event.getValue());
        }
    }

    /**
     * The base-class handling runs first via super. Index 320 must carry a Float speed and 321 a
     * Bundle with lecture_id and support_speed_rate, or the casts fail.
     */
    @Override
    public void onEvent(TaggedValueSlot event) {
        super.onEvent(event);
        switch (event.getIndex()) {
            case 320:
                onSpeedChanged((float) event.getValue());
                break;
            case 321:
                onSupportRateChanged((Bundle) event.getValue());
                break;
        }
    }

    private void onLectureOptionUpdated(Bundle e) {
        // A null bundle leaves lectureId at -1, so the event is dropped unless this fragment's own
        // id is -1. An option missing from the bundle also ends the handler without change.
        int lectureId = -1;
        Option option = null;
        if (e != null) {
            lectureId = e.getInt("lecture_id", -1);
        }
        if (e != null) {
            option = Parcels.unwrap(e.getParcelable("set_option"));
        }

        if (this.lectureId != lectureId) {
            return;
        }

        if (option == null) {
            return;
        }
        // Only the discussion flag is taken from the option; updateInputState then locks or
        // unlocks the field and hides the keyboard.
        canComment = option.isCan_discuss();
        updateInputState();
    }

    private void onSpeedChanged(float speed) {
        // Not filtered by lecture: each speed event refreshes the icon, and the dialog too if it
        // was ever opened.
        speedButton.setImageDrawable(getResources().getDrawable(BgPlayerHelper.getInstance().getSpeedIcon(true)));

        if (speedDialog != null) {
            speedDialog.setSpeed(speed);
        }
    }

    private void onSupportRateChanged(Bundle e) {
        if (e == null) {
            return;
        }
        int lectureId = e.getInt("lecture_id", -1);
        if (this.lectureId != lectureId) {
            return;
        }

        // Sets visibility and icon the same way initIcons does. The text watcher reads
        // supportAudioRate later, so the next empty-text state honours the new value.
        supportAudioRate = e.getBoolean("support_speed_rate");
        speedButton.setVisibility(supportAudioRate ? View.VISIBLE : View.GONE);
        speedButton.setImageDrawable(supportAudioRate ? getResources().getDrawable(BgPlayerHelper.getInstance().getSpeedIcon(true)) : null);
    }

    /**
     * Runs at startup and whenever canComment changes, hiding the keyboard first. It then either
     * disables the field with the blocked hint and dims the complain button to half alpha, or
     * enables it with the normal hint at full alpha. Any text already typed is kept.
     */
    private void updateInputState() {

        clearInput();
        if (!canComment) {
            inputEdit.setEnabled(false);
            inputEdit.setHint(getString(R.string.block_comment));
            inputEdit.setHintTextColor(getResources().getColor(R.color.weike_text_weak));
            complainButton.setAlpha(0.5f);
        } else {
            inputEdit.setEnabled(true);
            inputEdit.setHint("发表评论或提问");
            inputEdit.setHintTextColor(getResources().getColor(R.color.weike_text_weak));
            complainButton.setAlpha(1.0f);
        }
    }

    /**
     * Public so other code can hide the keyboard; it leaves the typed text untouched.
     */
    public void clearInput() {
        hideKeyboard(inputEdit);
    }

    private void sendComment() {

        // Trimmed first, so "  hi  " is sent as "hi" and whitespace-only input is rejected below.
        String text = inputEdit.getText().toString().trim();

        if (TextUtils.isEmpty(text)) {
            ToastUtil.showWarning(getContext(), getString(R.string.text_cannot_be_empty));
            return;
        }
        // Texts longer than 2000 characters are refused before any request is made; exactly 2000
        // is allowed.
        int maxLimit = 2000;
        if (text.length() > maxLimit) {
            ToastUtil.showWarning(getContext(), getString(R.string.comment_should_be_less_than_50));
            return;
        }

        HashMap<String, Object> requestMap = new HashMap();
        requestMap.put("content", text);
        requestMap.put("is_ask", isAsk);

        ApiService
                .getInstance()
                .postComment(lectureId, requestMap)
                .subscribe(new LoadingObserver<HttpResult<Object>>(getContext()) {
                    @Override
                    protected void onResult(HttpResult<Object> data) {
                        if (data.isSuccess()) {
                            inputEdit.setText("");
                            sendButton.setEnabled(false);
                            complainButton.setVisibility(View.VISIBLE);
                            clearInput();
                        } else {
                            ToastUtil.showWarning(StudentInputFragment.this.getContext(), data.getMsg());
                        }
                    }
                });
    }

    private void openLectureList() {
        FragmentActivity activity = getActivity();
        // These buttons act only inside ClassroomActivity; elsewhere, or once detached, a tap does
        // nothing.
        if (activity != null && activity instanceof ClassroomActivity) {
            ((ClassroomActivity) activity).goLectureList();
        }
    }

    private void openComplain() {
        FragmentActivity activity = getActivity();
        if (activity != null && activity instanceof ClassroomActivity) {
            ((ClassroomActivity) activity).goComplain();
        }
    }

    private void showSpeedDialog() {
        if (speedDialog == null) {
            speedDialog = createSpeedDialog();
        }
        speedDialog.show();
    }

    private VideoSpeedDialog createSpeedDialog() {
        VideoSpeedDialog dialog = new VideoSpeedDialog(getActivity());
        dialog.setItemClickListener(new BaseQuickAdapter.OnItemClickListener() {

            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // Items are Float speeds. Choosing the current speed only closes the dialog, while
                // a new one is applied through BgPlayerHelper and confirmed with a toast.
                float speed = (float) adapter.getItem(position);
                if (speed != BgPlayerHelper.getInstance().getPlaySpeed()) {
                    BgPlayerHelper.getInstance().setPlaySpeedRate(speed, true);
                    ToastUtil.showSuccess(StudentInputFragment.this.getContext(), "已切换到" + speed + "倍速播放", Toast.LENGTH_SHORT);
                }
                dialog.dismiss();
            }
        });
        // Seeds the dialog with the current speed; later changes reach it through onSpeedChanged.
        dialog.setSpeed(BgPlayerHelper.getInstance().getPlaySpeed());
        return dialog;
    }
}
