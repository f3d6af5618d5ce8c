// Stand-in for ShareSDK's WeChat utilities (cn.sharesdk.wechat.utils): an app message's payload, written from the app's callers.
package cn.sharesdk.wechat.utils;

/**
 * Payload of a message that WeChat opens the app with; extInfo is the text the app put in it.
 */
public class WXAppExtendObject {

    public String extInfo;
}
