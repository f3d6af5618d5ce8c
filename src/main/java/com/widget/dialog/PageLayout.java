/*
 * Wraps a host's content view in a FrameLayout and lays optional empty, error, loading and retry
 * views over it, choosing which overlay shows. The constructor puts this layout into the content
 * view's slot in the host's parent with the content's layout params, re-adds the content as child
 * 0, then inflates each configured state layout on top, hidden. Public show methods go through
 * switchState, which runs applyState on the main thread or posts it there. applyState keeps the
 * content visible and turns each state view on or off through setStateVisible, which notifies
 * listeners only on a real change and fades views out through hideView.
 */
package com.widget.dialog;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.UiThread;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;

/**
 * 内容切换布局
 */
public class PageLayout extends FrameLayout {
    /**
     * State codes handled by applyState and setStateVisible. Any other value leaves only the
     * content forced visible and the overlays untouched.
     */
    public static final int STATE_CONTENT = 0x1;
    public static final int STATE_EMPTY = 0x2;
    public static final int STATE_ERROR = 0x3;
    public static final int STATE_LOADING = 0x4;
    public static final int STATE_RETRY = 0x5;

    /**
     * Content is the host-side view moved into this layout. A state view stays null when its
     * layout id was not above 0 or no parent was found, and setStateVisible skips null views.
     */
    private View contentView;
    private View emptyView;
    private View errorView;
    private View loadingView;
    private View retryView;

    private LayoutInflater inflater;
    /**
     * Kept so its visibility listeners can be read on every change. Its context and host are
     * cleared once construction ends.
     */
    protected final Builder builder;

    /**
     * Called once per state view right after it is inflated and added, and before it is set GONE,
     * so setup code can look up its child views.
     */
    public interface InflateCallback {
        void onInflated(View inflated);
    }

    /**
     * Receives the new visibility and the state view. It is called with false during inflation,
     * and afterwards only when the visibility actually changes.
     */
    public interface VisibilityListener {
        void onVisibilityChanged(boolean visible, View view);
    }

    /**
     * 使用建造者创建对象
     *
     * @param builder 包含创建布局需要的参数
     */
    public PageLayout(@NonNull Builder builder) {
        super(builder.context);
        this.builder = builder;
        // attachToParent reads builder.context and builder.host, so they are cleared only after it
        // returns. A second build() from the same Builder would start with a null context.
        attachToParent();
        builder.context = null;
        builder.host = null;
    }

    /**
     * 布局填充
     */
    private void attachToParent() {
        inflater = LayoutInflater.from(builder.context);
        ViewGroup parent = null;
        int index = 0;

        // 获取根布局
        if (builder.host instanceof Activity) {
            // An Activity host wraps the first child of android.R.id.content. A Fragment host
            // wraps the first child of its root view's parent, and a View host wraps itself inside
            // its own parent. With no host, parent stays null, so nothing is moved or inflated.
            parent = ((Activity) builder.host).findViewById(android.R.id.content);
        } else if (builder.host instanceof Fragment) {
            parent = (ViewGroup) ((Fragment) builder.host).getView().getParent();
        } else if (builder.host instanceof View) {
            parent = (ViewGroup) ((View) builder.host).getParent();
        }

        // 将PageLayout替换view在id下布局中的位置，view = PageLayout[0]
        if (parent != null) {
            int childCount = parent.getChildCount();
            View child = null;
            if (builder.host instanceof View) {
                child = (View) builder.host;
                for (int i = 0; i < childCount; i++) {
                    // Children are matched against the host by their toString text. If nothing
                    // matches, index stays 0 and the PageLayout takes the first slot. Example: a
                    // host sitting third among four children gives index 2.
                    if (parent.getChildAt(i).toString().equals(child.toString())) {
                        index = i;
                        break;
                    }
                }
            } else {
                index = 0;
                child = parent.getChildAt(index);
            }
            contentView = child;
            // 删除原布局
            removeAllViews();
            // The content leaves its parent before it is added here, since an Android view with a
            // parent cannot be added to another. The PageLayout then takes the content's old index
            // and layout params, so it occupies the same place.
            parent.removeView(contentView);
            // 添加(PageLayout + ChildView)
            parent.addView(this, index, contentView.getLayoutParams());
            // 添加ChildView 到PageLayout
            addView(contentView, 0, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        // Runs even with a null parent, where it returns at once. The initial state is applied
        // afterwards unless it is -1.
        inflateStateViews(parent);
        if (builder.initialState != -1) {
            switchState(builder.initialState);
        }
    }

    /**
     * inflate空、错误、加载视图
     *
     * @param parent 跟布局
     */
    private void inflateStateViews(ViewGroup parent) {
        if (parent == null) {
            return;
        }
        // 是否有 empty page layout
        if (builder.emptyLayoutId > 0) {
            // Each layout id above 0 is inflated using this layout for params without attaching,
            // then appended. The views therefore stack above the content in the order empty,
            // error, loading, retry, with retry topmost.
            emptyView = inflater.inflate(builder.emptyLayoutId, this, false);
            addView(emptyView);
            // The callback sees the view before it is hidden. The listener is then told false even
            // though the view was never shown.
            if (builder.emptyCallback != null) {
                builder.emptyCallback.onInflated(emptyView);
            }
            emptyView.setVisibility(View.GONE);
            if (builder.emptyVisibilityListener != null) {
                builder.emptyVisibilityListener.onVisibilityChanged(false, emptyView);
            }
        }

        // 是否有 error page layout
        if (builder.errorLayoutId > 0) {
            errorView = inflater.inflate(builder.errorLayoutId, this, false);
            addView(errorView);
            if (builder.errorCallback != null) {
                builder.errorCallback.onInflated(errorView);
            }
            errorView.setVisibility(View.GONE);
            if (builder.errorVisibilityListener != null) {
                builder.errorVisibilityListener.onVisibilityChanged(false, errorView);
            }
        }

        // 是否有 loading page layout
        if (builder.loadingLayoutId > 0) {
            loadingView = inflater.inflate(builder.loadingLayoutId, this, false);
            addView(loadingView);
            if (builder.loadingCallback != null) {
                builder.loadingCallback.onInflated(loadingView);
            }
            loadingView.setVisibility(View.GONE);
            if (builder.loadingVisibilityListener != null) {
                builder.loadingVisibilityListener.onVisibilityChanged(false, loadingView);
            }
        }

        // 是否有 retry page layout
        if (builder.retryLayoutId > 0) {
            retryView = inflater.inflate(builder.retryLayoutId, this, false);
            addView(retryView);
            if (builder.retryCallback != null) {
                builder.retryCallback.onInflated(retryView);
            }
            retryView.setVisibility(View.GONE);
            if (builder.retryVisibilityListener != null) {
                builder.retryVisibilityListener.onVisibilityChanged(false, retryView);
            }
        }
    }


    /**
     * 使用建造者模式 PageLayout
     */
    public static class Builder {
        /**
         * Defaults to STATE_CONTENT, so build() hides every inflated overlay unless -1 is set to
         * skip the initial switch.
         */
        protected int initialState = STATE_CONTENT;

        // 布局Id
        @LayoutRes
        protected int emptyLayoutId = -1;
        /**
         * -1 marks a state layout as unset, and inflateStateViews inflates only ids above 0.
         */
        @LayoutRes
        protected int errorLayoutId = -1;
        @LayoutRes
        protected int loadingLayoutId = -1;
        @LayoutRes
        protected int retryLayoutId = -1;

        // 上下文
        protected Context context;
        // 根布局
        protected Object host;

        // 状态布局回调interface
        protected InflateCallback emptyCallback;
        protected InflateCallback errorCallback;
        protected InflateCallback loadingCallback;
        protected InflateCallback retryCallback;

        // 状态布局显示
        protected VisibilityListener emptyVisibilityListener;
        protected VisibilityListener errorVisibilityListener;
        protected VisibilityListener loadingVisibilityListener;
        protected VisibilityListener retryVisibilityListener;


        /**
         * Builder Constructor
         */
        public Builder(@NonNull Context context) {
            // The context feeds super() and the LayoutInflater. Nothing is wrapped unless a host
            // is set as well.
            this.context = context;
        }

        /**
         * Builder Constructor
         */
        public Builder(@NonNull Fragment fragment) {
            // This constructor sets only the context, taken from the fragment's activity. The host
            // still has to come from setHost.
            this.context = fragment.getActivity();
        }

        /**
         * 设置一个View 类型的Host
         * 这个View的位置将以此View为主
         */
        public Builder setHost(@NonNull View view) {
            // A View host with no parent at build() time gives a null parent, so nothing is
            // wrapped or inflated.
            this.host = view;
            return this;
        }

        /**
         * 设置初始化页面
         */
        public Builder setInitialState(int state) {
            // Any int is accepted. A value outside the five state codes makes the initial switch
            // only show the content.
            this.initialState = state;
            return this;
        }

        /**
         * 设置空数据现实页面
         */
        public Builder setEmptyLayout(@LayoutRes int layoutId, InflateCallback callback) {
            // An id of 0 or below leaves the empty view uninflated, and its callback is then never
            // called. The callback itself may be null.
            this.emptyLayoutId = layoutId;
            this.emptyCallback = callback;
            return this;
        }

        /**
         * 设置异常状态显示页面
         */
        public Builder setErrorLayout(@LayoutRes int layoutId, InflateCallback callback) {
            this.errorLayoutId = layoutId;
            this.errorCallback = callback;
            return this;
        }

        /**
         * 设置加载状态显示页面
         */
        public Builder setLoadingLayout(@LayoutRes int layoutId, InflateCallback callback) {
            this.loadingLayoutId = layoutId;
            this.loadingCallback = callback;
            return this;
        }



        /**
         * 错误页面显示回调
         */
        public Builder setErrorVisibilityListener(VisibilityListener listener) {
            this.errorVisibilityListener = listener;
            return this;
        }

        /**
         * 加载页面显示回调
         */
        public Builder setLoadingVisibilityListener(VisibilityListener listener) {
            this.loadingVisibilityListener = listener;
            return this;
        }

        /**
         * 创建页面布局管理器
         */
        @UiThread
        public PageLayout build() {
            // Building moves the host's content into this layout at once, so the host view must
            // already sit in its parent.
            return new PageLayout(this);
        }
    }


    /**
     * 内容视图显示
     */
    public void showContent() {
        // Goes through switchState, so a call from a non-main thread is posted.
        switchState(STATE_CONTENT);
    }

    /**
     * 空视图现实
     */
    public void showEmpty() {
        switchState(STATE_EMPTY);
    }

    /**
     * 错误视图 显示
     */
    public void showError() {
        switchState(STATE_ERROR);
    }

    /**
     * loading 视图 显示
     */
    public void showLoading() {
        switchState(STATE_LOADING);

    }

    /**
     * Hides the empty view only; the other state views stay as they are. Like switchState, a call
     * from another thread is posted.
     */
    public void hideEmpty() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            setEmptyVisible(false);
        } else {
            post(new Runnable() {
                @Override
                public void run() {
                    setEmptyVisible(false);
                }
            });
        }
    }

    /**
     * 切换视图状态
     */
    private void switchState(final int state) {
        // Comparing the current looper with the main looper detects the main thread. Otherwise the
        // final state argument is captured and applied when the posted runnable runs, so calls
        // posted from one thread apply in posting order.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            applyState(state);
        } else {
            post(new Runnable() {
                @Override
                public void run() {
                    applyState(state);
                }
            });
        }
    }

    /**
     * 应用页面效果
     *
     * @param state 页面状态
     */
    private void applyState(int state) {
        // Content is made visible for every state. Overlays are drawn over it because they were
        // added after it, so the content stays underneath them rather than being hidden.
        setContentVisible(true);
        // An unknown state matches no case, so only the content is forced visible and the overlays
        // keep their current visibility.
        switch (state) {
            case STATE_CONTENT:
                setEmptyVisible(false);
                setErrorVisible(false);
                setLoadingVisible(false);
                setRetryVisible(false);
                break;
            case STATE_EMPTY:
                setEmptyVisible(true);
                setErrorVisible(false);
                setLoadingVisible(false);
                setRetryVisible(false);
                break;
            case STATE_ERROR:
                setEmptyVisible(false);
                setErrorVisible(true);
                setLoadingVisible(false);
                setRetryVisible(false);
                break;
            case STATE_LOADING:
                setEmptyVisible(false);
                setErrorVisible(false);
                setLoadingVisible(true);
                setRetryVisible(false);
                break;
            case STATE_RETRY:
                setEmptyVisible(false);
                setErrorVisible(false);
                setLoadingVisible(false);
                setRetryVisible(true);
                break;
        }
    }

    /**
     * 设置内容视图显示
     *
     * @param visible true or false
     */
    private void setContentVisible(boolean visible) {
        setStateVisible(visible, STATE_CONTENT);
    }

    /**
     * 空数据状态显示
     *
     * @param visible true or false
     */
    private void setEmptyVisible(boolean visible) {
        setStateVisible(visible, STATE_EMPTY);
    }


    /**
     * 错误页面显示
     */
    private void setErrorVisible(boolean visible) {
        setStateVisible(visible, STATE_ERROR);
    }

    /**
     * loading状态显示
     */
    private void setLoadingVisible(boolean visible) {
        setStateVisible(visible, STATE_LOADING);
    }

    /**
     * 重试状态显示
     */
    private void setRetryVisible(boolean visible) {
        setStateVisible(visible, STATE_RETRY);
    }

    /**
     * 状态刷显示与隐藏
     *
     * @param visible true or false
     */
    private void setStateVisible(boolean visible, int state) {
        // Maps the state to its view and listener. Content has no listener, and a view that was
        // never inflated ends the call.
        View view = null;
        VisibilityListener listener = null;
        switch (state) {
            case STATE_CONTENT:
                view = contentView;
                listener = null;
                break;
            case STATE_EMPTY:
                view = emptyView;
                listener = builder.emptyVisibilityListener;
                break;
            case STATE_ERROR:
                view = errorView;
                listener = builder.errorVisibilityListener;
                break;
            case STATE_LOADING:
                view = loadingView;
                listener = builder.loadingVisibilityListener;
                break;
            case STATE_RETRY:
                view = retryView;
                listener = builder.retryVisibilityListener;
                break;
        }
        if (view == null)
            return;

        if (visible) {
            // The tag records the requested visibility, and hideView reads it to decide whether to
            // set GONE.
            view.setTag("VISIBLE");
            // show 通过setVisibility操作 visibility状态为View.VISIBLE 就直接返回
            if (view.getAnimation() != null || view.getVisibility() != View.VISIBLE) {
                view.clearAnimation();
                view.setVisibility(View.VISIBLE);
                if (listener != null) {
                    listener.onVisibilityChanged(true, view);
                }
            }
        } else {
            view.setTag("GONE");
            // 取消 setVisibility操作 visibility状态为View.GONE 的操作直接返回
            if (view.getVisibility() != View.GONE) {
                hideView(view);
                if (listener != null) {
                    listener.onVisibilityChanged(false, view);
                }
            }
        }

    }

    /**
     * The tag is set to "GONE" just before this call, so the view goes GONE at once. The 100 ms
     * fade started after it does not run on a gone view and stays pending until the view is shown
     * again, where it is cleared.
     */
    private void hideView(final View view) {
        view.clearAnimation();
        // A null tag also leads to GONE. Any other tag skips this step and leaves only the fade.
        if (view.getTag() == null || "GONE".equals(view.getTag())) {
            view.setVisibility(View.GONE);
        }
        AlphaAnimation animation = new AlphaAnimation(1f, 0f);
        animation.setDuration(100);
        animation.setRepeatCount(0);
        // fillAfter keeps the final alpha of 0 until the end callback clears the animation.
        animation.setFillAfter(true);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.clearAnimation();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        view.startAnimation(animation);
    }

}
