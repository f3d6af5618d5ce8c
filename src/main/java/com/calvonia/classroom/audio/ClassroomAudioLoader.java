package com.calvonia.classroom.audio;

import android.content.Context;

import com.AppContextHolder;
import com.calvonia.R;
import com.calvonia.classroom.model.IMMessage;
import com.calvonia.media.player.AudioItem;
import com.calvonia.media.player.AudioPlayer;
import com.util.storage.StorageUtil;
import com.util.toast.ToastUtil;

/**
 * Process-wide audio player for classroom messages, created once from the context held by
 * AppContextHolder.
 */
public class ClassroomAudioLoader extends AudioPlayer<IMMessage> {

    private static ClassroomAudioLoader instance;

    private ClassroomAudioLoader(Context context) {
        super(context, true);
    }

    /**
     * Double-checked locking creates the instance on the first call only.
     */
    public static ClassroomAudioLoader getInstance() {
        if (instance == null) {
            synchronized (ClassroomAudioLoader.class) {
                if (instance == null) {
                    instance = new ClassroomAudioLoader(AppContextHolder.getAppContext());
                }
            }
        }
        return instance;
    }

    @Override
    protected void attachPlayer(AudioItem item, Listener listener) {
        // Each attach installs a new callback for the item, so events from an earlier item's
        // callback are filtered out by its isCurrentPlayer check.
        this.listener = listener;
        ClassroomPlayerCallback callback = new ClassroomPlayerCallback(this, player, item);
        callback.setListener(listener);
        player.setListener(callback);
    }

    @Override
    public void startPlayback(long position, IMMessage audio, Listener listener, int type) {
        playMessage(audio, listener, type, true, position);
    }

    private void playMessage(IMMessage audio, Listener listener, int type, boolean autoPlay, long position) {
        // Without storage nothing plays and only a warning toast is shown; the listener is not
        // called here.
        if (StorageUtil.isStorageAvailable()) {
            play(new IMMessageMediaItem(audio), listener, type, autoPlay, position);
        } else {
            ToastUtil.showWarning(context, context.getString(R.string.sdcard_not_exist_error));
        }
    }

    @Override
    public void pause() {
        super.pause();
    }

    /**
     * Ends the current music message for good, unlike pause, which keeps a playing engine so it can
     * resume: the engine is let go and the listener hears onStop, so playing the same message again
     * starts it afresh. Nothing happens when no message is active.
     */
    public void stop() {
        if (!isActive()) {
            return;
        }
        // A message still starting is cancelled, let go and reported by pause itself.
        pause();
        if (isActive()) {
            release(item);
            if (listener != null) {
                listener.onStop(item);
            }
        }
    }

    /**
     * Open to this package, so the engine callback can let its item go when it completes.
     */
    @Override
    protected void release(AudioItem item) {
        super.release(item);
    }
}
