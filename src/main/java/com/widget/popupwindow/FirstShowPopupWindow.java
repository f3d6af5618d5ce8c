/*
 * Shows a non-focusable popup holding a single image, placed relative to an anchor view. Each show
 * method does nothing for a null anchor. Otherwise it posts a task to the anchor with a 200 ms
 * delay, and that task reads the anchor's on-screen position when it runs and shows the popup at
 * an offset from it. The area around the image is transparent, and a touch outside the popup
 * dismisses it.
 */
package com.widget.popupwindow;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.support.annotation.DrawableRes;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.calvonia.uikit.R;
import com.util.display.ScreenUtil;
import com.util.log.LogUtil;

/**
 * 显示一张提示图片的悬浮弹窗
 */
public class FirstShowPopupWindow extends PopupWindow {
    private Context context;

    public FirstShowPopupWindow(Context context, @DrawableRes int imageRes) {
        super();
        this.context = context;
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(context, R.color.transparent)));
        setOutsideTouchable(true);
        // Not focusable, so the window below keeps input focus while the popup is shown.
        setFocusable(false);
        setImageRes(imageRes);
    }

    private void setImageRes(@DrawableRes int imageRes) {
        View contentView = View.inflate(context, R.layout.popupwindow_first_show, null);
        ImageView imageView = contentView.findViewById(R.id.image);
        imageView.setImageResource(imageRes);
        setContentView(contentView);
    }

    public void showAbove(final View anchor) {
        if (anchor == null) return;
        // The position is read only when this task runs, 200 ms later, not at call time.
        anchor.postDelayed(new Runnable() {
            @Override
            public void run() {
                int[] location = new int[2];
                anchor.getLocationOnScreen(location);

                // NO_GRAVITY makes x and y absolute screen coordinates: the left edge sits 40 dp
                // left of the anchor's horizontal center and the top 48 dp above the anchor's top.
                showAtLocation(anchor, Gravity.NO_GRAVITY,
                        location[0] + anchor.getWidth() / 2 - ScreenUtil.dp2px(40.0F),
                        location[1] - ScreenUtil.dp2px(48.0F));
            }
        }, 200);
    }

    public void showBelowTrailing(final View anchor) {
        if (anchor == null) return;
        anchor.postDelayed(new Runnable() {
            @Override
            public void run() {
                int[] location = new int[2];
                anchor.getLocationOnScreen(location);

                // With TOP | END gravity, x is measured from the window's end edge, so the popup
                // sits 25 dp in from the end and 5 dp below the anchor's bottom.
                showAtLocation(anchor, Gravity.TOP | Gravity.END,
                        ScreenUtil.dp2px(25.0F), location[1] + anchor.getHeight() + ScreenUtil.dp2px(5.0F));
            }
        }, 200);
    }

    public void showBelowTrailingTight(final View anchor) {
        if (anchor == null) return;
        anchor.postDelayed(new Runnable() {
            @Override
            public void run() {
                int[] location = new int[2];
                anchor.getLocationOnScreen(location);
                // Same placement as showBelowTrailing, but only 10 dp in from the end edge.
                showAtLocation(anchor, Gravity.TOP | Gravity.END,
                        ScreenUtil.dp2px(10.0F), location[1] + anchor.getHeight() + ScreenUtil.dp2px(5.0F));
            }
        }, 200);
    }

    public void showAtPosition(final View anchor, final View locationView, final int gravity, final int offsetX, final int offsetY, final boolean isNeedGetLocation) {
        if (anchor == null) return;
        anchor.postDelayed(new Runnable() {
            @Override
            public void run() {
                // When true, locationView must be non-null and the offsets are added to its screen
                // position using the given gravity. When false, locationView is never read and
                // showAsDropDown places the popup relative to the anchor.
                if (isNeedGetLocation) {
                    int[] location = new int[2];
                    locationView.getLocationOnScreen(location);
                    showAtLocation(anchor, gravity, location[0] + offsetX, location[1] + offsetY);
                } else {
                    showAsDropDown(anchor, gravity, offsetX, offsetY);
                }
            }
        }, 200);
    }

    public void showBelowCentered(final View anchor) {
        if (anchor == null) return;
        anchor.postDelayed(new Runnable() {
            @Override
            public void run() {
                int[] location = new int[2];
                anchor.getLocationOnScreen(location);

                // The left edge sits 97 dp left of the anchor's center and the top 8 dp below its
                // bottom.
                showAtLocation(anchor, Gravity.NO_GRAVITY,
                        location[0] + anchor.getWidth() / 2 - ScreenUtil.dp2px(97.0F),
                        location[1] + anchor.getHeight() + ScreenUtil.dp2px(8.0F));
            }
        }, 200);
    }

    public void showPublishTip(final View anchor) {
        if (anchor == null) return;
        // The catch covers only posting the task; anything thrown inside run happens later,
        // outside this block.
        try {
            anchor.postDelayed(new Runnable() {
                @Override
                public void run() {
                    int[] location = new int[2];
                    anchor.getLocationOnScreen(location);

                    // The left edge sits 183 dp left of the anchor's center and the top 4 dp below
                    // its bottom.
                    showAtLocation(anchor, Gravity.NO_GRAVITY,
                            location[0] + anchor.getWidth() / 2 - ScreenUtil.dp2px(183.0F),
                            location[1] + anchor.getHeight() + ScreenUtil.dp2px(4.0F));
                }
            }, 200);
        }catch (Exception ex){
            LogUtil.wtf("FirstCreateShowPopupWindow:showPublishTip",ex.getMessage());
        }
    }
}
