// Stand-in for Matisse (com.zhihu.matisse): the pick options chain, written from the app's callers.
package com.zhihu.matisse;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.zhihu.matisse.engine.ImageEngine;
import com.zhihu.matisse.filter.Filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Collects the pick options and starts the system picker for a result. The app writes the chain
 * half with plain names and half with the obfuscated ones; both are here: a(boolean) countable,
 * b(int) maxSelectable, a(Filter) addFilter, d(int) gridExpectedSize, c(int) restrictOrientation,
 * a(int) theme, a(float) thumbnailScale, a(ImageEngine) imageEngine, b(boolean) originalEnable,
 * e(int) forResult. Only the mime types and the limit reach the system picker; the other options
 * (grid, theme, filters, engine, ...) belong to a picker screen of its own and are only kept.
 */
public final class SelectionCreator {
    private final Matisse matisse;
    private final Set<MimeType> mimeTypes;
    private final boolean mediaTypeExclusive;
    private final List<Filter> filters = new ArrayList<>();
    private boolean countable;
    private int maxSelectable = 1;
    private int gridExpectedSize;
    private int orientation;
    private int themeId;
    private float thumbnailScale;
    private ImageEngine imageEngine;
    private boolean originalEnable;

    SelectionCreator(Matisse matisse, Set<MimeType> mimeTypes, boolean mediaTypeExclusive) {
        this.matisse = matisse;
        this.mimeTypes = mimeTypes;
        this.mediaTypeExclusive = mediaTypeExclusive;
    }

    public SelectionCreator a(boolean countable) {
        this.countable = countable;
        return this;
    }

    public SelectionCreator maxSelectable(int maxSelectable) {
        this.maxSelectable = maxSelectable;
        return this;
    }

    public SelectionCreator b(int maxSelectable) {
        return maxSelectable(maxSelectable);
    }

    public SelectionCreator addFilter(Filter filter) {
        filters.add(filter);
        return this;
    }

    public SelectionCreator a(Filter filter) {
        return addFilter(filter);
    }

    public SelectionCreator gridExpectedSize(int size) {
        this.gridExpectedSize = size;
        return this;
    }

    public SelectionCreator d(int size) {
        return gridExpectedSize(size);
    }

    public SelectionCreator restrictOrientation(int orientation) {
        this.orientation = orientation;
        return this;
    }

    public SelectionCreator c(int orientation) {
        return restrictOrientation(orientation);
    }

    public SelectionCreator theme(int themeId) {
        this.themeId = themeId;
        return this;
    }

    public SelectionCreator a(int themeId) {
        return theme(themeId);
    }

    public SelectionCreator thumbnailScale(float scale) {
        this.thumbnailScale = scale;
        return this;
    }

    public SelectionCreator a(float scale) {
        return thumbnailScale(scale);
    }

    public SelectionCreator imageEngine(ImageEngine imageEngine) {
        this.imageEngine = imageEngine;
        return this;
    }

    public SelectionCreator a(ImageEngine imageEngine) {
        return imageEngine(imageEngine);
    }

    public SelectionCreator b(boolean originalEnable) {
        this.originalEnable = originalEnable;
        return this;
    }

    /**
     * Opens the system picker (ACTION_GET_CONTENT) for the chosen mime types, allowing several
     * items when more than one may be chosen; the result comes back to the Fragment or Activity
     * given to {@link Matisse#from}.
     */
    public void forResult(int requestCode) {
        String[] types = new String[mimeTypes.size()];
        int i = 0;
        for (MimeType type : mimeTypes) {
            types[i++] = type.toString();
        }
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(types.length == 1 ? types[0] : commonType(types));
        if (types.length > 1) {
            intent.putExtra(Intent.EXTRA_MIME_TYPES, types);
        }
        if (maxSelectable > 1) {
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }
        Matisse.setMaxSelectable(maxSelectable);
        Fragment fragment = matisse.getFragment();
        if (fragment != null) {
            fragment.startActivityForResult(intent, requestCode);
            return;
        }
        Activity activity = matisse.getActivity();
        if (activity != null) {
            activity.startActivityForResult(intent, requestCode);
        }
    }

    public void e(int requestCode) {
        forResult(requestCode);
    }

    /** "image/*" or "video/*" when all types share that top level, else any type. */
    private static String commonType(String[] types) {
        String top = types[0].substring(0, types[0].indexOf('/'));
        for (String type : types) {
            if (!type.startsWith(top + "/")) {
                return "*/*";
            }
        }
        return top + "/*";
    }
}
