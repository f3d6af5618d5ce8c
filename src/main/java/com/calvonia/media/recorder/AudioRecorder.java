/*
 * Records audio into timestamped .mp3 files in the audio storage folder, cut into segments of
 * about one minute. A caller gets the single instance, calls start with a listener and then
 * startRecording. The engine's start callback arms a countdown. When the countdown ends, or when
 * the engine's path callback fires, the engine switches to a new file and the closed one is
 * reported. Stopping ends in the engine's success or complete callback, and each outcome passes
 * through finishRecording, which deletes rejected files and tells the listener. After release,
 * start must be called again.
 */
package com.calvonia.media.recorder;

import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;

import com.calvonia.record.utils.NoOpRecordCallback;
import com.util.file.FileUtil;
import com.util.storage.DirTypes;
import com.util.storage.StorageUtil;

import java.io.File;

import org.jetbrains.annotations.NotNull;

public class AudioRecorder {

    /**
     * Volatile so that the double-checked locking in getInstance cannot publish a half-built
     * object.
     */
    private static volatile AudioRecorder instance = null;

    private RecordEngine engine;

    private File outputFile;

    private RecordListener listener;

    /**
     * Set on each timer tick to the maximum minus the time left, so it moves in one-second steps
     * and lags by up to a second.
     */
    private volatile long elapsedMillis;

    /**
     * Segment length in ms; a segment closed by rotation is always reported as 60 s.
     */
    private long maxDurationMillis = 60 * 1000;

    private volatile boolean prepared = false;
    private volatile boolean recording = false;
    private boolean cancelled = false;

    private CountDownTimer countDownTimer;
    private final Handler handler = new Handler();

    private AudioRecorder() {
        initTimer();
    }

    public static AudioRecorder getInstance() {
        if (instance == null) {
            synchronized (AudioRecorder.class) {
                if (instance == null) {
                    instance = new AudioRecorder();
                }
            }
        }
        return instance;
    }

    public void start(RecordListener listener) {
        if (prepared) return;
        this.listener = listener;
        initTimer();
        prepared = true;
    }

    public void release() {
        if (!prepared) return;
        engine.release();
        engine = null;
        handler.removeCallbacksAndMessages(null);
        countDownTimer.cancel();
        listener = null;
        outputFile = null;
        recording = false;
        prepared = false;
    }

    public boolean startRecording() {
        // Runs before the prepared check so that an engine and timer dropped by release are
        // rebuilt.
        initTimer();
        if (!prepared) return false;
        if (!StorageUtil.hasEnoughSpace(DirTypes.AUDIO, false)) {
            return false;
        }
        String filePath = StorageUtil.getFilePath(System.currentTimeMillis() + ".mp3", DirTypes.AUDIO);
        outputFile = new File(filePath);
        cancelled = false;
        engine.startRecording(outputFile.getAbsolutePath());
        return true;
    }

    private void initTimer() {
        if (engine == null) {
            // Runs 100 ms short of the segment length with a one-second tick: ticks at 59,900,
            // 58,900 and 57,900 ms left give elapsed values of 100, 1,100 and 2,100 ms.
            countDownTimer = new CountDownTimer(maxDurationMillis - 100, 1000) {
                @Override
                public void onTick(long remainingMills) {
                    listener.onProgress(remainingMills);
                    elapsedMillis = maxDurationMillis - remainingMills;
                }

                @Override
                public void onFinish() {
                    if (engine != null) {
                        rotateFile(outputFile.getAbsolutePath());
                        engine.finish();
                    }
                }
            };
            initEngine();
        }
    }

    private void initEngine() {
        engine = new RecordEngine(new NoOpRecordCallback() {
            @Override
            public void onStart() {
                super.onStart();
                onEngineStarted();
            }

            @Override
            public void onPathReady(@NotNull String path) {
                super.onPathReady(path);
                rotateFile(path);
            }

            @Override
            public void onSuccess(@NotNull String path, int durationMills) {
                super.onSuccess(path, durationMills);
                finishRecording(new File(path), true, elapsedMillis / 1000, false);
            }

            @Override
            public void onComplete(@NotNull String path, int durationMills) {
                super.onComplete(path, durationMills);
                finishRecording(new File(path), true, elapsedMillis / 1000, true);
            }
        });
    }

    private void rotateFile(String path) {
        // The engine moves to the new file before the old one is reported, and passing newFile as
        // true keeps the timer running.
        final String filePath = StorageUtil.getFilePath(System.currentTimeMillis() + ".mp3", DirTypes.AUDIO);
        outputFile = new File(filePath);
        engine.switchFile(filePath);
        finishRecording(new File(path), true, maxDurationMillis / 1000, true);
    }

    private void onEngineStarted() {
        recording = true;
        // Cancelling first restarts the countdown from the full length on each engine start.
        countDownTimer.cancel();
        countDownTimer.start();
        listener.onStarted();
    }

    public void stopRecording(boolean discard, final boolean autoFinish) {
        if (!prepared) return;
        if (!recording) return;
        cancelled = discard;
        try {
            engine.stopRecording();
        } catch (Exception e) {
            Log.i("Exception", "stopRecording failed", e);
            // Reported as unsuccessful, so finishRecording deletes the file and the listener gets
            // onDiscarded.
            finishRecording(outputFile, false, elapsedMillis / 1000, false);
        }
        recording = false;
    }

    public boolean isRecording() {
        return prepared && recording;
    }

    public File getOutputFile() {
        return outputFile;
    }

    public boolean deleteOutputFile() {
        return prepared && outputFile != null && outputFile.delete();
    }

    public int getElapsedSeconds() {
        if (!prepared) return 0;
        return (int) (elapsedMillis / 1000);
    }

    public int getPendingSeconds() {
        if (prepared && recording) return 0;
        return 0;
    }

    private void finishRecording(File outputFile, boolean success, long durationSeconds, boolean newFile) {
        if (!prepared) return;
        // Only a final result stops the countdown; a rotated segment leaves it running.
        if (!newFile) {
            countDownTimer.cancel();
        }
        this.recording = false;
        if (!success) {
            FileUtil.deleteRecursive(outputFile);
            listener.onDiscarded();
        } else if (cancelled || durationSeconds < 2) {
            FileUtil.deleteRecursive(outputFile);
            String msg;
            if (cancelled) {
                msg = "录音已经取消";
            } else {
                msg = "录音至少2s";
            }
            listener.onError(msg);
        } else if (outputFile != null && outputFile.exists() && outputFile.length() > 1000) {
            listener.onFinished(outputFile, durationSeconds, newFile);
        } else {
            listener.onDiscarded();
        }
    }
}
