/*
 * Lets a user choose a video through a system picker, then checks it and copies it into app
 * storage. startPick records the request code and launches the picker from the fragment when one
 * is set, otherwise from the activity. The host must pass the returned Intent to onActivityResult,
 * which resolves a file path, applies existence, size and format checks with warning toasts, and
 * copies the file under a name encoded from its path. The copy and that encoded name go to the
 * PickCallback, and release drops the held activity, fragment and callback.
 */
package com.calvonia.media.compress;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;

import com.calvonia.R;
import com.util.file.FileHelper;
import com.util.file.FileUtil;
import com.util.storage.DirTypes;
import com.util.storage.StorageUtil;
import com.util.string.StringEncoder;
import com.util.toast.ToastUtil;

import java.io.File;

public class VideoPicker {

    private Activity activity;
    private Fragment fragment;
    private PickCallback pickCallback;
    /**
     * Set by startPick before each launch and used by both picker intents.
     */
    private int requestCode;

    public VideoPicker(Fragment fragment) {
        // The fragment's activity is stored separately because toasts and the content resolver
        // need an Activity, while launches go through the fragment so the result is delivered to
        // it.
        this(fragment.getActivity(), fragment);
    }

    public VideoPicker(Activity activity, Fragment fragment) {
        this.activity = activity;
        this.fragment = fragment;
    }

    public void release() {
        activity = null;
        fragment = null;
        pickCallback = null;
    }

    public void setPickCallback(PickCallback pickCallback) {
        this.pickCallback = pickCallback;
    }

    public void startPick(int requestCode) {
        this.requestCode = requestCode;
        pickVideo();
    }

    private void pickVideo() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            pickVideoFromGallery();
        } else {
            pickVideoFromDocuments();
        }
    }

    private void pickVideoFromGallery() {
        final Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        intent.putExtra("android.intent.extra.LOCAL_ONLY", true);
        try {
            if (fragment != null) {
                fragment.startActivityForResult(intent, requestCode);
            } else {
                activity.startActivityForResult(intent, requestCode);
            }
        } catch (ActivityNotFoundException e) {
            ToastUtil.showWarning(activity, activity.getString(R.string.material_toast_video_gallery_invalid));
        } catch (SecurityException e) {
            // Ignore
        }
    }

    private void pickVideoFromDocuments() {
        final Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("video/*");
        intent.putExtra("android.intent.extra.LOCAL_ONLY", true);
        try {
            if (fragment != null) {
                fragment.startActivityForResult(intent, requestCode);
            } else {
                activity.startActivityForResult(intent, requestCode);
            }
        } catch (ActivityNotFoundException e) {
            ToastUtil.showWarning(activity, activity.getString(R.string.material_toast_video_gallery_invalid));
        }
    }

    public void onActivityResult(Intent data) {
        // A null Intent returns quietly, with no toast and no callback.
        if (data == null) {
            return;
        }
        final String filePath = getVideoPath(data);
        if (!isValidVideo(filePath)) {
            return;
        }
        // The new file name is the encoded source path plus its original extension, placed in the
        // video storage directory; the same encoded string reaches the callback as the video's
        // code.
        final String code = StringEncoder.encode(filePath);
        final String suffix = code + "." + FileUtil.getFileExtension(filePath);
        final String newPath = StorageUtil.getFilePath(suffix, DirTypes.VIDEO);
        final long fileSize = FileHelper.copyFile(filePath, newPath);
        // A copy result of -1 counts as failure: the user is warned and whatever exists at newPath
        // is deleted, so no partial copy is left behind.
        if (fileSize != -1) {
            if (pickCallback != null) {
                pickCallback.onVideoPicked(new File(newPath), code);
            }
        } else {
            ToastUtil.showWarning(activity, activity.getString(R.string.material_toast_video_exception));
            FileUtil.deleteRecursive(new File(newPath));
        }
    }

    private String getVideoPath(Intent data) {
        final Uri videoUri = data.getData();
        String realPath = null;
        try {
            // With no cursor the Uri's own path is used; otherwise the DATA column of the first
            // row is read, and any exception leaves the path null.
            final Cursor cursor = activity.getContentResolver().query(videoUri, null, null, null, null);
            if (cursor == null) {
                realPath = videoUri.getPath();
            } else {
                try {
                    cursor.moveToFirst();
                    final int pathIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                    realPath = cursor.getString(pathIndex);
                } finally {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            // Ignore
        }
        return realPath;
    }

    private boolean isValidVideo(String videoPath) {
        // Checks run in the order existence, size, format; a missing file returns false without a
        // toast, while the size and format checks warn the user.
        if (!FileHelper.pathExists(videoPath)) {
            return false;
        }
        final File videoFile = new File(videoPath);
        // 20 MB
        if (videoFile.length() > 20971520L) {
            ToastUtil.showWarning(activity, activity.getString(R.string.material_toast_video_size_limit));
            return false;
        }
        if (!StorageUtil.isVideoFile(videoPath)) {
            ToastUtil.showWarning(activity, activity.getString(R.string.material_toast_video_format_limit));
            return false;
        }
        return true;
    }

    /**
     * Called only after a successful copy, with the copied file and the encoded name used for it.
     */
    public interface PickCallback {
        void onVideoPicked(final File dstFile, final String code);
    }
}
