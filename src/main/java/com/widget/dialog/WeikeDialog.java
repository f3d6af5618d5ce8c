/*
 * Builds and shows a configurable modal dialog whose body is picked by a numeric type code:
 * message, text input, image, single choice, multi choice, a caller-supplied RecyclerView list, or
 * an inflated custom layout. Callers fill a Builder and call create() or show(). The dialog keeps
 * that Builder and reads it in onCreate: the type branch installs the layout, then shared code
 * fills the title, content and two buttons. Choice clicks write the current selection back into
 * the Builder, so getSelectedItem and later rebinds read the same state. Resource-id setters must
 * run before create(), which clears the Builder's context.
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
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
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

public class WeikeDialog extends Dialog {

    /**
     * Shared with the Builder that created it. Choice clicks update selectedIndex and
     * selectedIndices here, and getSelectedItem reads them back.
     */
    protected final Builder builder;
    /**
     * Set only by the input, single-choice and multi-choice layouts, and null for the other types.
     * dismiss() checks it before its keyboard call.
     */
    EditText inputEdit;
    /**
     * Set only by setInputLayout, so it stays null for every other type.
     */
    EditText secondInputEdit;
    /**
     * Set only by setInputLayout; setWarning does nothing while this is null.
     */
    TextView warningView;

    @Nullable
    public final EditText getInputEdit(){
        return inputEdit;
    }

    @Nullable
    public final EditText getSecondInputEdit(){
        return secondInputEdit;
    }

    @Nullable
    public final TextView getWarningView(){
        return warningView;
    }

    /**
     * Trimmed text of the main input, or null when the current type has no input field.
     */
    @Nullable
    public final String getInputText(){
        return getInputEdit()!=null ? getInputEdit().getText().toString().trim() : null;
    }

    /**
     * Empties the main input field, and does nothing for types that have none.
     */
    public final void clearInput(){
        if (getInputEdit()!=null){
            getInputEdit().setText("");
        }
    }

    /**
     * A null or empty value hides the warning. Any other value shows it with that text. Visibility
     * is changed only when it differs from the target state.
     */
    public final void setWarning(String value) {
        TextView warningView = getWarningView();
        if (warningView == null) {
            return;
        }
        if (TextUtils.isEmpty(value)) {
            if (warningView.getVisibility()!=View.GONE) {
                warningView.setVisibility(View.GONE);
            }
        } else {
            if (warningView.getVisibility()!=View.VISIBLE) {
                warningView.setVisibility(View.VISIBLE);
            }
            warningView.setText(value);
        }
    }

    /**
     * Reports the configured flag, not whether the field is currently on screen.
     */
    public final boolean isSecondInputVisible(){
        return builder.secondInputVisible;
    }

    /**
     * For example, with items {"A","B","Other"}, inputAfterItems true and selectedIndex 2, the
     * last row stands for the input box, so the result is the trimmed input text. With
     * selectedIndex 1 the result is "B". It returns null when there are no items, or when the
     * index is -1 or past the end.
     */
    public final String getSelectedItem(){
        int count = getItemCount();
        if (count==0){
            return null;
        }
        if (builder.selectedIndex > -1 && builder.selectedIndex < count) {
            // The pre-decrement turns count into the index of the last row. Nothing after this
            // point reads count again.
            if (builder.inputAfterItems && builder.selectedIndex == (--count)) {
                return getInputText();
            } else {
                return builder.items[builder.selectedIndex];
            }
        }
        return null;
    }

    /**
     * The Builder's context goes to the Dialog constructor and is then cleared. As a result,
     * resource-id setters on this Builder, which read context, cannot be used after create().
     */
    public WeikeDialog(@NonNull Builder builder) {
        super(builder.context, R.style.WeikeDialogStyle);
        this.builder = builder;
        this.builder.context = null;
    }

    /**
     * setContentView runs inside the type switch before any findViewById. Every layout must
     * therefore contain the title, content, both buttons and the divider, because they are used
     * without null checks.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(builder.cancelable);
        setCanceledOnTouchOutside(builder.cancelableOnTouchOutside);

        // 1 input, 2 image, 4 single choice, 5 multi choice, 6 list, 7 custom, otherwise message
        switch (builder.type) {
            // Type 3, the Builder default, and any other unlisted code fall through to the message
            // layout.
            case 1:
                setInputLayout();
                break;
            case 2:
                setImageLayout();
                break;
            case 4:
                setSingleChoiceLayout();
                break;
            case 5:
                setMultiChoiceLayout();
                break;
            case 6:
                setListLayout();
                break;
            case 7:
                setCustomLayout();
                break;
            default:
                setMessageLayout();
                break;
        }

        TextView titleView = findViewById(R.id.dialogTitle);
        TextView contentView = findViewById(R.id.dialogContent);
        final Button negativeBtn = findViewById(R.id.dialogNegative);
        final Button positiveBtn = findViewById(R.id.dialogPositive);
        View dialogBtnDivide = findViewById(R.id.dialogBtnDivide);

        if (builder.title != null) {
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(builder.title);
        } else {
            titleView.setVisibility(View.GONE);
        }
        // A value of 1 uses single-line mode and values above 1 fix the line count. Zero or
        // negative keeps the layout's own setting.
        if (builder.titleLines > 0) {
            if (builder.titleLines == 1) {
                titleView.setSingleLine(true);
            } else {
                titleView.setLines(builder.titleLines);
            }
        }
        if (builder.titleEllipsize != null) {
            titleView.setEllipsize(builder.titleEllipsize);
        }

        if (builder.content != null) {
            contentView.setVisibility(View.VISIBLE);
            contentView.setText(builder.content);
        } else {
            contentView.setVisibility(View.GONE);
        }
        if (builder.contentLines > 0) {
            if (builder.contentLines == 1) {
                contentView.setSingleLine(true);
            } else {
                contentView.setLines(builder.contentLines);
            }
        }
        if (builder.contentEllipsize != null) {
            contentView.setEllipsize(builder.contentEllipsize);
        }

        if (builder.positiveText != null) {
            positiveBtn.setVisibility(View.VISIBLE);
            positiveBtn.setText(builder.positiveText);
        } else {
            positiveBtn.setVisibility(View.GONE);
        }
        // -1 means no custom color, so the button keeps its layout color. Any other value is
        // resolved as a color resource id.
        if (builder.positiveColor!=-1){
            positiveBtn.setTextColor(getContext().getResources().getColor(builder.positiveColor));
        }
        if (builder.negativeText != null) {
            negativeBtn.setVisibility(View.VISIBLE);
            negativeBtn.setText(builder.negativeText);
        } else {
            negativeBtn.setVisibility(View.GONE);
        }
        if (builder.negativeColor!=-1){
            negativeBtn.setTextColor(getContext().getResources().getColor(builder.negativeColor));
        }

        // The divider between the buttons appears only when both texts are set.
        if (builder.positiveText != null && builder.negativeText != null) {
            dialogBtnDivide.setVisibility(View.VISIBLE);
        } else {
            dialogBtnDivide.setVisibility(View.GONE);
        }

        // The listener runs before any auto-dismiss, so it can still read input or selection from
        // a showing dialog. With autoDismiss false, closing the dialog is up to the listener.
        positiveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (builder.positiveListener != null) {
                    // The which argument is the literal "positive", and the negative button passes
                    // "negative".
                    builder.positiveListener.onClick(WeikeDialog.this, "positive");
                }
                if (builder.autoDismiss) {
                    dismiss();
                }
            }
        });
        negativeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (builder.negativeListener != null) {
                    builder.negativeListener.onClick(WeikeDialog.this, "negative");
                }
                if (builder.autoDismiss) {
                    dismiss();
                }
            }
        });
    }

    @Override
    public void dismiss() {
        if (inputEdit != null) {
            KeyboardUtils.hideKeyboard(this);
        }
        super.dismiss();
    }

    private void setMessageLayout(){
        setContentView(R.layout.weike_dialog_message);
    }

    /**
     * Stores the three views in fields so the public getters and setWarning can reach them after
     * onCreate.
     */
    private void setInputLayout(){
        setContentView(R.layout.weike_dialog_input);
        EditText inputEdit = findViewById(R.id.dialogInput);
        EditText secondInputEdit = findViewById(R.id.dialogSecondInput);
        TextView warningView = findViewById(R.id.dialogWarning);
        this.inputEdit=inputEdit;
        this.secondInputEdit=secondInputEdit;
        this.warningView=warningView;

        // Height is applied in raw layout units, with no dp conversion, unlike setListLayout's
        // maxHeight.
        if (builder.inputHeight > 0) {
            inputEdit.getLayoutParams().height = builder.inputHeight;
        }
        if (builder.inputHint != null) {
            inputEdit.setHint(builder.inputHint);
        }
        if (builder.secondInputHint != null) {
            secondInputEdit.setHint(builder.secondInputHint);
        }
        if (builder.inputText != null) {
            inputEdit.setText(builder.inputText);
        }
        if (builder.secondInputText != null) {
            secondInputEdit.setText(builder.secondInputText);
        }
        if (builder.secondInputVisible) {
            secondInputEdit.setVisibility(View.VISIBLE);
        } else {
            secondInputEdit.setVisibility(View.GONE);
        }
        // Setting any input type also forces single-line mode. -1 leaves the layout's multi-line
        // default.
        if (builder.inputType != -1) {
            inputEdit.setSingleLine(true);
            inputEdit.setInputType(builder.inputType);
        }
        // keyboardOnShow picks between the showing and hiding helper calls at creation time.
        if (builder.keyboardOnShow) {
            KeyboardUtils.showKeyboard(this);
        } else {
            KeyboardUtils.hideKeyboard(this);
        }
    }

    private void setImageLayout(){
        setContentView(R.layout.weike_dialog_image);
        ImageView icon = findViewById(R.id.dialogIcon);
        // -1 means no icon was given, so a built-in drawable is used.
        if (builder.iconRes != -1) {
            icon.setImageResource(builder.iconRes);
        } else {
            icon.setImageResource(R.drawable.dialog_base_weike_image_icon);
        }
    }

    private void setSingleChoiceLayout(){
        setContentView(R.layout.weike_dialog_choice);
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        // Arrays.asList wraps builder.items directly, so the adapter shows the same array that
        // getSelectedItem indexes.
        final BaseQuickAdapter<String, BaseViewHolder> choiceAdapter = new BaseQuickAdapter<String, BaseViewHolder>(R.layout.weike_item_single_choice, Arrays.asList(builder.items)) {
            @Override
            protected void convert(BaseViewHolder helper, String item) {
                bindSingleChoice(helper, item);
            }

            // A row's position is looked up by its text, so duplicate texts all take the index of
            // their first copy. When selectedIndex is -1, row 0 is drawn as selected, but
            // selectedIndex stays -1 and getSelectedItem returns null until a row is clicked.
            protected void bindSingleChoice(BaseViewHolder helper, String item) {
                helper.setText(R.id.singleName, item);
                if (builder.selectedIndex > -1) {
                    helper.getView(R.id.singleChoice).setSelected(builder.selectedIndex == indexOfItem(item));
                } else {
                    helper.getView(R.id.singleChoice).setSelected(indexOfItem(item) == 0);
                }
            }
        };
        choiceAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // Clicking the row that is already selected changes nothing and does not call the
                // listener.
                if (builder.selectedIndex == position) {
                    return;
                }
                String text = (String) adapter.getItem(position);
                builder.selectedIndex = position;
                // A full rebind is needed because the previously selected row must also redraw as
                // unselected.
                choiceAdapter.notifyDataSetChanged();
                if (builder.singleChoiceListener != null) {
                    builder.singleChoiceListener.onSingleChoose(WeikeDialog.this, view, position, text);
                }
                // When the last row stands for the input box, choosing it runs the keyboard-show
                // helper. Choosing any other row runs the hide helper.
                if (builder.inputAfterItems && position == getItemCount() - 1) {
                    KeyboardUtils.showKeyboard(WeikeDialog.this);
                } else {
                    KeyboardUtils.hideKeyboard(WeikeDialog.this);
                }
            }
        });
        recyclerView.setAdapter(choiceAdapter);

        // The input field is always found and stored, even when hidden, so inputEdit is non-null
        // for choice dialogs as well.
        EditText editText = findViewById(R.id.dialogInput);
        this.inputEdit=editText;
        editText.setVisibility(builder.inputAfterItems ? View.VISIBLE : View.GONE);
        if (builder.inputAfterItems) {
            KeyboardUtils.hideKeyboard(this);
        }
    }

    private void setMultiChoiceLayout(){
        setContentView(R.layout.weike_dialog_choice);
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        // Reuses the single-choice row layout. The selected state of each row is read from
        // builder.selectedIndices.
        final BaseQuickAdapter<String, BaseViewHolder> choiceAdapter = new BaseQuickAdapter<String, BaseViewHolder>(R.layout.weike_item_single_choice, Arrays.asList(builder.items)) {
            @Override
            protected void convert(BaseViewHolder helper, String item) {
                bindMultiChoice(helper, item);
            }

            protected void bindMultiChoice(BaseViewHolder helper, String item) {
                helper.setText(R.id.singleName, item);
                if (builder.selectedIndices != null && builder.selectedIndices.length > 0) {
                    // Unlike the single-choice binder, this checks by adapter position, so
                    // duplicate texts are handled independently.
                    helper.getView(R.id.singleChoice).setSelected(indexOfSelected(helper.getLayoutPosition()) != -1);
                } else {
                    helper.getView(R.id.singleChoice).setSelected(false);
                }
            }
        };
        choiceAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // With an existing selection, a click toggles that position. With none, the click
                // starts a fresh selection holding just that row. For example, from {0,2},
                // clicking 2 gives {0}, clicking 1 then gives {0,1}, and if every row is cleared
                // the next click starts over from one row.
                if (builder.selectedIndices != null && builder.selectedIndices.length > 0) {
                    if (selectedPositions == null) {
                        selectedPositions = new ArrayList<>();
                    }
                    if (indexOfSelected(position) != -1) {
                        // The cast to Integer makes remove delete by value rather than by list
                        // index.
                        selectedPositions.remove((Integer) position);
                    } else {
                        selectedPositions.add(position);
                    }
                } else {
                    if (selectedPositions == null) {
                        selectedPositions = new ArrayList<>();
                    } else {
                        selectedPositions.clear();
                    }
                    selectedPositions.add(position);
                }
                // The Builder array is rebuilt from the list in click order, so later binds and
                // getSelectedItem's callers see the new state.
                builder.selectedIndices = new Integer[selectedPositions.size()];
                selectedPositions.toArray(builder.selectedIndices);
                choiceAdapter.notifyDataSetChanged();
                if (builder.multiChoiceListener != null) {
                    String[] texts;
                    if (builder.selectedIndices != null && builder.selectedIndices.length > 0) {
                        texts = new String[builder.selectedIndices.length];
                        for (int i = 0; i < builder.selectedIndices.length; i++) {
                            // Texts line up one-to-one with the indices array, in click order, not
                            // item order.
                            texts[i] = builder.items[builder.selectedIndices[i]];
                        }
                    } else {
                        texts = new String[0];
                    }
                    builder.multiChoiceListener.onMultiChoose(WeikeDialog.this, builder.selectedIndices, texts);
                }
                if (builder.inputAfterItems && position == getItemCount() - 1) {
                    KeyboardUtils.showKeyboard(WeikeDialog.this);
                } else {
                    KeyboardUtils.hideKeyboard(WeikeDialog.this);
                }
            }
        });
        recyclerView.setAdapter(choiceAdapter);

        EditText editText = findViewById(R.id.dialogInput);
        this.inputEdit=editText;
        editText.setVisibility(builder.inputAfterItems ? View.VISIBLE : View.GONE);
        if (builder.inputAfterItems) {
            KeyboardUtils.hideKeyboard(this);
        }

        // Seeds the working list from the preset selection. Arrays.asList is copied into an
        // ArrayList because the click handler adds and removes entries.
        if (builder.selectedIndices != null && builder.selectedIndices.length > 0) {
            List<Integer> list = Arrays.asList(builder.selectedIndices);
            selectedPositions = new ArrayList<>(list);
        }
    }
    /**
     * Working copy of the multi-choice selection. It is created lazily or from the preset, and
     * mirrored into builder.selectedIndices after each click.
     */
    List<Integer> selectedPositions;

    private void setListLayout(){
        setContentView(R.layout.weike_dialog_list);
        MaxHeightRecyclerView recyclerView = findViewById(R.id.recyclerView);
        // maxHeight is given in dp and converted to pixels. Zero or negative leaves the view's
        // default height limit in place.
        if (builder.maxHeight > 0) {
            recyclerView.setMaxHeight(ScreenUtil.dp2px(builder.maxHeight));
        }

        // The adapter and layout manager come straight from the Builder. Either one is applied
        // only when non-null.
        if (builder.adapter != null) {
            recyclerView.setAdapter(builder.adapter);
        }
        if (builder.layoutManager != null) {
            recyclerView.setLayoutManager(builder.layoutManager);
        }
    }

    private void setCustomLayout(){
        setContentView(R.layout.weike_dialog_custom);
        FrameLayout container = findViewById(R.id.dialogCustom);
        if (builder.customLayoutRes != -1) {
            // The view is inflated with the container for layout params but not attached, so the
            // listener gets it before it is added to the container.
            View customView = LayoutInflater.from(getContext()).inflate(builder.customLayoutRes, container, false);
            if (customView == null) {
                return;
            }
            if (builder.customViewListener != null) {
                builder.customViewListener.onCustomViewCreated(this, customView);
            }
            container.addView(customView);
        }
    }

    /**
     * Returns 0 for both a null and an empty items array, so callers need no separate null check.
     */
    private int getItemCount() {
        if (builder.items != null && builder.items.length > 0) {
            return builder.items.length;
        }
        return 0;
    }

    /**
     * Returns the slot within selectedIndices that holds the given position, not an item index.
     * Callers only compare the result with -1.
     */
    private int indexOfSelected(int index) {
        if (builder.selectedIndices != null && builder.selectedIndices.length > 0) {
            for (int i = 0; i < builder.selectedIndices.length; i++) {
                if (index == builder.selectedIndices[i]) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Returns -1 for a null or empty text, or when no item matches. Otherwise it returns the first
     * exact match.
     */
    private int indexOfItem(String item) {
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
     * Holds every option plus the live selection state. Setters return this for chaining, and the
     * dialog keeps reading the same instance after creation.
     */
    public static class Builder {

        protected CharSequence title;
        protected CharSequence content;
        /**
         * -1 means keep the layout's color. Any other value is treated as a color resource id.
         */
        protected @ColorRes int positiveColor = -1;
        protected CharSequence positiveText;
        protected @ColorRes int negativeColor = -1;
        protected CharSequence negativeText;
        protected OnButtonClickListener positiveListener;
        protected OnButtonClickListener negativeListener;

        protected boolean cancelable = true;    //点击返回按键能否取消
        protected boolean cancelableOnTouchOutside = true;

        /**
         * Type code for onCreate's switch. The default, 3, has no case of its own and shows the
         * message layout.
         */
        protected int type = 3;

        protected boolean autoDismiss = true;

        /**
         * -1 and any other value up to 0 leave the layout's line settings unchanged.
         */
        protected int titleLines =-1;
        protected int contentLines=-1;
        protected TextUtils.TruncateAt titleEllipsize;
        protected TextUtils.TruncateAt contentEllipsize;

        protected CharSequence inputHint;
        protected CharSequence secondInputHint;
        protected CharSequence inputText;
        protected CharSequence secondInputText;
        protected boolean secondInputVisible = false;
        /**
         * Raw height for the main input. A value of 0 or less keeps the layout height.
         */
        protected int inputHeight = -1;
        protected boolean keyboardOnShow = false;
        /**
         * -1 keeps the layout's input type and multi-line mode.
         */
        protected int inputType = -1;

        protected @DrawableRes int iconRes = -1;    //起始必须为-1

        protected String[] items = null;
        protected boolean inputAfterItems = false;
        /**
         * -1 means nothing chosen yet. Single-choice clicks overwrite it with the clicked
         * position.
         */
        protected int selectedIndex = -1;   //起始必须为-1
        /**
         * Preset and live multi-choice positions, replaced with a new array on each click.
         */
        protected Integer[] selectedIndices = null;

        protected RecyclerView.Adapter<?> adapter;
        protected RecyclerView.LayoutManager layoutManager;
        /**
         * List height cap in dp. Zero means no cap is applied.
         */
        protected int maxHeight = 0;

        protected int customLayoutRes = -1; //自定义布局
        protected OnCustomViewListener customViewListener;

        protected OnSingleChoiceListener singleChoiceListener;
        protected OnMultiChoiceListener multiChoiceListener;

        /**
         * Needed by the resource-id setters and passed to the dialog, then cleared by the dialog
         * constructor.
         */
        protected Context context;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * Resolves the string through the context, so it must be called before create().
         */
        public Builder setTitle(@StringRes int titleRes) {
            setTitle(context.getText(titleRes));
            return this;
        }

        public Builder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        /**
         * The line count and ellipsize mode are stored together. A null ellipsize keeps the
         * layout's setting.
         */
        public Builder setTitleLines(int lines, TextUtils.TruncateAt ellipsize) {
            this.titleLines = lines;
            this.titleEllipsize = ellipsize;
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

        public Builder setContentLines(int lines, TextUtils.TruncateAt ellipsize) {
            this.contentLines = lines;
            this.contentEllipsize = ellipsize;
            return this;
        }

        public Builder setPositiveText(@StringRes int positiveText) {
            // A zero id is ignored and any earlier positive text is kept. setNegativeText(int)
            // behaves the same way.
            if (positiveText == 0) return this;
            setPositiveText(context.getText(positiveText));
            return this;
        }

        public Builder setPositiveText(CharSequence positiveText) {
            this.positiveText = positiveText;
            return this;
        }

        public Builder setNegativeText(@StringRes int negativeText) {
            if (negativeText == 0) return this;
            return setNegativeText(context.getText(negativeText));
        }

        public Builder setNegativeText(CharSequence negativeText) {
            this.negativeText = negativeText;
            return this;
        }

        /**
         * 设置避免用户返回键取消弹窗和能够返回键或者触摸空白区域取消弹窗
         *
         * @param cancelable 是否能取消弹窗
         *
         * Note：点击返回键时不触发弹窗的监听
         * */
        public Builder setCancelable(boolean cancelable) {
            // Both the back-key and the outside-touch flags follow the single argument.
            this.cancelable = cancelable;
            this.cancelableOnTouchOutside = cancelable;
            return this;
        }

        public Builder setType(int dialogType) {
            this.type = dialogType;
            return this;
        }

        public Builder setPositiveListener(OnButtonClickListener listener) {
            positiveListener = listener;
            return this;
        }

        public Builder setNegativeListener(OnButtonClickListener listener) {
            negativeListener = listener;
            return this;
        }

        public Builder setAutoDismiss(boolean autoDismiss) {
            this.autoDismiss = autoDismiss;
            return this;
        }

        /**
         * 设置输入框的高度
         *
         * @param height 输入框的高度
         * */
        public Builder setInputHeight(int height) {
            this.inputHeight = height;
            return this;
        }

        /**
         * 设置输入类型
         *
         * @param type 输入类型值
         * */
        public Builder setInputType(int type) {
            this.inputType = type;
            return this;
        }

        /**
         * 选择项
         *
         * @param items 选择项文本
         * */
        public Builder setItems(String[] items) {
            this.items = items;
            return this;
        }

        /**
         * 是否在后续项中添加输入框
         *
         * @param after 是否添加
         * */
        public Builder setInputAfterItems(boolean after) {
            this.inputAfterItems = after;
            return this;
        }

        /**
         * 单件选择
         *
         * @param selectedIndex 选择项的索引
         * @param listener 选择监听
         * */
        public Builder setSingleChoiceItems(int selectedIndex, OnSingleChoiceListener listener) {
            // Also clears any multi-choice listener, so only the single-choice callback stays set.
            this.selectedIndex = selectedIndex;
            this.singleChoiceListener = listener;
            this.multiChoiceListener = null;
            return this;
        }

        /**
         * 设置recycler列表
         *
         * @param adapter recyclerView的adapter
         * @param layoutManager recyclerView的布局管理器
         * */
        public Builder setAdapter(RecyclerView.Adapter<?> adapter, @Nullable RecyclerView.LayoutManager layoutManager) {
            this.adapter = adapter;
            this.layoutManager = layoutManager;
            return this;
        }

        /**
         * 设置列表的最大高度
         *
         * @param maxHeight 最大高度
         * */
        public Builder setMaxHeight(int maxHeight) {
            this.maxHeight = maxHeight;
            return this;
        }

        @UiThread
        public WeikeDialog create() {
            return new WeikeDialog(this);
        }

        @UiThread
        public WeikeDialog show() {
            WeikeDialog dialog = create();
            dialog.show();
            return dialog;
        }
    }

    public interface OnButtonClickListener {
        void onClick(WeikeDialog dialog, String which);
    }

    public interface OnMultiChoiceListener {
        /**
         * The boolean result is not read by the click handler that calls this.
         */
        boolean onMultiChoose(WeikeDialog dialog, Integer[] indices, CharSequence[] texts);
    }

    public interface OnSingleChoiceListener {
        /**
         * The boolean result is ignored by the caller in this class. The text comes from the
         * clicked row.
         */
        boolean onSingleChoose(WeikeDialog dialog, View itemView, int which, @Nullable CharSequence text);
    }

    public interface OnCustomViewListener {
        /**
         * Called after inflation and before the view is added to the dialog's container.
         */
        void onCustomViewCreated(WeikeDialog dialog, View customView);
    }
}
