/*
 * Base fragment that supplies lifecycle plumbing to subclasses: it logs lifecycle steps, keeps the
 * fragment registered with EventBus from onCreate to onDestroy, and offers a main-looper handler.
 * It also shows or hides the host's media control as content scrolls. onAttach builds a handler
 * that holds the host activity only weakly and forwards messages to onHandleMessage; onDestroy
 * drops pending messages and the handler. onViewCreated asks getScrollableView for a view and
 * attaches a scroll listener whose vertical deltas drive the media control; onDestroyView detaches
 * the observer-based variant. onDestroy also hands the fragment to a ref watcher and, on Huawei
 * devices, points a system static's context at the application context.
 */
package com.calvonia.base.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.transition.Slide;
import android.transition.TransitionManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.bumptech.glide.request.RequestOptions;
import com.calvonia.WeikeApplication;
import com.calvonia.base.activity.BaseActivity;
import com.calvonia.base.event.TaggedValueSlot;
import com.util.log.LogUtil;
import com.widget.popupwindow.TipPopupWindow;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BaseFragment extends Fragment {
    /**
     * Created in onAttach and cleared in onDestroy; getHandler rebuilds one lazily if it is asked
     * for outside that span.
     */
    private ActivityHandler handler;
    private String fragmentTag;
    private int containerId;
    private InputMethodManager inputMethodManager;
    private RequestOptions requestOptions;
    /**
     * Set only by the pre-API-23 branch of bindScrollListener, so onDestroyView knows which
     * observer to detach and from which view.
     */
    private View scrollObservedView;
    private ViewTreeObserver.OnScrollChangedListener scrollChangedListener;

    public int getContainerId() {
        return containerId;
    }

    public void setContainerId(int containerId) {
        this.containerId = containerId;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast requires the host to be a FragmentActivity; any other Context throws
        // ClassCastException here. Messages are dropped once the weakly held activity has been
        // collected, so onHandleMessage never runs without a host.
        handler = new ActivityHandler((FragmentActivity) context) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (getActivityRef() == null || getActivityRef().get() == null) return;
                onHandleMessage(msg);
            }
        };
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.uiLog("fragment: " + this.getClass().getSimpleName() + " onCreate()");
        // Paired with EventBus.getDefault().unregister(this) in onDestroy; keep the two calls in step if either
        // moves.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        LogUtil.uiLog("fragment: " + this.getClass().getSimpleName() + " onViewCreated()");
        bindScrollListener();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        LogUtil.uiLog("fragment: " + this.getClass().getSimpleName() + " onActivityCreated()");
    }

    @Override
    public void onDestroyView() {
        // Only the ViewTreeObserver listener is kept in fields; removing it stops callbacks into
        // this fragment after its view is gone, and nulling both lets a recreated view bind
        // afresh.
        if (scrollChangedListener != null && scrollObservedView != null) {
            scrollObservedView.getViewTreeObserver().removeOnScrollChangedListener(scrollChangedListener);
        }
        scrollChangedListener = null;
        scrollObservedView = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtil.uiLog("fragment: " + this.getClass().getSimpleName() + " onDestroy()");
        EventBus.getDefault().unregister(this);
        if (handler != null) {
            // A null token removes every pending callback and message, so nothing posted through
            // getHandler runs after destruction.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }

        // Android 内存泄露检测
        try {
            // Failures from the watcher are only logged, so destruction still goes on to the
            // Huawei step.
            WeikeApplication.getRefWatcher(getContext()).watch(this);
        } catch (Exception e) {
            LogUtil.wtf("RefWatcher", "leakcanary  检测内存泄漏 存在问题");
        }

        /**
         * 华为手机上将 GestureBoostManager 持有的 mContext 替换为 ApplicationContext
         */
        fixHuaweiGestureBoost(getContext().getApplicationContext());

    }

    /**
     * Does nothing when the host is absent or is not a BaseActivity.
     */
    public void showTip(TipPopupWindow.Tip tip, String message) {
        if (getActivity() != null && getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).showTipMessage(tip, message);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(TaggedValueSlot taggedValueSlot) {

    }

    private void fixHuaweiGestureBoost(Context context) {
        // Exact, case-sensitive match on the manufacturer string; other devices skip the
        // reflection entirely.
        if (!"HUAWEI".equals(android.os.Build.MANUFACTURER)) {
            return;
        }
        try {
            final Class<?> cls = Class.forName("android.gestureboost.GestureBoostManager");
            // 获取sGestureBoostManager
            final Field managerField = cls.getDeclaredField("sGestureBoostManager");
            managerField.setAccessible(true);

            // 设置mContext
            final Field contextField = cls.getDeclaredField("mContext");
            contextField.setAccessible(true);

            // get(null) reads the static singleton; if it has not been created there is no context
            // to replace, so nothing is written.
            final Object manager = managerField.get(null);
            if (manager != null) {
                contextField.set(manager, context);
            }

        } catch (Exception e) {
            // Any reflection failure, such as the class not existing on this firmware, is printed
            // and ignored.
            e.printStackTrace();
        }
    }

    /**
     * Static, so it holds no implicit reference to the fragment, and the activity only weakly, so
     * queued messages keep neither alive; it runs on the main looper whatever thread creates it.
     */
    private static class ActivityHandler extends Handler {
        private final WeakReference<Activity> activityRef;

        public ActivityHandler(Activity activity) {
            super(Looper.getMainLooper());
            activityRef = new WeakReference<>(activity);
        }

        public WeakReference<Activity> getActivityRef() {
            return activityRef;
        }
    }

    /**
     * 简化findViewById的调用
     */
    protected <T extends View> T findView(int id) {
        // Throws NullPointerException before onCreateView returns or after onDestroyView, because
        // getView() is null then.
        return getView().findViewById(id);
    }

    protected final Handler getHandler() {
        // A handler built here lacks the override from onAttach, so its messages do not reach
        // onHandleMessage; getActivity() may also be null here, leaving an empty weak reference.
        if (handler == null) {
            handler = new ActivityHandler(getActivity());
        }
        return handler;
    }

    protected RequestOptions getRequestOptions() {
        // One instance per fragment, created on first use and returned on every later call.
        if (requestOptions == null) {
            requestOptions = new RequestOptions();
        }
        return requestOptions;
    }

    /**
     * 隐藏软键盘
     */
    protected void hideKeyboard(EditText editText) {
        // The manager is looked up once and cached; with no context attached or a null field, the
        // method returns without doing anything.
        if (inputMethodManager == null && getContext() != null) {
            inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        }
        if (inputMethodManager == null || editText == null) {
            return;
        }
        // Hides only when the input method is serving this particular field; focus then moves to
        // the parent so the field does not pull the keyboard back.
        if (inputMethodManager.isActive() && inputMethodManager.isActive(editText)) {
            inputMethodManager.hideSoftInputFromWindow(editText.getApplicationWindowToken(), 0);
            editText.clearFocus();
            requestFocusView((View) editText.getParent());
        }
    }

    /**
     * 获取Fragment的Tag。
     * 未设置时使用Fragment的toString()
     */
    protected String getFragmentTag() {
        // Falls back when the tag is null or empty, and caches the result so later calls return
        // the same string.
        if (TextUtils.isEmpty(fragmentTag)) {
            fragmentTag = this.toString();
        }
        return fragmentTag;
    }

    @Deprecated
    protected void onInitView() {

    }

    protected void onInitData() {

    }

    /**
     * Subclasses return their scrolling view here; the default null makes bindScrollListener a
     * no-op. It is read once from onViewCreated, so the view must be reachable by then.
     */
    public View getScrollableView() {
        return null;
    }

    private void requestFocusView(View view) {
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        view.requestFocus();
    }

    public void bindScrollListener() {
        View scrollable = getScrollableView();
        if (scrollable != null) {
            // RecyclerView reports scrolling as deltas through its own listener, so dy is used
            // directly.
            if (scrollable instanceof RecyclerView) {
                ((RecyclerView) scrollable).addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                        super.onScrolled(recyclerView, dx, dy);
                        handleScrollDelta(dy);
                    }
                });
            } else {
                // View.setOnScrollChangeListener exists only from API 23; older releases fall back
                // to the tree-wide observer below.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    scrollable.setOnScrollChangeListener((View.OnScrollChangeListener) (v, scrollX, scrollY, oldScrollX, oldScrollY) -> {
                        handleScrollDelta(scrollY - oldScrollY);
                    });
                } else {
                    scrollChangedListener = new ViewTreeObserver.OnScrollChangedListener() {
                        // Starts at -1, so the first callback yields scrollY + 1, e.g. 1 with the
                        // view at the top, which is below the threshold. The observer fires for
                        // scrolls anywhere in the window, so once lastScrollY is set an unmoved
                        // view gives delta 0.
                        int lastScrollY = -1;

                        @Override
                        public void onScrollChanged() {
                            int delta = scrollable.getScrollY() - lastScrollY;
                            handleScrollDelta(delta);
                            lastScrollY = scrollable.getScrollY();
                        }
                    };
                    scrollObservedView = scrollable;
                    scrollable.getViewTreeObserver().addOnScrollChangedListener(scrollChangedListener);
                }
            }
        }
    }

    private void handleScrollDelta(int delta) {
        // Only deltas beyond 20 px act: 25 hides the media control, -25 calls isShowMedia, and
        // anything from -20 to 20 does nothing. The cast requires a BaseActivity host.
        if (delta > 20) {
            if (getActivity() != null)
                ((BaseActivity) getActivity()).hideMediaControl();
        } else if (delta < -20) {
            if (getActivity() != null)
                ((BaseActivity) getActivity()).isShowMedia();
        }
    }

    /**
     * Receives messages from the handler made in onAttach, and only while the host activity is
     * still reachable.
     */
    protected void onHandleMessage(Message msg) {
    }

    public void animateSlide(int slideEdge, ViewGroup viewGroup) {
        // Slide transitions need API 21, and on older releases the caller's view changes apply
        // without animation. Changes made to viewGroup right after this call animate as a 350 ms
        // slide from slideEdge.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Slide enterTransition = new Slide(slideEdge);
            enterTransition.setDuration(350);
            enterTransition.setInterpolator(new AccelerateDecelerateInterpolator());
            TransitionManager.beginDelayedTransition(viewGroup, enterTransition);
        }
    }

    public String getFragmentName() {
        // The same simple class name that the lifecycle log lines use.
        return this.getClass().getSimpleName();
    }

}
