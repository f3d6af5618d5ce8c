/*
 * Opens a web page for one of five setting types, picking a fixed address for the privacy, service
 * and purchase types or the configured debug address when no url is given. The type is stored in
 * the static currentType before launch, so the most recently launched type decides
 * overwriteUserAgent for every instance.
 */
package com.calvonia.settings.activity;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.calvonia.network.audio.ApiConfig;
import com.calvonia.webview.BaseX5WebActivity;
import com.tencent.smtt.sdk.WebSettings;

public class GeneralSettingWebActivity extends BaseX5WebActivity {

    public static final int TYPE_PRIVACY_AGREEMENT = 1;
    public static final int TYPE_SERVICE_AGREEMENT = 2;
    public static final int TYPE_COLLECT_DEBUG = 3;
    public static final int TYPE_HELP_NOTES = 4;
    public static final int TYPE_PURCHASE_NOTES = 5;

    /**
     * Static, so it is shared by all instances and overwritten by each goWhichSetting call.
     */
    private static int currentType;

    public static void goWhichSetting(Context context, int type) {
        goWhichSetting(context, type, null);
    }

    public static void goWhichSetting(Context context, int type, String url) {
        currentType = type;
        if (TextUtils.isEmpty(url)) {
            // TYPE_HELP_NOTES and unknown types have no default, so an empty or null url is passed
            // through as given.
            switch (type) {
                case TYPE_PRIVACY_AGREEMENT:
                    url = "https://www.app.example/secondary/privacy.html";
                    break;
                case TYPE_SERVICE_AGREEMENT:
                    url = "https://www.app.example/secondary/protocol.html";
                    break;
                case TYPE_PURCHASE_NOTES:
                    url = "https://www.app.example/secondary/purchase_notice.html";
                    break;
                case TYPE_COLLECT_DEBUG:
                    url = ApiConfig.collectDebugUrl;
                    break;
            }
        }

        Intent intent = new Intent(context, GeneralSettingWebActivity.class);
        intent.putExtra("url", url);
        context.startActivity(intent);
    }

    @Override
    public void overwriteUserAgent(WebSettings settings) {
        // Only the five known types get the base user-agent override; any other currentType leaves
        // the settings unchanged.
        switch (currentType) {
            case TYPE_PRIVACY_AGREEMENT:
            case TYPE_SERVICE_AGREEMENT:
            case TYPE_COLLECT_DEBUG:
            case TYPE_HELP_NOTES:
            case TYPE_PURCHASE_NOTES:
                super.overwriteUserAgent(settings);
                break;
        }
    }
}
