// Stand-in for ShareSDK (cn.sharesdk.framework): a platform's stored account, written from the app's callers. Plain stand-in: nothing is ever stored.
package cn.sharesdk.framework;

/**
 * The account a platform keeps after a sign-in. No sign-in succeeds in this build, so it never
 * holds a token.
 */
public class PlatformDb {

    public String getToken() {
        return null;
    }
}
