// Stand-in for the Tencent LiteAV SDK (com.tencent.trtc): room statistics.
package com.tencent.trtc;

/** Statistics of a TRTC room; the app reads the round-trip time in milliseconds. */
public class TRTCStatistics {
    public int rtt;
}
