package com.calvonia.share.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.calvonia.R;
import com.calvonia.WeikeIntentService;
import com.calvonia.base.activity.BaseActivity;
import com.calvonia.base.event.TaggedValueSlot;
import com.calvonia.network.ApiService;
import com.calvonia.network.observer.LoadingObserver;
import com.calvonia.share.ShareManager;
import com.calvonia.share.adapter.ShareCardThemeAdapter;
import com.calvonia.share.model.ShareCardInfo;
import com.calvonia.share.model.ShareCardModel;
import com.calvonia.share.model.ShareCardThemeModel;
import com.calvonia.share.model.ShareOptions;
import com.util.storage.StorageUtil;
import com.util.toast.ToastUtil;
import com.widget.toolbar.ToolbarConfig;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 邀请卡：the share card (poster) of a lecture, channel or live room as the server draws it, with its
 * templates to switch between. The card is shared as a picture to WeChat or Moments, or saved to
 * the album; a manager may put a picture of his own behind it (ShareCardSelfUploadActivity).
 */

public class ShareCardActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Request code that ties the custom-upload screen to its result in onActivityResult.
     */
    private final int REQUEST_SELF_UPLOAD = 1002;

    /**
     * "lecture", "channel" or "liveroom"; sent with every request so the server knows what id is.
     */
    private String type;
    private int id;

    private ShareCardModel shareCard;
    private ArrayList<ShareCardThemeModel> themes = new ArrayList<>();
    private ShareCardThemeAdapter themeAdapter;

    private ImageView shareCardView;
    private TextView resellView;
    private TextView customButton;

    public static Intent newIntent(Context context, String type, int id) {
        Intent intent = new Intent(context, ShareCardActivity.class);
        intent.putExtra("type", type);
        intent.putExtra("id", id);
        return intent;
    }

    @Override
    public boolean needShowMediaControl() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_share_card);

        type = getIntent().getStringExtra("type");
        id = getIntent().getIntExtra("id", 0);

        ToolbarConfig config = new ToolbarConfig();
        config.titleRes = R.string.invite_card;
        config.showBack = true;
        setToolBar(R.id.toolbar, config);

        shareCardView = findViewById(R.id.share_card);
        resellView = findViewById(R.id.tv_resell);

        RecyclerView themeList = findViewById(R.id.rv_theme);
        themeList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        themeAdapter = new ShareCardThemeAdapter(themes);
        themeAdapter.setOnItemClickListener((adapter, view, position) -> changeTheme(themes.get(position)));
        themeList.setAdapter(themeAdapter);

        findViewById(R.id.wechat).setOnClickListener(this);
        findViewById(R.id.wechatMoments).setOnClickListener(this);
        findViewById(R.id.save).setOnClickListener(this);
        customButton = findViewById(R.id.custom);
        customButton.setOnClickListener(this);

        loadShareCard();
        loadThemes();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.wechat:
                shareCardTo("Wechat");
                break;
            case R.id.wechatMoments:
                shareCardTo("WechatMoments");
                break;
            case R.id.save:
                saveShareCard();
                break;
            case R.id.custom:
                startActivityForResult(ShareCardSelfUploadActivity.newIntent(this, type, id), REQUEST_SELF_UPLOAD);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The upload screen may have changed or reset the background, so the card is drawn again.
        if (requestCode == REQUEST_SELF_UPLOAD && resultCode == RESULT_OK) {
            loadShareCard();
        }
    }

    private void loadShareCard() {
        HashMap<String, Object> params = new HashMap<>();
        params.put("type", type);
        ApiService.getInstance().getShareCard(id, params)
                .subscribe(new LoadingObserver<ShareCardInfo>(this) {
                    @Override
                    protected void onResult(ShareCardInfo result) {
                        showShareCard(result.getSharecard());
                    }
                });
    }

    private void loadThemes() {
        HashMap<String, Object> params = new HashMap<>();
        params.put("type", type);
        ApiService.getInstance().getShareCardThemes(id, params)
                .subscribe(new LoadingObserver<ShareCardInfo>(this, false) {
                    @Override
                    protected void onResult(ShareCardInfo result) {
                        themes.clear();
                        if (result.getTemplate_list() != null) {
                            themes.addAll(result.getTemplate_list());
                        }
                        markCurrentTheme();
                    }
                });
    }

    /**
     * A tap on the current template does nothing; another one asks the server to redraw the card
     * with it.
     */
    private void changeTheme(ShareCardThemeModel theme) {
        if (theme.isSelected()) {
            return;
        }
        HashMap<String, Object> params = new HashMap<>();
        params.put("type", type);
        params.put("template_id", theme.getId());
        ApiService.getInstance().changeShareCardTheme(id, params)
                .subscribe(new LoadingObserver<ShareCardInfo>(this) {
                    @Override
                    protected void onResult(ShareCardInfo result) {
                        showShareCard(result.getSharecard());
                    }
                });
    }

    private void showShareCard(ShareCardModel card) {
        shareCard = card;
        Glide.with(this)
                .load(card.getCard_url())
                .apply(getRequestOptions()
                        .placeholder(R.drawable.bg_default_share_card)
                        .error(R.drawable.bg_default_share_card))
                .into(shareCardView);
        // The resell line tells what a buyer through this card earns the sharer: money * percent
        // / 10000 yuan.
        if (card.getResell() != null) {
            resellView.setText(getString(R.string.share_resell_content, card.getResell().getMoney() * card.getResell().getPercent() / 10000f));
            resellView.setVisibility(View.VISIBLE);
        } else {
            resellView.setVisibility(View.GONE);
        }
        // Only a manager may put a picture of his own behind the card.
        customButton.setVisibility(card.getRole() != null && card.getRole().isIs_manager() ? View.VISIBLE : View.GONE);
        markCurrentTheme();
    }

    /**
     * The template whose id is the card's template_id is the selected one; ids are compared as
     * text.
     */
    private void markCurrentTheme() {
        for (ShareCardThemeModel theme : themes) {
            theme.setSelected(shareCard != null && TextUtils.equals(theme.getId(), shareCard.getTemplate_id()));
        }
        themeAdapter.notifyDataSetChanged();
    }

    private void shareCardTo(String platform) {
        if (shareCard == null || TextUtils.isEmpty(shareCard.getCard_url())) {
            ToastUtil.showWarning(this, getString(R.string.share_error_url));
            return;
        }
        ShareManager.getInstance().share(new ShareOptions.ShareBuilder()
                .setImageUrl(shareCard.getCard_url())
                .setSite(getString(R.string.app_name))
                .setPlatform(platform)
                .setSilent(true)
                .builder());
    }

    /**
     * Saves the card to the camera directory; the download service reports back with 291 / 292.
     */
    private void saveShareCard() {
        if (shareCard == null || TextUtils.isEmpty(shareCard.getCard_url())) {
            ToastUtil.showWarning(this, getString(R.string.share_error_url));
            return;
        }
        if (!canDownload()) {
            return;
        }
        String savePath = StorageUtil.getCameraDir() + "我的邀请卡" + System.currentTimeMillis() + ".jpg";
        WeikeIntentService.startImageDownload(getApplicationContext(), savePath, shareCard.getCard_url(), "com.calvonia.download.image");
    }

    @Override
    public void onEvent(TaggedValueSlot event) {
        super.onEvent(event);
        switch (event.getIndex()) {
            case 291:
                ToastUtil.showSuccess(this, getString(R.string.download_success_check_path, StorageUtil.getCameraDirLabel()));
                break;
            case 292:
                ToastUtil.showError(this, getString(R.string.download_failed));
                break;
        }
    }
}
