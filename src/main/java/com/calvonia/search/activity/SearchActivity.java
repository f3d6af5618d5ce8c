/*
 * Search screen that keeps three fragments (hot picks, history and results) in one container and
 * switches between them by hiding the current one and showing or adding the target in a single
 * transaction. currentFragment records which fragment was shown last, and each show method returns
 * early when the target is already current. Typing text, or gaining focus, brings up history, and
 * clearing the text brings back the hot page. Submitting, or receiving event 768 or 770, sets the
 * keyword and shows results; a typed submit also posts event 769 with the keyword.
 */
package com.calvonia.search.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvonia.R;
import com.calvonia.base.activity.BaseActivity;
import com.calvonia.base.event.TaggedValueSlot;
import com.calvonia.base.fragment.BaseFragment;
import com.calvonia.search.fragment.HistorySearchFragment;
import com.calvonia.search.fragment.HotSearchFragment;
import com.calvonia.search.fragment.ResultSearchFragment;
import com.util.StatusBarUtil;

import org.greenrobot.eventbus.EventBus;
import org.jetbrains.annotations.NotNull;

/**
 * 搜索页面
 */
public class SearchActivity extends BaseActivity {

    /**
     * The cast means the context must be an Activity; the TextView is the shared element, and the
     * transition matches it by the name "searchView".
     */
    public static void start(@NotNull Context context, TextView view) {
        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation((Activity) context, view, "searchView");
        ActivityCompat.startActivity(context,new Intent(context, SearchActivity.class), options.toBundle());
    }

    // 精选搜索
    private HotSearchFragment hotSearchFragment;
    // 搜索关键词
    private String searchKeyword;
    // 输入框
    private EditText searchBar;
    // 清空
    private ImageView clearButton;
    // 搜索历史
    private HistorySearchFragment historySearchFragment;
    // 搜索结果
    private ResultSearchFragment resultSearchFragment;
    // 取消按钮
    private View cancelButton;
    // 当前fragment
    private BaseFragment currentFragment;


    /**
     * The layout is set before initViews so the lookups find the views, and showHotFragment runs
     * last so the hot page is shown first.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        initStatusBar();
        initViews();
        showHotFragment();
    }

    @Override
    public boolean needShowMediaControl() {
        return false;
    }

    private void initStatusBar() {
        // Status bar styling only happens on Lollipop and later; a nonzero result from
        // setStatusBarLightMode picks the light toolbar color, and zero picks the compatibility
        // color.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            if (StatusBarUtil.setStatusBarLightMode(this) != 0) {
                StatusBarUtil.setStatusBarColorRes(this, R.color.bg_toolbar_light);
            } else {
                StatusBarUtil.setStatusBarColorRes(this, R.color.bg_toolbar_compatibility);
            }
        }
    }

    /**
     * The text watcher uses clearButton, which is assigned further down; this works because edits
     * to the field reach afterTextChanged only after initViews has returned.
     */
    private void initViews() {
        searchBar = findViewById(R.id.searchBar);
        findView(com.shifang.edu.R.id.search).setOnClickListener(v -> submitSearch());
        searchBar.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action submits; handing back submitSearch's result
                // means a blank query leaves the action unconsumed.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    return submitSearch();
                }
                return false;
            }
        });
        searchBar.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Gaining focus shows history; losing focus changes nothing.
                if (hasFocus) {
                    showHistoryFragment();
                }
            }
        });
        searchBar.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit picks the page: empty text shows the hot page and hides the clear
                // button, and any other text shows history and shows the button.
                if (TextUtils.isEmpty(s.toString())) {
                    showHotFragment();
                    clearButton.setVisibility(View.GONE);
                } else {
                    showHistoryFragment();
                    clearButton.setVisibility(View.VISIBLE);
                }
            }
        });
        clearButton = findView(R.id.clearInput);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting empty text fires afterTextChanged, which already switches to the hot
                // page and hides the button.
                searchBar.setText("");
                clearButton.setVisibility(View.GONE);
            }
        });
        cancelButton = findViewById(R.id.searchCancel);
        cancelButton.setOnClickListener(v -> onBackPressed());
    }

    private boolean submitSearch() {
        // The text is trimmed before the check, so a field of only spaces returns false and posts
        // nothing; for "  piano " the stored keyword is "piano".
        if (TextUtils.isEmpty(searchBar.getText().toString().trim())) {
            return false;
        } else {
            searchKeyword = searchBar.getText().toString().trim();
            // The keyword is stored before showResultFragment runs because that method passes
            // searchKeyword to the result fragment.
            EventBus.getDefault().post(new TaggedValueSlot(769, searchKeyword));
            hideSoftInput(searchBar);
            showResultFragment();
            return true;
        }
    }

    /**
     * 打开搜索热门页面，推荐页
     */
    private void showHotFragment() {
        // The null check stops the early return at start-up, when both currentFragment and
        // hotSearchFragment are still null.
        if (currentFragment == hotSearchFragment && currentFragment != null) {
            return;
        }
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // With no current fragment yet, as after the activity is recreated, fragments the manager
        // restored under the other two tags aren't tracked in fields, so they are found by tag and
        // hidden here. Only this method does that, and onCreate calls it first.
        if (currentFragment != null) {
            ft.hide(currentFragment);
        } else {
            hideRestoredFragment(ft, HistorySearchFragment.class.getSimpleName());
            hideRestoredFragment(ft, ResultSearchFragment.class.getSimpleName());
        }
        // A fragment restored under its class-name tag is reused before a new one is created, so
        // recreation doesn't stack a second copy in the container.
        if (hotSearchFragment == null) {
            hotSearchFragment = (HotSearchFragment) getSupportFragmentManager().findFragmentByTag
                    (HotSearchFragment.class.getSimpleName());
        }
        if (hotSearchFragment == null) {
            hotSearchFragment = new HotSearchFragment();
            // The tag is the class's simple name, which is what the lookups by tag search for
            // later.
            ft.add(hotSearchFragment.getContainerId(), hotSearchFragment, HotSearchFragment
                    .class.getSimpleName());
        } else {
            ft.show(hotSearchFragment);
        }
        // commit only schedules the transaction, but currentFragment is updated at once, so a
        // repeat call right after still returns early.
        ft.commit();
        currentFragment = hotSearchFragment;
    }

    private void hideRestoredFragment(FragmentTransaction ft, String tag) {
        Fragment restored = getSupportFragmentManager().findFragmentByTag(tag);
        if (restored != null) {
            ft.hide(restored);
        }
    }

    /**
     * 加载历史记录页面
     */
    private void showHistoryFragment() {
        if (currentFragment == historySearchFragment && currentFragment != null) {
            return;
        }
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (currentFragment != null) {
            ft.hide(currentFragment);
        }
        if (historySearchFragment == null) {
            historySearchFragment = (HistorySearchFragment) getSupportFragmentManager().findFragmentByTag
                    (HistorySearchFragment.class.getSimpleName());
        }
        if (historySearchFragment == null) {
            historySearchFragment = new HistorySearchFragment();
            ft.add(historySearchFragment.getContainerId(), historySearchFragment, HistorySearchFragment
                    .class.getSimpleName());
        } else {
            ft.show(historySearchFragment);
        }
        ft.commit();
        currentFragment = historySearchFragment;
    }

    /**
     * 打开搜索结果页
     */
    private void showResultFragment() {
        // Because of this early return, submitting again while results are already shown doesn't
        // call search again.
        if (currentFragment == resultSearchFragment && currentFragment != null) {
            return;
        }
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (currentFragment != null) {
            ft.hide(currentFragment);
        }
        if (resultSearchFragment == null) {
            resultSearchFragment = (ResultSearchFragment) getSupportFragmentManager().findFragmentByTag
                    (ResultSearchFragment.class.getSimpleName());
        }
        if (resultSearchFragment == null) {
            resultSearchFragment = new ResultSearchFragment();
            ft.add(resultSearchFragment.getContainerId(), resultSearchFragment,
                    ResultSearchFragment.class.getSimpleName());
            // search is called with the current keyword whether the fragment is new or reused, so
            // the results shown follow the latest keyword.
            resultSearchFragment.search(searchKeyword);
        } else {
            ft.show(resultSearchFragment);
            resultSearchFragment.search(searchKeyword);
        }
        ft.commit();
        currentFragment = resultSearchFragment;
    }

    /**
     * 接收历史记录、推荐点击事件
     */
    @Override
    public void onEvent(TaggedValueSlot event) {
        // Only indexes 768 and 770 are handled, and their value is cast to String. setText fires
        // the text watcher, which switches to history for non-empty text, so showResultFragment
        // then passes its early return and runs the new search.
        if (event.getIndex() == 768 || event.getIndex() == 770) {
            searchKeyword = (String) event.getValue();
            searchBar.setText(searchKeyword);
            clearButton.setVisibility(View.VISIBLE);
            hideSoftInput(searchBar);
            showResultFragment();
        }
    }
}
