/*
 * A text-entry panel for posting text messages to one lecture, hosted inside a
 * TeacherInputFragment that it casts its parent to for closing and for the reply target. Each edit
 * updates a character counter that enables send only for 1 to 1000 characters, and triggers a
 * throttled broadcast call. On send, the trimmed text becomes an IMMessage. dispatchMessage then
 * posts a pending EventBus event, uploads the text as multipart form parts, and posts a success or
 * failure event depending on the server result. The lecture id comes from the fragment arguments,
 * so instances must be built through newInstance.
 */
package com.calvonia.classroom.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvonia.R;
import com.calvonia.base.event.TaggedValueBox;
import com.calvonia.base.fragment.BaseFragment;
import com.calvonia.classroom.helper.MessageFactory;
import com.calvonia.classroom.model.DiscussMsg;
import com.calvonia.classroom.model.IMMessage;
import com.calvonia.classroom.model.SendMessageModel;
import com.calvonia.classroom.session.ServerTime;
import com.calvonia.network.ApiService;
import com.calvonia.network.LectureEventReporter;
import com.calvonia.network.exception.ApiException;
import com.calvonia.network.observer.ToastDialogObserver;
import com.util.display.ScreenUtil;
import com.util.string.GsonKit;
import com.util.toast.ToastUtil;

import java.util.HashMap;

import okhttp3.RequestBody;
import okhttp3.MediaType;

public class TextInputFragment extends BaseFragment {
    private int lectureId;

    /**
     * Stores the id under "lecture_id" in the arguments bundle so it is restored when the system
     * recreates the fragment; onCreate reads the same key back.
     */
    public static TextInputFragment newInstance(int lectureId) {
        TextInputFragment textInputFragment = new TextInputFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("lecture_id", lectureId);
        textInputFragment.setArguments(bundle);
        return textInputFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() is null unless newInstance (or another caller) set arguments, so this
        // line needs the factory to have been used.
        lectureId = getArguments().getInt("lecture_id");
    }

    private EditText inputField;
    private TextView sendButton;
    private LinearLayout limitLayout;
    private TextView countLabel;
    private ImageView closeButton;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_text_input, container, false);
        inputField = rootView.findViewById(R.id.input);
        sendButton = rootView.findViewById(R.id.send);
        limitLayout = rootView.findViewById(R.id.limitLayout);
        countLabel = rootView.findViewById(R.id.count);
        closeButton = rootView.findViewById(R.id.iv_close);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The cast fails with ClassCastException if the parent is not a TeacherInputFragment;
        // sendTextMessage makes the same assumption.
        closeButton.setOnClickListener(view1 -> ((TeacherInputFragment) getParentFragment()).hidePanel());
        sendButton.setOnClickListener(view12 -> sendTextMessage());
        inputField.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs on every edit, including the programmatic clear in sendTextMessage, which
                // drives the counter back to its empty state.
                reportTyping();
                updateCountDisplay(s.length());
            }
        });

    }

    /**
     * Chooses one of three states from the untrimmed length: 0 hides the limit row and disables
     * send; above 1000 (e.g. 1001) shows the row in the warning colour and disables send; 1 to
     * 1000 (e.g. 1000) shows it and enables send. Padding is reapplied only on the empty state or
     * when the row first becomes visible.
     */
    private void updateCountDisplay(int length) {
        countLabel.setText(String.valueOf(length));
        if (length == 0) {
            inputField.setPadding(inputPadding, inputPadding, inputPadding, inputPadding);
            limitLayout.setVisibility(View.GONE);
            countLabel.setTextColor(getResources().getColor(R.color.weike_text_weak));
            sendButton.setEnabled(false);
        } else if (length > 1000) {
            countLabel.setTextColor(getResources().getColor(R.color.weike_main_price));
            sendButton.setEnabled(false);
            if (limitLayout.getVisibility() == View.GONE) {
                limitLayout.setVisibility(View.VISIBLE);
                inputField.setPadding(inputPadding, inputPadding, inputPadding, inputPadding);
            }
        } else {
            countLabel.setTextColor(getResources().getColor(R.color.weike_text_weak));
            if (!sendButton.isEnabled()) {
                sendButton.setEnabled(true);
            }
            if (limitLayout.getVisibility() == View.GONE) {
                limitLayout.setVisibility(View.VISIBLE);
                inputField.setPadding(inputPadding, inputPadding, inputPadding, inputPadding);
            }
        }
    }

    private void sendTextMessage() {
        // Validation uses the trimmed text while the counter used the raw length. So "   " enables
        // send (count 3) but is rejected here with the empty-text warning.
        String text = inputField.getText().toString().trim();
        if (TextUtils.isEmpty(text)) {
            ToastUtil.showWarning(getContext(), getString(R.string.text_cannot_be_empty));
            return;
        }
        if (text.length() > 1000) {
            ToastUtil.showWarning(getContext(), getString(R.string.comment_should_be_less_than_1000));
            return;
        }
        IMMessage txtMsg = MessageFactory.createTextMessage(text);
        DiscussMsg replyMsg = ((TeacherInputFragment) getParentFragment()).getReplyTarget();
        // 0 stands for "no reply" here; otherwise the target message's id is carried along.
        txtMsg.setReplyMsgId(replyMsg == null ? 0 : replyMsg.getId());
        if (replyMsg != null) {
            // Reply preview is nickname, a full-width colon, then the content. postTextToServer
            // sends this meta string as the "reply" part.
            txtMsg.getMeta().setReply(replyMsg.getAccount().getNickname() + "：" + replyMsg.getContent());
        }
        txtMsg.setLecture_id(lectureId);
        // The same string feeds both the message timestamp and the "ts" form part, so local and
        // uploaded copies carry one time value.
        String iso8601 = ServerTime.formatServerTime();
        txtMsg.setTimestamp(Double.parseDouble(iso8601));
        // Cleared before the network call, so the counter drops to 0 and send is disabled while
        // the request is in flight.
        inputField.setText("");
        dispatchMessage(txtMsg, replyMsg != null, iso8601, false);
    }

    /**
     * Public so callers can resend. With isRetry true the pending event is skipped, so the message
     * is not announced twice, and the caller must pass the original iso8601 string.
     */
    public void dispatchMessage(IMMessage message, boolean hasReply, String iso8601, boolean isRetry) {
        if (!isRetry) {
            notifyMessagePending(message);
        }
        postTextToServer(message, hasReply, iso8601);
    }

    /**
     * Every field is a separate multipart/form-data part keyed by name. "reply" is added only when
     * hasReply is true, which relies on the meta reply having been set in sendTextMessage.
     */
    private void postTextToServer(IMMessage message, boolean hasReply, String iso8601) {
        HashMap<String, RequestBody> bodyMap = new HashMap<>();
        bodyMap.put("id", RequestBody.create(MediaType.parse("multipart/form-data"), String.valueOf(lectureId)));
        bodyMap.put("type", RequestBody.create(MediaType.parse("multipart/form-data"), "text"));
        bodyMap.put("content", RequestBody.create(MediaType.parse("multipart/form-data"), message.getContent().toString()));
        bodyMap.put("status", RequestBody.create(MediaType.parse("multipart/form-data"), "send"));
        bodyMap.put("ts", RequestBody.create(MediaType.parse("multipart/form-data"), iso8601));
        if (hasReply) {
            bodyMap.put("reply", RequestBody.create(MediaType.parse("multipart/form-data"), message.getMeta().getReply()));
        }
        ApiService.getInstance().sendMessage(lectureId, bodyMap)
                .subscribe(new ToastDialogObserver<SendMessageModel>(getContext(), true) {
                    @Override
                    protected void onFailure(ApiException e) {
                        notifyMessageFailed(message);
                    }

                    @Override
                    protected void onResult(SendMessageModel data) {
                        // Prefers the server's copy of the message, giving it the local lecture
                        // id, and falls back to the locally built message when the response has
                        // none.
                        IMMessage msgcallback = data.getMessage();
                        if (msgcallback != null) {
                            msgcallback.setLecture_id(message.getLecture_id());
                        } else {
                            msgcallback = message;
                        }
                        // Order on success: record the lecture event, post the status-258 update
                        // with tag 35, then post the tag-6 event.
                        LectureEventReporter.reportLecture(lectureId, "text");
                        notifyMessageSucceeded(msgcallback);
                        notifyMessageSent();
                    }
                });
    }

    /**
     * Carries only the lecture id and an explicit null under "danmaku".
     */
    private void notifyMessageSent() {
        Bundle bundle = new Bundle();
        bundle.putInt("lecture_id", lectureId);
        bundle.putString("danmaku", null);
        org.greenrobot.eventbus.EventBus.getDefault().post(new TaggedValueBox(6, bundle));
    }

    /**
     * 10dp converted to pixels once at construction; it is used only by updateCountDisplay.
     */
    private int inputPadding = ScreenUtil.dp2px(10.0F);

    /**
     * Serializes the whole message to JSON under the key "meassge" with tag 33. The failure and
     * success events reuse the same key.
     */
    private void notifyMessagePending(IMMessage message) {
        Bundle bundle = new Bundle();
        bundle.putInt("lecture_id", lectureId);
        bundle.putString("meassge", GsonKit.objectToJson(message));
        org.greenrobot.eventbus.EventBus.getDefault().post(new TaggedValueBox(33, bundle));
    }

    private void notifyMessageFailed(IMMessage message) {
        // Mutates the caller's message before serializing; failure and success both post tag 35
        // and differ only in this status value (259 vs 258).
        message.setMsgStatus(259);
        Bundle bd = new Bundle();
        bd.putInt("lecture_id", lectureId);
        bd.putString("meassge", GsonKit.objectToJson(message));
        org.greenrobot.eventbus.EventBus.getDefault().post(new TaggedValueBox(35, bd));
    }

    private void notifyMessageSucceeded(IMMessage message) {
        message.setMsgStatus(258);
        Bundle bd = new Bundle();
        bd.putInt("lecture_id", lectureId);
        bd.putString("meassge", GsonKit.objectToJson(message));
        org.greenrobot.eventbus.EventBus.getDefault().post(new TaggedValueBox(35, bd));
    }

    /**
     * Holds the wall-clock millis of the last broadcast; starting at 0 makes the first keystroke
     * always fire.
     */
    private long lastSpamCheckTime = 0;

    private void reportTyping() {
        // Throttles to at most one broadcast per 5000 ms. For example, edits at t=0s, 3s and 6s
        // fire at 0s and 6s only. The call sends an empty parameter map, and both result callbacks
        // do nothing.
        if (System.currentTimeMillis() - lastSpamCheckTime > 5 * 1000) {
            lastSpamCheckTime = System.currentTimeMillis();
            HashMap<String, Object> params = new HashMap<>();
            ApiService.getInstance().broadcast(lectureId, params)
                    .subscribe(new ToastDialogObserver<Object>(getContext(), false) {
                        @Override
                        protected void onResult(Object data) {

                        }

                        @Override
                        protected void onFailure(ApiException e) {

                        }
                    });
        }
    }

    /**
     * Despite the name, this only hides the soft keyboard; it does not call sendTextMessage.
     */
    public void sendFromButton() {
        hideKeyboard(inputField);
    }
}
