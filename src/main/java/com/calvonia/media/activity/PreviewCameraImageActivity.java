/*
 * Shows a camera photo after compressing it and lets the user send the compressed copy back to the
 * caller. startForResult passes the original path in the Intent. onCreate reads that path, wires
 * the views and starts compression. The compression callback decodes the result into the preview
 * and only then records compressedFilePath. Send returns that path with RESULT_OK, going back
 * deletes the compressed file, and onDestroy releases the preview bitmap.
 */
package com.calvonia.media.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.ImageView;

import com.calvonia.R;
import com.calvonia.base.activity.BaseActivity;
import com.calvonia.media.compress.ImageCompressor;
import com.calvonia.media.model.CompressImageModel;
import com.util.image.BitmapLoader;
import com.util.toast.ToastUtil;
import com.widget.toolbar.ToolbarConfig;

import java.io.File;

public class PreviewCameraImageActivity extends BaseActivity {

    private String originalFilePath;
    /**
     * Set only after the compressed file has decoded into a bitmap; while empty, Send shows a
     * warning instead of returning a result.
     */
    private String compressedFilePath;
    private Button sendButton;
    private ImageView previewImageView;

    public static void startForResult(
            Activity activity, String originalImageFilePath, int requestCode) {
        Intent intent = new Intent(activity, PreviewCameraImageActivity.class);
        intent.putExtra("extra_preview_original_image_file_path", originalImageFilePath);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview_camera_image);
        // readIntent must run before compressImage, which reads originalFilePath, and initViews
        // before setupSendButton, which uses sendButton.
        readIntent();
        initViews();
        setupSendButton();
        compressImage();
    }

    private void setupToolbar() {
        ToolbarConfig config = new ToolbarConfig();
        setToolBar(R.id.toolbar, config);
    }

    private void initViews() {
        setupToolbar();
        sendButton = findViewById(R.id.buttonSend);
        previewImageView = findViewById(R.id.imageViewPreview);
    }

    private void readIntent() {
        if (getIntent() == null) {
            ToastUtil.showWarning(this, "数据出错");
            finish();
            return;
        }
        originalFilePath = getIntent()
                .getStringExtra("extra_preview_original_image_file_path");
    }

    private void setupSendButton() {
        sendButton.setOnClickListener(v -> {
            // Blocks sending while compression is unfinished or has failed, so the caller never
            // receives an empty path.
            if (TextUtils.isEmpty(compressedFilePath)) {
                ToastUtil.showWarning(this, "图片路径出错");
            } else {
                Intent returnIntent = new Intent();
                returnIntent
                        .putExtra("extra_preview_image_file_path", compressedFilePath);
                setResult(Activity.RESULT_OK, returnIntent);
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back returns no path, so the compressed copy is deleted; the original file at
        // originalFilePath is not touched.
        if (!TextUtils.isEmpty(compressedFilePath)) {
            File file = new File(compressedFilePath);
            if (file.exists()) {
                file.delete();
            }
        }
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        // The bitmap is detached from the view before recycle, so the view never draws a recycled
        // bitmap.
        Drawable drawable = previewImageView.getDrawable();
        previewImageView.setImageBitmap(null);
        Bitmap bitmap = getBitmapFromDrawable(drawable);
        if (bitmap != null) {
            bitmap.recycle();
        }
        super.onDestroy();
    }

    /**
     * Only a BitmapDrawable yields a bitmap; any other drawable type, or none, gives null and
     * nothing is recycled.
     */
    private Bitmap getBitmapFromDrawable(Drawable drawable) {
        if (drawable == null) {
            return null;
        }
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        return null;
    }

    private void compressImage() {
        ImageCompressor.compressFile(originalFilePath, true,
                new ImageCompressor.SingleCompressCallback() {
                    @Override
                    public void onCompressed(File file, CompressImageModel model) {
                        // A null file means compression failed. Codes 10001 to 10005 each show
                        // their own string resource, any other code returns with no message, and
                        // the preview stays empty.
                        if (file == null) {
                            switch (model.getErrorCode()) {
                                case 10001:
                                    ToastUtil.showWarning(PreviewCameraImageActivity.this,
                                            getString(R.string
                                                    .compress_image_error_empty_path));
                                    break;
                                case 10002:
                                    ToastUtil.showWarning(PreviewCameraImageActivity.this,
                                            getString(R.string
                                                    .compress_image_error_empty_extension_name));
                                    break;
                                case 10003:
                                    ToastUtil.showWarning(PreviewCameraImageActivity.this,
                                            getString(R.string
                                                    .compress_image_error_create_file_filed));
                                    break;
                                case 10004:
                                    ToastUtil.showWarning(PreviewCameraImageActivity.this,
                                            getString(R.string
                                                    .compress_image_error_size_compress_filed));
                                    break;
                                case 10005:
                                    ToastUtil.showWarning(PreviewCameraImageActivity.this,
                                            getString(R.string
                                                    .compress_image_error_file_not_found));
                                    break;
                            }
                            return;
                        }
                        PreviewCameraImageActivity.this.showCompressedImage(file.getAbsolutePath());
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        ToastUtil.showWarning(PreviewCameraImageActivity.this,
                                getString(R.string.compress_image_error_size_compress_filed));
                    }
                });
    }

    private void showCompressedImage(String compressedImagePath) {
        try {
            // compressedFilePath is set only when decoding succeeds, so a null bitmap or an
            // OutOfMemoryError leaves Send refusing with a warning.
            Bitmap bitmap = BitmapLoader.loadBitmap(compressedImagePath);
            if (bitmap != null) {
                previewImageView.setImageBitmap(bitmap);
                this.compressedFilePath = compressedImagePath;
            } else {
                ToastUtil.showError(this, getString(R.string.image_show_error));
            }
        } catch (OutOfMemoryError e) {
            ToastUtil.showWarning(this, getString(R.string.memory_out));
        }
    }

    @Override
    public boolean needShowMediaControl() {
        return false;
    }
}
