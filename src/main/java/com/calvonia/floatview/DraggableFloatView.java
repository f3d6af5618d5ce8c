/*
 * Wraps a view in a floating layout and, depending on config.moveType, lets the user drag it and
 * animates it on release. The constructor picks the layout, registers the touch listener and hands
 * the start position, bounce target and view to the layout. show() must run once to initialise the
 * layout before hide() has any effect. Touch handling moves the layout by raw pointer deltas, then
 * on release either slides it back to the bounce point (type 4) or snaps it to the nearer
 * horizontal screen edge (type 3). The animator field is shared by the touch listener,
 * startAnimation and cancelAnimation, and is cleared when an animation ends.
 */
package com.calvonia.floatview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.os.Build;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.util.display.ScreenUtil;

public class DraggableFloatView extends FloatView {

    /**
     * Shared with the creator: updatePosition writes new coordinates back into it, and
     * startAnimation may store a default interpolator in it.
     */
    private FloatConfig.FloatParams config;

    /**
     * shown tracks visibility, and firstShow stays true until the first show() call initialises
     * the layout; hide() ignores calls made before that.
     */
    private boolean shown;
    private boolean firstShow = true;

    private FloatLayout layout;
    /**
     * Holds the current release animation, or null once it has ended or been cancelled, because
     * the end listener clears it.
     */
    private ValueAnimator animator;
    private TimeInterpolator interpolator;

    private DraggableFloatView() {}

    DraggableFloatView(FloatConfig.FloatParams config) {
        this.config = config;

        // moveType 0 gets no touch listener and picks its layout by API level: DefaultFloatLayout
        // on API 25 (N_MR1) and later, LegacyFloatLayout before that. Every other type uses
        // DefaultFloatLayout.
        if (this.config.moveType == 0) {
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                layout = new DefaultFloatLayout(config.context);
            } else {
                layout = new LegacyFloatLayout(config.context);
            }
        } else {
            layout = new DefaultFloatLayout(config.context);
            //设置拖动监听器
            setupDragListener();
        }

        //设置初始位置
        layout.setPosition(this.config.x, this.config.y);

        //设置回弹位置
        layout.setBounce(this.config.gravity, this.config.bounceX, this.config.bounceY);

        //设置view
        layout.setView(this.config.view);
    }


    @Override
    public void show() {
        // The first call initialises the layout instead of toggling visibility; later calls only
        // make the view visible again if it was hidden.
        if (firstShow) {
            layout.init();
            firstShow = false;
            shown = true;
        } else if (!shown) {
            getView().setVisibility(View.VISIBLE);
            shown = true;
        }
    }

    @Override
    public void hide() {
        if (!firstShow && shown) {
            getView().setVisibility(View.INVISIBLE);
            shown = false;
        }
    }

    @Override
    public void remove() {
        // firstShow is not reset, so a show() after remove() only sets the view visible and does
        // not call layout.init() again.
        layout.dismiss();
        shown = false;
    }

    @Override
    public void updatePosition(int x, int y) {
        // The position is stored in config before it is applied, so config always holds the last
        // position set this way.
        config.setX(x);
        config.setY(y);
        layout.applyPosition(config.x, config.y);
    }

    public View getView() {
        return config.view;
    }

    private void setupDragListener() {
        // moveType 1 keeps DefaultFloatLayout but gets no listener here, so only types other than
        // 0 and 1 can be dragged.
        if (config.moveType != 1) {
                getView().setOnTouchListener(new View.OnTouchListener() {
                    // Last raw pointer position. It is reset on every move, so each delta is
                    // measured from the previous event rather than from the press point.
                    float startX;
                    float startY;
                    float deltaX;
                    float deltaY;
                    int newX;
                    int newY;

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                startX = event.getRawX();
                                startY = event.getRawY();
                                //触摸时取消动画
                                cancelAnimation();
                                break;
                            case MotionEvent.ACTION_MOVE:
                                // Example: layout at x 100, last raw x 300 and new raw x 310 give
                                // deltaX 10 and newX 110.
                                deltaX = event.getRawX() - startX;
                                deltaY = event.getRawY() - startY;
                                newX = (int) (layout.getX() + deltaX);
                                newY = (int) (layout.getY() + deltaY);
                                layout.moveTo(newX, newY);
                                startX = event.getRawX();
                                startY = event.getRawY();
                                Log.i("ACTION_MOVE", newX + "||" + newY);
                                break;
                            case MotionEvent.ACTION_UP:
                                // Only types 4 and 3 animate on release; any other type leaves the
                                // view where it was dropped.
                                switch (config.moveType) {
                                    case 4:
                                        // The animator has no target object, so the named x and y
                                        // values are read back in the update listener and applied
                                        // through moveTo.
                                        PropertyValuesHolder xHolder = PropertyValuesHolder.ofInt("x", layout.getX(), config.bounceX);
                                        PropertyValuesHolder yHolder = PropertyValuesHolder.ofInt("y", layout.getY(), config.bounceY);
                                        animator = ObjectAnimator.ofPropertyValuesHolder(xHolder, yHolder);
                                        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                            @Override
                                            public void onAnimationUpdate(ValueAnimator animation) {
                                                int x = (int) animation.getAnimatedValue("x");
                                                int y = (int) animation.getAnimatedValue("y");
                                                layout.moveTo(x, y);
                                            }
                                        });
                                        startAnimation();
                                        break;
                                    case 3:
                                        // This local startX shadows the float field and holds the
                                        // layout's current x, not a touch point.
                                        int startX = layout.getX();
                                        int targetX;
                                        // Compares the view's centre with the screen's centre,
                                        // doubled to stay in integers. With screen width 1080 and
                                        // view width 200, x 500 gives 1200 > 1080 and snaps to
                                        // 880, while x 400 gives 1000 and snaps to 0.
                                        boolean isRight = (startX * 2 + v.getWidth()) > ScreenUtil.getScreenWidth(config.context);
                                        if (isRight) {
                                            targetX = ScreenUtil.getScreenWidth(config.context) - v.getWidth();
                                        } else {
                                            targetX = 0;
                                        }
                                        animator = ObjectAnimator.ofInt(startX, targetX);
                                        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                            @Override
                                            public void onAnimationUpdate(ValueAnimator animation) {
                                                int x = (int) animation.getAnimatedValue();
                                                layout.moveToX(x);
                                            }
                                        });
                                        startAnimation();
                                }
                                break;
                        }
                        // Returning false leaves the event unconsumed, so the view's own touch
                        // handling also runs.
                        return false;
                    }
                });
        }
    }


    private void startAnimation() {
        // The default DecelerateInterpolator is created once and written into config, so later
        // animations reuse it.
        if (config.interpolator == null) {
            if (interpolator == null) {
                interpolator = new DecelerateInterpolator();
            }
            config.interpolator = interpolator;
        }
        animator.setInterpolator(config.interpolator);
        // Android also calls onAnimationEnd after cancel(), so a touch that cancels the animation
        // still clears its listeners and the field.
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                animator.removeAllUpdateListeners();
                animator.removeAllListeners();
                animator = null;
            }
        });
        animator.setDuration(config.duration).start();
    }

    /**
     * Called on every touch-down so that a running snap or bounce does not move the layout during
     * a new drag.
     */
    private void cancelAnimation() {
        //动画不为null且正在进行
        if (animator != null && animator.isRunning()) {
            animator.cancel();
        }
    }
}
