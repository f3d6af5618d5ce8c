// Stand-in for the Tencent live helper module (com.tencent.live.utils): video quality levels, written from the app's callers.
package com.tencent.live.utils;

import com.tencent.trtc.TRTCCloudDef;

/**
 * Maps the app's live quality level to the TRTC encoder's resolution and bitrate, and to the
 * screen size the server is told. The app cycles the level through 0, 1 and 2, starts at 1 and
 * steps low-end devices from 0 to 1, so a higher level is a lighter stream: 0 is 1280x720, 1 is
 * 960x540, 2 is 640x360. Any other level counts as 1.
 */
public class Constant {

    private static final int[] RESOLUTIONS = {
            TRTCCloudDef.TRTC_VIDEO_RESOLUTION_1280_720,
            TRTCCloudDef.TRTC_VIDEO_RESOLUTION_960_540,
            TRTCCloudDef.TRTC_VIDEO_RESOLUTION_640_360
    };

    /**
     * Bitrates in kbps for the resolutions above.
     */
    private static final int[] BITRATES = {1200, 850, 550};

    private static final int[][] SIZES = {{1280, 720}, {960, 540}, {640, 360}};

    public static int parseResolution(int level) {
        return RESOLUTIONS[index(level)];
    }

    public static int parseBitrate(int level) {
        return BITRATES[index(level)];
    }

    /**
     * Width x height of the pushed picture, for example "960x540" in landscape and "540x960" in
     * portrait for level 1.
     */
    public static String parseScreenResolution(int level, boolean landscape) {
        int[] size = SIZES[index(level)];
        return landscape ? size[0] + "x" + size[1] : size[1] + "x" + size[0];
    }

    private static int index(int level) {
        return level >= 0 && level < RESOLUTIONS.length ? level : 1;
    }
}
