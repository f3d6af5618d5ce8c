/*
 * A process-wide singleton that plays one audio source at a time through a MediaPlayer created
 * lazily, and reports events to registered listeners. play checks storage first. startPlayer
 * builds the player, its callbacks and the audio focus request on first use, then resets it and
 * prepares asynchronously. onPrepared seeks, starts playback and begins a 500 ms progress poll.
 * pause keeps the player and remembers its position, while stop, completion and errors all go
 * through release, which frees the player, gives up focus and clears the position. setCurrentKey
 * must be given a key equal to a listener's getKey before that listener hears anything.
 */
package com.calvonia.classroom.audio;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;

import com.calvonia.R;
import com.calvonia.WeikeApplicationLike;
import com.calvonia.config.constant.Constants;
import com.util.log.LogUtil;
import com.util.storage.StorageUtil;
import com.util.toast.ToastUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SimpleAudioPlayer {
    /**
     * Assigned only in getInstance and never cleared, so all callers share the same player,
     * listeners and key.
     */
    private static SimpleAudioPlayer instance;
    /**
     * Scanned from the end by every notifier; addListener does not check for duplicates.
     */
    private List<PlaybackListener> listeners = new ArrayList();
    /**
     * Starts as the empty string, so a listener with a non-empty key hears nothing until
     * setCurrentKey is called. It must never be set to null, because every notifier calls equals
     * on it.
     */
    private String currentKey = "";

    private MediaPlayer mediaPlayer;
    private AudioManager audioManager;
    /**
     * Handler() binds to the looper of the thread that first builds the singleton. Message 0
     * drives a polling loop that runs only while mediaPlayer exists and ends when pause or release
     * removes the pending messages.
     */
    private Handler progressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0) {
                if (mediaPlayer != null) {
                    // Both values are in milliseconds: 12 s into a 60 s clip, the listener gets
                    // 12000 and 60000.
                    long progress = (long) mediaPlayer.getCurrentPosition();
                    long max = (long) mediaPlayer.getDuration();
                    onProgress(progress, max);
                    LogUtil.debug("SimpleAudioManager", "progress = " + progress + " ,max = " + max);
                    // Each tick schedules the next one, so the chain continues until
                    // removeCallbacksAndMessages cancels it or the player is gone.
                    progressHandler.sendEmptyMessageDelayed(0, 500);
                }
            }
        }
    };
    /**
     * Ducking lowers the volume to 10%, a transient loss pauses and keeps the position, a full
     * loss stops and releases, and regaining focus restores full volume. Both volume changes apply
     * only while the player is playing.
     */
    private AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            LogUtil.debug("SimpleAudioManager", "focusChange = " + focusChange);
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                        mediaPlayer.setVolume(0.1F, 0.1F);
                    }
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    pause();
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    stop();
                    break;
                case AudioManager.AUDIOFOCUS_GAIN:
                    if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                        mediaPlayer.setVolume(1.0F, 1.0F);
                    }
                    break;
                default:
                    break;
            }

        }
    };
    /**
     * Set by each play call and read in onPrepared: true restarts from 0, false resumes from
     * savedPosition.
     */
    private boolean resetOnPrepare;
    /**
     * Milliseconds captured by pause and zeroed by release, so a resume works only after a pause
     * with no stop, completion or error in between.
     */
    private int savedPosition;

    private SimpleAudioPlayer() {
    }

    /**
     * Builds the instance lazily under the class lock; every later call returns the same object.
     */
    public static SimpleAudioPlayer getInstance() {
        if (instance == null) {
            synchronized (SimpleAudioPlayer.class) {
                if (instance == null) {
                    instance = new SimpleAudioPlayer();
                }
            }

        }
        return instance;
    }

    /**
     * With no duplicate check, a listener added twice needs two removeListener calls before it
     * stops being eligible.
     */
    public void addListener(PlaybackListener listener) {
        if (listeners != null) {
            listeners.add(listener);
        }
    }

    public void removeListener(PlaybackListener listener) {
        if (listeners != null && listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }

    public void setCurrentKey(String player_key) {
        currentKey = player_key;
    }

    /**
     * When storage is unavailable it shows a warning and returns false without touching the
     * player. Otherwise it returns true as soon as preparation begins, before any audio has
     * played.
     */
    public boolean play(@NonNull String key, boolean reset) {
        resetOnPrepare = reset;
        if (StorageUtil.isStorageAvailable()) {
            startPlayer(WeikeApplicationLike.getContext(), key);
            return true;
        } else {
            ToastUtil.showWarning(WeikeApplicationLike.getContext(), WeikeApplicationLike.getContext().getString(R.string.sdcard_not_exist_error));
            return false;
        }
    }

    private void startPlayer(Context context, @NonNull String key) {
        LogUtil.debug("SimpleAudioManager", "startGoPlay");
        // The player, focus request and callbacks are set up only when no player exists, so a
        // later call reuses the existing player and only resets it for the new source.
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            // Routes output to the speaker and asks for transient focus on the music stream before
            // any source is set.
            audioManager.setSpeakerphoneOn(true);
            audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);

            mediaPlayer.setLooping(false);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    LogUtil.verbose("SimpleAudioManager", "player:onPrepared");
                    // Listeners are told about preparation first, then the player is positioned
                    // and started. With reset false and savedPosition 0, playback starts from the
                    // beginning without a seek.
                    notifyPrepared();
                    if (mediaPlayer != null) {
                        LogUtil.verbose("SimpleAudioManager", "player:reset = " + resetOnPrepare);
                        if (resetOnPrepare) {
                            mediaPlayer.seekTo(0);
                        } else {
                            LogUtil.verbose("SimpleAudioManager", "player:curPositon = " + savedPosition);
                            if (savedPosition > 0) {
                                try {
                                    mediaPlayer.seekTo(savedPosition);
                                } catch (IllegalStateException e) {
                                    LogUtil.verbose("SimpleAudioManager", "player:IllegalStateException");
                                    // A failed seek is reported, but playback still starts below
                                    // from wherever the player happens to be.
                                    notifyError("seekTo error");
                                }
                            }
                        }
                        mediaPlayer.start();
                        // Starts the progress loop; pause and release both cancel it.
                        progressHandler.sendEmptyMessage(0);
                        LogUtil.verbose("SimpleAudioManager", "player:onStart = " + mediaPlayer.getDuration());
                        onDuration((long) mediaPlayer.getDuration());
                    }
                }
            });
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    LogUtil.verbose("SimpleAudioManager", "player:onCompletion");
                    // Release runs before the listener is notified, so a listener that calls play
                    // from onComplete gets a newly built player.
                    release();
                    notifyComplete();
                }
            });
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    //播放异常
                    LogUtil.verbose("SimpleAudioManager", "player:onError what = " + what + " ,extra = " + extra);
                    release();
                    notifyError("播放出错(code = " + what + " ,extra = " + extra + ")");
                    // Returning true marks the error as handled, so MediaPlayer does not also call
                    // the completion listener.
                    return true;
                }
            });
        }
        try {
            // reset returns the player to the idle state, so a new data source can be set even
            // when the player was used before.
            mediaPlayer.reset();
            LogUtil.verbose("SimpleAudioManager", "player:reset ok");
            // The key is parsed as a URI and the request carries the referer headers from
            // Constants.RequestHeaders.
            mediaPlayer.setDataSource(context, Uri.parse(key), Constants.RequestHeaders.getRefererHeaders());
            mediaPlayer.prepareAsync();
            LogUtil.verbose("SimpleAudioManager", "player:start ok---->" + key);
        } catch (IOException e) {
            LogUtil.wtf("SimpleAudioManager", "player:onError IOException\n" + e.toString());
            release();
            notifyError("IOException");
        } catch (SecurityException e) {
            LogUtil.wtf("SimpleAudioManager", "player:onError SecurityException\n" + e.toString());
            release();
            notifyError("读写权限未打开");
        } catch (IllegalArgumentException e) {
            LogUtil.wtf("SimpleAudioManager", "player:onError IllegalArgumentException\n" + e.toString());
            release();
            notifyError("IllegalArgumentException");
        } catch (IllegalStateException e) {
            LogUtil.wtf("SimpleAudioManager", "player:onError IllegalStateException\n" + e.toString());
            release();
            notifyError("IllegalStateException");
        } catch (Exception e) {
            LogUtil.wtf("SimpleAudioManager", "player:onError Exception\n" + e.toString());
            release();
            notifyError(e.toString());
        }

    }

    public void pause() {
        //暂停播放操作
        LogUtil.verbose("SimpleAudioManager", "player:pause");
        if (mediaPlayer != null) {
            mediaPlayer.pause();
            // The position is saved after pausing, so onPrepared can seek back to it when play is
            // later called with reset false.
            savedPosition = mediaPlayer.getCurrentPosition();
            LogUtil.verbose("SimpleAudioManager", "player:curPositon = " + savedPosition);

        }
        if (progressHandler != null) {
            progressHandler.removeCallbacksAndMessages(null);
        }
        // Listeners hear onPause even when no player exists, and they get the last saved position,
        // which is 0 after a release.
        onPause(savedPosition);
    }

    public void stop() {
        LogUtil.verbose("SimpleAudioManager", "player:stop");
        // The position is read before release, because release drops the player and zeroes
        // savedPosition.
        int position = 0;
        if (mediaPlayer != null) {
            position = mediaPlayer.getCurrentPosition();
        }
        release();
        onStop(position);
    }

    public boolean isPlaying() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            return true;
        }
        return false;
    }

    /**
     * Each step checks for null, so calling this with no player only removes pending progress
     * messages.
     */
    public void release() {
        //停止播放
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
        if (mediaPlayer != null) {
            mediaPlayer.seekTo(0);
            mediaPlayer.release();
            // A null player is what makes the next startPlayer call rebuild the callbacks and
            // request focus again.
            mediaPlayer = null;
            savedPosition = 0;
        }
        if (audioManager != null) {
            if (focusListener != null) {
                // Focus is given up on every release, so a paused player keeps focus while a
                // stopped or finished one does not.
                audioManager.abandonAudioFocus(focusListener);
            }
        }
        if (audioManager != null) {
            audioManager = null;
        }
        if (progressHandler != null) {
            progressHandler.removeCallbacksAndMessages(null);
        }
    }

    // Only the most recently added listener whose key matches the current key is notified.
    private void notifyPrepared() {
        if (listeners != null && listeners.size() > 0) {
            // A listener added later with the same key hides earlier ones; once it is removed, the
            // earlier listener receives events again.
            for (int i = listeners.size() - 1; i >= 0; i--) {
                if (currentKey.equals(listeners.get(i).getKey())) {
                    listeners.get(i).onPrepared();
                    break;
                }
            }
        }
    }

    private void onDuration(long duration) {
        // Uses the same newest-matching-listener delivery, here passing the duration in
        // milliseconds.
        if (listeners != null && listeners.size() > 0) {
            for (int i = listeners.size() - 1; i >= 0; i--) {
                if (currentKey.equals(listeners.get(i).getKey())) {
                    listeners.get(i).onDuration(duration);
                    break;
                }
            }
        }
    }

    private void onPause(int savedPosition) {
        if (listeners != null && listeners.size() > 0) {
            for (int i = listeners.size() - 1; i >= 0; i--) {
                if (currentKey.equals(listeners.get(i).getKey())) {
                    listeners.get(i).onPause(savedPosition);
                    break;
                }
            }
        }
    }

    private void onStop(int position) {
        if (listeners != null && listeners.size() > 0) {
            for (int i = listeners.size() - 1; i >= 0; i--) {
                if (currentKey.equals(listeners.get(i).getKey())) {
                    listeners.get(i).onStop(position);
                    break;
                }
            }
        }
    }

    private void notifyComplete() {
        if (listeners != null && listeners.size() > 0) {
            for (int i = listeners.size() - 1; i >= 0; i--) {
                if (currentKey.equals(listeners.get(i).getKey())) {
                    listeners.get(i).onComplete();
                    break;
                }
            }
        }
    }

    private void onProgress(long progress, long max) {
        if (listeners != null && listeners.size() > 0) {
            for (int i = listeners.size() - 1; i >= 0; i--) {
                if (currentKey.equals(listeners.get(i).getKey())) {
                    listeners.get(i).onProgress(progress, max);
                    break;
                }
            }
        }
    }

    private void notifyError(String cause) {
        if (listeners != null && listeners.size() > 0) {
            for (int i = listeners.size() - 1; i >= 0; i--) {
                if (currentKey.equals(listeners.get(i).getKey())) {
                    listeners.get(i).onError(cause);
                    break;
                }
            }
        }
    }


    /**
     * Each listener is matched by getKey against currentKey, and each event reaches at most one
     * listener.
     */
    public interface PlaybackListener {
        String getKey();

        void onPrepared();

        void onDuration(long duration);

        /**
         * savedPosition is the millisecond position at the time of the pause, or the last saved
         * value when no player exists.
         */
        void onPause(int savedPosition);

        /**
         * position is the millisecond position read just before release, or 0 when no player
         * existed.
         */
        void onStop(int position);

        void onComplete();

        void onError(String cause);

        /**
         * Called about every 500 ms while playing, with progress and max both in milliseconds.
         */
        void onProgress(long progress, long max);
    }


}
