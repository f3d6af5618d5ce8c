// Stand-in for the shetj recorder library (me.shetj.a): the background-music player of a recording, written from the app's callers.
package me.shetj.a;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays the recording's background music through android.media.MediaPlayer (on the JVM the
 * platform's player decides whether a url plays; a failure reaches the listeners as an error).
 * The recorder gives it the url and volume. Letters, read from BackgroundMusicView:
 * a(listener) add a listener; a() true while a track is started (playing or paused); b() true
 * while paused; e() start the track from the beginning; g() resume; h() pause.
 */
public class d {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<me.shetj.b.b> listeners = new ArrayList<>();
    private MediaPlayer player;
    private String url;
    private float volume = 1f;
    private boolean started;
    private boolean prepared;
    private boolean paused;

    private final Runnable progress = new Runnable() {
        @Override
        public void run() {
            if (player == null || !prepared || paused) return;
            for (me.shetj.b.b listener : listeners) listener.a(player.getCurrentPosition(), player.getDuration());
            handler.postDelayed(this, 1000);
        }
    };

    d() {
    }

    /**
     * add a listener
     */
    public void a(me.shetj.b.b listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    /**
     * is a track started (playing or paused)
     */
    public boolean a() {
        return started;
    }

    /**
     * is paused
     */
    public boolean b() {
        return started && paused;
    }

    /**
     * start the track from the beginning
     */
    public void e() {
        stop();
        if (url == null) {
            error(new IllegalStateException("no background music set"));
            return;
        }
        final MediaPlayer mediaPlayer = new MediaPlayer();
        player = mediaPlayer;
        started = true;
        paused = false;
        mediaPlayer.setOnPreparedListener(mp -> {
            prepared = true;
            mp.setVolume(volume, volume);
            // A pause that came while the track was loading holds it until g().
            if (paused) return;
            mp.start();
            for (me.shetj.b.b listener : listeners) listener.a(url, mp.getDuration());
            handler.post(progress);
        });
        mediaPlayer.setOnCompletionListener(mp -> {
            release();
            for (me.shetj.b.b listener : listeners) listener.f();
        });
        mediaPlayer.setOnErrorListener((mp, what, extra) -> {
            release();
            error(new IllegalStateException("background music failed: " + what + "/" + extra));
            return true;
        });
        try {
            mediaPlayer.setDataSource(url);
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            release();
            error(e);
        }
    }

    /**
     * resume
     */
    public void g() {
        if (player == null || !started || !paused) return;
        paused = false;
        if (prepared) player.start();
        for (me.shetj.b.b listener : listeners) listener.d();
        handler.post(progress);
    }

    /**
     * pause
     */
    public void h() {
        if (player == null || !started || paused) return;
        if (prepared) player.pause();
        paused = true;
        handler.removeCallbacks(progress);
        for (me.shetj.b.b listener : listeners) listener.c();
    }

    /**
     * The recorder's a(url): a new track stops the current one.
     */
    void setUrl(String url) {
        if (url != null && url.equals(this.url)) return;
        stop();
        this.url = url;
    }

    void setVolume(float volume) {
        this.volume = volume;
        if (player != null) player.setVolume(volume, volume);
    }

    void stop() {
        if (!started) return;
        release();
        for (me.shetj.b.b listener : listeners) listener.e();
    }

    private void release() {
        handler.removeCallbacks(progress);
        if (player != null) {
            player.release();
            player = null;
        }
        started = false;
        prepared = false;
        paused = false;
    }

    private void error(Exception e) {
        for (me.shetj.b.b listener : listeners) listener.a(e);
    }
}
