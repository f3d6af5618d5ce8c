// Stand-in for BigImageViewPager (cc.shinichi.library.view.a): the preview's long-press callback, under the obfuscated name b the app uses, written from the app's callers.
package cc.shinichi.library.view.a;

import android.app.Activity;
import android.view.View;

/**
 * Long press on a previewed image: the activity showing it, the pressed view and the index of the
 * image in the preview list. Returns true when it handled the press.
 */
public interface b {

    boolean a(Activity activity, View view, int index);
}
