// Stand-in for GSYVideoPlayer 6.x (com.shuyu.gsyvideoplayer): player view controls, gestures and fullscreen, written from the app's callers.
package com.shuyu.gsyvideoplayer.video.base;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.shuyu.gsyvideoplayer.GSYVideoManager;
import com.shuyu.gsyvideoplayer.listener.GSYVideoProgressListener;
import com.shuyu.gsyvideoplayer.listener.LockClickListener;
import com.shuyu.gsyvideoplayer.utils.CommonUtil;
import com.shuyu.gsyvideoplayer.utils.NetworkUtils;
import com.shuyu.gsyvideoplayer.utils.OrientationUtils;

import moe.codeest.enviews.ENDownloadView;

/**
 * The player's controls on top of the playback state: the standard children of the layout, found
 * by their id names (start, thumb, loading, layout_top, layout_bottom, bottom_progressbar,
 * lock_screen, current, total, progress, fullscreen; each may be missing), shown per state; the
 * start button, seek bar, lock and gestures (tap toggles the controls, double tap plays or
 * pauses, vertical drags set volume on the right half and brightness on the left, a horizontal
 * drag seeks when the duration is known); a progress tick every second while playing; and
 * fullscreen as a copy of the player (made through its (Context, Boolean) constructor) laid over
 * the activity's content and handed the shared manager.
 */
public abstract class GSYVideoPlayer extends GSYVideoView implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    /**
     * Id of the fullscreen copy inside the activity's content view.
     */
    public static final int FULLSCREEN_ID = View.generateViewId();

    private static final int PROGRESS_INTERVAL = 1000;

    protected View mStartButton;
    protected View mLoadingProgressBar;
    protected ViewGroup mThumbImageViewLayout;
    protected ViewGroup mTopContainer;
    protected ViewGroup mBottomContainer;
    protected ProgressBar mBottomProgressBar;
    protected ImageView mLockScreen;
    protected ImageView mFullscreenButton;
    protected SeekBar mProgressBar;
    protected TextView mCurrentTimeTextView;
    protected TextView mTotalTimeTextView;

    protected boolean mNeedLockFull;
    protected boolean mLockCurScreen;
    protected boolean mChangeVolume;
    protected boolean mChangePosition;
    protected boolean mBrightness;
    protected boolean mTouchingProgressBar;
    protected boolean mIsTouchWiget;
    protected boolean mIsTouchWigetFull;
    protected boolean mRotateViewAuto;
    protected boolean mLockLand;
    protected boolean mAutoFullWithSize;
    protected boolean mShowFullAnimation;
    protected boolean mFullHideActionBar;
    protected LockClickListener mLockClickListener;
    protected GSYVideoProgressListener mGSYVideoProgressListener;

    // Set in init, which runs from the base constructor, so none of these has an initializer.
    private GestureDetector mGestureDetector;
    private Runnable mProgressTask;
    private int mThreshold;
    private float mDownX;
    private float mDownY;
    private float mBrightnessData;
    private int mGestureDownVolume;
    private int mDownPosition;
    private int mSeekTimePosition;
    private boolean mHideActionBar;
    private boolean mHideStatusBar;
    private int mOrientationBeforeFull;

    public GSYVideoPlayer(Context context) {
        super(context);
    }

    public GSYVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GSYVideoPlayer(Context context, Boolean fullFlag) {
        super(context, fullFlag);
    }

    protected abstract void updateStartImage();

    protected abstract void showWifiDialog();

    protected abstract void showBrightnessDialog(float percent);

    protected abstract void showVolumeDialog(float deltaY, int volumePercent);

    protected abstract void dismissBrightnessDialog();

    protected abstract void dismissVolumeDialog();

    @Override
    protected void init(Context context) {
        super.init(context);
        mStartButton = find("start", View.class);
        mThumbImageViewLayout = find("thumb", ViewGroup.class);
        mLoadingProgressBar = find("loading", View.class);
        mTopContainer = find("layout_top", ViewGroup.class);
        mBottomContainer = find("layout_bottom", ViewGroup.class);
        mBottomProgressBar = find("bottom_progressbar", ProgressBar.class);
        mLockScreen = find("lock_screen", ImageView.class);
        mCurrentTimeTextView = find("current", TextView.class);
        mTotalTimeTextView = find("total", TextView.class);
        mProgressBar = find("progress", SeekBar.class);
        mFullscreenButton = find("fullscreen", ImageView.class);
        if (getLayoutId() == 0) {
            buildControls(context);
        }
        if (mStartButton != null) {
            mStartButton.setOnClickListener(this);
        }
        if (mLockScreen != null) {
            mLockScreen.setOnClickListener(this);
        }
        if (mFullscreenButton != null) {
            mFullscreenButton.setOnClickListener(this);
        }
        if (mProgressBar != null) {
            mProgressBar.setOnSeekBarChangeListener(this);
        }
        mIsTouchWiget = true;
        mIsTouchWigetFull = true;
        mRotateViewAuto = true;
        mShowFullAnimation = true;
        mOrientationBeforeFull = -2;
        mThreshold = ViewConfiguration.get(context).getScaledTouchSlop() * 4;
        mProgressTask = this::progressTick;
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                onClickUiToggle();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (touchEnabled()) {
                    touchDoubleUp();
                }
                return true;
            }
        });
        updateFullscreenButton();
    }

    private <T extends View> T find(String idName, Class<T> type) {
        int id = getResources().getIdentifier(idName, "id", getContext().getPackageName());
        View view = id == 0 ? null : findViewById(id);
        return type.isInstance(view) ? type.cast(view) : null;
    }

    /**
     * The standard controls for a player without a layout: start button and loading in the
     * middle, time texts, seek bar and fullscreen button (no icon art: a plain white square) at
     * the bottom.
     */
    private void buildControls(Context context) {
        int size = (int) (48 * getResources().getDisplayMetrics().density);
        ImageView start = new ImageView(context);
        addView(start, new LayoutParams(size, size, Gravity.CENTER));
        ProgressBar loading = new ProgressBar(context);
        loading.setVisibility(INVISIBLE);
        addView(loading, new LayoutParams(size, size, Gravity.CENTER));
        LinearLayout bottom = new LinearLayout(context);
        bottom.setGravity(Gravity.CENTER_VERTICAL);
        bottom.setBackgroundColor(0x99000000);
        TextView current = new TextView(context);
        current.setTextColor(Color.WHITE);
        current.setText(CommonUtil.stringForTime(0));
        SeekBar progress = new SeekBar(context);
        TextView total = new TextView(context);
        total.setTextColor(Color.WHITE);
        total.setText(CommonUtil.stringForTime(0));
        bottom.addView(current);
        bottom.addView(progress, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        bottom.addView(total);
        ImageView fullscreen = new ImageView(context);
        fullscreen.setImageDrawable(new ColorDrawable(Color.WHITE));
        fullscreen.setPadding(size / 4, size / 4, size / 4, size / 4);
        bottom.addView(fullscreen, new LinearLayout.LayoutParams(size, size));
        addView(bottom, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        mStartButton = start;
        mLoadingProgressBar = loading;
        mBottomContainer = bottom;
        mCurrentTimeTextView = current;
        mTotalTimeTextView = total;
        mProgressBar = progress;
        mFullscreenButton = fullscreen;
    }

    @Override
    protected void setStateAndUi(int state) {
        mCurrentState = state;
        removeCallbacks(mProgressTask);
        showUiForState();
        if (state == CURRENT_STATE_PLAYING) {
            // Only the progress tick is scheduled here. The library also starts a timer that hides
            // the controls some time into playback; this stub never hides them on its own, only
            // through onClickUiToggle or the lock button.
            postDelayed(mProgressTask, PROGRESS_INTERVAL);
        }
    }

    private void showUiForState() {
        switch (mCurrentState) {
            case CURRENT_STATE_NORMAL:
                changeUiToNormal();
                break;
            case CURRENT_STATE_PREPAREING:
                changeUiToPreparingShow();
                break;
            case CURRENT_STATE_PLAYING:
                changeUiToPlayingShow();
                break;
            case CURRENT_STATE_PAUSE:
                changeUiToPauseShow();
                break;
            case CURRENT_STATE_PLAYING_BUFFERING_START:
                changeUiToPlayingBufferingShow();
                break;
            case CURRENT_STATE_AUTO_COMPLETE:
                changeUiToCompleteShow();
                break;
            case CURRENT_STATE_ERROR:
                changeUiToError();
                break;
            default:
                break;
        }
    }

    protected void changeUiToNormal() {
        showWidgets(VISIBLE, INVISIBLE, VISIBLE, INVISIBLE, VISIBLE, INVISIBLE);
    }

    protected void changeUiToPreparingShow() {
        showWidgets(VISIBLE, VISIBLE, INVISIBLE, VISIBLE, INVISIBLE, INVISIBLE);
    }

    protected void changeUiToPlayingShow() {
        showWidgets(VISIBLE, VISIBLE, VISIBLE, INVISIBLE, INVISIBLE, INVISIBLE);
    }

    protected void changeUiToPauseShow() {
        showWidgets(VISIBLE, VISIBLE, VISIBLE, INVISIBLE, INVISIBLE, INVISIBLE);
    }

    protected void changeUiToPlayingBufferingShow() {
        showWidgets(VISIBLE, VISIBLE, INVISIBLE, VISIBLE, INVISIBLE, INVISIBLE);
    }

    protected void changeUiToCompleteShow() {
        showWidgets(VISIBLE, VISIBLE, VISIBLE, INVISIBLE, VISIBLE, INVISIBLE);
    }

    protected void changeUiToError() {
        showWidgets(INVISIBLE, INVISIBLE, VISIBLE, INVISIBLE, INVISIBLE, INVISIBLE);
    }

    private void showWidgets(int top, int bottom, int start, int loading, int thumb, int bottomProgress) {
        setViewShowState(mTopContainer, top);
        setViewShowState(mBottomContainer, bottom);
        setViewShowState(mStartButton, start);
        setViewShowState(mLoadingProgressBar, loading);
        setViewShowState(mThumbImageViewLayout, thumb);
        setViewShowState(mBottomProgressBar, bottomProgress);
        setViewShowState(mLockScreen, mIfCurrentIsFullscreen && mNeedLockFull ? VISIBLE : GONE);
        if (mLoadingProgressBar instanceof ENDownloadView) {
            if (loading == VISIBLE) {
                ((ENDownloadView) mLoadingProgressBar).start();
            } else {
                ((ENDownloadView) mLoadingProgressBar).b();
            }
        }
        updateStartImage();
    }

    /**
     * Hides the controls, leaving the thin bottom progress bar.
     */
    protected void hideAllWidget() {
        setViewShowState(mTopContainer, INVISIBLE);
        setViewShowState(mBottomContainer, INVISIBLE);
        setViewShowState(mStartButton, INVISIBLE);
        setViewShowState(mBottomProgressBar, VISIBLE);
    }

    /**
     * Shows the controls for the state when hidden, hides them when shown. While the fullscreen
     * screen is locked only the lock button comes and goes.
     */
    protected void onClickUiToggle() {
        if (mIfCurrentIsFullscreen && mLockCurScreen && mNeedLockFull) {
            setViewShowState(mLockScreen, mLockScreen != null && mLockScreen.getVisibility() == VISIBLE ? GONE : VISIBLE);
            return;
        }
        if (mBottomContainer != null && mBottomContainer.getVisibility() == VISIBLE) {
            hideAllWidget();
        } else {
            showUiForState();
        }
    }

    protected void setViewShowState(View view, int visibility) {
        if (view != null) {
            view.setVisibility(visibility);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        if (v == mStartButton) {
            clickStartIcon();
        } else if (v == mLockScreen) {
            mLockCurScreen = !mLockCurScreen;
            if (mLockCurScreen) {
                hideAllWidget();
            } else {
                showUiForState();
            }
            if (mLockClickListener != null) {
                mLockClickListener.onClick(v, mLockCurScreen);
            }
        } else if (v == mFullscreenButton) {
            if (mIfCurrentIsFullscreen) {
                GSYVideoManager.backFromWindowFull(getContext());
            } else {
                startWindowFullscreen(getContext(), mFullHideActionBar, true);
            }
        }
    }

    /**
     * Start button: starts (asking first on a network other than Wi-Fi for an online source),
     * pauses or resumes, and reports the click to the page.
     */
    protected void clickStartIcon() {
        if (TextUtils.isEmpty(mUrl)) {
            return;
        }
        if (mCurrentState == CURRENT_STATE_NORMAL || mCurrentState == CURRENT_STATE_ERROR
                || mCurrentState == CURRENT_STATE_AUTO_COMPLETE) {
            if (mCurrentState != CURRENT_STATE_AUTO_COMPLETE && isOnlineSource()
                    && !NetworkUtils.isWifiConnected(getContext())) {
                showWifiDialog();
                return;
            }
            if (mVideoAllCallBack != null) {
                mVideoAllCallBack.onClickStartIcon(mOriginUrl, mTitle, this);
            }
            startPlayLogic();
        } else if (mCurrentState == CURRENT_STATE_PLAYING) {
            onVideoPause();
            if (mVideoAllCallBack != null) {
                if (mIfCurrentIsFullscreen) {
                    mVideoAllCallBack.onClickStopFullscreen(mOriginUrl, mTitle, this);
                } else {
                    mVideoAllCallBack.onClickStop(mOriginUrl, mTitle, this);
                }
            }
        } else if (mCurrentState == CURRENT_STATE_PAUSE) {
            onVideoResume(false);
            if (mVideoAllCallBack != null) {
                if (mIfCurrentIsFullscreen) {
                    mVideoAllCallBack.onClickResumeFullscreen(mOriginUrl, mTitle, this);
                } else {
                    mVideoAllCallBack.onClickResume(mOriginUrl, mTitle, this);
                }
            }
        }
    }

    private boolean isOnlineSource() {
        return mOriginUrl != null && !mOriginUrl.startsWith("file:") && !mOriginUrl.startsWith("/")
                && !mOriginUrl.startsWith("content:") && !mOriginUrl.startsWith("android.resource:");
    }

    protected void touchDoubleUp() {
        clickStartIcon();
    }

    private boolean touchEnabled() {
        if (mIfCurrentIsFullscreen && mLockCurScreen && mNeedLockFull) {
            return false;
        }
        return mIfCurrentIsFullscreen ? mIsTouchWigetFull : mIsTouchWiget;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mGestureDetector.onTouchEvent(event);
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = x;
                mDownY = y;
                mChangeVolume = false;
                mChangePosition = false;
                mBrightness = false;
                mGestureDownVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                mBrightnessData = currentBrightness();
                break;
            case MotionEvent.ACTION_MOVE:
                if (!touchEnabled()) {
                    break;
                }
                float deltaX = x - mDownX;
                float deltaY = y - mDownY;
                if (!mChangePosition && !mChangeVolume && !mBrightness
                        && (Math.abs(deltaX) > mThreshold || Math.abs(deltaY) > mThreshold)) {
                    touchSurfaceMoveFullLogic(Math.abs(deltaX), Math.abs(deltaY));
                }
                touchSurfaceMove(deltaX, deltaY);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dismissVolumeDialog();
                dismissBrightnessDialog();
                if (mChangePosition && getDuration() > 0) {
                    getGSYVideoManager().seekTo(mSeekTimePosition);
                }
                mChangePosition = false;
                mChangeVolume = false;
                mBrightness = false;
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Decides what a drag changes once it passes the threshold: the position for a horizontal
     * drag, else the volume on the right half and the brightness on the left half.
     */
    protected void touchSurfaceMoveFullLogic(float absDeltaX, float absDeltaY) {
        if (absDeltaX >= mThreshold && absDeltaX > absDeltaY) {
            mChangePosition = true;
            mDownPosition = getCurrentPositionWhenPlaying();
        } else if (mDownX >= getWidth() * 0.5f) {
            mChangeVolume = true;
        } else {
            mBrightness = true;
        }
    }

    private void touchSurfaceMove(float deltaX, float deltaY) {
        int width = getWidth();
        int height = getHeight();
        if (width == 0 || height == 0) {
            return;
        }
        if (mChangePosition) {
            int duration = getDuration();
            if (duration <= 0) {
                return;
            }
            mSeekTimePosition = Math.max(0, Math.min(duration, (int) (mDownPosition + deltaX * duration / width)));
            if (mCurrentTimeTextView != null) {
                mCurrentTimeTextView.setText(CommonUtil.stringForTime(mSeekTimePosition));
            }
        } else if (mChangeVolume) {
            int max = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            if (max <= 0) {
                return;
            }
            int volume = Math.max(0, Math.min(max, mGestureDownVolume + (int) (-deltaY * 3 * max / height)));
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
            int percent = (int) (mGestureDownVolume * 100f / max + -deltaY * 3 * 100 / height);
            showVolumeDialog(-deltaY, Math.max(0, Math.min(100, percent)));
        } else if (mBrightness) {
            Activity activity = CommonUtil.scanForActivity(getContext());
            if (activity == null) {
                return;
            }
            WindowManager.LayoutParams params = activity.getWindow().getAttributes();
            params.screenBrightness = Math.max(0.01f, Math.min(1f, mBrightnessData - deltaY / height));
            activity.getWindow().setAttributes(params);
            showBrightnessDialog(params.screenBrightness);
        }
    }

    private float currentBrightness() {
        Activity activity = CommonUtil.scanForActivity(getContext());
        float brightness = activity == null ? -1 : activity.getWindow().getAttributes().screenBrightness;
        if (brightness < 0) {
            brightness = Settings.System.getInt(getContext().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 128) / 255f;
        }
        return brightness;
    }

    private void progressTick() {
        if (mCurrentState != CURRENT_STATE_PLAYING) {
            return;
        }
        int position = getCurrentPositionWhenPlaying();
        int duration = getDuration();
        int progress = duration > 0 ? (int) (position * 100L / duration) : 0;
        if (!mTouchingProgressBar) {
            setProgressAndTime(progress, 0, position, duration);
        }
        if (mGSYVideoProgressListener != null) {
            mGSYVideoProgressListener.onProgress(progress, 0, position, duration);
        }
        postDelayed(mProgressTask, PROGRESS_INTERVAL);
    }

    /**
     * Shows a progress tick: progress in percent, times in milliseconds.
     */
    protected void setProgressAndTime(int progress, int secProgress, int currentTime, int totalTime) {
        if (mProgressBar != null && !mTouchingProgressBar) {
            mProgressBar.setProgress(progress);
            mProgressBar.setSecondaryProgress(secProgress);
        }
        if (mBottomProgressBar != null) {
            mBottomProgressBar.setProgress(progress);
        }
        if (mCurrentTimeTextView != null) {
            mCurrentTimeTextView.setText(CommonUtil.stringForTime(currentTime));
        }
        if (mTotalTimeTextView != null && totalTime > 0) {
            mTotalTimeTextView.setText(CommonUtil.stringForTime(totalTime));
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        int duration = getDuration();
        if (fromUser && duration > 0 && seekBar.getMax() > 0 && mCurrentTimeTextView != null) {
            mCurrentTimeTextView.setText(CommonUtil.stringForTime((int) ((long) progress * duration / seekBar.getMax())));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        mTouchingProgressBar = true;
    }

    /**
     * Seeks to the bar's place in the duration (any bar's maximum) and reports onClickSeekbar.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        mTouchingProgressBar = false;
        if (mVideoAllCallBack != null && isCurrentMediaListener()) {
            mVideoAllCallBack.onClickSeekbar(mOriginUrl, mTitle, this);
        }
        int duration = getDuration();
        if (seekBar != null && isInPlayingState() && duration > 0 && seekBar.getMax() > 0) {
            getGSYVideoManager().seekTo((long) seekBar.getProgress() * duration / seekBar.getMax());
        }
    }

    /**
     * The fullscreen copy when the activity shows one, else this player.
     */
    public GSYVideoPlayer getCurrentPlayer() {
        Activity activity = CommonUtil.scanForActivity(getContext());
        View full = activity == null ? null : activity.findViewById(FULLSCREEN_ID);
        return full instanceof GSYVideoPlayer ? (GSYVideoPlayer) full : this;
    }

    public boolean isLockCurScreen() {
        GSYVideoPlayer player = getCurrentPlayer();
        return player.mIfCurrentIsFullscreen && player.mLockCurScreen;
    }

    /**
     * Lays a fullscreen copy of this player over the activity's content (hiding the action bar
     * and the status bar when asked), hands it the shared manager and reports onEnterFullscreen.
     * With mLockLand the activity turns landscape, unless mAutoFullWithSize and the video is
     * taller than wide. Its fullscreen button, and backFromWindowFull, bring this player back.
     */
    public GSYVideoPlayer startWindowFullscreen(Context context, boolean actionBar, boolean statusBar) {
        Activity activity = CommonUtil.scanForActivity(context);
        if (activity == null) {
            return null;
        }
        ViewGroup vp = activity.findViewById(android.R.id.content);
        View old = vp.findViewById(FULLSCREEN_ID);
        if (old != null) {
            vp.removeView(old);
        }
        GSYVideoPlayer full;
        try {
            full = getClass().getConstructor(Context.class, Boolean.class).newInstance(activity, true);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("a player needs a (Context, Boolean) constructor for fullscreen", e);
        }
        full.setId(FULLSCREEN_ID);
        cloneParams(this, full);
        vp.addView(full, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        full.setIfCurrentIsFullscreen(true);
        mHideActionBar = actionBar;
        mHideStatusBar = statusBar;
        showBars(activity, false);
        mOrientationBeforeFull = -2;
        boolean vertical = getGSYVideoManager().getCurrentVideoHeight() > getGSYVideoManager().getCurrentVideoWidth();
        if (mLockLand && !(mAutoFullWithSize && vertical)) {
            mOrientationBeforeFull = activity.getRequestedOrientation();
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        if (getGSYVideoManager().listener() == this) {
            getGSYVideoManager().setListener(full);
        }
        getGSYVideoManager().setLastListener(this);
        removeCallbacks(mProgressTask);
        full.setStateAndUi(mCurrentState);
        ImageView button = full.getFullscreenButton();
        if (button != null) {
            button.setOnClickListener(v -> clearFullscreenLayout());
        }
        if (mVideoAllCallBack != null) {
            mVideoAllCallBack.onEnterFullscreen(mOriginUrl, mTitle, full);
        }
        return full;
    }

    private void cloneParams(GSYVideoPlayer from, GSYVideoPlayer to) {
        to.mCurrentState = from.mCurrentState;
        to.mOriginUrl = from.mOriginUrl;
        to.mUrl = from.mUrl;
        to.mTitle = from.mTitle;
        to.mCache = from.mCache;
        to.mCachePath = from.mCachePath;
        to.mMapHeadData = from.mMapHeadData;
        to.mLooping = from.mLooping;
        to.mSpeed = from.mSpeed;
        to.mSeekOnStart = from.mSeekOnStart;
        to.mCurrentPosition = from.mCurrentPosition;
        to.mPauseBeforePrepared = from.mPauseBeforePrepared;
        to.mPlayTag = from.mPlayTag;
        to.mPlayPosition = from.mPlayPosition;
        to.mOverrideExtension = from.mOverrideExtension;
        to.mReleaseWhenLossAudio = from.mReleaseWhenLossAudio;
        to.mShowPauseCover = from.mShowPauseCover;
        to.mVideoAllCallBack = from.mVideoAllCallBack;
        to.mGSYVideoProgressListener = from.mGSYVideoProgressListener;
        to.mNeedLockFull = from.mNeedLockFull;
        to.mLockClickListener = from.mLockClickListener;
        to.mIsTouchWiget = from.mIsTouchWiget;
        to.mIsTouchWigetFull = from.mIsTouchWigetFull;
        to.mRotateViewAuto = from.mRotateViewAuto;
        to.mLockLand = from.mLockLand;
        to.mAutoFullWithSize = from.mAutoFullWithSize;
        to.mShowFullAnimation = from.mShowFullAnimation;
        to.mFullHideActionBar = from.mFullHideActionBar;
    }

    /**
     * Removes the fullscreen copy, if the activity shows one, and brings this player back.
     */
    public void clearFullscreenLayout() {
        Activity activity = CommonUtil.scanForActivity(getContext());
        if (activity == null) {
            return;
        }
        ViewGroup vp = activity.findViewById(android.R.id.content);
        View full = vp.findViewById(FULLSCREEN_ID);
        if (full instanceof GSYVideoPlayer && full != this) {
            resolveNormalVideoShow(full, vp, (GSYVideoPlayer) full);
        }
    }

    protected void backToNormal() {
        clearFullscreenLayout();
    }

    @Override
    public void onBackFullscreen() {
        backToNormal();
    }

    /**
     * Takes the state back from the fullscreen copy oldF (removing it from vp), takes the shared
     * manager back, restores the bars and the orientation, and reports onQuitFullscreen.
     */
    protected void resolveNormalVideoShow(View oldF, ViewGroup vp, GSYVideoPlayer gsyVideoPlayer) {
        if (oldF != null && vp != null) {
            vp.removeView(oldF);
        }
        if (gsyVideoPlayer != null) {
            cloneParams(gsyVideoPlayer, this);
            if (getGSYVideoManager().listener() == gsyVideoPlayer) {
                getGSYVideoManager().setListener(this);
            }
        }
        getGSYVideoManager().setLastListener(null);
        Activity activity = CommonUtil.scanForActivity(getContext());
        if (activity != null) {
            showBars(activity, true);
            if (mOrientationBeforeFull != -2) {
                activity.setRequestedOrientation(mOrientationBeforeFull);
                mOrientationBeforeFull = -2;
            }
        }
        setStateAndUi(mCurrentState);
        if (mVideoAllCallBack != null) {
            mVideoAllCallBack.onQuitFullscreen(mOriginUrl, mTitle, this);
        }
    }

    private void showBars(Activity activity, boolean show) {
        if (mHideStatusBar) {
            if (show) {
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            } else {
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        }
        if (mHideActionBar && activity instanceof AppCompatActivity) {
            ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
            if (actionBar != null) {
                if (show) {
                    actionBar.show();
                } else {
                    actionBar.hide();
                }
            }
        }
    }

    /**
     * Turning landscape opens fullscreen and turning back to portrait closes it.
     * orientationUtils is accepted for the callers; the orientation is already set when this
     * runs.
     */
    public void onConfigurationChanged(Activity activity, Configuration newConfig, OrientationUtils orientationUtils,
                                       boolean hideActionBar, boolean hideStatusBar) {
        View full = activity.findViewById(FULLSCREEN_ID);
        if (newConfig != null && newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (full == null) {
                startWindowFullscreen(activity, hideActionBar, hideStatusBar);
            }
        } else if (full != null) {
            clearFullscreenLayout();
        }
    }

    public void setIfCurrentIsFullscreen(boolean ifCurrentIsFullscreen) {
        mIfCurrentIsFullscreen = ifCurrentIsFullscreen;
        updateFullscreenButton();
    }

    private void updateFullscreenButton() {
        if (mFullscreenButton != null) {
            int res = mIfCurrentIsFullscreen ? getShrinkImageRes() : getEnlargeImageRes();
            if (res != 0) {
                mFullscreenButton.setImageResource(res);
            }
        }
    }

    /**
     * Drawable of the fullscreen button outside fullscreen; 0 keeps the layout's own.
     */
    public int getEnlargeImageRes() {
        // This stub returns 0, which keeps whatever drawable the layout set. The library instead
        // falls back to its own built-in enlarge drawable when none has been set, so its button
        // always gets an icon.
        return 0;
    }

    /**
     * Drawable of the fullscreen button in fullscreen; 0 keeps the layout's own.
     */
    public int getShrinkImageRes() {
        // As with the enlarge icon, this stub returns 0, while the library falls back to its own
        // built-in shrink drawable when none has been set.
        return 0;
    }

    public ImageView getFullscreenButton() {
        return mFullscreenButton;
    }

    public ViewGroup getThumbImageViewLayout() {
        return mThumbImageViewLayout;
    }

    /**
     * The cover shown before playback: the first child of the thumb layout.
     */
    public View getThumbImageView() {
        if (mThumbImageViewLayout != null && mThumbImageViewLayout.getChildCount() > 0) {
            return mThumbImageViewLayout.getChildAt(0);
        }
        return null;
    }

    public void setIsTouchWiget(boolean isTouchWiget) {
        mIsTouchWiget = isTouchWiget;
    }

    public void setIsTouchWigetFull(boolean isTouchWigetFull) {
        mIsTouchWigetFull = isTouchWigetFull;
    }

    public void setNeedLockFull(boolean needLockFull) {
        mNeedLockFull = needLockFull;
    }

    public void setLockClickListener(LockClickListener lockClickListener) {
        mLockClickListener = lockClickListener;
    }

    /**
     * Kept only: sensor rotation is the page's OrientationUtils here.
     */
    public void setRotateViewAuto(boolean rotateViewAuto) {
        mRotateViewAuto = rotateViewAuto;
    }

    public void setLockLand(boolean lockLand) {
        mLockLand = lockLand;
    }

    public void setAutoFullWithSize(boolean autoFullWithSize) {
        mAutoFullWithSize = autoFullWithSize;
    }

    /**
     * Kept only: fullscreen opens without animation here.
     */
    public void setShowFullAnimation(boolean showFullAnimation) {
        mShowFullAnimation = showFullAnimation;
    }

    /**
     * Whether the fullscreen button's own click hides the action bar.
     */
    public void setFullHideActionBar(boolean fullHideActionBar) {
        mFullHideActionBar = fullHideActionBar;
    }

    public void setGSYVideoProgressListener(GSYVideoProgressListener listener) {
        mGSYVideoProgressListener = listener;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        removeCallbacks(mProgressTask);
        if (mCurrentState == CURRENT_STATE_PLAYING) {
            postDelayed(mProgressTask, PROGRESS_INTERVAL);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        removeCallbacks(mProgressTask);
    }
}
