// Stand-in for RxFFmpeg (io.microshow.rxffmpeg): ffmpeg command runner, written from the app's callers.
package io.microshow.rxffmpeg;

import android.util.Log;

/**
 * Stand-in without ffmpeg: the native ffmpeg library cannot run on the JVM and none is bundled,
 * so no command is ever run. runCommand reports every command through the listener's onError,
 * at once and on the calling thread (the real call blocks there too); it never reports a finish
 * or progress it did not make. exit and onCancel have nothing running to stop.
 */
public class RxFFmpegInvoke {

    private static RxFFmpegInvoke instance;

    private boolean debug;

    public static synchronized RxFFmpegInvoke getInstance() {
        if (instance == null) {
            instance = new RxFFmpegInvoke();
        }
        return instance;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    /**
     * Returns -1, the failure code, after telling the listener onError.
     */
    public int runCommand(String[] command, IFFmpegListener listener) {
        if (debug && command != null) {
            Log.d("RxFFmpeg", "not run: " + String.join(" ", command));
        }
        if (listener != null) {
            listener.onError("ffmpeg is not available in this build");
        }
        return -1;
    }

    public void exit() {
    }

    public void onCancel() {
    }

    /**
     * Told how a command ends.
     */
    public interface IFFmpegListener {

        void onFinish();

        void onProgress(int progress, long progressTime);

        void onCancel();

        void onError(String message);
    }
}
