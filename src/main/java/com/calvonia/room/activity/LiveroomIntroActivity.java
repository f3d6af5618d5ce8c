/*
 * Opens a live room's intro page in a web activity and adds a share button to its menu. start
 * passes the page url and four share fields from a BaseShareInfoModel as extras. onCreate reads
 * those extras after the base setup and appends a button whose tap hands the fields to
 * ShareManager.
 */
package com.calvonia.room.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.calvonia.R;
import com.calvonia.base.model.BaseShareInfoModel;
import com.calvonia.share.ShareManager;
import com.calvonia.share.model.ShareOptions;
import com.calvonia.webview.BaseX5WebActivity;
import com.util.display.ScreenUtil;

public class LiveroomIntroActivity extends BaseX5WebActivity {

    private String shareUrl;
    private String shareTitle;
    private String shareIcon;
    private String shareDesc;

    public static void start(Activity activity, String url, BaseShareInfoModel baseShareInfoModel) {
        Intent intent = new Intent(activity, LiveroomIntroActivity.class);
        intent.putExtra("url", url);

        intent.putExtra("share_url", baseShareInfoModel.getShare_url());
        intent.putExtra("share_title", baseShareInfoModel.getShare_title());
        intent.putExtra("share_icon", baseShareInfoModel.getShare_icon());
        intent.putExtra("share_desc", baseShareInfoModel.getShare_description());

        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        readIntentExtras();
        addShareButton();
    }

    /**
     * Fields stay null when the intent is null or an extra is missing.
     */
    private void readIntentExtras() {
        if (getIntent() == null) {
            return;
        }
        shareUrl = getIntent().getStringExtra("share_url");
        shareTitle = getIntent().getStringExtra("share_title");
        shareIcon = getIntent().getStringExtra("share_icon");
        shareDesc = getIntent().getStringExtra("share_desc");
    }

    /**
     * Adds a 48 dp square image with 8 dp padding at the end of menuLayout; if the layout has no
     * menuLayout, no button is added.
     */
    private void addShareButton() {
        LinearLayout menuLayout = findViewById(R.id.menuLayout);
        if (menuLayout == null) {
            return;
        }
        int dp48 = ScreenUtil.dp2px(48.0F);
        int dp8 = ScreenUtil.dp2px(8.0F);
        android.widget.LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(dp48, dp48);
        ImageView image = new ImageView(this);
        image.setPadding(dp8, dp8, dp8, dp8);
        image.setScaleType(ImageView.ScaleType.CENTER);
        image.setLayoutParams(layoutParams);
        image.setImageResource(R.drawable.ic_share_light);
        image.setOnClickListener(view -> shareLiveroom());
        menuLayout.addView(image);
    }

    /**
     * The one share url fills the title link, the main url and the site url. The app name is used
     * as the site and the description as the text.
     */
    private void shareLiveroom() {
        ShareOptions shareOptions = (new ShareOptions.ShareBuilder())
                .setTitle(shareTitle)
                .setTitleUrl(shareUrl)
                .setText(shareDesc)
                .setSilent(false)
                .setSite(getString(R.string.app_name))
                .setImageUrl(shareIcon)
                .setUrl(shareUrl)
                .setSiteUrl(shareUrl)
                .builder();
        ShareManager.getInstance().share(shareOptions);
    }
}
