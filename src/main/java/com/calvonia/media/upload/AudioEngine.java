package com.calvonia.media.upload;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

/**
 * Plays one source for AudioPlayer through MediaPlayer. start(streamType) (re)starts the source
 * on that stream (0 = AudioManager.STREAM_VOICE_CALL for the earpiece, 3 = STREAM_MUSIC for the
 * speaker), which is how AudioPlayer switches the earpiece mode. Its UploadListener (AudioPlayer's
 * Callback) hears onCancel once the source is ready and playing, onProgress (ms) every 500 ms
 * while it plays, onSuccess when it played to its end and onError when it cannot play.
 */
public class AudioEngine {

    private static final long PROGRESS_INTERVAL = 500;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer player;
    private UploadListener listener;
    private String url;
    private boolean prepared;

    private final Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            if (player == null || !prepared || !player.isPlaying()) {
                return;
            }
            if (listener != null) {
                listener.onProgress(player.getCurrentPosition());
            }
            handler.postDelayed(this, PROGRESS_INTERVAL);
        }
    };

    public AudioEngine(Context context) {
        this.context = context;
    }

    /**
     * The source to play; id is the item's id (its message id), kept by the caller's item.
     */
    public void setSource(String url, int id) {
        this.url = url;
    }

    public void setListener(UploadListener listener) {
        this.listener = listener;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public int getCurrentPosition() {
        return player != null && prepared ? player.getCurrentPosition() : 0;
    }

    /**
     * Plays the source from its start on the given stream; a source already loaded is let go first.
     */
    public void start(int streamType) {
        releasePlayer();
        MediaPlayer mediaPlayer = new MediaPlayer();
        player = mediaPlayer;
        mediaPlayer.setAudioStreamType(streamType);
        mediaPlayer.setOnPreparedListener(mp -> {
            prepared = true;
            mp.start();
            if (listener != null) {
                listener.onCancel();
            }
            handler.post(progressTask);
        });
        mediaPlayer.setOnCompletionListener(mp -> {
            releasePlayer();
            if (listener != null) {
                listener.onSuccess();
            }
        });
        mediaPlayer.setOnErrorListener((mp, what, extra) -> {
            releasePlayer();
            if (listener != null) {
                listener.onError("play error " + what + "/" + extra);
            }
            return true;
        });
        try {
            mediaPlayer.setDataSource(context, Uri.parse(url));
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            releasePlayer();
            if (listener != null) {
                listener.onError(e.getMessage());
            }
        }
    }

    public void pause() {
        if (player != null && prepared && player.isPlaying()) {
            player.pause();
            handler.removeCallbacks(progressTask);
        }
    }

    public void seekTo(int position) {
        if (player != null && prepared) {
            player.seekTo(position);
        }
    }

    private void releasePlayer() {
        handler.removeCallbacks(progressTask);
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }
}
