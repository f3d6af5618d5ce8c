/*
 * Lets the user replace a share card picture with one picked from the device, or reset it to the
 * default picture. newIntent packs a type string and an id, which onCreate reads back and which
 * both server calls send along. Tapping upload opens the Matisse picker; onActivityResult passes
 * the returned Intent to handleSelectedImages, which compresses the first picked path and hands
 * the file to uploadImage, and the card URL in its response is then displayed. Tapping reset calls
 * resetCard, which shows the bundled default picture again once the server answers. The activity
 * result is set to OK each time the screen resumes.
 */
package com.calvonia.share.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.calvonia.R;
import com.calvonia.base.activity.BaseActivity;
import com.calvonia.media.compress.ImageCompressor;
import com.calvonia.media.model.CompressImageModel;
import com.calvonia.network.ApiService;
import com.calvonia.network.exception.ApiException;
import com.calvonia.network.observer.LoadingObserver;
import com.calvonia.share.model.ShareCardInfo;
import com.util.display.NetworkUtil;
import com.util.toast.ToastUtil;
import com.widget.toolbar.ToolbarConfig;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.filter.c;
import com.zhihu.matisse.filter.d;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

/**
 * 分享图片模板自定义上传
 */

public class ShareCardSelfUploadActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Request code given to the picker and matched in onActivityResult to recognise its result.
     */
    private final int REQUEST_SELECT_PICTURE = 1001;

    private String type;
    private int id;

    private ImageView diyShareCard;
    private TextView resetButton;
    private TextView uploadButton;

    /**
     * The extra keys "type" and "id" are the ones onCreate reads back, so both places must change
     * together.
     */
    public static Intent newIntent(Context context, String type, int id) {
        Intent intent = new Intent(context, ShareCardSelfUploadActivity.class);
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

        setContentView(R.layout.activity_share_card_self_upload);

        type = getIntent().getStringExtra("type");
        // A missing id extra reads as 0.
        id = getIntent().getIntExtra("id", 0);

        ToolbarConfig config = new ToolbarConfig();
        config.titleRes = R.string.invite_card;
        config.showBack = true;
        setToolBar(R.id.toolbar, config);

        diyShareCard = findViewById(R.id.diy_share_card);
        // The bundled default card is shown until an upload or a reset replaces it.
        Glide.with(this)
                .load(R.drawable.bg_default_share_card)
                .apply(getRequestOptions()
                        .placeholder(R.drawable.placeholder_default_avatar)
                        .error(R.drawable.placeholder_default_avatar))
                .into(diyShareCard);

        resetButton = findViewById(R.id.reset);
        resetButton.setOnClickListener(this);

        uploadButton = findViewById(R.id.upload);
        uploadButton.setOnClickListener(this);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Because RESULT_OK is set on every resume, the caller gets OK whenever the user leaves
        // after the screen was shown, whether or not anything was uploaded or reset.
        setResult(RESULT_OK);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.reset:
                // Asks the server to reset this card; see resetCard.
                resetCard();
                break;
            case R.id.upload:
                // When canDownload() returns false the picker is not opened and nothing else
                // happens.
                if (!canDownload()) {
                    return;
                }

                // Opens the picker for JPEG, PNG and BMP files; its result comes back to
                // onActivityResult under REQUEST_SELECT_PICTURE.
                Matisse.from(this)
                        .choose(MimeType.of(MimeType.JPEG, MimeType.PNG, MimeType.BMP), false) // 选择展示类型
                        .a(false)
                        .b(1)
                        .addFilter(new c(50, 50, 8388608))
                        .addFilter(new d(50, 50, 8388608))
                        .addFilter(new com.zhihu.matisse.filter.a(50, 50, 8388608))
                        .d(getResources().getDimensionPixelSize(R.dimen.grid_expected_size))
                        .c(1)
                        .a(R.style.Matisse_CalvoNia)
                        .thumbnailScale(0.85f) // 缩放比例
                        .a(new com.zhihu.matisse.a.a.a())
                        .e(REQUEST_SELECT_PICTURE);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick ends here with no message; only an OK result is processed further.
        if (resultCode != RESULT_OK) {
            return;
        }

        switch (requestCode) {
            case REQUEST_SELECT_PICTURE:
                if (data == null) {
                    ToastUtil.showWarning(this, getString(R.string.data_is_empty));
                } else {
                    handleSelectedImages(data);
                }
                break;
        }
    }

    private void handleSelectedImages(Intent data) {
        // A null or empty list shows a warning; otherwise only the first path is used, even if the
        // list holds more.
        List<String> selectedImages = Matisse.a(data);
        if (selectedImages == null || selectedImages.size() <= 0) {
            ToastUtil.showWarning(this, getString(R.string.image_from_local_is_empty));
            return;
        }

        // The compressed copy, not the picked original, is what gets uploaded; the upload starts
        // from the compression callback.
        ImageCompressor.compressFile(selectedImages.get(0), false, new ImageCompressor.SingleCompressCallback() {

            @Override
            public void onCompressed(File compressFile, CompressImageModel compressImageModel) {
                // A null file means compression failed, and the model's error code picks the
                // warning; codes other than 10001 to 10005 show no message.
                if (compressFile == null) {
                    switch (compressImageModel.getErrorCode()) {
                        case 10001:
                            ToastUtil.showWarning(ShareCardSelfUploadActivity.this, getString(R.string.compress_image_error_empty_path));
                            break;

                        case 10002:
                            ToastUtil.showWarning(ShareCardSelfUploadActivity.this, getString(R.string.compress_image_error_empty_extension_name));
                            break;

                        case 10003:
                            ToastUtil.showWarning(ShareCardSelfUploadActivity.this, getString(R.string.compress_image_error_create_file_filed));
                            break;

                        case 10004:
                            ToastUtil.showWarning(ShareCardSelfUploadActivity.this, getString(R.string.compress_image_error_size_compress_filed));
                            break;

                        case 10005:
                            ToastUtil.showWarning(ShareCardSelfUploadActivity.this, getString(R.string.compress_image_error_file_not_found));
                            break;
                    }
                } else {
                    uploadImage(compressFile);
                }
            }

            @Override
            public void onError(Throwable e) {
                // Any thrown error shows the same warning as error code 10004.
                ToastUtil.showWarning(ShareCardSelfUploadActivity.this, getString(R.string.compress_image_error_size_compress_filed));
            }
        });
    }

    private void uploadImage(File compressFile) {

        // The type value travels as its own text form part next to the image part.
        HashMap<String, RequestBody> hashMap = new HashMap<>();
        hashMap.put("type", RequestBody.create(MediaType.parse("multipart/form-data"), type));

        // The image part's media type comes from NetworkUtil.getImageMimeType for the compressed
        // file, and the file's own name is sent as the file name of the form field "image".
        RequestBody requestBody = RequestBody.create(MediaType.parse(NetworkUtil.getImageMimeType(compressFile)), compressFile);
        MultipartBody.Part imagePart = MultipartBody.Part.createFormData("image", compressFile.getName(), requestBody);

        ApiService.getInstance().uploadShareCard(id, imagePart, hashMap)
                .subscribe(new LoadingObserver<ShareCardInfo>(this) {
                    @Override
                    protected void onResult(ShareCardInfo result) {
                        // The default card serves as placeholder and error image, so a failed load
                        // of the returned URL falls back to it.
                        Glide.with(ShareCardSelfUploadActivity.this)
                                .load(result.getSharecard().getCard_url())
                                .apply(ShareCardSelfUploadActivity.this.getRequestOptions()
                                        .placeholder(R.drawable.bg_default_share_card)
                                        .error(R.drawable.bg_default_share_card))
                                .into(diyShareCard);
                    }
                });

    }

    /**
     * Sends the same type under "type" with the id; on success the view goes back to the bundled
     * default picture without reading the response.
     */
    private void resetCard() {
        HashMap<String, Object> map = new HashMap<>();
        map.put("type", type);
        ApiService.getInstance().resetShareCard(id, map)
                .subscribe(new LoadingObserver<Object>(this) {

                    @Override
                    protected void onResult(Object result) {
                        Glide.with(ShareCardSelfUploadActivity.this)
                                .load(R.drawable.bg_default_share_card)
                                .into(diyShareCard);
                    }

                    @Override
                    protected void onFailure(ApiException exception) {
                        super.onFailure(exception);
                    }
                });
    }
}
