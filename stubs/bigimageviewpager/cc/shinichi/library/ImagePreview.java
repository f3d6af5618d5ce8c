// Stand-in for BigImageViewPager (cc.shinichi.library): the image preview builder, under the obfuscated names the app calls, written from the app's callers. The preview screen itself is not part of this build: the image is handed to the system viewer.
package cc.shinichi.library;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import cc.shinichi.library.view.a.b;

/**
 * Image preview, set up through the shared builder from a() and started with A(). The library's
 * own full-screen preview screen is not part of this build (no activity of it is declared), so A()
 * opens the current image (the one at the chosen index) with Intent.ACTION_VIEW in whatever app
 * the system offers, and does nothing when no app can show it. The long-press callback, the two
 * flags and the load strategy are kept with the settings but the system viewer cannot use them.
 * After A() the builder starts over from empty settings.
 */
public class ImagePreview {

    /**
     * Which size of an image the preview loads.
     */
    public enum LoadStrategy {
        AlwaysOrigin
    }

    private static final ImagePreview INSTANCE = new ImagePreview();

    private Context context;
    private List<String> urls = new ArrayList<>();
    private int index;
    private boolean flagA;
    private boolean flagB;
    private b longClickListener;
    private LoadStrategy loadStrategy = LoadStrategy.AlwaysOrigin;

    private ImagePreview() {
    }

    /**
     * The shared builder.
     */
    public static ImagePreview a() {
        return INSTANCE;
    }

    public ImagePreview a(Activity activity) {
        this.context = activity;
        return this;
    }

    /**
     * Previews this one image.
     */
    public ImagePreview a(String url) {
        this.urls = new ArrayList<>(Collections.singletonList(url));
        return this;
    }

    /**
     * Previews these images.
     */
    public ImagePreview a(List<String> urls) {
        this.urls = new ArrayList<>(urls);
        return this;
    }

    /**
     * Index of the image shown first.
     */
    public ImagePreview a(int index) {
        this.index = index;
        return this;
    }

    public ImagePreview a(boolean flag) {
        this.flagA = flag;
        return this;
    }

    public ImagePreview b(boolean flag) {
        this.flagB = flag;
        return this;
    }

    public ImagePreview a(b listener) {
        this.longClickListener = listener;
        return this;
    }

    public ImagePreview a(LoadStrategy strategy) {
        this.loadStrategy = strategy;
        return this;
    }

    /**
     * Starts the preview: opens the current image with ACTION_VIEW, then clears the settings.
     */
    public void A() {
        Context start = context;
        String url = index >= 0 && index < urls.size() ? urls.get(index) : null;
        reset();
        if (start == null || url == null || url.isEmpty()) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(start instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            start.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // No app on the device shows this image.
        }
    }

    private void reset() {
        context = null;
        urls = new ArrayList<>();
        index = 0;
        flagA = false;
        flagB = false;
        longClickListener = null;
        loadStrategy = LoadStrategy.AlwaysOrigin;
    }
}
