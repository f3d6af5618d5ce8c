/*
 * Shows normal, icon, success, error and warning toasts built through the Toasty library, keeping
 * one Toast per kind in static fields and reusing it. init must run first because it sets
 * appContext, and toasts are cached only when appContext is set. Before that, each call builds and
 * shows a one-off toast from the caller's context. On reuse, the cached toast's text and duration
 * are updated and it is shown again, so its colors and icon stay as first created.
 */
package com.util.toast;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.widget.TextView;
import android.widget.Toast;

import com.AppContextHolder;
import com.calvonia.uikit.R;

import es.dmoral.toasty.Toasty;

public class ToastUtil {

    /**
     * One cached toast per kind, created on the first call after init and reused after that.
     */
    private static Toast normalToast;
    private static Toast normalIconToast;
    private static Toast successToast;
    private static Toast warningToast;
    private static Toast errorToast;
    /**
     * Set by init from AppContextHolder. While it is null, every show method takes the uncached
     * path.
     */
    private static Context appContext;

    public static int DURATION_MS = 2000;


    public static void init() {
        Toasty.Config.getInstance().a(14).b();
        // Cached toasts are built on this application context, so the static fields hold no
        // reference to the caller's context.
        appContext = AppContextHolder.getContext();
    }

    public static void showNormal(@NonNull Context context, @NonNull CharSequence message, int duration) {

        if (normalToast == null) {
            if (appContext == null) {
                Toasty.a(context, message, duration).show();
                return;
            }
            normalToast = Toasty.a(appContext,message, duration);
        } else {
            // On reuse, only the view with id toast_text gets the new message; if the layout lacks
            // it, the old text is shown again. The context argument is not used on this path.
            TextView textView = normalToast.getView().findViewById(R.id.toast_text);
            if (null != textView) {
                textView.setText(message);
            }
            // duration is a Toast length constant such as Toast.LENGTH_SHORT, as the shorter
            // overloads pass.
            normalToast.setDuration(duration);
        }
        normalToast.show();
    }

    public static void showNormal(@NonNull Context context, @NonNull CharSequence message) {
        // Toast.LENGTH_SHORT is the default for normal and success toasts.
        showNormal(context, message, Toast.LENGTH_SHORT);
    }

    public static void showNormalWithIcon(@NonNull Context context, @NonNull CharSequence message, int duration) {
        // Same caching scheme as showNormal, kept in its own field with the extra true argument.
        if (normalIconToast == null) {
            if (appContext == null) {
                Toasty.a(context, message, duration, true).show();
                return;
            }
            normalIconToast = Toasty.a(appContext,message, duration, true);
        } else {
            TextView textView = normalIconToast.getView().findViewById(R.id.toast_text);
            if (null != textView) {
                textView.setText(message);
            }
            normalIconToast.setDuration(duration);
        }
        normalIconToast.show();
    }

    public static void showNormalWithIcon(@NonNull Context context, @NonNull CharSequence message) {
        showNormalWithIcon(context, message, Toast.LENGTH_SHORT);
    }

    public static void showSuccess(@NonNull Context context, @NonNull CharSequence message, int duration) {
        if (successToast == null) {
            if (appContext == null) {
                Toasty.a(
                        context,
                        message,
                        null,
                        ContextCompat.getColor(context, R.color.toast_success_color),
                        ContextCompat.getColor(context, R.color.white),
                        duration,
                        false, true).show();
                return;
            }
            // The colors are resolved from the caller's context, but the toast is built on
            // appContext. Both colors are fixed into the cached toast at creation.
            successToast = Toasty.a(
                    appContext,
                    message,
                    null,
                    ContextCompat.getColor(context, R.color.toast_success_color),
                    ContextCompat.getColor(context, R.color.white),
                    duration,
                    false, true);
        } else {
            TextView textView = successToast.getView().findViewById(R.id.toast_text);
            if (null != textView) {
                textView.setText(message);
            }
            successToast.setDuration(duration);
        }
        successToast.show();
    }

    public static void showSuccess(@NonNull Context context, @NonNull CharSequence message) {
        showSuccess(context, message, Toast.LENGTH_SHORT);
    }

    /**
     * Builds the toast with R.color.toast_error_color and white, then caches and reuses it like
     * the success toast.
     */
    public static void showError(@NonNull Context context, @NonNull CharSequence message, int duration) {
        if (errorToast == null) {
            if (appContext == null) {
                Toasty.a(
                        context,
                        message,
                        null,
                        ContextCompat.getColor(context, R.color.toast_error_color),
                        ContextCompat.getColor(context, R.color.white),
                        duration,
                        false, true).show();
                return;
            }
            errorToast = Toasty.a(
                    appContext,
                    message,
                    null,
                    ContextCompat.getColor(context, R.color.toast_error_color),
                    ContextCompat.getColor(context, R.color.white),
                    duration,
                    false, true);
        } else {
            TextView textView = errorToast.getView().findViewById(R.id.toast_text);
            if (null != textView) {
                textView.setText(message);
            }
            errorToast.setDuration(duration);
        }
        errorToast.show();
    }

    public static void showError(@NonNull Context context, @NonNull CharSequence message) {
        // Errors and warnings stay on screen longer than normal and success messages by default.
        showError(context, message, Toast.LENGTH_LONG);
    }

    /**
     * Follows showError, with R.color.toast_warn_color in place of the error color and its own
     * cached field.
     */
    public static void showWarning(@NonNull Context context, @NonNull CharSequence message, int duration) {
        if (warningToast == null) {
            if (appContext == null) {
                Toasty.a(context,
                        message,
                        null,
                        ContextCompat.getColor(context, R.color.toast_warn_color),
                        ContextCompat.getColor(context, R.color.white),
                        duration,
                        false, true).show();
                return;
            }
            warningToast = Toasty.a(appContext,
                    message,
                    null,
                    ContextCompat.getColor(context, R.color.toast_warn_color),
                    ContextCompat.getColor(context, R.color.white),
                    duration,
                    false, true);
        } else {
            TextView textView = warningToast.getView().findViewById(R.id.toast_text);
            if (null != textView) {
                textView.setText(message);
            }
            warningToast.setDuration(duration);
        }
        warningToast.show();
    }

    public static void showWarning(@NonNull Context context, @NonNull CharSequence message) {
        showWarning(context, message, Toast.LENGTH_LONG);
    }
}
