/*
 * Collects a red-packet amount, count and message, checks them, and asks the server for payment
 * parameters, which are then handed to WechatPayManager.pay. A watcher on the amount field shows
 * the parsed value, capped at MAX_MONEY, in a label as the user types. submitRedpacket checks the
 * amount first and the count second, and stops at the first failure with a warning toast. The
 * lecture id arrives in the "id" extra set by start. An event with index 275 refreshes the
 * classroom header and closes the screen.
 */
package com.calvonia.redpacket.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.calvonia.AppCache;
import com.calvonia.R;
import com.calvonia.base.activity.BaseActivity;
import com.calvonia.base.event.TaggedValueSlot;
import com.calvonia.classroom.helper.ClassroomHeaderHelper;
import com.calvonia.classroom.session.ServerTime;
import com.calvonia.network.ApiService;
import com.calvonia.network.observer.LoadingObserver;
import com.calvonia.pay.WechatPayManager;
import com.calvonia.pay.model.WechatPayInfo;
import com.util.toast.ToastUtil;
import com.widget.toolbar.ToolbarConfig;

import java.util.HashMap;

/**
 * 发送红包界面
 */
public class RedpacketActivity extends BaseActivity {
    /**
     * Inclusive upper bound on the amount as typed, checked before the ×100 conversion in
     * submitRedpacket, so 10000 passes and 10000.01 is rejected.
     */
    public static final int MAX_MONEY = 100 * 100;
    /**
     * Inclusive upper bound on the count: 100 passes and 101 is rejected.
     */
    public static final int MAX_NUM = 100;

    /**
     * Stores the lecture id under the "id" extra that onCreate reads back.
     */
    public static void start(Context context, int lectureId) {
        Intent intent = new Intent(context, RedpacketActivity.class);
        intent.putExtra("id", lectureId);
        context.startActivity(intent);
    }

    private EditText moneyInput;
    private EditText numInput;
    private EditText messageInput;

    private TextView moneyTextView;

    private Button submitButton;

    private int lectureId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_redpacket);
        // A missing extra yields 0, which is not checked and is sent as lecture_id.
        lectureId = getIntent().getIntExtra("id", 0);
        ToolbarConfig config = new ToolbarConfig();
        config.titleRes = R.string.lucky_packet;
        setToolBar(R.id.toolbar, config);
        numInput = findView(R.id.num);
        moneyInput = findView(R.id.money);
        messageInput = findView(R.id.message);

        moneyTextView = findView(R.id.tv_money);
        submitButton = findView(R.id.btn_submit);
        moneyInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String text = s.toString();
                // Empty or unparseable text leaves num at 0, so the label shows the currency
                // followed by 0.0 instead of keeping the last value.
                double num = 0;
                try {
                    final Double valueOf = Double.valueOf(text);
                    num = valueOf;
                } catch (NumberFormatException e) {

                }
                // Only the label is capped: typing 20000 shows 10000.0 while the field keeps
                // 20000, which submitRedpacket then rejects.
                if (num > MAX_MONEY) {
                    num = MAX_MONEY;
                }
                final String rmb = getString(R.string.rmb);
                moneyTextView.setText(rmb + " " + num);
            }
        });
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitRedpacket();
            }
        });

    }


    private void submitRedpacket() {
        double fee;
        String moneyString = moneyInput.getText().toString().trim();

        try {
            fee = Double.valueOf(moneyString);
        } catch (NumberFormatException e) {
            ToastUtil.showWarning(this, getString(R.string.redpacket_money_format_error));
            return;
        }
        // Together these two checks accept amounts above 0 up to and including MAX_MONEY; for
        // example, 0 and -5 both get the second toast.
        if (fee > MAX_MONEY) {
            ToastUtil.showWarning(this, getString(R.string.max_redpacket_limit));
            return;
        }

        if (fee <= 0) {
            ToastUtil.showWarning(this, getString(R.string.sum_should_larger_than_0));
            return;
        }

        int num;
        String numString = numInput.getText().toString().trim();
        try {
            // Integer.valueOf rejects decimals such as "2.5" and empty text, and both end at the
            // format toast.
            num = Integer.valueOf(numString);
        } catch (NumberFormatException e) {
            ToastUtil.showWarning(this, getString(R.string.redpacket_num_format_error));
            return;
        }
        if (num > MAX_NUM) {
            ToastUtil.showWarning(this, getString(R.string.max_redpacket_num_limit));
            return;
        }
        if (num <= 0) {
            ToastUtil.showWarning(this, getString(R.string.num_should_larger_than_0));
            return;
        }

        HashMap<String, Object> map = new HashMap<>();
        // The packet targets the logged-in account's id.
        map.put("target", AppCache.getAccount().getId());
        // Sent as the typed amount times 100, rounded to whole cents, as a double. For example,
        // 12.5 becomes 1250.0.
        map.put("fee", (double) Math.round(fee * 100));
        map.put("count", num);
        map.put("description", messageInput.getText().toString().trim());
        map.put("lecture_id", lectureId);
        map.put("product", "redpack");
        map.put("trade_type", "APP");
        map.put("ts", ServerTime.formatServerTime());

        // LoadingObserver is bound to this activity; on success the returned params go to
        // WechatPayManager with the same "redpack" product tag and the lecture id.
        ApiService.getInstance()
                .getWechatPayInfo(map)
                .subscribe(new LoadingObserver<WechatPayInfo>(this) {
                    @Override
                    protected void onResult(WechatPayInfo model) {
                        WechatPayManager.getInstance()
                                .pay(model.getParams(), "redpack", lectureId);
                    }

                });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean needShowMediaControl() {
        return false;
    }

    @Override
    public void onEvent(TaggedValueSlot valueSlot) {
        // Only index 275 is handled, and the header refresh runs before finish; all other indices
        // are ignored.
        switch (valueSlot.getIndex()) {
            case 275:
                ClassroomHeaderHelper.refresh();
                finish();
                break;

        }
    }
}
