package com.calvonia.media.recorder;

import com.calvonia.record.utils.PathRecordCallback;

/**
 * Records the voice messages of AudioRecorder on the recorder library (me.shetj.a.c, microphone,
 * one channel), one file at a time. Its events reach the callback in seconds: onStart when
 * recording starts, onSuccess(path, seconds) when stopRecording or finish ends the file,
 * onComplete(path, seconds) when the recorder stops by itself at its limit, onCancel when release
 * drops it, onProgressUpdate while it records, onError on a failure. switchFile points the
 * running recording at a new file, so AudioRecorder can cut a long message into segments.
 */
class RecordEngine implements me.shetj.b.a {

    private final PathRecordCallback callback;
    private final me.shetj.a.c recorder;

    RecordEngine(PathRecordCallback callback) {
        this.callback = callback;
        recorder = new me.shetj.a.c(1, 1).a((me.shetj.b.a) this);
    }

    void startRecording(String path) {
        recorder.b(path, false);
        recorder.d();
    }

    void switchFile(String path) {
        recorder.b(path, false);
    }

    void stopRecording() {
        recorder.e();
    }

    void finish() {
        recorder.e();
    }

    void release() {
        recorder.h();
    }

    @Override
    public void d() {
        callback.onStart();
    }

    @Override
    public void e() {
        callback.onStart();
    }

    @Override
    public void f() {
    }

    @Override
    public void g() {
        callback.onCancel();
    }

    @Override
    public void a(String file, long durationInMs) {
        callback.onSuccess(file, (int) (durationInMs / 1000));
    }

    @Override
    public void b(String file, long durationInMs) {
        callback.onComplete(file, (int) (durationInMs / 1000));
    }

    @Override
    public void a(long durationInMs, int volume) {
        callback.onProgressUpdate((int) (durationInMs / 1000), volume);
    }

    @Override
    public void b(long maxDurationInMs) {
    }

    @Override
    public void a(long remainingInMs) {
    }

    @Override
    public void a(Exception e) {
        callback.onError(e);
    }
}
