package com.calvonia.base.fragment;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.widget.TextView;

import com.calvonia.R;

/**
 * Base dialog whose subclasses read the confirm/cancel callbacks from the protected listener
 * field; the field may be null.
 */
public class BaseDialogFragment extends DialogFragment {

    protected DialogListener listener;

    public interface DialogListener {
        void onConfirm();

        void onCancel();
    }

    /**
     * The tag is the subclass's simple name. An IllegalStateException from show is printed and
     * swallowed, so this never throws it and the dialog may not appear.
     */
    public void showDialog(FragmentManager fragmentManager) {
        try {
            show(fragmentManager, getClass().getSimpleName());
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Any exception from dismissAllowingStateLoss is printed and swallowed.
     */
    public void invokeListener() {
        try {
           dismissAllowingStateLoss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 计算文本的实际填充高度
     *
     * @param textView              需要计算的文本框
     * @param text                  需要计算的文本内容
     * @param fillableTextViewWidth 文本框的可填充的宽度
     */
    public int measureTextHeight(TextView textView, String text, int fillableTextViewWidth) {
        // 得到textView的Paint
        TextPaint paint = textView.getPaint();
        // A view with no paint is measured as 0.
        if (paint == null)
            return 0;
        // 得到使用该paint写上text的时候,像素为多少
        StaticLayout staticLayout = new StaticLayout(text, paint,
                fillableTextViewWidth, Layout.Alignment.ALIGN_NORMAL,
                textView.getLineSpacingMultiplier(), 0.0f,
                true);
        // Lines wrap at fillableTextViewWidth. Only the spacing multiplier is used, because the
        // added spacing is fixed at 0.
        return staticLayout.getHeight();
    }

    public void setListener(DialogListener listener) {
        this.listener = listener;
    }

    protected String getAboutTitle(boolean isAboutOfficial) {
        return isAboutOfficial ? getString(R.string.about_official) : getString(R.string.about_test);
    }
}
