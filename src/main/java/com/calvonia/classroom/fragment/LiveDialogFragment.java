/*
 * Shows a non-cancelable dialog around a live lecture. When the lecture is not live yet, it shows
 * a countdown panel that ticks each second until the start time, plus an optional alert toggle;
 * when it is live, it shows a panel for choosing or entering the lecture. Button clicks report
 * four flags to a DismissListener and then call invokeListener, so setListener must be called
 * before the dialog is used.
 */
package com.calvonia.classroom.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvonia.R;
import com.calvonia.base.fragment.BaseDialogFragment;

import java.util.Locale;

public class LiveDialogFragment extends BaseDialogFragment implements android.view.View.OnClickListener {

	/**
	 * Read from the "status" argument; picks which panel is shown and whether the countdown runs.
	 */
	private boolean isLive;
	private boolean isSubscribed;

	private LiveDialogFragment.DismissListener listener;
	/**
	 * Picks the label of the choose button and is passed on as scrollFirst.
	 */
	private boolean goFirst = false;

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_live_dialog, container, false);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		initViews(view);

		if (!isLive) {
			startCountdown();
		}
	}

	private RelativeLayout countdownPanel;
	private TextView countdownText;
	private TextView countdownTips;
	private Button selectAlertButton;
	private TextView okButton;

	private RelativeLayout choosePanel;
	private TextView chooseLiveView;
	private TextView enterLiveView;

	private void initViews(View view) {

		countdownPanel = view.findViewById(R.id.countdown_panel);
		countdownText = view.findViewById(R.id.countdown);
		countdownTips = view.findViewById(R.id.countdown_tips2);
		selectAlertButton = view.findViewById(R.id.select_alert);
		// If already subscribed, the tips and alert button are hidden. Otherwise the flip makes
		// the button start selected, so tapping ok without touching it reports that an alert is
		// wanted.
		if (isSubscribed) {// 已经设置提醒
			countdownTips.setVisibility(View.GONE);
			selectAlertButton.setVisibility(View.GONE);// 不显示设置提醒按钮
			selectAlertButton.setSelected(false);// 提醒状态不选中
		} else {
			countdownTips.setVisibility(View.VISIBLE);
			selectAlertButton.setVisibility(View.VISIBLE);// 显示设置提醒按钮
			isSubscribed = !isSubscribed;
			selectAlertButton.setSelected(isSubscribed);// 提醒状态选中
			selectAlertButton.setOnClickListener(this);
		}

		okButton = view.findViewById(R.id.ok);
		okButton.setOnClickListener(this);

		choosePanel = view.findViewById(R.id.choose_panel);

		chooseLiveView = view.findViewById(R.id.choose_live);
		chooseLiveView.setText(goFirst ? R.string.choose_live_first : R.string.choose_live_last);
		chooseLiveView.setOnClickListener(this);
		enterLiveView = view.findViewById(R.id.enter_live);
		enterLiveView.setOnClickListener(this);

		// Exactly one of the two panels is visible.
		countdownPanel.setVisibility(isLive ? View.GONE : View.VISIBLE);
		choosePanel.setVisibility(isLive ? View.VISIBLE : View.GONE);
	}

	private Handler handler;
	private Runnable countdownRunnable;

	private void startCountdown() {
		// The argument is in seconds as a double and is converted to milliseconds; for example,
		// 1.5 becomes 1500.
		long startTime = (long) (getArguments().getDouble("startTime") * 1000);
		handler = new Handler(Looper.myLooper());
		// Each tick recomputes the remaining seconds from the clock instead of counting down, so
		// late ticks do not drift. It reposts itself every 1000 ms until onDestroy removes it.
		countdownRunnable = new Runnable() {
			@Override
			public void run() {
				long diff = startTime - System.currentTimeMillis();
				diff /= 1000;
				countdownText.setText(formatCountdown(diff));
				handler.postDelayed(countdownRunnable, 1000);
			}
		};
		handler.post(countdownRunnable);
	}
	
	/**
	 * Example: 90061 s gives 1 day, 1 hour, 1 minute and 1 second, shown as "1天 01时 01分 01秒". Zero
	 * shows all zeros, and any negative value returns the fixed prompt instead.
	 */
	private String formatCountdown(long diff) {
		if (diff < 0) {
			return "赶紧进教室开始上课吧";
		}
		long days = ((diff / 3600) / 24);
		long hours = (diff / 3600) % 24;
		long minutes = (diff % 3600) / 60;
		long seconds = diff % 60;

		return String.format(Locale.CHINA, "%d天 %02d时 %02d分 %02d秒", days, hours, minutes, seconds);
	}

	public static LiveDialogFragment newInstance(boolean live, boolean goFirst, boolean isSubscribe, double startTime) {
		Bundle args = new Bundle();
		LiveDialogFragment fragment = new LiveDialogFragment();
		args.putBoolean("status", live);
		args.putBoolean("goFirst", goFirst);
		args.putBoolean("isSubscribed", isSubscribe);
		args.putDouble("startTime", startTime);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Back presses and outside taps do not close the dialog; only the buttons do.
		setCancelable(false);
		// Style 1 is DialogFragment.STYLE_NO_TITLE.
		setStyle(1, R.style.base_dialog_fragment_style);

		isLive = getArguments().getBoolean("status", false);
		goFirst = getArguments().getBoolean("goFirst",false);
		isSubscribed = getArguments().getBoolean("isSubscribed", false);

	}

	@Override
	public void onStart() {
		super.onStart();
	}

	
	@Override
	public void onClick(View v) {
		// Without a listener any click only calls invokeListener, and no flags are reported.
		if (listener == null) {
			invokeListener();
			return;
		}

		switch (v.getId()) {
		// Only flips the alert state; the dialog stays open.
		case R.id.select_alert:// 设置提醒按钮
			isSubscribed = !isSubscribed;
			selectAlertButton.setSelected(isSubscribed);
			break;

		case R.id.ok:
			// Reports the alert choice from the button's selected state, with enterLive true.
			listener.onDismiss(isLive, selectAlertButton.isSelected(), false, true);
			invokeListener();
			break;
		case R.id.choose_live:
			// Reports goFirst as scrollFirst, with enterLive false.
			listener.onDismiss(isLive, false, goFirst, false);
			invokeListener();
			break;
		case R.id.enter_live:
			listener.onDismiss(isLive, false, false, true);
			invokeListener();
			break;
		default:
			break;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops the self-reposting tick so it does not outlive the dialog.
		if (handler != null) {
			handler.removeCallbacks(countdownRunnable);
			handler = null;
		}
	}

	public interface DismissListener {
		void onDismiss(boolean isLive, boolean isSubscribe, boolean scrollFirst, boolean enterLive);
	}

	public void setListener(DismissListener listener) {
		this.listener = listener;
	}
}
