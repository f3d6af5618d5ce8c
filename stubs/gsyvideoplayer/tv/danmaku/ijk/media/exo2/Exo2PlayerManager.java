// Stand-in for GSYVideoPlayer 6.x exo2 module (tv.danmaku.ijk.media.exo2): live stream engine, written from the app's callers.
package tv.danmaku.ijk.media.exo2;

import com.shuyu.gsyvideoplayer.player.BasePlayerManager;

/**
 * The engine the app picks for live streams. State only, like every engine here (see
 * BasePlayerManager).
 */
public class Exo2PlayerManager extends BasePlayerManager {
}
