/*
 * Shows and hides the soft keyboard for the text inputs of a WeikeDialog or a CustomDialog. There
 * is one show/hide pair for each dialog type. Showing is posted to the input's message queue, then
 * focuses the input and asks InputMethodManager to show the keyboard for it. Hiding picks a window
 * token from the dialog's focused view or from one of its inputs, hides the keyboard for that
 * window, and then moves focus from the first input onto its parent through clearViewFocus.
 */
package com.widget.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.IBinder;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * Keyboard show/hide helpers for WeikeDialog and CustomDialog inputs.
 */
public class KeyboardUtils {

    static void focusView(View view) {
        makeFocusable(view);
    }

    public static void showKeyboard(final DialogInterface in) {
        // The cast requires a WeikeDialog; any other DialogInterface throws ClassCastException.
        final WeikeDialog dialog = (WeikeDialog) in;
        final EditText input = dialog.getInputEdit();
        if (input == null) return;
        // Posting makes the focus change and the keyboard request run later on the UI thread,
        // after the messages already queued, instead of inside the caller's current step.
        input.post(new Runnable() {
            @Override
            public void run() {
                // EditText不为空
                KeyboardUtils.focusView(input);
                // 打开键盘
                InputMethodManager imm = (InputMethodManager) dialog.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        });
    }

    public static void hideKeyboard(final DialogInterface in) {
        WeikeDialog dialog = (WeikeDialog) in;
        EditText input = dialog.getInputEdit();
        EditText secondInput = dialog.getSecondInputEdit();
        // A missing first input ends the call with nothing hidden or cleared. When the second
        // input is shown and missing, the call also ends, so the token fallback below never reads
        // a null second input.
        if (input == null) return;
        if (dialog.isSecondInputVisible()) {
            if (secondInput == null) return;
        }
        InputMethodManager imm = (InputMethodManager) dialog.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // EditText不为空
            View currentFocus = dialog.getCurrentFocus();
            // Tokens are tried in order: the focused view's window token, then the first input's,
            // then the second input's only when it is shown. If none is found, the hide call is
            // skipped but focus is still cleared.
            IBinder binder = null;
            if (currentFocus != null && currentFocus.getWindowToken() != null) {
                binder = currentFocus.getWindowToken();
            } else if (input.getApplicationWindowToken() != null) {
                binder = input.getApplicationWindowToken();
            } else if (dialog.isSecondInputVisible() && secondInput.getApplicationWindowToken() != null) {
                binder = secondInput.getApplicationWindowToken();
            }
            if (binder != null) {
                imm.hideSoftInputFromWindow(binder, 0);
            }
        }
        // Runs even when no InputMethodManager was returned, so focus leaves the input in every
        // case that got past the null checks.
        clearViewFocus(input);
    }

    public static void showKeyboard(final CustomDialog dialog) {
        final EditText input = dialog.getInputView();
        if (input == null) return;
        input.post(new Runnable() {
            @Override
            public void run() {
                KeyboardUtils.focusView(input);
                // 打开键盘
                InputMethodManager imm = (InputMethodManager) dialog.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        });
    }

    /**
     * Follows the WeikeDialog overload, but uses hasSecondInput to decide whether the second input
     * must exist and may supply a token.
     */
    public static void hideKeyboard(final CustomDialog dialog) {
        final EditText input = dialog.getInputView();
        EditText secondInput = dialog.getSecondInputView();
        if (input == null) return;
        if (dialog.hasSecondInput()) {
            if (secondInput == null) return;
        }
        InputMethodManager imm = (InputMethodManager) dialog.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // EditText不为空
            View currentFocus = dialog.getCurrentFocus();
            IBinder binder = null;
            if (currentFocus != null && currentFocus.getWindowToken() != null) {
                binder = currentFocus.getWindowToken();
            } else if (input.getApplicationWindowToken() != null) {
                binder = input.getApplicationWindowToken();
            } else if (dialog.hasSecondInput() && secondInput.getApplicationWindowToken() != null) {
                binder = secondInput.getApplicationWindowToken();
            }
            if (binder != null) {
                imm.hideSoftInputFromWindow(binder, 0);
            }
        }
        clearViewFocus(input);
    }

    /**
     * After the view drops focus, its parent is made focusable in both modes and requests focus,
     * so focus rests on the container.
     */
    public static void clearViewFocus(View view) {
        view.clearFocus();
        makeFocusable((View) view.getParent());
    }

    private static void makeFocusable(View view) {
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        view.requestFocus();
    }
}
