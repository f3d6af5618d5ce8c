// Stand-in for the shetj upload library (me.shetj.upload): the upload callback used by RecordReleaseAdapter, written from the app's callers.
package me.shetj.upload;

/**
 * Letters, read from RecordReleaseAdapter.doUpload: a(long, long) progress (sent, total);
 * a(T) success; b(String) failure with its message.
 */
public interface c<T> {

    void a(long progress, long total);

    void a(T result);

    void b(String msg);
}
