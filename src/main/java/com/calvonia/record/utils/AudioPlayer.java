/*
 * Wraps one Android MediaPlayer to play a single audio URL at a time and report events to a
 * PlayerListener. A URL is rewritten through VideoCacheManager and prepared asynchronously. It is
 * started in onPrepared unless autoStart was cleared, and while it plays a 150 ms Rx interval
 * pushes progress to the listener on the main thread. The autoStart flag is shared between
 * onPrepared and onSeekComplete to decide whether playback should continue. release() nulls the
 * player and clears url, so the next play call builds a fresh player.
 */
package com.calvonia.record.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.text.TextUtils;

import com.calvonia.WeikeApplicationLike;

import io.reactivex.functions.Consumer;
import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class AudioPlayer implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener {

    private MediaPlayer player;
    private String url = "";
    private PlayerListener listener;
    /**
     * Cleared by play() and seekTo() to mean do not keep playing; whichever of onPrepared or
     * onSeekComplete then reads it as false sets it back to true.
     */
    private AtomicBoolean autoStart = new AtomicBoolean(true);
    /**
     * Consumed once by onPrepared, which seeks here after starting and then resets it to 0; 0
     * means no seek.
     */
    private int seekPosition = 0;

    private Disposable progressTimer;
    private AtomicBoolean progressEnabled = new AtomicBoolean(true); // 是否允许自身更新进度
    private CompositeDisposable disposables;

    public AudioPlayer() {
        ensurePlayer();
    }

    /**
     * The stored listener falls back to EmptyPlayerListener, but prepare receives the raw
     * argument, so looping is only configured when a listener was actually passed.
     */
    private void playInternal(String url, PlayerListener listener) {
        if (listener != null) {
            this.listener = listener;
        } else {
            this.listener = new EmptyPlayerListener();
        }
        setUrl(url);
        // 播放器已释放时重新创建
        if (player == null) {
            ensurePlayer();
        }
        prepare(url, listener);
    }

    /**
     * Prepares the URL without starting it: onPrepared sees autoStart false, resets it and returns
     * before start(), so the listener gets no onPrepared call.
     */
    public void play(String url, PlayerListener listener) {
        setAutoStart(false);
        playInternal(url, listener);
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart.set(autoStart);
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getPlayableUrl(Context context, String url) {
        return VideoCacheManager.getInstance().getProxyUrl(context, url);
    }

    /**
     * Same URL on a live player toggles between pause and resume; anything else switches tracks.
     * After release() the url is empty, so repeating a finished URL prepares it again. url must be
     * non-null because equals is called on it.
     */
    public void playOrToggle(String url, PlayerListener listener) {
        if (url.equals(getUrl()) && player != null) {
            if (listener != null) {
                this.listener = listener;
            } else {
                this.listener = new EmptyPlayerListener();
            }
            if (player.isPlaying()) {
                pause();
            } else {
                resume();
            }
        } else {
            // When a different URL is started mid-playback, the outgoing listener is told
            // onComplete before it is replaced.
            if (!isNotPlaying() && this.listener != null) {
                this.listener.onComplete();
            }

            playInternal(url, listener);
        }
    }

    public void setListener(PlayerListener listener) {
        if (listener != null) {
            this.listener = listener;
        }
    }

    public int getPosition() {
        return player != null ? player.getCurrentPosition() : 0;
    }

    public void seekTo(int position) {
        if (player != null) {
            if (!TextUtils.isEmpty(getUrl())) {
                // Playback is started so that the seek runs. autoStart records whether it was
                // already playing, and onSeekComplete pauses again when it was not. Example:
                // paused at 10 s, seekTo(30000) sets autoStart false, plays, seeks, and then
                // onSeekComplete pauses at 30 s.
                setAutoStart(!isNotPlaying());
                player.start();
                player.seekTo(position);
            }
        }
    }

    // start progress timer
    public void startProgressTimer() {
        if (player != null && player.isPlaying()) {
            // Fires immediately and then every 150 ms; ticks that arrive while paused or with
            // progressEnabled off are dropped rather than ending the timer.
            progressTimer = Flowable.interval(0L, 150L, TimeUnit.MILLISECONDS).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe((Consumer<Long>) t -> {
                if (player != null && player.isPlaying() && progressEnabled.get()) {
                    listener.onProgress(player.getCurrentPosition(), player.getDuration());
                }
            }, t -> {
                stopProgressTimer();
            });
            // Tracking it in the composite lets release() dispose it even when stopProgressTimer
            // is not called.
            addDisposable(progressTimer);
        }
    }

    public void stopProgressTimer() {
        if (progressTimer != null && !progressTimer.isDisposed()) {
            progressTimer.dispose();
            progressTimer = null;
        }
    }

    public void setProgressEnabled(boolean enabled) {
        progressEnabled.set(enabled);
    }

    public void pause() {
        if (player != null) {
            if (player.isPlaying()) {
                if (!TextUtils.isEmpty(getUrl())) {
                    stopProgressTimer();
                    player.pause();
                    listener.onPause();
                }
            }
        }
    }

    public void resume() {
        // Does nothing while playing or once release has emptied url. The timer is started after
        // start() because startProgressTimer requires isPlaying.
        if (isNotPlaying() && !TextUtils.isEmpty(getUrl())) {
            player.start();
            listener.onPlay();
            startProgressTimer();
        }
    }

    public boolean isNotPlaying() {
        return player == null || !player.isPlaying();
    }

    public void stop() {
        // Any exception thrown in the stop sequence is swallowed and followed by release().
        try {
            if (player != null) {
                stopProgressTimer();
                if (player.isPlaying()) {
                    player.stop();
                }
                listener.onStop();
                release();
            }
        } catch (Exception ignored) {
            release();
        }
    }
    
    private void ensurePlayer() {
        if (player == null) {
            player = new MediaPlayer();
            if (listener == null) {
                listener = new EmptyPlayerListener();
            }
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }
    }

    public void onHostPause() {
        pause();
    }

    public void onHostDestroy() {
        // Releases without notifying the listener, unlike stop().
        release();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (!autoStart.get()) {
            // 恢复自动播放开关，不播放
            setAutoStart(true);
            return;
        }
        mp.start();
        // The one-shot seek is applied only in the autoStart branch; when autoStart was false,
        // seekPosition is kept for the next prepare.
        if (seekPosition != 0) {
            mp.seekTo(seekPosition);
            seekPosition = 0;// 只seek一次，重置
        }
        player.setVolume(1.0F, 1.0F);
        startProgressTimer();
        listener.onPrepared(getUrl());
    }

    public void setSeekPosition(int position) {
        this.seekPosition = position;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true marks the error as handled, so MediaPlayer does not follow it with
        // onCompletion.
        release();
        listener.onError(new Throwable(String.format("what = %d extra = %d", what, extra)));
        return true;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // 监听器未处理完成事件时，释放播放器并通知完成
        if (!listener.onCompletionCheck(this)) {
            // Reached only when onCompletionCheck returned false, as EmptyPlayerListener does; a
            // listener returning true leaves the player, url and timer as they are.
            stopProgressTimer();
            release();
            listener.onComplete();
        }
    }

    // 增加订阅者
    private void addDisposable(Disposable disposable) {
        if (disposables == null) {
            disposables = new CompositeDisposable();
        }
        disposables.add(disposable);
    }

    // 清理订阅者列表
    private void clearDisposables() {
        if (disposables != null) {
            // clear() rather than dispose() keeps the composite usable, so timers started after a
            // release can still be added.
            disposables.clear();
        }
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        if (player != null) {
            // Reports the landed position at once, since the timer skips ticks while not playing.
            listener.onProgress(mp.getCurrentPosition(), mp.getDuration());
        }
        if (!autoStart.get()) {
            // 恢复自动播放开关，不播放
            setAutoStart(true);
            // onHostPause is pause(), which stops the timer and notifies onPause.
            onHostPause();
        }
    }

    private void release() {
        clearDisposables();
        // Emptying url makes pause, resume and seekTo no-ops and forces playOrToggle to prepare
        // again.
        url = "";
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void prepare(String url, PlayerListener listener) {
        String playUrl = getPlayableUrl(WeikeApplicationLike.getContext(), url);
        try {
            // Any exception here releases the player and is reported to the listener through onError.
            player.reset();
            player.setDataSource(playUrl);
            player.prepareAsync();
            player.setOnPreparedListener(this);
            player.setOnErrorListener(this);
            player.setOnCompletionListener(this);
            player.setOnSeekCompleteListener(this);
            if (listener != null) {
                player.setLooping(listener.isLooping());
            }
        } catch (Exception e) {
            e.printStackTrace();
            release();
            this.listener.onError(e);
        }
    }
}
