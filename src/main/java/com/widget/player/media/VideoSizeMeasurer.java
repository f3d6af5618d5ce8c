/*
 * Computes the size a video view should take from the parent's measure specs, the video's pixel
 * size, sample aspect ratio, rotation and an aspect mode. The setters store the video properties,
 * and measure is then called during the view's measure pass. The getters return the last result,
 * or 0 before the first call. Specs are swapped for 90 or 270 degree rotation; two AT_MOST specs
 * are sized by aspect mode, while EXACTLY and mixed specs keep the video's ratio within the
 * limits.
 */
package com.widget.player.media;

import android.view.View;

import java.lang.ref.WeakReference;

public final class VideoSizeMeasurer {
    private WeakReference<View> viewRef;

    private int videoWidth;
    private int videoHeight;
    private int sarNum; // SampleAspectRatioNumber
    private int sarDen; // SampleAspectRatioDenominator

    private int videoRotation;

    private int measuredWidth;
    private int measuredHeight;

    /**
     * Mode 0 fits inside the spec, mode 1 covers it with one side overflowing, mode 3 returns the
     * raw specs, modes 4 and 5 force 16:9 and 4:3, and any other value fits without exceeding the
     * video's own size. Apart from mode 3, the mode is read only when both specs are AT_MOST.
     */
    private int aspectMode = 0;

    public VideoSizeMeasurer(View view) {
        viewRef = new WeakReference<View>(view);
    }

    public void setVideoSize(int videoWidth, int videoHeight) {
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
    }

    public void setSampleAspectRatio(int sarNum, int sarDen) {
        this.sarNum = sarNum;
        this.sarDen = sarDen;
    }

    public void setVideoRotation(int videoRotation) {
        this.videoRotation = videoRotation;
    }

    public void measure(int widthMeasureSpec, int heightMeasureSpec) {
        // Swapping the specs lets the rest of the method work in the video's unrotated frame,
        // where videoWidth and videoHeight apply.
        if (videoRotation == 90 || videoRotation == 270) {
            int tempSpec = widthMeasureSpec;
            widthMeasureSpec = heightMeasureSpec;
            heightMeasureSpec = tempSpec;
        }

        // These defaults are the result while either video dimension is 0: the spec size, or the
        // video size for an UNSPECIFIED spec.
        int width = View.getDefaultSize(videoWidth, widthMeasureSpec);
        int height = View.getDefaultSize(videoHeight, heightMeasureSpec);

        // mode 3 keeps the raw measure specs as the result
        if (aspectMode == 3) {
            width = widthMeasureSpec;
            height = heightMeasureSpec;
        } else {
            if (videoWidth > 0 && videoHeight > 0) {
                int widthSpecMode = View.MeasureSpec.getMode(widthMeasureSpec);
                int widthSpecSize = View.MeasureSpec.getSize(widthMeasureSpec);
                int heightSpecMode = View.MeasureSpec.getMode(heightMeasureSpec);
                int heightSpecSize = View.MeasureSpec.getSize(heightMeasureSpec);

                if (widthSpecMode == View.MeasureSpec.AT_MOST && heightSpecMode == View.MeasureSpec.AT_MOST) {
                    // Float division does not throw. A height spec size of 0 gives Infinity or
                    // NaN, isWider becomes false, and both sides end up 0.
                    float specAspectRatio = (float) widthSpecSize / (float) heightSpecSize;
                    float displayAspectRatio;

                    switch (aspectMode) {
                        case 4:
                            displayAspectRatio = 16.0f / 9.0f;
                            // A fixed ratio is inverted for a rotated video, so 16:9 becomes 9:16
                            // here.
                            if (videoRotation == 90 || videoRotation == 270)
                                displayAspectRatio = 1.0f / displayAspectRatio;
                            break;
                        case 5:
                            displayAspectRatio = 4.0f / 3.0f;
                            if (videoRotation == 90 || videoRotation == 270)
                                displayAspectRatio = 1.0f / displayAspectRatio;
                            break;
                        default:
                            // Pixel ratio times sample aspect ratio gives the display ratio. For
                            // example, 720x576 with SAR 16:15 gives 1.25 * 16 / 15 = 1.333. A zero
                            // or negative SAR part is ignored.
                            displayAspectRatio = (float) this.videoWidth / (float) this.videoHeight;
                            if (sarNum > 0 && sarDen > 0)
                                displayAspectRatio = displayAspectRatio * sarNum / sarDen;
                            break;
                    }

                    // True when the video is proportionally wider than the available box, so width
                    // is the limiting side when fitting.
                    boolean isWider = (displayAspectRatio > specAspectRatio);

                    switch (aspectMode) {
                        case 0:
                        case 4:
                        case 5:
                            // Fit: the limiting side takes the spec size. Example: AT_MOST specs
                            // 1080x1920 and a 1920x1080 video give ratios 1.778 and 0.5625, so
                            // width is 1080 and height is (int)(1080 / 1.778) = 607.
                            if (isWider) {
                                width = widthSpecSize;
                                height = (int) (width / displayAspectRatio);
                            } else {
                                height = heightSpecSize;
                                width = (int) (height * displayAspectRatio);
                            }
                            break;
                        case 1:
                            // Fill: the non-limiting side takes the spec size, so the other side
                            // overflows. The same example gives height 1920 and width 3413.
                            if (isWider) {
                                height = heightSpecSize;
                                width = (int) (height * displayAspectRatio);
                            } else {
                                width = widthSpecSize;
                                height = (int) (width / displayAspectRatio);
                            }
                            break;
                        default:
                            // Like fit, but capped at the video's own size so it is never scaled
                            // up. A 640x360 video in 1080x1920 keeps width 640 instead of growing
                            // to 1080.
                            if (isWider) {
                                width = Math.min(this.videoWidth, widthSpecSize);
                                height = (int) (width / displayAspectRatio);
                            } else {
                                height = Math.min(this.videoHeight, heightSpecSize);
                                width = (int) (height * displayAspectRatio);
                            }
                            break;
                    }
                } else if (widthSpecMode == View.MeasureSpec.EXACTLY && heightSpecMode == View.MeasureSpec.EXACTLY) {
                    // the size is fixed
                    width = widthSpecSize;
                    height = heightSpecSize;

                    // for compatibility, we adjust size based on aspect ratio
                    if (this.videoWidth * height < width * this.videoHeight) {
                        width = height * this.videoWidth / this.videoHeight;
                    } else if (this.videoWidth * height > width * this.videoHeight) {
                        height = width * this.videoHeight / this.videoWidth;
                    }
                } else if (widthSpecMode == View.MeasureSpec.EXACTLY) {
                    // only the width is fixed, adjust the height to match aspect ratio if possible
                    width = widthSpecSize;
                    height = width * this.videoHeight / this.videoWidth;

                    if (heightSpecMode == View.MeasureSpec.AT_MOST && height > heightSpecSize) {
                        // couldn't match aspect ratio within the constraints
                        height = heightSpecSize;
                    }
                } else if (heightSpecMode == View.MeasureSpec.EXACTLY) {
                    // only the height is fixed, adjust the width to match aspect ratio if possible
                    height = heightSpecSize;
                    width = height * this.videoWidth / this.videoHeight;

                    if (widthSpecMode == View.MeasureSpec.AT_MOST && width > widthSpecSize) {
                        // couldn't match aspect ratio within the constraints
                        width = widthSpecSize;
                    }
                } else {
                    // neither the width nor the height are fixed, try to use actual video size
                    width = this.videoWidth;
                    height = this.videoHeight;
                    if (heightSpecMode == View.MeasureSpec.AT_MOST && height > heightSpecSize) {
                        // too tall, decrease both width and height
                        height = heightSpecSize;
                        width = height * this.videoWidth / this.videoHeight;
                    }
                    if (widthSpecMode == View.MeasureSpec.AT_MOST && width > widthSpecSize) {
                        // too wide, decrease both width and height
                        width = widthSpecSize;
                        height = width * this.videoHeight / this.videoWidth;
                    }
                }
            }
        }

        // Stored because measure returns nothing; callers read the result through the getters
        // after each call.
        measuredWidth = width;
        measuredHeight = height;
    }

    public int getMeasuredWidth() {
        return measuredWidth;
    }

    public int getMeasuredHeight() {
        return measuredHeight;
    }

    public void setAspectMode(int aspectMode) {
        this.aspectMode = aspectMode;
    }
}
