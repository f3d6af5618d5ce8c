/*
 * Shows the environment dialog filled with EnvironmentUtil's current values. On confirm it writes
 * the chosen type, port and url to PreferenceHelper, then dismisses; cancel dismisses without
 * writing anything. Callers create it with newInstance and open it with show, which hands off to
 * BaseDialogFragment.showDialog.
 */
package com.calvonia.settings.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.calvonia.R;
import com.calvonia.base.fragment.BaseDialogFragment;
import com.calvonia.base.util.EnvironmentUtil;
import com.calvonia.config.preference.PreferenceHelper;
import com.util.toast.ToastUtil;

/**
 * Developer panel dialog that picks the server environment (release or debug) and the debug
 * network port and base url, stored where EnvironmentUtil reads them. ApiConfig reads them once
 * per process, so the choice applies after the app restarts.
 */
public class SwitchEnvironmentFragment extends BaseDialogFragment {

    public static SwitchEnvironmentFragment newInstance() {
        return new SwitchEnvironmentFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle must run here, before the dialog is built, or the no-title style and
        // transparent theme do not take effect.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.transparent_dialog_fragment_style);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_switch_environment, container, false);

        RadioGroup group = v.findViewById(R.id.rg_environment);
        // Preselects the button for the stored environment, so confirming without a change writes
        // the same type back.
        group.check(EnvironmentUtil.isDebugEnvironment() ? R.id.rb_environment_debug : R.id.rb_environment_release);

        EditText networkPort = v.findViewById(R.id.et_environment_network_port);
        // Prefilling the stored values means an untouched confirm saves them again unchanged,
        // apart from trimming.
        networkPort.setText(EnvironmentUtil.getNetworkPort());
        EditText urlPort = v.findViewById(R.id.et_environment_url_port);
        urlPort.setText(EnvironmentUtil.getUrlPort());

        v.findViewById(R.id.tv_environment_cancel).setOnClickListener(view -> dismiss());
        v.findViewById(R.id.tv_environment_confirm).setOnClickListener(view -> {
            // 1 is release and 2 debug, the values EnvironmentUtil.isDebugEnvironment checks.
            int type = group.getCheckedRadioButtonId() == R.id.rb_environment_debug ? 2 : 1;
            PreferenceHelper.putInt("key_environment_type", type);
            // trim drops stray spaces. An emptied field is still saved, as an empty string, rather
            // than skipped.
            PreferenceHelper.putString("key_environment_network_port", networkPort.getText().toString().trim());
            PreferenceHelper.putString("key_environment_url_port", urlPort.getText().toString().trim());
            // The toast tells the user a restart is needed before the new values are used.
            ToastUtil.showSuccess(view.getContext(), getString(R.string.environment_switch_restart));
            dismiss();
        });
        return v;
    }

    public void show(FragmentManager fragmentManager) {
        showDialog(fragmentManager);
    }
}
