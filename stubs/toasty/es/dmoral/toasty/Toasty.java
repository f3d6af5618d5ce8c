// Stand-in for Toasty (es.dmoral.toasty): styled toasts, written from the app's callers (names as the app calls them).
package es.dmoral.toasty;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Makes a Toast whose view is built in code: a rounded box in the tint colour, an optional icon
 * and the message. The message TextView carries the app's id toast_text, which the app looks up
 * on the toast's view to change the text of a toast it reuses; since a stand-in has no R class,
 * that id is resolved by name at run time from the app's resources.
 */
public class Toasty {

    /** Box colour of the plain toasts. */
    private static final int NORMAL_COLOR = Color.parseColor("#353A3E");

    /** Message size in sp, changed through Config. */
    private static int textSize = 16;

    private Toasty() {
    }

    /** A plain short toast. */
    public static Toast a(Context context, CharSequence message) {
        return a(context, message, Toast.LENGTH_SHORT, false);
    }

    /** A plain toast; duration is Toast.LENGTH_SHORT or LENGTH_LONG. */
    public static Toast a(Context context, CharSequence message, int duration) {
        return a(context, message, duration, false);
    }

    /** A plain toast; the plain style has no icon of its own, so withIcon shows none. */
    public static Toast a(Context context, CharSequence message, int duration, boolean withIcon) {
        return a(context, message, null, NORMAL_COLOR, Color.WHITE, duration, withIcon, true);
    }

    /**
     * A toast with the box in tintColor (when shouldTint, else the plain colour), the message in
     * textColor and, when withIcon, the icon before it.
     */
    public static Toast a(Context context, CharSequence message, Drawable icon, int tintColor, int textColor,
                          int duration, boolean withIcon, boolean shouldTint) {
        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.HORIZONTAL);
        box.setGravity(Gravity.CENTER_VERTICAL);
        box.setPadding(dp(context, 16), dp(context, 10), dp(context, 16), dp(context, 10));
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(dp(context, 24));
        background.setColor(shouldTint ? tintColor : NORMAL_COLOR);
        box.setBackground(background);

        if (withIcon && icon != null) {
            ImageView iconView = new ImageView(context);
            iconView.setImageDrawable(icon);
            LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(dp(context, 24), dp(context, 24));
            iconParams.rightMargin = dp(context, 8);
            box.addView(iconView, iconParams);
        }

        TextView textView = new TextView(context);
        // The app reads this TextView as R.id.toast_text; the id is found by name in its resources.
        int textId = context.getResources().getIdentifier("toast_text", "id", context.getPackageName());
        if (textId != 0) {
            textView.setId(textId);
        }
        textView.setText(message);
        textView.setTextColor(textColor);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        box.addView(textView);

        Toast toast = new Toast(context);
        toast.setView(box);
        toast.setDuration(duration);
        return toast;
    }

    private static int dp(Context context, float value) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                context.getResources().getDisplayMetrics()));
    }

    /**
     * Settings for the toasts made later: getInstance starts from the current ones, a(size) sets
     * the message size in sp and b() makes them current.
     */
    public static class Config {

        private int textSize = Toasty.textSize;

        private Config() {
        }

        public static Config getInstance() {
            return new Config();
        }

        /** Message size in sp. */
        public Config a(int sizeInSp) {
            textSize = sizeInSp;
            return this;
        }

        /** Makes these settings current. */
        public void b() {
            Toasty.textSize = textSize;
        }
    }
}
