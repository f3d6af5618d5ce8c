/*
 * Static helpers for formatting durations as two-digit minute and second text, checking runtime
 * permissions, and measuring media duration. Duration is read from a briefly created MediaPlayer
 * that is released afterwards. The duration readers fall back to fixed values (1 or 0) when the
 * file is missing or the player cannot be created.
 */
package com.calvonia.record.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.v4.content.ContextCompat;

import java.io.File;

public class MediaUtils {
    // 格式化分秒
    public static String formatMinutesSeconds(int seconds) {
        // Inputs above one hour are clamped to 3600, which gives 60分00秒; 125 gives 02分05秒.
        if (seconds > 3600) {
            seconds = 3600;
        }
        int m = seconds / 60;
        int s = seconds % 60;
        return padTwoDigits(m) + "分" + padTwoDigits(s) + "秒";
    }

    // 格式化钟表显示格式
    public static String formatClock(int seconds) {
        if (seconds > 3600) {
            seconds = 3600;
        }
        int m = seconds / 60;
        int s = seconds % 60;
        return padTwoDigits(m) + ":" + padTwoDigits(s);
    }

    /**
     * Only 0 to 9 get a leading zero; 60 stays 60, and negatives such as -5 stay unpadded.
     */
    private static String padTwoDigits(int n) {
        if (n < 0 || n > 9) {// 取值范围不在0 - 9之间时，不必添0
            return n + "";
        } else {
            return "0" + n;
        }
    }

    public static boolean hasPermissions(Context context, String... permissions) {
        for (String permission : permissions){
            // Stops at the first permission not granted; an empty list returns true.
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED){
                return false;
            }
        }
        return true;
    }

    public static int getDurationSeconds(Context context, String fileName) {
        try {
            MediaPlayer mp = null;
            File file = new File(fileName);
            if (file.exists()) {
                Uri uri = Uri.fromFile(file);
                // MediaPlayer.create returns null when the file cannot be opened, which falls
                // through to the default of 1.
                mp = MediaPlayer.create(context, uri);
            }
            if (mp != null) {
                // Integer division truncates: 1999 ms gives 1, and 500 ms gives 0, which is then
                // reported as 1.
                int time = mp.getDuration() / 1000;
                mp.release();
                return time == 0 ? 1 : time;// 少于 1秒的长度，显示为1
            }
        } catch (Exception e) {
            return 1;
        }

        return 1;
    }

    public static Long getDurationMillis(Context context, String fileName) {
        try {
            MediaPlayer mp = null;
            File file = new File(fileName);
            if (file.exists()) {
                Uri uri = Uri.fromFile(file);
                mp = MediaPlayer.create(context, uri);
            }
            if (mp != null) {
                // Milliseconds; a missing or unreadable file yields 0 instead of 1.
                Long duration = (long)mp.getDuration();
                mp.release();
                return duration;
            }
        } catch (Exception e) {
            return 0L;
        }

        return 0L;
    }

    public static double getDurationSecondsExact(Context context, String fileName) {
        try {
            MediaPlayer mp = null;
            File file = new File(fileName);
            if (file.exists()) {
                Uri uri = Uri.fromFile(file);
                mp = MediaPlayer.create(context, uri);
            }
            if (mp != null) {
                // Keeps the fraction: 1500 ms gives 1.5.
                double time = (double) mp.getDuration() / 1000;
                mp.release();
                return time == 0.0 ? 1 : time;// 时长为0时返回1
            }
        } catch (Exception e) {
            return 1;
        }

        return 1;
    }

    /**
     * Prepares synchronously and returns milliseconds. The defaultDuration is returned only when an
     * exception is thrown.
     */
    public static int getDurationOrDefault(String path, int defaultDuration) {
        MediaPlayer player = null;
        try {
            player = new MediaPlayer();
            player.setDataSource(path);
            // prepare() blocks the calling thread until the source is ready; the path may be a
            // local file or a URL that setDataSource accepts.
            player.prepare();
            int duration = player.getDuration();
            player.release();
            return duration;
        } catch (Exception e) {
            e.printStackTrace();
            if (player != null) {
                player.release();
            }
            return defaultDuration;
        }
    }
}
