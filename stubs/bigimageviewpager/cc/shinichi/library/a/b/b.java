// Stand-in for BigImageViewPager (cc.shinichi.library.a.b): the image HTTP client, under the obfuscated names the app calls, written from the app's callers.
package cc.shinichi.library.a.b;

import okhttp3.OkHttpClient;

/**
 * Holds the one OkHttp client images are loaded with; a() hands it out (the app gives it to
 * Glide's OkHttp loader).
 */
public class b {

    private static OkHttpClient client;

    public static synchronized OkHttpClient a() {
        if (client == null) {
            client = new OkHttpClient();
        }
        return client;
    }
}
