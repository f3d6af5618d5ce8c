/*
 * Shows download progress for an upgrade and switches its right button between hide and retry by
 * state. The owner drives it through updateProgress, showPreparing, showPaused and showError,
 * which set the texts, button visibility and the isHideAction flag; onClick reads that flag and
 * reports taps to the ProgressActionListener given through setListener. The view fields are
 * assigned in onCreateView, so these methods must only be called after the view exists.
 */
package com.calvonia.upgrade.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.calvonia.R;
import com.calvonia.base.fragment.BaseDialogFragment;

/**
 * 版本升级进度界面
 */

public class UpgradeProgressFragment extends BaseDialogFragment implements View.OnClickListener {

    private boolean isForceUpgrade = false;
    private TextView progressText;
    private TextView errorText;
    private ProgressBar progressBar;
    private TextView leftButton;
    private TextView rightButton;

    private ProgressActionListener actionListener;
    private int max;
    private int progress;
    /**
     * True sends a right-button tap to onHide, false to onRetry; it starts true, showPreparing
     * sets it true, and showError and showPaused set it false.
     */
    private boolean isHideAction = true;

    public static UpgradeProgressFragment newInstance(boolean isForce) {
        Bundle args = new Bundle();
        args.putBoolean("isForceUpgrade", isForce);

        UpgradeProgressFragment fragment = new UpgradeProgressFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setCancelable(false);
        setStyle(1, R.style.transparent_dialog_fragment_style);

        isForceUpgrade = getArguments().getBoolean("isForceUpgrade");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_upgrade_progress, container, false);

        ImageView imageView = v.findViewById(R.id.progress_head);
        Glide.with(this).asBitmap().load(R.drawable.bg_upgrade_head).into(imageView);

        progressBar = v.findViewById(R.id.progress_bar);

        errorText = v.findViewById(R.id.progress_error);

        progressText = v.findViewById(R.id.progress_text);

        leftButton = v.findViewById(R.id.progress_left);
        leftButton.setOnClickListener(this);

        rightButton = v.findViewById(R.id.progress_right);
        rightButton.setOnClickListener(this);

        // Starts with the bar invisible but keeping its space, no error text and no left button;
        // the right button keeps its text from the layout.
        hideProgressBar();
        errorText.setVisibility(View.GONE);
        leftButton.setVisibility(View.GONE);

        return v;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.progress_left:
                // With no listener set, taps are ignored.
                if (actionListener == null) return;
                actionListener.onCancel();
                break;

            case R.id.progress_right:
                if (actionListener == null) return;

                if (isHideAction) actionListener.onHide();
                else actionListener.onRetry();
                break;
        }
    }

    /**
     * Leaves the buttons and isHideAction untouched, so after showError or showPaused the right
     * button still reads retry until showPreparing resets it.
     */
    public void updateProgress(int cur, int total) {
        this.progress = cur;
        this.max = total;

        showProgressBar();
        progressBar.setMax(total);
        progressBar.setProgress(cur);

        // Integer percent, e.g. 512 of 2048 gives 25; a total of 0 throws ArithmeticException, and
        // since cur * 100 is int arithmetic it overflows once cur exceeds 21,474,836.
        int percent = cur * 100 / total;
        progressText.setText(String.format(getString(R.string.progress_message), percent));
    }

    public void showError(String error) {
        progressText.setText(getString(R.string.progress_download_fail));
        showProgressBar();

        isHideAction = false;
        errorText.setVisibility(View.VISIBLE);
        errorText.setText(error);

        // For a forced upgrade the left button stays hidden, so retry is the only action offered.
        leftButton.setVisibility(isForceUpgrade ? View.GONE : View.VISIBLE);
        rightButton.setText(R.string.progress_retry_btn);
    }

    public void showPaused() {
        progressText.setText(getString(R.string.progress_download_pause));
        showProgressBar();

        isHideAction = false;
        errorText.setVisibility(View.GONE);

        leftButton.setVisibility(isForceUpgrade ? View.GONE : View.VISIBLE);
        rightButton.setText(R.string.progress_retry_btn);
    }

    public void showPreparing() {
        progressText.setText(getString(R.string.progress_download_prepare));
        showProgressBar();

        isHideAction = true;
        errorText.setVisibility(View.GONE);

        leftButton.setVisibility(View.GONE);
        rightButton.setText(getString(R.string.progress_hide_btn));
    }

    public void showProgressBar() {
        // Visibility changes only when needed; before onCreateView the bar is null and the call
        // does nothing.
        if (progressBar != null && progressBar.getVisibility() != View.VISIBLE) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    public void hideProgressBar() {
        if (progressBar != null && progressBar.getVisibility() != View.INVISIBLE) {
            progressBar.setVisibility(View.INVISIBLE);
        }
    }

    public void setListener(ProgressActionListener listener) {
        this.actionListener = listener;
    }

    /**
     * Receives the button taps: onCancel from the left button, and onHide or onRetry from the
     * right button depending on isHideAction.
     */
    public interface ProgressActionListener {

        void onHide();

        void onCancel();

        void onRetry();
    }
}
