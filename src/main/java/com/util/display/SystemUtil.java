/*
 * Looks up the current process name through ActivityManager, and vibrates the device for a given
 * time using the API that the running Android version supports.
 */
package com.util.display;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.TextUtils;

public class SystemUtil {

	public static final String getProcessName(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		String currentProcName = null;
		// 循环直到取到当前进程名
		do {
			// Scans the running processes for this process's pid. If none matches, it sleeps 100
			// ms and scans again, so the method returns only once a non-empty name appears.
			for (ActivityManager.RunningAppProcessInfo procInfo : am.getRunningAppProcesses()) {
				if (procInfo.pid == android.os.Process.myPid()) {
					currentProcName = procInfo.processName;
					break;
				}
			}
			if (TextUtils.isEmpty(currentProcName)) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		} while (TextUtils.isEmpty(currentProcName));
		return currentProcName;
	}



	/**
	 * 震动
	 * @param millis 震动时长
	 */
	public static void vibrateFor(Context context, int millis) {
		// API 26+ needs a VibrationEffect.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(
					VibrationEffect.createOneShot(millis, VibrationEffect.DEFAULT_AMPLITUDE));
		} else {
			((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(millis);
		}
	}
}
