/*
 * Web activity on BaseX5WebActivity. Callers open it through start, which passes the page address
 * as the "url" extra. After the base onCreate runs, devices below Android 5.0 get a non-cancelable
 * dialog warning that image upload may fail.
 */
package com.calvonia.channel.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.calvonia.R;
import com.calvonia.webview.BaseX5WebActivity;
import com.widget.dialog.WeikeDialog;

public class ComplainWebActivity extends BaseX5WebActivity {
    public static void start(Context context, String url) {
        Intent intent = new Intent(context, ComplainWebActivity.class);
        intent.putExtra("url", url);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // LOLLIPOP is API 21, so only API 20 and lower see the dialog; onCreate only warns and
        // does not finish the activity.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) { //20以下
            new WeikeDialog.Builder(this)
                    .setTitle("您设备Android版本太低")
                    .setContent("因设备Android版本太低，可能会造成图片上传失败，请您移步微信端进行操作，谢谢您为维护良好平台风气做出的支持！")
                    .setPositiveText(R.string.ok)
                    .setCancelable(false)
                    .show();
        }
    }
}
