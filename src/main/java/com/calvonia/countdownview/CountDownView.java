/*
 * Shows a countdown as a row of boxed text fields for days, hours, minutes, seconds and optional
 * milliseconds, driven by a platform CountDownTimer. XML attributes set size, colour and suffixes,
 * which initView applies while inflating the row. A caller sets the duration with setCountDown or
 * setCountDownWithInterval, then calls start; each tick hands the remaining time to updateTime,
 * which splits it into units and hides empty leading units, and the finish shows zeros. The end
 * time is kept so a countdown halted by detaching goes on after reattaching, and a listener hears
 * every tick and the finish.
 */
package com.calvonia.countdownview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvonia.R;

import java.text.DecimalFormat;

/**
 * 倒计时的组件
 */
public class CountDownView extends LinearLayout {

    /**
     * 天数、时、分、秒、毫秒
     */
    private TextView daysView;
    private TextView hourView;
    private TextView minuteView;
    private TextView secondView;
    private TextView millisView;

    /**
     * 时与天的分隔
     */
    private TextView daysDivider;
    private TextView hoursDivider;
    private Context context;
    /**
     * Pads each unit to at least two digits, so 5 shows as "05" while 123 stays "123";
     * setDecimalFormat swaps it for later updates.
     */
    private DecimalFormat decimalFormat = new DecimalFormat("00");
    private CountDownTicker timer;
    /**
     * Duration and tick interval in milliseconds from the last setCountDownWithInterval; start
     * uses the duration to compute endTime, and reattaching reuses the interval.
     */
    private long millisInFuture;
    private long interval;
    /**
     * SystemClock.elapsedRealtime at which the started countdown ends, or 0 when none runs. The
     * ticker is cancelled while the view is detached and started again from here on attach.
     */
    private long endTime;

    /**
     * 是否转换天为时，默认为false
     */
    private boolean convertDaysToHours;
    private boolean showMillis;
    private boolean showTips;
    private String daysSuffix;
    private String hoursSuffix;
    private String minuteSuffix;
    private String secondsSuffix;
    private String millisecondsSuffix;
    private int backgroundRes = R.drawable.count_down_text_view_bg;
    private int textColor = Color.WHITE;
    /**
     * Field defaults are applied before any constructor body runs; the attribute constructor reads
     * them as fallbacks, and the others keep them.
     */
    private float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics());
    private int itemWidth = dpToPx(16);
    private int itemHeight = dpToPx(16);
    private CountDownStatusListener statusListener;

    public CountDownView(Context context) {

        super(context);
        this.context = context;
        initView(context);
    }

    public CountDownView(Context context, @Nullable AttributeSet attrs) {

        super(context, attrs);

        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.CountDownView);

        // All attributes are read before initView, because initView consults showMillis,
        // convertDaysToHours, showTips and the suffixes while building the row.
        backgroundRes = array.getResourceId(R.styleable.CountDownView_tv_bg, R.drawable.count_down_text_view_bg);
        textColor = array.getColor(R.styleable.CountDownView_tv_color, Color.WHITE);
        textSize = array.getDimension(R.styleable.CountDownView_tv_size, textSize);
        itemWidth = (int) array.getDimension(R.styleable.CountDownView_tv_width, dpToPx(16));
        itemHeight = (int) array.getDimension(R.styleable.CountDownView_tv_height, dpToPx(16));
        convertDaysToHours = array.getBoolean(R.styleable.CountDownView_isConvertDaysToHours, false);
        showMillis = array.getBoolean(R.styleable.CountDownView_isShowMm, false);
        showTips = array.getBoolean(R.styleable.CountDownView_isShowTips, false);

        daysSuffix = array.getString(R.styleable.CountDownView_daysSuffix);
        hoursSuffix = array.getString(R.styleable.CountDownView_hoursSuffix);
        minuteSuffix = array.getString(R.styleable.CountDownView_minuteSuffix);
        secondsSuffix = array.getString(R.styleable.CountDownView_secondsSuffix);
        millisecondsSuffix = array.getString(R.styleable.CountDownView_millisecondsSuffix);

        array.recycle();

        initView(context);
    }

    public CountDownView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {

        super(context, attrs, defStyleAttr);

        // No attributes are read in this constructor or the next one, so their views use the field
        // defaults.
        initView(context);

    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public CountDownView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {

        super(context, attrs, defStyleAttr, defStyleRes);

        initView(context);

    }

    private void initView(Context context) {

        // Inflated without attaching so the fields can be styled and shown or hidden first;
        // addView at the end puts the row into this layout.
        View view = LayoutInflater.from(context).inflate(R.layout.count_down_layout, this, false);

        daysView = view.findViewById(R.id.count_down_tv_days);
        hourView = view.findViewById(R.id.count_down_tv_hour);
        minuteView = view.findViewById(R.id.count_down_tv_min);
        secondView = view.findViewById(R.id.count_down_tv_sec);
        millisView = view.findViewById(R.id.count_down_tv_mini);

        hoursDivider = view.findViewById(R.id.tv_hours_divider);

        if (showMillis){
            millisView.setVisibility(VISIBLE);
            view.findViewById(R.id.tv_sec_divider).setVisibility(VISIBLE);
        }

        daysDivider = view.findViewById(R.id.tv_days_divider);

        setTextViewsStyle(daysView, hourView, minuteView, secondView, millisView);

        // With days converted to hours the day field starts hidden; updateTime also keeps it
        // hidden in that mode.
        if (convertDaysToHours) {

            daysView.setVisibility(GONE);
            daysDivider.setVisibility(GONE);
        }

        if (showTips){

            view.findViewById(R.id.tv_tips).setVisibility(VISIBLE);
        }

        setUpSuffix(view);

        addView(view);

    }

    private void setUpSuffix(View view) {

        // Each suffix replaces its divider's text only when non-empty; otherwise the text from the
        // layout stays.
        if (!TextUtils.isEmpty(daysSuffix)){

            TextView textView = view.findViewById(R.id.tv_days_divider);
            textView.setText(daysSuffix);
        }

        if (!TextUtils.isEmpty(hoursSuffix)){

            TextView textView = view.findViewById(R.id.tv_hours_divider);
            textView.setText(hoursSuffix);
        }

        if (!TextUtils.isEmpty(minuteSuffix)){

            TextView textView = view.findViewById(R.id.tv_min_divider);
            textView.setText(minuteSuffix);
        }

        if (!TextUtils.isEmpty(secondsSuffix)){

            TextView textView = view.findViewById(R.id.tv_sec_divider);
            textView.setText(secondsSuffix);
        }
    }

    private void setTextViewsStyle(TextView...textViews){

        for (TextView view : textViews) {
            applyTextStyle(view);
        }
    }

    private void applyTextStyle(TextView view) {

        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        view.setTextColor(textColor);
        view.setBackgroundResource(backgroundRes);

        // The cast needs each field's parent in the layout to be a LinearLayout; any other parent
        // throws ClassCastException here.
        LinearLayout.LayoutParams layoutParams = (LayoutParams) view.getLayoutParams();

        layoutParams.width = itemWidth;
        layoutParams.height = itemHeight;

        view.setLayoutParams(layoutParams);

    }


    /**
     * Timer in milliseconds.
     */
    public CountDownView setCountDown(long milliseconds) {

        // An interval of 1 asks CountDownTimer for a tick every millisecond, so updateTime runs as
        // often as the timer can post ticks.
        return setCountDownWithInterval(milliseconds, 1);
    }

    public CountDownView setCountDownWithInterval(long milliseconds, long interval) {
        this.millisInFuture = milliseconds;
        this.interval = interval;
        // Any previous ticker is cancelled and replaced, but the new one does not run until start
        // is called; this returns the view so the call can chain into start().
        if (timer == null) {
            timer = new CountDownTicker(milliseconds, interval);
        } else {
            timer.cancel();
            timer = new CountDownTicker(milliseconds, interval);
        }
        return this;
    }

    public void start() {
        if (timer != null) {
            // The end is taken from elapsedRealtime, which keeps counting in deep sleep and
            // ignores wall clock changes, so the resume in onAttachedToWindow sees the true time
            // left.
            endTime = SystemClock.elapsedRealtime() + millisInFuture;
            timer.start();
        }
    }

    public void stop() {
        if (timer != null) {
            timer.cancel();
        }
        // Clearing endTime keeps onAttachedToWindow from restarting a countdown that was stopped
        // on purpose.
        endTime = 0;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A countdown stopped only by the detach below goes on with the time left; one that ended
        // meanwhile finishes at once.
        if (endTime != 0) {
            // Example: a 10,000 ms countdown started at elapsed time 5,000 has endTime 15,000;
            // attached again at 12,000 it restarts as a fresh 3,000 ms ticker with the saved
            // interval.
            setCountDownWithInterval(endTime - SystemClock.elapsedRealtime(), interval).start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // A detached view, such as one on a closed screen, posts no more ticks.
        if (timer != null) {
            // endTime is left as it is here, which is what lets the next attach resume.
            timer.cancel();
        }
    }

    private void updateTime(long time) {
        // Worked example with time 90,061,000 ms: day 1, hour 1, minute 1, second 1; with
        // convertDaysToHours the hour takes the whole time and shows 25. Minutes and seconds use
        // remainders, so they are never over 59.
        long day = time / (24 * 60 * 60 * 1000);
        long hour = (convertDaysToHours ? time : time % (24 * 60 * 60 * 1000)) / (60 * 60 * 1000);
        long minute = time % (60 * 60 * 1000) / (60 * 1000);
        long second = time % (60 * 1000) / 1000;
        long milli = time % 100;
        if (day > 0 && !convertDaysToHours) {
            daysView.setVisibility(VISIBLE);
            daysDivider.setVisibility(VISIBLE);
        } else {
            daysView.setVisibility(GONE);
            daysDivider.setVisibility(GONE);
        }

        // Hours stay shown whenever days are shown, even at zero hours, so 1 day 0 hours reads as
        // 01 and 00 rather than skipping the field.
        if (daysView.getVisibility() == VISIBLE) {
            hourView.setVisibility(VISIBLE);
            hoursDivider.setVisibility(VISIBLE);
        } else {
            if (hour > 0) {
                hourView.setVisibility(VISIBLE);
                hoursDivider.setVisibility(VISIBLE);
            } else {
                hourView.setVisibility(GONE);
                hoursDivider.setVisibility(GONE);
            }
        }
        // Each field is rewritten only when its formatted text changes, so most fast ticks touch
        // only the fields that moved.
        if (daysView.getVisibility() != GONE && !daysView.getText().equals(decimalFormat.format(day))) {
            // Three-digit values get a field 1.5 times as wide, so with the 16 dp default the day
            // box grows to about 24 dp at 100 days and shrinks back below that.
            if (day>=100) {
                ViewGroup.LayoutParams layoutParams = daysView.getLayoutParams();
                layoutParams.width = (int) (itemWidth * 1.5);
                daysView.setLayoutParams(layoutParams);
            } else {
                ViewGroup.LayoutParams layoutParams = daysView.getLayoutParams();
                layoutParams.width = itemWidth;
                daysView.setLayoutParams(layoutParams);
            }
            daysView.setText(decimalFormat.format(day));

        }
        if (!hourView.getText().equals(decimalFormat.format(hour))) {
            // Hours reach 100 only when days are converted to hours, for example at about 4.2
            // days.
            if (hour>=100) {
                ViewGroup.LayoutParams layoutParams = hourView.getLayoutParams();
                layoutParams.width = (int) (itemWidth * 1.5);
                hourView.setLayoutParams(layoutParams);
            } else {
                ViewGroup.LayoutParams layoutParams = hourView.getLayoutParams();
                layoutParams.width = itemWidth;
                hourView.setLayoutParams(layoutParams);
            }
            hourView.setText(decimalFormat.format(hour));
        }
        if (!minuteView.getText().equals(decimalFormat.format(minute))) {
            minuteView.setText(decimalFormat.format(minute));
        }
        if (!secondView.getText().equals(decimalFormat.format(second))) {
            secondView.setText(decimalFormat.format(second));
        }
        // Skipped while hidden, so a hidden millisecond field costs nothing per tick.
        if (millisView.getVisibility() == VISIBLE) {
            millisView.setText(decimalFormat.format(milli));
        }
    }

    private void resetTime() {
        daysView.setText("00");
        hourView.setText("00");
        minuteView.setText("00");
        secondView.setText("00");
        millisView.setText("00");
    }

    /**
     * Forwards the platform timer's callbacks to this view's update and listener.
     */
    private class CountDownTicker extends CountDownTimer {

        /**
         * @param millisInFuture    The number of millis in the future from the call
         *                          to {@link #start()} until the countdown is done and {@link #onFinish()}
         *                          is called.
         * @param countDownInterval The interval along the way to receive
         *                          {@link #onTick(long)} callbacks.
         */
        public CountDownTicker(long millisInFuture, long countDownInterval) {

            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {

            // The display is updated before the listener runs, so a listener reading the fields
            // sees the current values.
            updateTime(millisUntilFinished);

            if (statusListener != null) {

                statusListener.onTick();
            }

        }

        @Override
        public void onFinish() {

            // Cleared first so a later attach does not restart a countdown that already ended.
            endTime = 0;
            resetTime();

            if (statusListener != null) {

                statusListener.onFinish();
            }
        }

    }

    /**
     * Called from field initializers, which run after the base LinearLayout constructor, so
     * getResources is already available.
     */
    public int dpToPx(float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,   dp, getResources().getDisplayMetrics());
    }

    /**
     * The listener is read on each tick and finish, so setting it mid-countdown takes effect from
     * the next callback; null silences it.
     */
    public void setCountDownStatusChange(CountDownStatusListener listener){

        statusListener = listener;
    }

    public CountDownStatusListener getCountDownStatusChange(){

        return statusListener;
    }

    public void setDecimalFormat(DecimalFormat decimalFormat){

        this.decimalFormat = decimalFormat;
    }

    public interface CountDownStatusListener{

        void onTick();

        void onFinish();
    }
}
