// Stand-in for the shetj upload library (me.shetj.upload): the upload callback used by ProgressAnimator, written from the app's callers.
package me.shetj.upload;

/**
 * Letters, read from ProgressAnimator.uploadRecording: a(T) success (the app also hands it the
 * signed url); b(String, int) failure with its message and a code (-1 there, and -1 from the
 * uploader).
 */
public interface d<T> {

    void a(T result);

    void b(String msg, int code);
}
