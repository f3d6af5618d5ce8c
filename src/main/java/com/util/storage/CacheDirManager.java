/*
 * Owns the app's storage layout as a lazily created singleton. init picks a base directory, then
 * creates one subdirectory per entry in dirTypes and a .nomedia marker in the base. Later calls
 * build paths by appending a DirType name to that base, check whether external storage is mounted,
 * and report free space. init must run first, since every path method reads baseDir.
 */
package com.util.storage;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

public class CacheDirManager {
	private static CacheDirManager instance = null;
	static protected String noMediaFileName = ".nomedia";
	private String baseDir = null;

	/**
	 * Subdirectories that init creates; VIDEO from DirTypes is not listed, so its folder is not
	 * created here.
	 */
	private static final DirType[] dirTypes = new DirType[] {
		DirTypes.LOG,
		DirTypes.TEMP,
		DirTypes.FILE,
		DirTypes.AUDIO,
		DirTypes.IMAGE,
		DirTypes.THUMB,
		DirTypes.MUSIC,
		DirTypes.DOWNLOAD,
		DirTypes.RECORD,
		DirTypes.DATABASES,
		DirTypes.DOWNLOAD_CACHE,
	};	

	private CacheDirManager() {
	}
	
	public static synchronized CacheDirManager getInstance() {
		if (instance == null) {
			instance = new CacheDirManager();
		}
		return instance;
	}

	public void init(Context context, String pathDir) {
		// A given path is created if missing and used only when it then exists as a directory. A
		// trailing separator is added so that type names can be appended directly.
		if (!TextUtils.isEmpty(pathDir)) {
			File dir = new File(pathDir);
			if (!dir.exists()) {
				dir.mkdirs();
			}
			if (dir.exists() && !dir.isFile()) {
				baseDir = pathDir;
				if (!baseDir.endsWith("/")) {
					baseDir += File.separator;
				}
			}
		}
		// The default applies only while baseDir is still empty, so a repeated init with an
		// unusable path keeps the base from an earlier call.
		if (TextUtils.isEmpty(baseDir)) {
			initDefaultDir(context);
		}

		createDirs();
	}
	
	private void initDefaultDir(Context context) {
		baseDir = Environment.getExternalStorageDirectory().getPath() + File.separator
				+ context.getPackageName() + File.separator;
	}
	
	private void createDirs() {
		File fileRootDir = new File(baseDir);
		if (fileRootDir.exists()) {
			if (!fileRootDir.isDirectory()) {
				fileRootDir.delete();
			}
		}
		boolean allCreated = true;
		for (DirType type : dirTypes) {
			String path = baseDir + type.getName();
			// Every directory is attempted even after one fails; the AND only records whether all
			// of them succeeded.
			allCreated &= createDir(path);
		}
		if (allCreated) {
			// The .nomedia file goes only into the base directory, and only when every
			// subdirectory exists.
			createNoMediaFile(baseDir);
		}
	}

	private boolean createDir(String dirPath) {
		File dir = new File(dirPath);
		boolean exists = dir.exists();
		if (!exists) {
			exists = dir.mkdirs();
		}
		return exists;
	}

	private void createNoMediaFile(String dirPath) {
		File f = new File(dirPath + noMediaFileName);
		try {
			if (!f.exists())
				f.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public String getBaseDir() {
		return baseDir;
	}

	public String getFilePath(String fileName, DirType dirType) {
		// With isSafe false, no existence check runs and the path is returned even if the file is
		// absent: base "/sdcard/pkg/", IMAGE and "a.png" give "/sdcard/pkg/image/a.png".
		return resolvePath(fileName, dirType, false, false);
	}


	private String resolvePath(String fileName, DirType dirType, boolean isDir, boolean isSafe) {
		String path = getDirPath(dirType);
		StringBuilder sb = new StringBuilder(path);
		if (!isDir) {
			sb.append(File.separator);
			sb.append(fileName);
		}
		path = sb.toString();
		File file = new File(path);
		if (isSafe) {
			if (file.exists() && ((isDir && file.isDirectory()) || (!isDir && !file.isDirectory()))) {
				
			} else {
				path = "";
			}
		} 
		return path;
	}

	public String getDirPath(DirType dirType) {
		// No trailing separator is added, unlike the base directory.
		return baseDir + dirType.getName();
	}
	
	public String getCameraDir() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			return Environment.getExternalStorageDirectory().getPath() + File.separator + "Pictures" + File.separator + "sampleapp/";
		} else {
			return Environment.getExternalStorageDirectory().getPath() + File.separator + "DCIM" + File.separator + "Camera/";
		}
	}
	
	public boolean isMounted() {
		String phoneStoragePath = Environment.getExternalStorageDirectory().getAbsolutePath();
		// Only a base under the external storage root depends on the mount state; any other base
		// counts as mounted.
		if (baseDir.startsWith(phoneStoragePath)) {
			String externalStorageState = Environment.getExternalStorageState();
			return Environment.MEDIA_MOUNTED.equals(externalStorageState);
		} else {
			return true;
		}
	}
	
	public long getAvailableSize() {
		return availableBytes(baseDir);
	}
	
	private long availableBytes(String path) {
		long result = 0;
		try {
			StatFs statFs = new StatFs(path);
			long blockSize = statFs.getBlockSize();
			long availableBlocks = statFs.getAvailableBlocks();
			
			// Free bytes are available blocks times block size. Any failure, such as a missing
			// path, returns 0.
			result = availableBlocks * blockSize;
		} catch(Exception e) {
			e.printStackTrace();
		}
		return result;
	}
}
