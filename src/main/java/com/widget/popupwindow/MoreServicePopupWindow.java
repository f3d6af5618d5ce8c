/*
 * Shows a focusable popup menu with up to three actions: synthetic audio, invite guest and push
 * lecture. Each is hidden unless its constructor flag is true. A tap first dismisses the popup and
 * then calls the matching listener method if a listener is set. The listener can be set any time
 * before the tap, because the click handlers read the field only when clicked.
 */
package com.widget.popupwindow;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.calvonia.uikit.R;

/**
 * 更多服务弹窗
 */

public class MoreServicePopupWindow extends PopupWindow {

    private Context context;
    /**
     * May stay null, in which case a tap only dismisses the popup.
     */
    private MoreServiceListener listener;

    public MoreServicePopupWindow(Context context, boolean canInviteGuest,
                                  boolean canPushSpeakerFlow, boolean canSyntheticAudio) {
        super(context);
        this.context = context;
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setBackgroundDrawable(context.getResources().getDrawable(R.color.transparent));
        setOutsideTouchable(true);
        // Focusable, so the popup takes input focus and the back key dismisses it.
        setFocusable(true);
        setupItems(canInviteGuest, canPushSpeakerFlow, canSyntheticAudio);
    }

    private void setupItems(boolean canInviteGuest, boolean canPushSpeakerFlow,
                            boolean canSyntheticAudio) {
        View view = View.inflate(context, R.layout.popupwindow_more_service, null);
        // measure(0, 0) passes UNSPECIFIED specs, giving the content's unconstrained size before
        // it is attached.
        view.measure(0, 0);
        View syntheticAudioView = view.findViewById(R.id.tv_synthetic_audio);
        View inviteGuestView = view.findViewById(R.id.tv_invite_guest);
        View pushLectureView = view.findViewById(R.id.tv_push_lecture);

        if (canSyntheticAudio) {
            syntheticAudioView.setVisibility(View.VISIBLE);
        } else {
            syntheticAudioView.setVisibility(View.GONE);
        }
        // Click handlers are attached even to hidden items, but a GONE view receives no taps, so
        // only visible actions fire.
        syntheticAudioView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (listener != null)
                    listener.onSyntheticAudioClick();
            }
        });
        if (canInviteGuest) {
            inviteGuestView.setVisibility(View.VISIBLE);
        } else {
            inviteGuestView.setVisibility(View.GONE);
        }
        inviteGuestView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (listener != null)
                    listener.onInviteGuestClick();
            }
        });
        if (canPushSpeakerFlow) {
            pushLectureView.setVisibility(View.VISIBLE);
        } else {
            pushLectureView.setVisibility(View.GONE);
        }

        pushLectureView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (listener != null)
                    listener.onPushLectureClick();
            }
        });

        setContentView(view);
    }

    public void setListener(MoreServiceListener listener) {
        this.listener = listener;
    }

    /**
     * Each callback arrives after dismiss() has already been called, one call per tap.
     */
    public interface MoreServiceListener {
        void onInviteGuestClick();

        void onPushLectureClick();

        void onSyntheticAudioClick();
    }

}
