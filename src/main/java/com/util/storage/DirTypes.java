/*
 * Named DirType constants, each carrying the subdirectory name that CacheDirManager appends to its
 * base directory to build storage paths.
 */
package com.util.storage;

public interface DirTypes {
	public static final DirType LOG= new DirType("log");
	public static final DirType TEMP= new DirType("temp");
	public static final DirType FILE= new DirType("file");
	public static final DirType AUDIO= new DirType("audio");
	public static final DirType IMAGE= new DirType("image");
	/**
	 * Not in CacheDirManager's list of directories created at init.
	 */
	public static final DirType VIDEO= new DirType("video");
	public static final DirType THUMB= new DirType("thumb");
	public static final DirType MUSIC= new DirType("music");
	public static final DirType DOWNLOAD= new DirType("download");
	public static final DirType DOWNLOAD_CACHE= new DirType("downloadCache");
	public static final DirType RECORD= new DirType("record");
	public static final DirType DATABASES= new DirType("databases");

}
