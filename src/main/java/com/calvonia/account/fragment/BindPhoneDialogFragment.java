package com.calvonia.account.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calvonia.R;
import com.calvonia.account.activity.BindPhoneActivity;
import com.calvonia.base.fragment.BaseDialogFragment;

/**
 * Asks an account without a verified phone number to bind one before going on, and opens
 * BindPhoneActivity. This one cannot be dismissed by the user: the host closes it once the
 * account reports a validated phone.
 */
public class BindPhoneDialogFragment extends BaseDialogFragment {

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(isUserCancelable());
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.transparent_dialog_fragment_style);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_fragment_bind_phone, container, false);

        TextView cancel = v.findViewById(R.id.tv_bind_phone_cancel);
        // Only a cancelable dialog offers a way out other than binding.
        cancel.setVisibility(isUserCancelable() ? View.VISIBLE : View.GONE);
        cancel.setOnClickListener(view -> dismiss());

        TextView go = v.findViewById(R.id.tv_bind_phone_go);
        go.setOnClickListener(view -> {
            if (isUserCancelable()) {
                dismiss();
            }
            BindPhoneActivity.startActivity(view.getContext());
        });
        return v;
    }

    /**
     * Shows the dialog of a fragment that is already added again, e.g. after it was hidden.
     */
    public void show() {
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.show();
        }
    }

    protected boolean isUserCancelable() {
        return false;
    }
}
