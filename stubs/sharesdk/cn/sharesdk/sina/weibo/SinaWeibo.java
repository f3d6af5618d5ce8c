// Stand-in for ShareSDK (cn.sharesdk.sina.weibo): the Weibo platform's name, written from the app's callers. Plain stand-in: the platform itself is not available in this build.
package cn.sharesdk.sina.weibo;

/**
 * Name of the Weibo platform, as ShareSDK.getPlatform takes it.
 */
public class SinaWeibo {

    public static final String NAME = "SinaWeibo";

    private SinaWeibo() {
    }
}
