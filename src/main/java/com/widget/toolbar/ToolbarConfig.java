package com.widget.toolbar;

import com.calvonia.uikit.R;

/**
 * The settings a screen hands to BaseActivity.setToolBar: title, back button and status-bar
 * handling. Screens write the same setting under several names; resolve() folds them into the
 * six fields setToolBar reads (titleResId, titleText, hasNavigation, navigationIconRes,
 * fitStatusBar, translucent). showDivider, showTitle and rightText are kept for the screens that
 * set them.
 */
public class ToolbarConfig {
    public int titleResId, titleRes, titleResourceId;
    public String titleText, title;
    public boolean hasNavigation, showBack, showBackButton, showBackBtn, isShowBack, backEnabled,
            navigationEnabled, showNavigationIcon, needNavigate;
    public int navigationIconRes = R.drawable.ic_back_light, backIcon, backIconRes;
    public boolean fitStatusBar, translucent;
    public boolean showDivider, showTitle;
    public String rightText;

    public ToolbarConfig resolve() {
        if (titleResId == 0) titleResId = titleRes != 0 ? titleRes : titleResourceId;
        if (titleText == null) titleText = title;
        hasNavigation |= showBack || showBackButton || showBackBtn || isShowBack || backEnabled
                || navigationEnabled || showNavigationIcon || needNavigate;
        if (backIcon != 0 || backIconRes != 0) navigationIconRes = backIcon != 0 ? backIcon : backIconRes;
        return this;
    }
}
