// Stand-in for Matisse (com.zhihu.matisse): entry point and result readers, written from the app's callers.
package com.zhihu.matisse;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Starts a media pick for a result from an Activity or a support Fragment and reads the result
 * back. The pick itself is done by the system picker (see {@link SelectionCreator#forResult}); the
 * readers turn the Uris it returns into paths: the file path where the Uri is a file: Uri or the
 * media store knows its file, else the Uri string. a and b are the same readers under their
 * obfuscated names.
 */
public final class Matisse {
    static final String EXTRA_RESULT_ORIGINAL_ENABLE = "extra_result_original_enable";

    /** Context for resolving content Uris; the result readers are static and get none. */
    private static Context appContext;
    /** Limit of the last pick started: the system picker can't enforce it, the readers do. */
    private static int maxSelectable = Integer.MAX_VALUE;

    private final WeakReference<Activity> activity;
    private final WeakReference<Fragment> fragment;

    private Matisse(Activity activity, Fragment fragment) {
        this.activity = new WeakReference<>(activity);
        this.fragment = new WeakReference<>(fragment);
        appContext = activity.getApplicationContext();
    }

    public static Matisse from(Activity activity) {
        return new Matisse(activity, null);
    }

    public static Matisse from(Fragment fragment) {
        return new Matisse(fragment.getActivity(), fragment);
    }

    public SelectionCreator choose(Set<MimeType> mimeTypes, boolean mediaTypeExclusive) {
        return new SelectionCreator(this, mimeTypes, mediaTypeExclusive);
    }

    public static List<String> obtainPathResult(Intent data) {
        List<String> paths = new ArrayList<>();
        if (data == null) {
            return paths;
        }
        ClipData clipData = data.getClipData();
        if (clipData != null) {
            for (int i = 0; i < clipData.getItemCount(); i++) {
                Uri uri = clipData.getItemAt(i).getUri();
                if (uri != null) {
                    paths.add(toPath(uri));
                }
            }
        } else if (data.getData() != null) {
            paths.add(toPath(data.getData()));
        }
        while (paths.size() > maxSelectable) {
            paths.remove(paths.size() - 1);
        }
        return paths;
    }

    public static List<String> a(Intent data) {
        return obtainPathResult(data);
    }

    /**
     * Whether the user asked to keep the originals. The system picker has no such choice and sets
     * no such extra, so a result from it reads false.
     */
    public static boolean obtainOriginalState(Intent data) {
        return data != null && data.getBooleanExtra(EXTRA_RESULT_ORIGINAL_ENABLE, false);
    }

    public static boolean b(Intent data) {
        return obtainOriginalState(data);
    }

    static void setMaxSelectable(int max) {
        maxSelectable = Math.max(1, max);
    }

    Activity getActivity() {
        return activity.get();
    }

    Fragment getFragment() {
        return fragment.get();
    }

    private static String toPath(Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        if ("content".equals(uri.getScheme()) && appContext != null) {
            String[] projection = {MediaStore.MediaColumns.DATA};
            try (Cursor cursor = appContext.getContentResolver().query(uri, projection, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                    if (index >= 0 && !cursor.isNull(index)) {
                        return cursor.getString(index);
                    }
                }
            } catch (RuntimeException e) {
                // Providers without a data column fall back to the Uri string.
            }
        }
        return uri.toString();
    }
}
