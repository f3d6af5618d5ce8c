// Stand-in for ShareSDK (cn.sharesdk.tencent.qzone): the Qzone platform's name, written from the app's callers. Plain stand-in: the platform itself is not available in this build.
package cn.sharesdk.tencent.qzone;

/**
 * Name of the Qzone platform, as ShareSDK.getPlatform takes it.
 */
public class QZone {

    public static final String NAME = "QZone";

    private QZone() {
    }
}
