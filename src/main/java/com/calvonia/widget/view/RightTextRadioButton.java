/*
 * Draws an extra string beside a standard radio button, right-aligned against the end padding and
 * centered vertically. The string, its color and its size are read once from styled attributes
 * when the view is built. Each draw first lets the radio button paint itself, then paints the
 * string on top with one shared Paint.
 */
package com.calvonia.widget.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v7.widget.AppCompatRadioButton;
import android.util.AttributeSet;

import com.calvonia.R;

public class RightTextRadioButton extends AppCompatRadioButton {

    private Paint paint;

    private String text;
    private int textColor;
    private float textSize;

    public RightTextRadioButton(Context context) {
        super(context);
        initAttributes(context, null);
    }

    public RightTextRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
    }

    public RightTextRadioButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs);
    }

    private void initAttributes(Context context, AttributeSet attrs) {
        // Values are read by index 0, 1 and 2 of the RightTextRadioButton styleable. With null
        // attrs each value falls back to its default. The size default of 14 is used as raw pixels
        // and is not scaled by density.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.RightTextRadioButton);
        text = typedArray.getString(0);
        textColor = typedArray.getColor(1, Color.BLACK);
        textSize = typedArray.getDimension(2, 14);
        typedArray.recycle();

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextAlign(Paint.Align.LEFT);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // A missing attribute leaves text null. Replacing it with an empty string keeps
        // measureText and drawText working, and the replacement stays for later draws.
        if (text == null) {
            text = "";
        }

        paint.setColor(textColor);
        paint.setTextSize(textSize);

        // Vertically center the text, drawn right-aligned against the end padding
        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        // Example: with top -20 and bottom 5 the offset is 25/2 - 5 = 7.5. A view 100 tall then
        // gets a baseline at 57.5.
        float baselineOffset = (fontMetrics.bottom - fontMetrics.top) / 2 - fontMetrics.bottom;
        float baseline = getHeight() / 2.0F + baselineOffset;

        float textWidth = paint.measureText(text);

        // The paint is LEFT-aligned, so x is where the text starts. Example: width 300, text width
        // 60 and end padding 16 give x = 224, so the text ends exactly at the padding.
        canvas.drawText(text, getWidth() - textWidth - getPaddingEnd(), baseline, paint);
    }

}
