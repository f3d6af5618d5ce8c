// Stand-in for ShareSDK (cn.sharesdk.wechat.friends): the WeChat platform's name, written from the app's callers. Plain stand-in: the platform itself is not available in this build.
package cn.sharesdk.wechat.friends;

/**
 * Name of the WeChat platform, as ShareSDK.getPlatform takes it.
 */
public class Wechat {

    public static final String NAME = "Wechat";

    private Wechat() {
    }
}
