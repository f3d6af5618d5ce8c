package com.calvonia.player;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;

import com.calvonia.player.model.TimeType;
import com.calvonia.widget.dialog.TimeTypeDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * The sleep timer and the play mode shared by the background player and the lecture pages.
 * Timer states told to the listeners: 1 off, 2 fired (listeners pause playback; the timer is off
 * again afterwards), 3 stop after the current lecture, 4 counting minutes down (a tick with the
 * time left every second). Play modes: 1 repeat the current lecture, 2 play in order.
 */
public class TimerConfigure {

    public static final int STATE_OFF = 1;
    public static final int STATE_FIRED = 2;
    public static final int STATE_AFTER_CURRENT = 3;
    public static final int STATE_COUNTING = 4;

    public static final int MODE_SINGLE_LOOP = 1;
    public static final int MODE_SEQUENCE = 2;

    private static TimerConfigure instance;

    public static TimerConfigure getInstance() {
        if (instance == null) {
            synchronized (TimerConfigure.class) {
                if (instance == null) {
                    instance = new TimerConfigure();
                }
            }
        }
        return instance;
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<OnTimerListener> listeners = new ArrayList<>();
    private int state = STATE_OFF;
    private int playMode = MODE_SEQUENCE;
    /**
     * Row of TimeType.getTimeTypeList() chosen last, shown highlighted when the dialog opens.
     */
    private int selectedIndex = 0;
    private long endAt;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            long left = endAt - SystemClock.elapsedRealtime();
            if (left <= 0) {
                setState(STATE_FIRED);
                return;
            }
            for (OnTimerListener listener : new ArrayList<>(listeners)) {
                listener.onTick(left);
            }
            handler.postDelayed(this, 1000);
        }
    };

    private TimerConfigure() {
    }

    public void addListener(OnTimerListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(OnTimerListener listener) {
        listeners.remove(listener);
    }

    /**
     * Same as addListener, under the name the audio page uses.
     */
    public void addOnTimerListener(OnTimerListener listener) {
        addListener(listener);
    }

    /**
     * Same as removeListener, under the name the audio page uses.
     */
    public void removeOnTimerListener(OnTimerListener listener) {
        removeListener(listener);
    }

    /**
     * Sets the timer state and tells every listener. A fired timer is off afterwards.
     */
    public void setState(int state) {
        if (state != STATE_COUNTING) {
            handler.removeCallbacks(tick);
        }
        this.state = state;
        if (state == STATE_FIRED || state == STATE_OFF) {
            selectedIndex = 0;
        }
        for (OnTimerListener listener : new ArrayList<>(listeners)) {
            listener.onStateChange(state);
        }
        if (state == STATE_FIRED) {
            this.state = STATE_OFF;
        }
    }

    /**
     * Same as setState, under the name the video helper uses.
     */
    public void setStatus(int state) {
        setState(state);
    }

    public int getState() {
        return state;
    }

    /**
     * True while the timer is set to stop after the current lecture.
     */
    public boolean isStopAfterCurrent() {
        return state == STATE_AFTER_CURRENT;
    }

    /**
     * Same as isStopAfterCurrent, under the name the video helper uses.
     */
    public boolean isStarted() {
        return isStopAfterCurrent();
    }

    /**
     * Same as isStopAfterCurrent, under the name the audio page uses.
     */
    public boolean isRunning() {
        return isStopAfterCurrent();
    }

    /**
     * True while the play mode repeats the current lecture.
     */
    public boolean isSingleLoop() {
        return playMode == MODE_SINGLE_LOOP;
    }

    /**
     * Same as isSingleLoop, under the name the background player uses.
     */
    public boolean isRepeatCurrent() {
        return isSingleLoop();
    }

    /**
     * Same as isSingleLoop, under the name the video helper uses: a lecture that ended is played
     * again.
     */
    public boolean isFinished() {
        return isSingleLoop();
    }

    public int getPlayMode() {
        return playMode;
    }

    /**
     * Sets the play mode (1 or 2) and tells every listener.
     */
    public void setPlayMode(int playMode) {
        this.playMode = playMode;
        for (OnTimerListener listener : new ArrayList<>(listeners)) {
            listener.onChangeModel(playMode);
        }
    }

    /**
     * Applies one choice of TimeType.getTimeTypeList(): off, stop after the current lecture, or a
     * countdown of its minutes.
     */
    public void apply(TimeType type) {
        List<TimeType> types = TimeType.getTimeTypeList();
        for (int i = 0; i < types.size(); i++) {
            if (types.get(i).getMinutes() == type.getMinutes()) {
                selectedIndex = i;
            }
        }
        if (type.getMinutes() == 0) {
            setState(STATE_OFF);
        } else if (type.getMinutes() < 0) {
            setState(STATE_AFTER_CURRENT);
        } else {
            endAt = SystemClock.elapsedRealtime() + type.getMinutes() * 60 * 1000L;
            setState(STATE_COUNTING);
            handler.removeCallbacks(tick);
            tick.run();
        }
    }

    /**
     * Opens the timer choices over the given screen; a choice is applied and closes the list.
     */
    public void showTimerDialog(Context context) {
        if (!(context instanceof Activity)) {
            return;
        }
        TimeTypeDialog dialog = new TimeTypeDialog((Activity) context, selectedIndex);
        dialog.setOnItemClickListener((adapter, view, position) -> {
            Object item = adapter.getItem(position);
            if (item instanceof TimeType) {
                apply((TimeType) item);
            }
            dialog.dismiss();
        });
        dialog.show();
    }

    /**
     * Opens the two play modes over the given screen; a choice sets the mode.
     */
    public void showPlayModeDialog(Context context) {
        String[] modes = {"单课循环", "顺序播放"};
        new AlertDialog.Builder(context)
                .setSingleChoiceItems(modes, playMode - 1, (dialog, which) -> {
                    setPlayMode(which + 1);
                    dialog.dismiss();
                })
                .show();
    }

    /**
     * Told about every change of the timer and the play mode.
     */
    public interface OnTimerListener {

        void onChangeModel(int mode);

        /**
         * Time left in milliseconds.
         */
        void onTick(long time);

        void onStateChange(int state);
    }
}
