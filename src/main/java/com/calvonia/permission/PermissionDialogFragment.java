/*
 * Shows a non-cancelable dialog explaining why permissions are needed and forwards the button tap
 * to an OnAuthorizeListener. The factory methods store the permission array, plus an optional tip,
 * in the arguments bundle. onCreate reads the array back, and onCreateView builds the message from
 * the arguments. With the jump2setting flag set, the message lists readable names for the entries
 * in giveAuthorizationBySelf; otherwise a generic tip string is used. A supplied tip replaces
 * either message. The listener comes only through setListener after construction, because it is
 * not kept in the arguments.
 */
package com.calvonia.permission;

import android.Manifest;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calvonia.R;
import com.calvonia.base.fragment.BaseDialogFragment;

public class PermissionDialogFragment extends BaseDialogFragment {

    private String[] permissions;

    private OnAuthorizeListener listener;

    public static PermissionDialogFragment newInstanceWithTip(String[] permissions, String tip) {
        Bundle args = new Bundle();
        args.putStringArray("permissions", permissions);
        args.putString("tip", tip);
        PermissionDialogFragment fragment = new PermissionDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public static PermissionDialogFragment newInstance(String[] permissions) {
        Bundle args = new Bundle();
        args.putStringArray("permissions", permissions);
        PermissionDialogFragment fragment = new PermissionDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Not cancelable, so back and outside touches do nothing. Dismissing is left to whatever
        // the listener does, or to the button when there is no listener.
        setCancelable(false);
        setStyle(STYLE_NO_TITLE, R.style.transparent_dialog_fragment_style);
        permissions = getArguments().getStringArray("permissions");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_request_permissions_dialog, container, false);
        TextView permissionTips = view.findViewById(R.id.permission_tips);
        String content;
        String tip;
        if (getArguments().getBoolean("jump2setting")) {
            StringBuilder sb = new StringBuilder();
            // Each of the four known permissions adds a bullet line with its label, and any other
            // permission adds nothing. If every entry is unrecognized, the list passed into the
            // format string is empty.
            int permissionsCount = getArguments().getStringArray("giveAuthorizationBySelf").length;
            for (int i = 0; i < permissionsCount; i++) {
                String permission = getArguments().getStringArray("giveAuthorizationBySelf")[i];
                switch (permission) {
                    case Manifest.permission.CAMERA:
                        sb.append("\n\u00b7  相机");
                        break;
                    case Manifest.permission.RECORD_AUDIO:
                        sb.append("\n\u00b7  麦克风录制");
                        break;
                    case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                        sb.append("\n\u00b7  读写存储");
                        break;
                    case Manifest.permission.READ_PHONE_STATE:
                        sb.append("\n\u00b7  电话状态");
                        break;
                }
            }
            content = getString(R.string.request_permissions_self, sb.toString());
        } else {
            content = getString(R.string.request_permissions_tips);
        }
        // The default is used when there is no tip key or the key maps to null. So newInstance
        // always shows the computed text, while newInstanceWithTip shows its tip unless that tip
        // is null.
        tip = getArguments().getString("tip", content);
        permissionTips.setText(tip);
        view.findViewById(R.id.permission_authorization).setOnClickListener(v -> {
            if (listener != null) {
                // Passes the same jump2setting flag that chose the message; an absent flag reads
                // as false.
                listener.onAuthorize(getArguments().getBoolean("jump2setting", false));
            } else {
                // Recreated by the system without its listener: the button only closes the dialog.
                invokeListener();
            }
        });
        return view;
    }

    public void setListener(OnAuthorizeListener listener) {
        this.listener = listener;
    }

    /**
     * authorizeBySelf is true when the dialog was shown in jump2setting mode.
     */
    public interface OnAuthorizeListener {
        void onAuthorize(boolean authorizeBySelf);
    }
}
