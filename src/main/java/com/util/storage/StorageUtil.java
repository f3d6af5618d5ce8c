/*
 * Static front for the CacheDirManager singleton. Callers initialise storage once through init,
 * then ask it for file and directory paths, mount state, free space and camera locations. It also
 * checks video extensions and builds a label for the camera folder.
 */
package com.util.storage;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import java.io.File;

/**
 * 文件存储管理
 */
public class StorageUtil {

	/** 初始化内外存空间 */
	public static void init(Context context, String sdcardBaseDir) {
		CacheDirManager.getInstance().init(context, sdcardBaseDir);
	}

	/** 获取文件路径 getter */
	public static String getFilePath(String fileName, DirType dirType) {
		return ensureFilePath(fileName, dirType, false);
	}
	private static String ensureFilePath(String fileName, DirType dirType, boolean isTmp) {
		String path = CacheDirManager.getInstance().getFilePath(fileName, dirType);
		// An empty path yields null. Otherwise the file's parent directory is created, so the
		// caller can write to the path at once.
		if (TextUtils.isEmpty(path)) {
			return null;
		}
		File f = new File(path);
		File dir = f.getParentFile();
		if (dir != null && !dir.exists()) {
			dir.mkdirs();
		}
		return path;
	}

	public static boolean isStorageAvailable() {
		return CacheDirManager.getInstance().isMounted();
	}

	public static boolean hasEnoughSpace(DirType dirType, boolean isSdcard) {
		if (!CacheDirManager.getInstance().isMounted()) {
			return false;
		}
		long avai = CacheDirManager.getInstance().getAvailableSize();
		// Compares the free space of the whole base directory with the minimum that the DirType
		// requires.
		return avai >= dirType.getMinSize();
	}

	public static String getRootDir() {
		return CacheDirManager.getInstance().getBaseDir();
	}

	public static String getDirPath(DirType dirType) {
		return CacheDirManager.getInstance().getDirPath(dirType);
	}
	
	public static boolean isVideoFile(String ext) {
		// Case-insensitive suffix check, so "CLIP.MP4" matches; only .3gp and .mp4 count.
		return ext.toLowerCase().endsWith(".3gp") || ext.toLowerCase().endsWith(".mp4");
	}
	
	public static String getCameraDir() {
		return CacheDirManager.getInstance().getCameraDir();
	}
	
	public static String getCameraDirLabel() {
		// Follows the same API-level split as getCameraDir, so the label names the folder that
		// method returns.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			return "手机储存" + ":Pictures" + File.separator + "sampleapp/";
		} else {
			return "手机储存" + ":DCIM" + File.separator +"Camera/";
		}
	}
	

}
