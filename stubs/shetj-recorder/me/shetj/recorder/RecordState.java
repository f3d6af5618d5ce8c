// Stand-in for the shetj recorder library (me.shetj.recorder): the recorder's state, written from the app's callers.
package me.shetj.recorder;

/**
 * State of the recorder (me.shetj.a.c.v()).
 */
public enum RecordState {
    RECORDING,
    PAUSED,
    STOPPED
}
