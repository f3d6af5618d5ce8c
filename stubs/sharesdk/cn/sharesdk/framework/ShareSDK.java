// Stand-in for ShareSDK (cn.sharesdk.framework): platform lookup, written from the app's callers. Plain stand-in: no sign-in or share service is reachable in this build.
package cn.sharesdk.framework;

/**
 * Hands out the platform for a name (Wechat.NAME, QQ.NAME, SinaWeibo.NAME, ...). Every platform is
 * a plain stand-in that reports an error for sign-in and share, see {@link Platform}.
 */
public class ShareSDK {

    public static Platform getPlatform(String name) {
        return new Platform(name);
    }
}
