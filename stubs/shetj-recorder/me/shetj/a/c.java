// Stand-in for the shetj recorder library (me.shetj.a.c): plain stand-in for the microphone recorder, written from the app's callers.
package me.shetj.a;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.FileOutputStream;
import java.io.IOException;

import me.shetj.recorder.RecordState;

/**
 * Plain stand-in for the microphone recorder: there is no audio capture on the JVM, so it runs
 * the recorder's state machine (STOPPED, RECORDING, PAUSED) and fires its listeners in their
 * plain order with the time that passes, and hears only the silence of a microphone with no
 * sound: the volume reported is 0, and a kept take is written to the output file (appended when
 * it is continued) as that many ms of silent mp3 frames before its stop fires; a take that cannot
 * be written fires the error instead. The background music (d) is real.
 * Letters, read from RecordManager:
 * c(source, channels) as given (1, 1); b(int) time limit in ms (a take stops by itself there);
 * a(int) encoder setting, kept as given; a(me.shetj.b.a) and a(me.shetj.b.c) listeners;
 * a(float) microphone volume, kept; b(float) background-music volume; a(String)
 * background-music url; b(String, boolean) output file and whether to continue it; b() the
 * background-music player; d() start; f() resume; g() pause; e() stop (the take is kept:
 * a(file, ms) fires); h() reset (the take is dropped: g() fires); i() stop and let go of the
 * background music; v() state; w() recorded ms of the current take; u() true while a take runs
 * (recording or paused); a() true while paused.
 */
public class c {

    private static final long TICK_MS = 200;
    private static final long REMIND_MS = 60000;
    /**
     * One silent MPEG-1 Layer III frame (128 kbit/s, 44.1 kHz, mono; 1152 samples): the header,
     * then side info and main data all zero.
     */
    private static final byte[] SILENT_FRAME = new byte[417];

    static {
        SILENT_FRAME[0] = (byte) 0xFF;
        SILENT_FRAME[1] = (byte) 0xFB;
        SILENT_FRAME[2] = (byte) 0x90;
        SILENT_FRAME[3] = (byte) 0xC0;
    }

    private final int audioSource;
    private final int channels;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int maxTime = 3600000;
    private int encoderSetting;
    private float micVolume = 1f;
    private me.shetj.b.a listener;
    private me.shetj.b.c endListener;
    private d player;
    private String file;
    private boolean continueFile;
    private RecordState state = RecordState.STOPPED;
    private long recordedMs;
    private long segmentStart;
    private boolean reminded;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (state != RecordState.RECORDING) return;
            long duration = w();
            if (duration >= maxTime) {
                end();
                if (!write(duration)) return;
                if (listener != null) listener.b(file, duration);
                takeEnded();
                return;
            }
            if (listener != null) {
                listener.a(duration, 0);
                if (!reminded && maxTime - duration <= REMIND_MS) {
                    reminded = true;
                    listener.a(maxTime - duration);
                }
            }
            handler.postDelayed(this, TICK_MS);
        }
    };

    public c(int audioSource, int channels) {
        this.audioSource = audioSource;
        this.channels = channels;
    }

    /**
     * time limit in ms
     */
    public c b(int maxTime) {
        this.maxTime = maxTime;
        return this;
    }

    public c a(int encoderSetting) {
        this.encoderSetting = encoderSetting;
        return this;
    }

    public c a(me.shetj.b.a listener) {
        this.listener = listener;
        return this;
    }

    public c a(me.shetj.b.c endListener) {
        this.endListener = endListener;
        return this;
    }

    /**
     * microphone volume (nothing is captured, so it is only kept)
     */
    public c a(float micVolume) {
        this.micVolume = micVolume;
        return this;
    }

    /**
     * background-music volume
     */
    public void b(float volume) {
        b().setVolume(volume);
    }

    /**
     * background-music url
     */
    public void a(String url) {
        b().setUrl(url);
    }

    /**
     * output file; continueFile true goes on with an existing file
     */
    public void b(String file, boolean continueFile) {
        this.file = file;
        this.continueFile = continueFile;
    }

    /**
     * the background-music player
     */
    public d b() {
        if (player == null) player = new d();
        return player;
    }

    /**
     * start
     */
    public void d() {
        if (state != RecordState.STOPPED) return;
        recordedMs = 0;
        reminded = false;
        segmentStart = SystemClock.elapsedRealtime();
        state = RecordState.RECORDING;
        if (listener != null) {
            listener.d();
            listener.b(maxTime);
        }
        handler.postDelayed(tick, TICK_MS);
    }

    /**
     * resume
     */
    public void f() {
        if (state != RecordState.PAUSED) return;
        segmentStart = SystemClock.elapsedRealtime();
        state = RecordState.RECORDING;
        if (listener != null) listener.e();
        handler.postDelayed(tick, TICK_MS);
    }

    /**
     * pause
     */
    public void g() {
        if (state != RecordState.RECORDING) return;
        recordedMs = w();
        state = RecordState.PAUSED;
        handler.removeCallbacks(tick);
        if (listener != null) listener.f();
    }

    /**
     * stop, keeping the take
     */
    public void e() {
        if (state == RecordState.STOPPED) return;
        long duration = w();
        end();
        if (!write(duration)) return;
        if (listener != null) listener.a(file, duration);
        takeEnded();
    }

    /**
     * reset, dropping the take
     */
    public void h() {
        boolean running = state != RecordState.STOPPED;
        end();
        recordedMs = 0;
        if (!running) return;
        if (listener != null) listener.g();
        takeEnded();
    }

    /**
     * stop, then let go of the background music
     */
    public void i() {
        e();
        if (player != null) player.stop();
    }

    public RecordState v() {
        return state;
    }

    /**
     * recorded ms of the current take
     */
    public long w() {
        if (state == RecordState.RECORDING) return recordedMs + SystemClock.elapsedRealtime() - segmentStart;
        return recordedMs;
    }

    /**
     * a take runs (recording or paused)
     */
    public boolean u() {
        return state != RecordState.STOPPED;
    }

    /**
     * paused
     */
    public boolean a() {
        return state == RecordState.PAUSED;
    }

    private void end() {
        recordedMs = w();
        state = RecordState.STOPPED;
        handler.removeCallbacks(tick);
    }

    /**
     * Writes the take's silence to the output file; on failure the error fires and the take ends.
     */
    private boolean write(long duration) {
        try (FileOutputStream out = new FileOutputStream(file, continueFile)) {
            for (long i = duration * 44100 / 1152000; i > 0; i--) out.write(SILENT_FRAME);
            return true;
        } catch (IOException e) {
            if (listener != null) listener.a(e);
            takeEnded();
            return false;
        }
    }

    private void takeEnded() {
        if (endListener != null) endListener.c();
    }
}
