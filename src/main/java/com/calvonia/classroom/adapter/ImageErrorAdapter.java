/*
 * Lists images that failed to compress or upload, with a thumbnail and two lines of text. The
 * thumbnail is the local file if the model has one, otherwise a placeholder. The error code picks
 * the reason text and the failure kind label.
 */
package com.calvonia.classroom.adapter;

import android.net.Uri;
import android.support.annotation.Nullable;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseViewHolder;
import com.calvonia.R;
import com.calvonia.base.adapter.WeikeQuickAdapter;
import com.calvonia.media.model.CompressImageModel;

import java.io.File;
import java.util.List;

public class ImageErrorAdapter extends WeikeQuickAdapter<CompressImageModel, BaseViewHolder> {

    public ImageErrorAdapter(@Nullable List<CompressImageModel> data) {
        super(R.layout.item_image_error, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, CompressImageModel item) {
        bindError(helper, item);
    }

    protected void bindError(BaseViewHolder helper, CompressImageModel item) {
        File file = item.getFile();
        ImageView imageIcon = helper.getView(R.id.image_icon);
        if (file != null) {
            Glide.with(mContext)
                    .load(Uri.parse("file://" + file.getAbsolutePath()))
                    .apply(getRequestOptions()
                            .centerCrop()
                            .placeholder(R.drawable.placeholder_list_icon)
                            .error(R.drawable.placeholder_list_icon))
                    .into(imageIcon);

        } else {
            Glide.with(mContext)
                    .load(R.drawable.placeholder_list_icon)
                    .apply(getRequestOptions()
                            .centerCrop()
                            .placeholder(R.drawable.placeholder_list_icon)
                            .error(R.drawable.placeholder_list_icon))
                    .into(imageIcon);
        }

        TextView imageReason = helper.getView(R.id.image_reason);
        TextView imageType = helper.getView(R.id.image_type);

        // Each of the five listed codes maps to its own string resource and the label "压缩失败"
        // (compression failed). Any other code shows the model's own error message with "上传失败"
        // (upload failed), so an unknown compress code is shown as an upload failure.
        switch (item.getErrorCode()) {
            case 10001:
                imageReason.setText(getStringRes(R.string.compress_image_error_empty_path));
                imageType.setText("压缩失败");
                break;

            case 10002:
                imageReason.setText(getStringRes(R.string.compress_image_error_empty_extension_name));
                imageType.setText("压缩失败");
                break;

            case 10003:
                imageReason.setText(getStringRes(R.string.compress_image_error_create_file_filed));
                imageType.setText("压缩失败");
                break;

            case 10004:
                imageReason.setText(getStringRes(R.string.compress_image_error_size_compress_filed));
                imageType.setText("压缩失败");
                break;

            case 10005:
                imageReason.setText(getStringRes(R.string.compress_image_error_file_not_found));
                imageType.setText("压缩失败");
                break;

            default:
                imageReason.setText(item.getErrorMsg());
                imageType.setText("上传失败");
                break;
        }
    }

}
