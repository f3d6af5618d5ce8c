/*
 * Stores playback progress and durations in AccountPrefs, keyed per account and per item. Each key
 * joins the account id (or "0" with no account), a type infix and a lecture id, message id or
 * audio URL, then goes through StringEncoder.encode. saveLastTime, saveProgressFromPlayer and
 * saveDuration read the current item from BgPlayerHelper and route the value to the URL-keyed or
 * message/lecture-keyed setters. The getters return -1 when the input is invalid, the encoded key
 * is empty or nothing was stored.
 */
package com.calvonia.base.util;

import android.text.TextUtils;

import com.calvonia.AppCache;
import com.calvonia.config.preference.AccountPrefs;
import com.calvonia.player.BgPlayerHelper;
import com.calvonia.player.model.BgPlayerAudio;
import com.util.log.LogUtil;
import com.util.string.StringEncoder;

import java.util.List;

/**
 * The type Audio util.
 */
public class AudioUtil {

    private static String TAG = "AudioUtil";

    /**
     * Raw key for a lecture's stored value: account id 42 and lecture 7 give "42_LectureId_7", and
     * with no account the prefix is "0", so different accounts never share an entry.
     */
    private static String lectureKey(int lectureId) {
        return (AppCache.getAccount() == null ? "0" : AppCache.getAccount().getId()) + "_LectureId_" + lectureId;
    }

    private static String audioUrlKey(String audioUrl) {
        return (AppCache.getAccount() == null ? "0" : AppCache.getAccount().getId()) + "_AudioUrl_" + audioUrl;
    }

    private static String messageKey(int messageId) {
        return (AppCache.getAccount() == null ? "0" : AppCache.getAccount().getId()) + "_MessageId_" + messageId;
    }

    /**
     * A distinct "_Duration_" infix keeps a URL's duration apart from its progress entry.
     */
    private static String audioDurationKey(String audioUrl) {
        return (AppCache.getAccount() == null ? "0" : AppCache.getAccount().getId()) + "_AudioUrl_Duration_" + audioUrl;
    }

    /**
     * Message durations likewise use their own infix, separate from messageKey.
     */
    private static String messageDurationKey(int messageId) {
        return (AppCache.getAccount() == null ? "0" : AppCache.getAccount().getId()) + "_MessageId_Duration_" + messageId;
    }

    /**
     * Set lecture progress.
     *
     * @param lectureId the lecture id
     * @param progress  the progress
     */
    public static void setLectureProgress(int lectureId, int progress) {
        // Only the id is checked; -1 means no lecture and is ignored, while the progress value is
        // stored as given, including -1.
        if (lectureId == -1) {
            return;
        }
        // The encoded string, not the raw key, is the preference key; an empty encoding writes
        // nothing.
        String md5 = StringEncoder.encode(lectureKey(lectureId));
        if (TextUtils.isEmpty(md5)) {
            return;
        }
        AccountPrefs.putInt(md5, progress);
    }

    /**
     * Gets lecture progress.
     *
     * @param lectureId the lecture id
     * @return the lecture progress
     */
    public static int getLectureProgress(int lectureId) {
        if (lectureId == -1) {
            return -1;
        }
        String md5 = StringEncoder.encode(lectureKey(lectureId));
        if (TextUtils.isEmpty(md5)) {
            return -1;
        }
        // -1 is the default, so a lecture never saved reads the same as one cleared by storing -1.
        return AccountPrefs.getInt(md5, -1);
    }

    /**
     * Set audio progress.
     *
     * @param audioUrl the audio url
     * @param progress the progress
     */
    public static void setAudioProgress(String audioUrl, int progress) {
        if (TextUtils.isEmpty(audioUrl)) {
            return;
        }
        String md5 = StringEncoder.encode(audioUrlKey(audioUrl));
        if (TextUtils.isEmpty(md5)) {
            return;
        }
        AccountPrefs.putInt(md5, progress);
    }

    /**
     * Gets audio progress.
     *
     * @param audioUrl the audio url
     * @return the audio progress
     */
    public static int getAudioProgress(String audioUrl) {
        if (TextUtils.isEmpty(audioUrl)) {
            return -1;
        }
        String md5 = StringEncoder.encode(audioUrlKey(audioUrl));
        if (TextUtils.isEmpty(md5)) {
            return -1;
        }
        return AccountPrefs.getInt(md5, -1);
    }

    /**
     * Set message progress.
     *
     * @param messageId the message id
     * @param progress  the progress
     */
    public static void setMessageProgress(int messageId, int progress) {
        if (messageId == -1) {
            return;
        }
        String md5 = StringEncoder.encode(messageKey(messageId));
        if (TextUtils.isEmpty(md5)) {
            return;
        }
        AccountPrefs.putInt(md5, progress);
    }

    /**
     * Gets message progress.
     *
     * @param messageId the message id
     * @return the message progress
     */
    public static int getMessageProgress(int messageId) {
        if (messageId == -1) {
            return -1;
        }
        String md5 = StringEncoder.encode(messageKey(messageId));
        if (TextUtils.isEmpty(md5)) {
            return -1;
        }
        return AccountPrefs.getInt(md5, -1);
    }

    /**
     * Save last time
     *
     * @param lastTime the progress
     */
    public static void saveLastTime(long lastTime) {
        LogUtil.info(TAG, "- lastTime =" + lastTime);
        // Position updates from here never count as completion, so the lecture keeps its recorded
        // message id.
        saveProgressFromPlayer(lastTime, false);
    }

    /**
     * A current BgPlayerAudio takes precedence and keys by its URL; otherwise message id -1000
     * keys by the player's current URL, and any other message id stores the position under that
     * message while the lecture records which message it reached.
     */
    public static void saveProgressFromPlayer(long lastTime, boolean completion) {
        if (BgPlayerHelper.getInstance().getCurrentAudio() == null) {
            int lectureId = BgPlayerHelper.getInstance().getCurrentLectureId();
            int messageId = BgPlayerHelper.getInstance().getCurrentMessageId();
            if (messageId == -1000) {
                setAudioProgress(BgPlayerHelper.getInstance().getCurrentUrl(), (int) lastTime);
            } else {
                // On completion the lecture entry is set to -1, which getLectureProgress cannot
                // tell apart from no entry, but the message position is still written below.
                if (completion) {
                    setLectureProgress(lectureId, -1);//播放完成后清空进度
                } else {
                    // Lecture progress holds a message id, not a position: lecture 7 playing
                    // message 12 at position 3000 stores 12 for the lecture and 3000 for message
                    // 12.
                    setLectureProgress(lectureId, messageId);
                }
                // The long position is narrowed to int before storing.
                setMessageProgress(messageId, (int) lastTime);
            }
        } else {
            setAudioProgress(BgPlayerHelper.getInstance().getCurrentAudio().getUrl(), (int) lastTime);
        }
    }

    /**
     * Get duration
     *
     * @param audioUrl the audio url
     * @return the int
     */
    public static int getAudioDuration(String audioUrl) {
        if (TextUtils.isEmpty(audioUrl)) {
            return -1;
        }
        String md5 = StringEncoder.encode(audioDurationKey(audioUrl));
        if (TextUtils.isEmpty(md5)) {
            return -1;
        }
        return AccountPrefs.getInt(md5, -1);
    }

    /**
     * Save duration
     *
     * @param duration the duration
     */
    public static void saveDuration(long duration) {
        LogUtil.info(TAG, "duration/" + duration);
        // Same routing as saveProgressFromPlayer, but only a duration is written and no lecture
        // entry is touched.
        if (BgPlayerHelper.getInstance().getCurrentAudio() == null) {
            int messageId = BgPlayerHelper.getInstance().getCurrentMessageId();
            if (messageId == -1000) {
                setAudioDuration(BgPlayerHelper.getInstance().getCurrentUrl(), (int) duration);
            } else {
                setMessageDuration(messageId, (int) duration);
            }
        } else {
            setAudioDuration(BgPlayerHelper.getInstance().getCurrentAudio().getUrl(), (int) duration);
        }
    }

    /**
     * Mirrors getMessageProgress against the duration key, returning -1 for id -1, an empty
     * encoding or no stored value.
     */
    public static int getMessageDuration(int messageId) {
        if (messageId == -1) {
            return -1;
        }
        String md5 = StringEncoder.encode(messageDurationKey(messageId));
        if (TextUtils.isEmpty(md5)) {
            return -1;
        }
        return AccountPrefs.getInt(md5, -1);
    }

    /**
     * Save message duration
     *
     * @param messageId the message id
     * @param duration  the duration
     */
    public static void setMessageDuration(int messageId, int duration) {
        // Logging happens before validation, so ignored calls with id -1 are still logged.
        LogUtil.info(TAG, messageId + "/messageId/" + duration);
        if (messageId == -1) {
            return;
        }
        String md5 = StringEncoder.encode(messageDurationKey(messageId));
        if (TextUtils.isEmpty(md5)) {
            return;
        }
        AccountPrefs.putInt(md5, duration);
    }

    /**
     * Save audio duration
     *
     * @param audioUrl the audio url
     * @param duration the duration
     */
    public static void setAudioDuration(String audioUrl, int duration) {
        LogUtil.info(TAG, audioUrl + "/audioUrl/" + duration);
        if (TextUtils.isEmpty(audioUrl)) {
            return;
        }
        String md5 = StringEncoder.encode(audioDurationKey(audioUrl));
        if (TextUtils.isEmpty(md5)) {
            return;
        }
        AccountPrefs.putInt(md5, duration);
    }

    /**
     * True only for a non-null, non-empty list.
     */
    public static boolean hasAudios(List<BgPlayerAudio> audios) {
        return audios != null && audios.size() > 0;
    }

    /**
     * True only when the audio exists and its URL is neither null nor empty.
     */
    public static boolean hasUrl(BgPlayerAudio audio) {
        return audio != null && !TextUtils.isEmpty(audio.getUrl());
    }

}
