// Stand-in for GSYVideoPlayer 6.x (com.shuyu.gsyvideoplayer): shared video manager, written from the app's callers.
package com.shuyu.gsyvideoplayer;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.shuyu.gsyvideoplayer.listener.GSYMediaPlayerListener;
import com.shuyu.gsyvideoplayer.model.VideoOptionModel;
import com.shuyu.gsyvideoplayer.player.IPlayerManager;
import com.shuyu.gsyvideoplayer.player.PlayerFactory;
import com.shuyu.gsyvideoplayer.utils.CommonUtil;
import com.shuyu.gsyvideoplayer.utils.Debuger;
import com.shuyu.gsyvideoplayer.video.base.GSYVideoPlayer;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * The one media engine all player views share. The view that prepared last is its listener and
 * hears the media events; a view that takes over first tells the previous one onCompletion.
 * Events are delivered on the main thread after the call that caused them, as a decoder's would,
 * and dropped when the engine was released or replaced meanwhile. The engines are state only
 * (see BasePlayerManager), so prepare succeeds for any source that can be opened and is followed
 * by onPrepared; a missing local file gets onError instead.
 */
public class GSYVideoManager {

    private static GSYVideoManager sInstance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private IPlayerManager player;
    private GSYMediaPlayerListener listener;
    private GSYMediaPlayerListener lastListener;
    private List<VideoOptionModel> optionModelList;
    private String playTag = "";
    private int playPosition = -1;

    public static synchronized GSYVideoManager instance() {
        if (sInstance == null) {
            sInstance = new GSYVideoManager();
        }
        return sInstance;
    }

    /**
     * Leaves a player's fullscreen window if the activity shows one. Returns true when it did, so
     * the back press is used up.
     */
    public static boolean backFromWindowFull(Context context) {
        Activity activity = CommonUtil.scanForActivity(context);
        if (activity == null) {
            return false;
        }
        ViewGroup vp = activity.findViewById(android.R.id.content);
        View full = vp == null ? null : vp.findViewById(GSYVideoPlayer.FULLSCREEN_ID);
        if (full == null) {
            return false;
        }
        if (instance().lastListener() != null) {
            instance().lastListener().onBackFullscreen();
        } else {
            vp.removeView(full);
        }
        return true;
    }

    /**
     * Tells the current view it is done, then releases the engine.
     */
    public static void releaseAllVideos() {
        if (instance().listener() != null) {
            instance().listener().onCompletion();
        }
        instance().releaseMediaPlayer();
    }

    /**
     * Obfuscated name of releaseAllVideos().
     */
    public static void b() {
        releaseAllVideos();
    }

    public GSYMediaPlayerListener listener() {
        return listener;
    }

    public void setListener(GSYMediaPlayerListener listener) {
        this.listener = listener;
    }

    /**
     * The normal-size view while its fullscreen copy is the listener.
     */
    public GSYMediaPlayerListener lastListener() {
        return lastListener;
    }

    public void setLastListener(GSYMediaPlayerListener lastListener) {
        this.lastListener = lastListener;
    }

    public void setPlayTag(String playTag) {
        this.playTag = playTag;
    }

    public void setPlayPosition(int playPosition) {
        this.playPosition = playPosition;
    }

    public void setOptionModelList(List<VideoOptionModel> optionModelList) {
        this.optionModelList = optionModelList;
    }

    /**
     * Opens url on a new engine of the class PlayerFactory holds, replacing the current one.
     * cache, cachePath and overrideExtension are accepted for the callers; the engines read
     * nothing, so they have nothing to cache.
     */
    public void prepare(String url, Map<String, String> mapHeadData, boolean loop, float speed,
                        boolean cache, File cachePath, String overrideExtension) {
        releaseMediaPlayer();
        final IPlayerManager engine = PlayerFactory.getPlayManager();
        player = engine;
        Debuger.printfLog("prepare " + url + " tag " + playTag + " position " + playPosition
                + " options " + optionModelList);
        try {
            engine.initVideoPlayer(url, mapHeadData, loop, speed);
        } catch (IOException e) {
            Debuger.printfLog("prepare failed " + e);
            post(engine, () -> listener.onError(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO));
            return;
        }
        post(engine, () -> listener.onPrepared());
    }

    public IPlayerManager getPlayer() {
        return player;
    }

    public void start() {
        if (player != null) {
            player.start();
        }
    }

    /**
     * Pauses the current view, so its state and controls show the pause; the engine alone when
     * no view listens.
     */
    public void pause() {
        if (listener != null) {
            listener.onVideoPause();
        } else if (player != null) {
            player.pause();
        }
    }

    public void seekTo(long position) {
        if (player != null) {
            player.seekTo(position);
            post(player, () -> listener.onSeekComplete());
        }
    }

    public void setSpeedPlaying(float speed, boolean soundTouch) {
        if (player != null) {
            player.setSpeed(speed, soundTouch);
        }
    }

    public boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    public long getCurrentPosition() {
        return player == null ? 0 : player.getCurrentPosition();
    }

    public long getDuration() {
        return player == null ? 0 : player.getDuration();
    }

    public int getCurrentVideoWidth() {
        return player == null ? 0 : player.getVideoWidth();
    }

    public int getCurrentVideoHeight() {
        return player == null ? 0 : player.getVideoHeight();
    }

    public void releaseMediaPlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void post(IPlayerManager engine, Runnable event) {
        mainHandler.post(() -> {
            if (player == engine && listener != null) {
                event.run();
            }
        });
    }
}
