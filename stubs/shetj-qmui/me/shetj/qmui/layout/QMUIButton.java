// Stand-in for the shetj QMUI layouts (me.shetj.qmui.layout): the QMUI button, written from the app's callers.
package me.shetj.qmui.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A Button; the app only uses it through the plain TextView and View calls (text, colours,
 * compound drawables, background, selection, clicks).
 */
public class QMUIButton extends Button {

    public QMUIButton(Context context) {
        super(context);
    }

    public QMUIButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public QMUIButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
