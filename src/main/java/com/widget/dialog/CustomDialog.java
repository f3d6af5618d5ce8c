/*
 * Configures a dialog through a Builder: the caller sets fields on the Builder, create() hands it
 * to the dialog, and onCreate() reads those fields once to pick one of seven content layouts and
 * fill in the shared title, content and two buttons. Each per-type setup method stores the input,
 * second input and warning views in fields that the public getters, setWarning and dismiss then
 * read. Until the dialog is created, or for types that lack those views, the getters return null
 * and setWarning does nothing. Single- and multi-choice lists write the current selection back
 * into the Builder, which both the click handlers and row binding read.
 */
package com.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.ColorRes;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.calvonia.uikit.R;
import com.util.display.ScreenUtil;
import com.widget.listview.MaxHeightRecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CustomDialog extends Dialog {

    /**
     * Read in onCreate and by the click handlers and row binding, so changes made to it before the
     * first show take effect; its context is cleared in the constructor.
     */
    protected final Builder builder;

    /**
     * Set only by the input and choice setup methods, so it stays null for the other types and
     * before onCreate runs.
     */
    EditText inputView;
    EditText secondInputView;
    /**
     * Working copy of the multi-choice selection, kept in tap order; each click rebuilds
     * builder.selectedIndices from it.
     */
    List<Integer> selectedIndices;
    /**
     * Assigned only by the input layout, so setWarning is a no-op for every other type.
     */
    TextView warningView;

    /**
     * Looked up in onCreate, so their getters return null until the dialog has been created and
     * shown.
     */
    private TextView negativeButton, positiveButton;

    public
    @Nullable
    final EditText getInputView() {
        return inputView;
    }

    public
    @Nullable
    final EditText getSecondInputView() {
        return secondInputView;
    }

    public
    @Nullable
    final TextView getWarningView() {
        return warningView;
    }

    /**
     * The Builder's context is nulled right after the superclass takes it. Builder setters that
     * resolve a resource id through context must therefore run before create(); called afterwards
     * they throw a NullPointerException.
     */
    public CustomDialog(@NonNull Builder builder) {
        super(builder.context, R.style.new_WeikeDialogStyle);
        this.builder = builder;
        this.builder.context = null;
    }

    public
    @Nullable
    final String getInputText() {
        // Returns the trimmed text, e.g. "  abc " gives "abc", or null when this dialog type has
        // no input view.
        return getInputView() != null ? getInputView().getText().toString().trim() : null;
    }

    public
    @Nullable
    final String getSecondInputText() {
        return getSecondInputView() != null ? getSecondInputView().getText().toString().trim() : null;
    }

    public final void clearInput() {
        if (getInputView() != null)
            getInputView().setText("");
    }

    public final void setWarning(String text) {
        TextView textView = getWarningView();
        if (textView == null) {
            return;
        }

        // Empty or null text hides the warning with GONE so it takes no space; any other text
        // shows it and replaces its content.
        if (TextUtils.isEmpty(text)) {
            if (textView.getVisibility() != View.GONE) {
                textView.setVisibility(View.GONE);
            }
        } else {
            if (textView.getVisibility() != View.VISIBLE) {
                textView.setVisibility(View.VISIBLE);
            }
            textView.setText(text);
        }
    }

    public final boolean hasSecondInput() {
        // Reports the Builder flag, not whether the second input is actually on screen.
        return builder.showSecondInput;
    }

    /**
     * Order matters: the type's layout must be set first, because the title, content and button
     * lookups below search that layout. positiveButton is used without a null check, so every
     * layout must contain dialogPositive. Types with no matching case, including
     * DIALOG_TYPE_DEFAULT (3), get the message layout.
     */
    @SuppressWarnings("ConstantConditions")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(builder.cancelable);
        setCanceledOnTouchOutside(builder.canceledOnTouchOutside);
        /**内容布局**/
        switch (builder.dialogType) {
            default:
                setupMessageLayout();
                break;
            case Builder.DIALOG_TYPE_INPUT:
                setupInputLayout();
                break;
            case Builder.DIALOG_TYPE_NOTIFY:
                setupImageLayout();
                break;
            case Builder.DIALOG_TYPE_SINGLE_CHOICE:
                setupSingleChoiceLayout();
                break;
            case Builder.DIALOG_TYPE_MULTI_CHOICE:
                setupMultiChoiceLayout();
                break;
            case Builder.DIALOG_TYPE_LIST:
                setupListLayout();
                break;
            case Builder.DIALOG_TYPE_CUSTOM:
                setupCustomLayout();
                break;
        }

        TextView tvTitle = findViewById(R.id.dialogTitle);
        TextView tvContent = findViewById(R.id.dialogContent);
        negativeButton = findViewById(R.id.dialogNegative);
        positiveButton = findViewById(R.id.dialogPositive);
        // Only the positive button honours buttonEnabled.
        positiveButton.setEnabled(builder.buttonEnabled);
        /**布局内容**/

        //标题
        if (builder.title != null) {
            tvTitle.setVisibility(View.VISIBLE);
            tvTitle.setText(builder.title);
        } else {
            tvTitle.setVisibility(View.GONE);
        }

        // A value of 1 uses setSingleLine, while larger values call setLines, which fixes the
        // height at exactly that many lines; e.g. 3 keeps a one-line title three lines tall. Zero
        // or negative leaves the layout's setting.
        if (builder.titleMaxLines > 0) {
            if (builder.titleMaxLines == 1) {
                tvTitle.setSingleLine(true);
            } else {
                tvTitle.setLines(builder.titleMaxLines);
            }
        }

        if (builder.titleEllipsize != null) {
            tvTitle.setEllipsize(builder.titleEllipsize);
        }

        //内容
        if (builder.content != null) {
            tvContent.setVisibility(View.VISIBLE);
            tvContent.setText(builder.content);
        } else {
            tvContent.setVisibility(View.GONE);
        }

        if (builder.contentMaxLines > 0) {
            if (builder.contentMaxLines == 1) {
                tvContent.setSingleLine(true);
            } else {
                tvContent.setLines(builder.contentMaxLines);
            }
        }

        if (builder.contentEllipsize != null) {
            tvContent.setEllipsize(builder.contentEllipsize);
        }

        if (builder.positiveText != null) {
            positiveButton.setVisibility(View.VISIBLE);
            positiveButton.setText(builder.positiveText);
        } else {
            positiveButton.setVisibility(View.GONE);
        }

        // positiveTextColor is a color resource id resolved here; the -1 default keeps the
        // layout's color.
        if (builder.positiveTextColor != Builder.TEXT_COLOR_DEFAULT) {
            positiveButton.setTextColor(getContext().getResources().getColor(builder.positiveTextColor));
        }

        if (builder.negativeText != null) {
            negativeButton.setVisibility(View.VISIBLE);
            negativeButton.setText(builder.negativeText);
        } else {
            negativeButton.setVisibility(View.GONE);
            // With only one button, the positive button gets the single-button background, but an
            // explicit positiveBackground still replaces it because that is applied further down.
            positiveButton.setBackgroundResource(R.drawable.weike_dialog_btn_one_positive_selector);
        }

        if (builder.negativeTextColor != Builder.TEXT_COLOR_DEFAULT) {
            negativeButton.setTextColor(getContext().getResources().getColor(builder.negativeTextColor));
        }


        if (builder.negativeBackground != Builder.BACKGROUND_DEFAULT) {
            negativeButton.setBackgroundResource(builder.negativeBackground);
        }

        if (builder.positiveBackground != Builder.BACKGROUND_DEFAULT) {
            positiveButton.setBackgroundResource(builder.positiveBackground);
        }


        // The listener runs before the auto-dismiss, so it can still read the input text. With
        // autoDismiss false the caller must dismiss the dialog itself.
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (builder.positiveListener != null)
                    builder.positiveListener.onClick(CustomDialog.this, "positive");
                if (builder.autoDismiss)
                    dismiss();
            }
        });

        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (builder.negativeListener != null)
                    builder.negativeListener.onClick(CustomDialog.this, "negative");
                if (builder.autoDismiss)
                    dismiss();
            }
        });
    }

    @Override
    public void dismiss() {
        // Hides the soft keyboard only for the types that set inputView: input, single choice and
        // multi choice.
        if (inputView != null) KeyboardUtils.hideKeyboard(this);
        super.dismiss();
    }

    private void setupMessageLayout() {
        setContentView(R.layout.new_weike_dialog_message);
    }

    private void setupInputLayout() {
        setContentView(R.layout.new_weike_dialog_input);
        EditText inputView = findViewById(R.id.dialogInput);
        EditText secondInputView = findViewById(R.id.dialogSecondInput);
        TextView warningView = findViewById(R.id.dialogWarning);
        this.inputView = inputView;
        this.secondInputView = secondInputView;
        this.warningView = warningView;

        // A positive inputHeight is written into the existing layout params as pixels; otherwise
        // the field is made single-line.
        if (builder.inputHeight > 0) {
            ViewGroup.LayoutParams params = inputView.getLayoutParams();
            params.height = builder.inputHeight;
        } else {
            inputView.setSingleLine(true);
        }

        if (builder.inputHint != null)
            inputView.setHint(builder.inputHint);

        if (builder.secondInputHint != null)
            secondInputView.setHint(builder.secondInputHint);

        if (builder.inputText != null) {
            // Places the cursor after the preset text, e.g. a 5-character text puts it at position
            // 5.
            inputView.setText(builder.inputText);
            inputView.setSelection(builder.inputText.length());
        }

        if (builder.secondInputText != null) {
            secondInputView.setText(builder.secondInputText);
            secondInputView.setSelection(builder.secondInputText.length());
        }

        if (builder.showSecondInput) {
            secondInputView.setVisibility(View.VISIBLE);
        } else {
            secondInputView.setVisibility(View.GONE);
        }

        // Any explicit input type also forces a single line, even when inputHeight gave the field
        // a taller height.
        if (builder.inputType != -1) {
            inputView.setSingleLine(true);
            inputView.setInputType(builder.inputType);
        }

        if (builder.inputMaxLength != -1) {
            // Replaces any filters from the layout with a single length limit.
            inputView.setFilters(new InputFilter[]{new InputFilter.LengthFilter(builder.inputMaxLength)});
        }

        if (builder.showKeyboard) {
            KeyboardUtils.showKeyboard(this);
        } else {
            KeyboardUtils.hideKeyboard(this);
        }
    }

    private void setupImageLayout() {
        setContentView(R.layout.new_weike_dialog_image);
        ImageView imageView = findViewById(R.id.dialogIcon);
        // -1 means no icon was set, so the built-in image is shown.
        if (builder.iconRes != -1) {
            imageView.setImageResource(builder.iconRes);
        } else {
            imageView.setImageResource(R.drawable.ic_orange_dialog_base_weike_image);
        }
    }

    private void setupSingleChoiceLayout() {
        setContentView(R.layout.new_weike_dialog_choice);
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        // Rows read builder.selectedIndex at bind time, so notifyDataSetChanged after a click is
        // enough to move the highlight.
        final BaseQuickAdapter choiceAdapter = new BaseQuickAdapter<String, BaseViewHolder>(R.layout.new_weike_item_single_choice, Arrays.asList(builder.items)) {

            @Override
            protected void convert(BaseViewHolder helper, String item) {
                convertItem(helper, item);
            }

            protected void convertItem(BaseViewHolder helper, String item) {

                helper.setText(R.id.singleName, item);

                // With no selection (-1) the first row is drawn as selected, but
                // builder.selectedIndex stays -1 until a click, so tapping row 0 still fires the
                // listener. Rows find their index by string value, so duplicate strings all take
                // the first copy's index and share its selected state.
                if (builder.selectedIndex > -1) {
                    if (builder.selectedIndex == indexOfItem(item)) {
                        helper.getView(R.id.singleChoice).setSelected(true);
                    } else {
                        helper.getView(R.id.singleChoice).setSelected(false);
                    }
                } else {
                    if (indexOfItem(item) == 0) {
                        helper.getView(R.id.singleChoice).setSelected(true);
                    } else {
                        helper.getView(R.id.singleChoice).setSelected(false);
                    }
                }
            }
        };

        choiceAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // 选中的就不做任何操作
                if (builder.selectedIndex == position) {
                    return;
                }

                String item = (String) adapter.getItem(position);
                builder.selectedIndex = position;
                choiceAdapter.notifyDataSetChanged(); // for ui

                // The listener's boolean result is ignored.
                if (builder.itemListener != null) {
                    builder.itemListener.onSelected(CustomDialog.this, view, position, item);
                }

                // getItemCount here is the dialog's own method, giving items.length. With the
                // choice input shown, picking the last row opens the keyboard and picking any
                // other row closes it.
                if (builder.showChoiceInput && position == getItemCount() - 1) {
                    KeyboardUtils.showKeyboard(CustomDialog.this);
                } else {
                    KeyboardUtils.hideKeyboard(CustomDialog.this);
                }
            }
        });
        recyclerView.setAdapter(choiceAdapter);
        EditText inputView = findViewById(R.id.dialogInput);
        // The choice layout's input shows only with showChoiceInput, and then starts with the
        // keyboard closed until the last row is picked.
        inputView.setVisibility(builder.showChoiceInput ? View.VISIBLE : View.GONE);
        this.inputView = inputView;
        if (builder.showChoiceInput) {
            KeyboardUtils.hideKeyboard(this);
        }
    }

    private void setupMultiChoiceLayout() {
        setContentView(R.layout.new_weike_dialog_choice);
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        final BaseQuickAdapter choiceAdapter = new BaseQuickAdapter<String, BaseViewHolder>(R.layout.new_weike_item_single_choice, Arrays.asList(builder.items)) {

            @Override
            protected void convert(BaseViewHolder helper, String item) {
                convertItem(helper, item);
            }

            protected void convertItem(BaseViewHolder helper, String item) {

                helper.setText(R.id.singleName, item);

                // Rows look up their adapter position in builder.selectedIndices; with no preset
                // selection every row starts unselected.
                if (builder.selectedIndices != null && builder.selectedIndices.length > 0) {
                    if (indexOfSelected(helper.getLayoutPosition()) != -1) {
                        helper.getView(R.id.singleChoice).setSelected(true);
                    } else {
                        helper.getView(R.id.singleChoice).setSelected(false);
                    }
                } else {
                    helper.getView(R.id.singleChoice).setSelected(false);
                }
            }
        };

        choiceAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {

                // Trace from no selection: tapping 2 takes the else branch and gives [2]; tapping
                // 4 toggles it in, giving [2, 4]; tapping 2 toggles it out, giving [4]. Tapping 4
                // then leaves an empty array, and the next tap starts over through the else
                // branch. The order follows the taps, not the row order.
                if (builder.selectedIndices != null && builder.selectedIndices.length > 0) {
                    if (selectedIndices == null) {
                        selectedIndices = new ArrayList<>();
                    }

                    if (indexOfSelected(position) != -1) {
                        // Integer.valueOf makes remove drop the element equal to position rather
                        // than the element at that index.
                        selectedIndices.remove(Integer.valueOf(position));
                    } else {
                        selectedIndices.add(position);
                    }

                } else {
                    if (selectedIndices == null) {
                        selectedIndices = new ArrayList<>();
                    } else {
                        selectedIndices.clear();
                    }
                    selectedIndices.add(position);
                }

                // The Builder array is replaced on every click, so indexOfSelected and row binding
                // both see the new selection.
                builder.selectedIndices = new Integer[selectedIndices.size()];
                selectedIndices.toArray(builder.selectedIndices);
                choiceAdapter.notifyDataSetChanged(); // for ui

                if (builder.multiChoiceListener != null) {
                    String[] selectedItems;
                    // Labels are built in the same order as the indices, and an empty selection
                    // sends an empty array, not null.
                    if (builder.selectedIndices != null && builder.selectedIndices.length > 0) {
                        selectedItems = new String[builder.selectedIndices.length];
                        for (int i = 0; i < builder.selectedIndices.length; i++) {
                            selectedItems[i] = builder.items[builder.selectedIndices[i].intValue()];
                        }
                    } else {
                        selectedItems = new String[0];
                    }
                    builder.multiChoiceListener.onSelected(CustomDialog.this, builder.selectedIndices, selectedItems);
                }

                if (builder.showChoiceInput && position == getItemCount() - 1) {
                    KeyboardUtils.showKeyboard(CustomDialog.this);
                } else {
                    KeyboardUtils.hideKeyboard(CustomDialog.this);
                }
            }
        });
        recyclerView.setAdapter(choiceAdapter);
        EditText inputView = findViewById(R.id.dialogInput);
        inputView.setVisibility(builder.showChoiceInput ? View.VISIBLE : View.GONE);
        this.inputView = inputView;
        if (builder.showChoiceInput) {
            KeyboardUtils.hideKeyboard(this);
        }
        // Seeds the working list from the preset so the first click toggles against it; without a
        // preset the list is created on the first click.
        if (builder.selectedIndices != null && builder.selectedIndices.length > 0) {
            List list = Arrays.asList(builder.selectedIndices);
            selectedIndices = new ArrayList<Integer>(list);
        }
    }

    private void setupListLayout() {
        setContentView(R.layout.new_weike_dialog_list);
        MaxHeightRecyclerView recyclerView = findViewById(R.id.recyclerView);

        // Only a positive listMaxHeight is applied, after conversion through ScreenUtil.dp2px.
        if (builder.listMaxHeight > 0) {
            recyclerView.setMaxHeight(ScreenUtil.dp2px(builder.listMaxHeight));
        }

        if (builder.adapter != null) {
            recyclerView.setAdapter(builder.adapter);
        }

        // The layout manager is set after the adapter, and a null one is skipped.
        if (builder.layoutManager != null) {
            recyclerView.setLayoutManager(builder.layoutManager);
        }
    }

    private void setupCustomLayout() {
        setContentView(R.layout.new_weike_dialog_custom);
        FrameLayout customLayout = findViewById(R.id.dialogCustom);
        if (builder.customViewRes != -1) {
            // Inflating against customLayout with attachToRoot false gives the view FrameLayout
            // params without attaching it, so the callback can bind it before addView puts it in
            // the dialog.
            View contentView = LayoutInflater.from(getContext()).inflate(builder.customViewRes, customLayout, false);
            if (contentView != null) {
                if (builder.customViewCallback != null) {
                    builder.customViewCallback.onCustomView(this, contentView);
                }
                customLayout.addView(contentView);
            }
        }
    }

    /**
     * Used by the click handlers to find the last row; returns 0 when there are no items.
     */
    private int getItemCount() {
        if (builder.items != null && builder.items.length > 0) {
            return builder.items.length;
        }
        return 0;
    }

    /**
     * Position of the given item index inside the selected indices, or -1 if not selected.
     */
    private int indexOfSelected(int position) {
        if (builder.selectedIndices != null && builder.selectedIndices.length > 0) {
            for (int i = 0; i < builder.selectedIndices.length; i++) {
                if (position == builder.selectedIndices[i].intValue()) {
                    return i;
                }
            }
        }
        return -1;
    }

    private int indexOfItem(String item) {
        // Returns the first index whose string equals item, e.g. "b" in ["a","b","b"] gives 1. A
        // null or empty item, or no match, gives -1.
        if (!TextUtils.isEmpty(item) && builder.items != null && builder.items.length > 0) {
            for (int i = 0; i < builder.items.length; i++) {
                if (item.equals(builder.items[i])) {
                    return i;
                }
            }
        }
        return -1;
    }


    /**
     * Collects settings as plain fields with no validation, and the dialog reads them in onCreate.
     * Setters that take a resource id resolve it through context immediately, so they must run
     * before create().
     */
    public static class Builder {
        /**
         * 普通Dialog
         **/
        public final static int DIALOG_TYPE_DEFAULT = 3;
        /**
         * 输入框Dialog
         **/
        public final static int DIALOG_TYPE_INPUT = 1;
        /**
         * 图片提示Dialog
         **/
        public final static int DIALOG_TYPE_NOTIFY = 2;
        /**
         * 单选提示框
         **/
        public final static int DIALOG_TYPE_SINGLE_CHOICE = 4;
        /**
         * 多选提示框
         **/
        public final static int DIALOG_TYPE_MULTI_CHOICE = 5;
        /**
         * 列表提示框
         **/
        public final static int DIALOG_TYPE_LIST = 6;
        /**
         * 自定义View提示框
         **/
        public final static int DIALOG_TYPE_CUSTOM = 7;
        /**
         * -1 marks the text color and background fields as not set, in which case the dialog keeps
         * the layout's own look.
         */
        public final static int TEXT_COLOR_DEFAULT = -1;
        public final static int BACKGROUND_DEFAULT = -1;

        protected ButtonClickListener positiveListener, negativeListener;
        protected Context context;
        /**
         * A null title, content or button text hides that view; the hints and preset texts apply
         * only to input dialogs.
         */
        protected CharSequence title, content, positiveText, negativeText, inputHint, secondInputHint, inputText, secondInputText;
        protected TextUtils.TruncateAt titleEllipsize, contentEllipsize;
        protected MultiChoiceListener multiChoiceListener;
        protected SingleChoiceListener itemListener;
        protected RecyclerView.Adapter<?> adapter;
        protected RecyclerView.LayoutManager layoutManager;
        protected CustomViewCallback customViewCallback;
        protected
        @ColorRes
        int positiveTextColor = TEXT_COLOR_DEFAULT, negativeTextColor = TEXT_COLOR_DEFAULT;
        protected
        @DrawableRes
        int positiveBackground = BACKGROUND_DEFAULT, negativeBackground = BACKGROUND_DEFAULT;

        /**
         * autoDismiss closes the dialog after either button's listener has run.
         */
        protected boolean cancelable = true, canceledOnTouchOutside = true, autoDismiss = true, showSecondInput = false;
        /**
         * titleMaxLines and contentMaxLines at -1 leave the text views' line settings untouched.
         */
        protected int dialogType = DIALOG_TYPE_DEFAULT, titleMaxLines = -1, contentMaxLines = -1;
        /**
         * -1 means not set for each: no fixed height (so the input stays single-line), no input
         * type and no length filter.
         */
        protected int inputHeight = -1, inputType = -1, inputMaxLength = -1;
        protected boolean showKeyboard = false;
        protected
        @DrawableRes
        int iconRes = -1;
        protected String[] items = null;
        protected boolean showChoiceInput = false;
        /**
         * Single-choice selection, updated by row clicks; -1 shows the first row as selected.
         */
        protected int selectedIndex = -1;
        /**
         * Multi-choice selection in tap order, replaced by the dialog on every click.
         */
        protected Integer[] selectedIndices = null;
        protected int listMaxHeight = 0;

        /**
         * Layout resource for the custom type; -1 leaves the custom container empty.
         */
        protected int customViewRes = -1;

        /**
         * Controls only the positive button's enabled state.
         */
        private boolean buttonEnabled = true;


        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(@StringRes int titleRes) {
            setTitle(this.context.getText(titleRes));
            return this;
        }

        public Builder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder setContent(@StringRes int contentRes) {
            setContent(context.getText(contentRes));
            return this;
        }

        public Builder setContent(CharSequence content) {
            this.content = content;
            return this;
        }

        public Builder setPositiveText(@StringRes int positiveRes) {
            // A 0 id is ignored and keeps any earlier text; any other id is resolved now through
            // context.
            if (positiveRes == 0) {
                return this;
            }
            setPositiveText(context.getText(positiveRes));
            return this;
        }

        public Builder setPositiveBackground(@DrawableRes int positiveBg) {
            if (positiveBg == 0) {
                return this;
            }

            this.positiveBackground = positiveBg;
            return this;
        }

        public Builder setPositiveText(CharSequence positiveText) {
            this.positiveText = positiveText;
            return this;
        }

        public Builder setNegativeText(CharSequence negativeText) {
            this.negativeText = negativeText;
            return this;
        }

        public Builder setNegativeText(@StringRes int negativeText) {
            if (negativeText == 0) {
                return this;
            }
            return setNegativeText(context.getText(negativeText));
        }

        /**
         * Sets back-key and outside-touch cancelling to the same value.
         */
        public Builder setCancelableAndOutside(boolean cancelable) {
            this.cancelable = cancelable;
            this.canceledOnTouchOutside = cancelable;
            return this;
        }

        /**
         * Outside-touch cancel only; back-key cancel stays as set.
         */
        public Builder setCanceledOnTouchOutside(boolean canceledOnTouchOutside) {
            this.canceledOnTouchOutside = canceledOnTouchOutside;
            return this;
        }

        /**
         * 1 keeps the title on a single line; a larger value makes it that many lines tall.
         */
        public Builder setTitleMaxLines(int titleMaxLines) {
            this.titleMaxLines = titleMaxLines;
            return this;
        }

        public Builder setType(int dialogType) {
            this.dialogType = dialogType;
            return this;
        }

        public Builder setPositiveListener(ButtonClickListener listener) {
            this.positiveListener = listener;
            return this;
        }


        public Builder setNegativeListener(ButtonClickListener negativeListener) {
            this.negativeListener = negativeListener;
            return this;
        }

        public Builder setButtonEnabled(boolean buttonEnabled) {
            this.buttonEnabled = buttonEnabled;
            return this;
        }

        public Builder setAutoDismiss(boolean autoDismiss) {
            this.autoDismiss = autoDismiss;
            return this;
        }

        /**
         * Height in pixels, since the dialog writes it straight into the layout params. A value
         * above 0 also keeps the field multi-line unless an input type is set.
         */
        public Builder setInputHeight(int inputHeight) {
            this.inputHeight = inputHeight;
            return this;
        }

        public Builder setShowKeyboard(boolean show) {
            this.showKeyboard = show;
            return this;
        }

        public Builder setInputHint(@StringRes int hintRes) {
            setInputHint(context.getText(hintRes));
            return this;
        }

        public Builder setInputHint(CharSequence hint) {
            this.inputHint = hint;
            return this;
        }

        public Builder setSecondInputHint(@StringRes int hintRes) {
            setSecondInputHint(context.getText(hintRes));
            return this;
        }

        public Builder setSecondInputHint(CharSequence hint) {
            this.secondInputHint = hint;
            return this;
        }

        public Builder setInputText(CharSequence inputText) {
            this.inputText = inputText;
            return this;
        }

        public Builder setSecondInputText(CharSequence inputText) {
            this.secondInputText = inputText;
            return this;
        }

        public Builder setShowSecondInput(boolean showSecondInput) {
            this.showSecondInput = showSecondInput;
            return this;
        }

        /**
         * Shows the free-text input under choice lists and makes the last row open the keyboard.
         */
        public Builder setShowChoiceInput(boolean showInput) {
            this.showChoiceInput = showInput;
            return this;
        }

        /**
         * @param layoutManager can be null for default
         */
        public Builder setAdapter(RecyclerView.Adapter<?> adapter, @Nullable RecyclerView.LayoutManager layoutManager) {
            this.adapter = adapter;
            this.layoutManager = layoutManager;
            return this;
        }

        /**
         * layoutRes is used only for DIALOG_TYPE_CUSTOM, and the callback receives the inflated
         * view before it is added.
         */
        public Builder setCustomView(int layoutRes, CustomViewCallback callback) {
            this.customViewRes = layoutRes;
            this.customViewCallback = callback;
            return this;
        }

        @UiThread
        public CustomDialog create() {
            return new CustomDialog(this);
        }

        @UiThread
        public CustomDialog show() {
            CustomDialog dialog = create();
            dialog.show();
            return dialog;
        }

        /**
         * The input view's InputType, e.g. InputType.TYPE_CLASS_TEXT.
         */
        public Builder setInputType(int inputType) {
            this.inputType = inputType;
            return this;
        }

        public Builder setInputMaxLength(int inputMaxLength) {
            this.inputMaxLength = inputMaxLength;
            return this;
        }


    }

    /**
     * Null until onCreate has run.
     */
    public TextView getNegativeButton() {
        return negativeButton;
    }

    public TextView getPositiveButton() {
        return positiveButton;
    }

    /**
     * tag is "positive" or "negative", depending on which button was clicked.
     */
    public interface ButtonClickListener {
        void onClick(CustomDialog dialog, String tag);
    }

    /**
     * A callback used for list dialogs.
     */
    public interface SingleChoiceListener {
        /**
         * @param dialog A reference to the dialog.
         * @param view   The view within the dialog that was clicked.
         * @param which  The position of the view in the list.
         * @param text   The text of the item selected.
         */
        boolean onSelected(CustomDialog dialog, View view, int which, @Nullable CharSequence text);
    }

    /**
     * Receives the dialog's full current selection after each click, in tap order; the dialog
     * ignores the boolean result.
     */
    public interface MultiChoiceListener {
        /**
         * @param dialog A reference to the dialog.
         * @param which  Indices of what items were selected
         * @param text   Array of the CharSequence items that were selected.
         */
        boolean onSelected(CustomDialog dialog, Integer[] which, CharSequence[] text);
    }

    /**
     * Called once from onCreate for the custom type, before the view is added to the dialog.
     */
    public interface CustomViewCallback {
        void onCustomView(CustomDialog dialog, View view);
    }
}
