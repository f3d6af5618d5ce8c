// Stand-in for ShareSDK (cn.sharesdk.tencent.qq): the QQ platform's name, written from the app's callers. Plain stand-in: the platform itself is not available in this build.
package cn.sharesdk.tencent.qq;

/**
 * Name of the QQ platform, as ShareSDK.getPlatform takes it.
 */
public class QQ {

    public static final String NAME = "QQ";

    private QQ() {
    }
}
