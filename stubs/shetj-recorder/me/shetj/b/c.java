// Stand-in for the shetj recorder library (me.shetj.b): the take-ended listener, written from the app's callers.
package me.shetj.b;

/**
 * c() fires each time a take ends and the recorder is back in STOPPED (after the stop, limit,
 * reset or error event of me.shetj.b.a). Implemented by RecordManager.
 */
public interface c {

    void c();
}
