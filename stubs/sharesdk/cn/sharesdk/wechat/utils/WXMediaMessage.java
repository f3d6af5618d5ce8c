// Stand-in for ShareSDK's WeChat utilities (cn.sharesdk.wechat.utils): a message WeChat hands to the app, written from the app's callers.
package cn.sharesdk.wechat.utils;

/**
 * A message from WeChat; mediaObject is what it carries (for example a {@link WXAppExtendObject}).
 */
public class WXMediaMessage {

    public Object mediaObject;
}
