// Stand-in for ShareSDK (cn.sharesdk.framework): the result callback of a platform action, written from the app's callers.
package cn.sharesdk.framework;

import java.util.HashMap;

/**
 * Result of a sign-in, user lookup or share on a {@link Platform}: one of the three is called once
 * per action. The int is the action that ended.
 */
public interface PlatformActionListener {

    void onComplete(Platform platform, int action, HashMap<String, Object> result);

    void onError(Platform platform, int action, Throwable throwable);

    void onCancel(Platform platform, int action);
}
