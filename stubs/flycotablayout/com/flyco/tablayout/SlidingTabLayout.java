// Stand-in for FlycoTabLayout 2.x (com.flyco.tablayout): the sliding tab strip, written from the app's callers.
package com.flyco.tablayout;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flyco.tablayout.listener.OnTabSelectListener;

import java.util.ArrayList;
import java.util.List;

/**
 * A scrollable row of text tabs bound to a ViewPager: one tab per page, titled by the adapter's
 * page titles or the titles given. Clicking a tab switches the pager; paging moves the indicator
 * line under the tabs and keeps the current tab in view. Sizes are set in dp (text in sp); text
 * bold mode 0 is never bold, 1 bold on the selected tab, 2 bold on every tab.
 */
public class SlidingTabLayout extends HorizontalScrollView implements ViewPager.OnPageChangeListener {
    private final LinearLayout tabsContainer;
    private final List<String> titles = new ArrayList<>();
    private final Paint indicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dividerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ViewPager viewPager;
    private OnTabSelectListener listener;
    private int currentTab;
    private int indicatorPosition;
    private float indicatorOffset;

    private boolean tabSpaceEqual;
    private float tabPadding;
    private float dividerPadding;
    private float dividerWidth;
    private float indicatorWidth = -1;
    private float indicatorHeight;
    private float textSize;
    private int textBold;
    private int textSelectColor = Color.parseColor("#333333");
    private int textUnselectColor = Color.parseColor("#999999");

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setFillViewport(true);
        setWillNotDraw(false);
        setHorizontalScrollBarEnabled(false);
        tabsContainer = new LinearLayout(context);
        addView(tabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        tabPadding = dp(10);
        indicatorHeight = dp(2);
        textSize = sp(14);
        indicatorPaint.setColor(textSelectColor);
        dividerPaint.setColor(Color.parseColor("#DDDDDD"));
    }

    public void setViewPager(ViewPager viewPager) {
        List<String> pageTitles = new ArrayList<>();
        PagerAdapter adapter = viewPager.getAdapter();
        // A pager with no adapter gets an empty tab row in this stub, unlike FlycoTabLayout, which
        // throws an IllegalStateException when the pager or its adapter is null.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            CharSequence title = adapter.getPageTitle(i);
            pageTitles.add(title == null ? "" : title.toString());
        }
        bind(viewPager, pageTitles);
    }

    public void setViewPager(ViewPager viewPager, String[] titles) {
        // Titles are taken as given in this stub, with no check that the array is non-empty or as
        // long as the adapter's page count; FlycoTabLayout throws an IllegalStateException in both
        // cases.
        List<String> pageTitles = new ArrayList<>();
        for (String title : titles) {
            pageTitles.add(title);
        }
        bind(viewPager, pageTitles);
    }

    public void setOnTabSelectListener(OnTabSelectListener listener) {
        this.listener = listener;
    }

    public int getCurrentTab() {
        return currentTab;
    }

    public void setCurrentTab(int currentTab) {
        if (viewPager != null) {
            viewPager.setCurrentItem(currentTab);
        } else {
            onPageSelected(currentTab);
        }
    }

    public void setTabSpaceEqual(boolean tabSpaceEqual) {
        this.tabSpaceEqual = tabSpaceEqual;
        updateTabStyles();
    }

    public void setTabPadding(float tabPaddingDp) {
        this.tabPadding = dp(tabPaddingDp);
        updateTabStyles();
    }

    public void setDividerPadding(float dividerPaddingDp) {
        this.dividerPadding = dp(dividerPaddingDp);
        invalidate();
    }

    public void setDividerWidth(float dividerWidthDp) {
        this.dividerWidth = dp(dividerWidthDp);
        invalidate();
    }

    public void setIndicatorWidth(float indicatorWidthDp) {
        this.indicatorWidth = dp(indicatorWidthDp);
        invalidate();
    }

    public void setTextsize(float textSizeSp) {
        this.textSize = sp(textSizeSp);
        updateTabStyles();
    }

    public void setTextBold(int textBold) {
        this.textBold = textBold;
        updateTabStyles();
    }

    private void bind(ViewPager viewPager, List<String> pageTitles) {
        if (this.viewPager != null) {
            this.viewPager.removeOnPageChangeListener(this);
        }
        this.viewPager = viewPager;
        viewPager.addOnPageChangeListener(this);
        titles.clear();
        titles.addAll(pageTitles);
        tabsContainer.removeAllViews();
        for (int i = 0; i < titles.size(); i++) {
            TextView tab = new TextView(getContext());
            tab.setText(titles.get(i));
            tab.setGravity(Gravity.CENTER);
            tab.setSingleLine(true);
            final int position = i;
            tab.setOnClickListener(v -> onTabClick(position));
            tabsContainer.addView(tab);
        }
        currentTab = viewPager.getCurrentItem();
        indicatorPosition = currentTab;
        indicatorOffset = 0;
        updateTabStyles();
    }

    private void onTabClick(int position) {
        if (currentTab != position) {
            setCurrentTab(position);
            if (listener != null) {
                listener.onTabSelect(position);
            }
        } else if (listener != null) {
            listener.onTabReselect(position);
        }
    }

    private void updateTabStyles() {
        for (int i = 0; i < tabsContainer.getChildCount(); i++) {
            TextView tab = (TextView) tabsContainer.getChildAt(i);
            boolean selected = i == currentTab;
            tab.setLayoutParams(tabSpaceEqual
                    ? new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
                    : new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
            tab.setPadding((int) tabPadding, 0, (int) tabPadding, 0);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            tab.setTextColor(selected ? textSelectColor : textUnselectColor);
            tab.setTypeface(textBold == 2 || (textBold == 1 && selected) ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        }
        invalidate();
    }

    /** Scrolls so that the tab at position (moved on by offset towards the next) sits centred. */
    private void scrollToTab(int position, float offset) {
        View tab = tabsContainer.getChildAt(position);
        if (tab == null) {
            return;
        }
        int x = tab.getLeft() + (int) (offset * tab.getWidth()) - (getWidth() - tab.getWidth()) / 2;
        scrollTo(x, 0);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = tabsContainer.getChildCount();
        if (count == 0 || indicatorPosition >= count) {
            return;
        }
        int left0 = tabsContainer.getLeft();
        int height = getHeight();
        if (dividerWidth > 0) {
            for (int i = 0; i < count - 1; i++) {
                float x = left0 + tabsContainer.getChildAt(i).getRight();
                canvas.drawRect(x - dividerWidth / 2, dividerPadding, x + dividerWidth / 2, height - dividerPadding, dividerPaint);
            }
        }
        View tab = tabsContainer.getChildAt(indicatorPosition);
        float left = tab.getLeft();
        float right = tab.getRight();
        if (indicatorOffset > 0 && indicatorPosition < count - 1) {
            View next = tabsContainer.getChildAt(indicatorPosition + 1);
            left += indicatorOffset * (next.getLeft() - left);
            right += indicatorOffset * (next.getRight() - right);
        }
        float center = left0 + (left + right) / 2;
        float width = indicatorWidth > 0 ? indicatorWidth : right - left;
        canvas.drawRect(center - width / 2, height - indicatorHeight, center + width / 2, height, indicatorPaint);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        indicatorPosition = position;
        indicatorOffset = positionOffset;
        scrollToTab(position, positionOffset);
        invalidate();
    }

    @Override
    public void onPageSelected(int position) {
        currentTab = position;
        if (indicatorOffset == 0) {
            indicatorPosition = position;
            scrollToTab(position, 0);
        }
        updateTabStyles();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    private float sp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value, getResources().getDisplayMetrics());
    }
}
