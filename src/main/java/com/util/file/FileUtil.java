/*
 * Parses path strings, sizes and deletes directory trees, prunes empty folders, formats byte
 * counts for display and copies a file through streams. formatSize reads a string resource through
 * AppContextHolder for negative sizes, so that context must be available then. deleteFile
 * delegates to deleteRecursive, and createParentDirs builds on getParentPath. All methods are
 * static and share no state.
 */
package com.util.file;

import android.text.TextUtils;

import com.AppContextHolder;
import com.calvonia.uikit.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

public class FileUtil {

    /**
     * Returns the text after the last dot, or an empty string when there is no dot or the dot is
     * last. For example, "a/b.jpg" gives "jpg" and "a." gives "".
     */
    public static String getFileExtension(String path) {
        if (path != null && path.length() > 0) {
            int extIndex = path.lastIndexOf('.');
            if (extIndex > -1 && extIndex < path.length() - 1) {
                return path.substring(extIndex + 1);
            }
        }
        return "";
    }

    /**
     * Returns the text after the last slash. Null, empty input and paths ending in a slash come
     * back unchanged, so "/sdcard/a.jpg" gives "a.jpg" and "/sdcard/" gives "/sdcard/".
     */
    public static String getFileName(String path) {
        if (path != null && path.length() > 0) {
            int sep = path.lastIndexOf('/');
            if (sep > -1 && sep < path.length() - 1) {
                return path.substring(sep + 1);
            }
        }
        return path;
    }

    /**
     * Sums file lengths below a directory, recursing into subdirectories. For a plain file,
     * listFiles returns null, the resulting exception is caught and 0 is returned. An exception
     * partway keeps the total counted so far.
     */
    public static long getSize(File file) {
        long size = 0;
        try {
            File flist[] = file.listFiles();
            for (int i = 0; i < flist.length; i++) {
                if (flist[i].isDirectory()) {
                    size = size + getSize(flist[i]);
                } else {
                    size = size + flist[i].length();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return size;
    }

    public static String formatSize(long sizeInByte) {
        return formatSize(sizeInByte, SizeUnit.Auto);
    }

    public static String formatSize(long sizeInByte, SizeUnit unit) {
        if (sizeInByte < 0) {
            return AppContextHolder.getContext().getString(R.string.unknow_size);
        }
        // Auto picks the largest unit the value reaches. For example, 1536 is at least 1024 but
        // below 1024*1024, so it becomes KB and prints 1.50KB.
        if (unit == SizeUnit.Auto) {
            if (sizeInByte < 1024) {
                unit = SizeUnit.Byte;
            } else if (sizeInByte < 1024 * 1024) {
                unit = SizeUnit.KB;
            } else if (sizeInByte < 1024 * 1024 * 1024) {
                unit = SizeUnit.MB;
            } else if (sizeInByte < (long) 1024 * 1024 * 1024 * 1024) {
                unit = SizeUnit.GB;
            } else {
                unit = SizeUnit.TB;
            }
        }

        switch (unit) {
            case Byte:
                return String.format("%s%s", sizeInByte, "B");
            case KB:
                // Locale.US keeps the decimal separator a dot whatever the device locale.
                return String.format(Locale.US, "%.2f%s", (double) sizeInByte / 1024, "KB");
            case MB:
                return String.format(Locale.US, "%.2f%s", (double) sizeInByte / (1024 * 1024), "MB");
            case GB:
                return String.format(Locale.US, "%.2f%s", (double) sizeInByte / (1024 * 1024 * 1024), "GB");
            case TB:
                return String.format(Locale.US, "%.2f%s", (double) sizeInByte / (1024L * 1024 * 1024 * 1024), "TB");
            default:
                return String.format(Locale.US, "%s%s", sizeInByte, "B");
        }
    }

    public static boolean deleteFile(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return false;
        }
        File file = new File(filePath);
        return deleteRecursive(file);
    }

    /**
     * Deletes a file, or a directory after its contents, depth first. Results of child deletions
     * are ignored, so the return value is only that of the final delete, which fails for a
     * directory still holding anything. Null or missing input returns false.
     */
    public static boolean deleteRecursive(File dir) {
        if (dir != null && dir.exists()) {
            if (dir.isFile()) {
                return dir.delete();
            } else if (dir.isDirectory()) {
                File[] files = dir.listFiles();
                if (null != files && files.length != 0) {
                    for (File file : files) {
                        deleteRecursive(file);
                    }

                    return dir.delete();
                } else {
                    return dir.delete();
                }
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Walks below dir deleting every plain file, then deletes subdirectories left empty unless
     * their name is on the keep list. Subdirectories named download, in any letter case, are
     * skipped together with their contents. dir itself is never deleted and must not be null.
     */
    public static void clearEmptyDirs(File dir) {
        File[] files = dir.listFiles();
        if (null == files || files.length <= 0) {
            return;
        } else {
            for (File f : files) {
                if (f.isDirectory()) {
                    if ("download".equalsIgnoreCase(f.getName())) {
                        continue;
                    }
                    clearEmptyDirs(f);
                    // Checked after the recursive call, so directories emptied by it are removed
                    // in the same pass.
                    if (f.listFiles().length == 0) {
                        String parentName = f.getName();
                        // Keep the app's standard folders even when they are empty
                        switch (parentName) {
                            case "log":
                            case "temp":
                            case "file":
                            case "audio":
                            case "image":
                            case "video":
                            case "thumb":
                            case "music":
                            case "record":
                            case "downloadCache":
                            case "databases":
                                break;
                            default:
                                f.delete();
                                break;
                        }
                    }
                } else {
                    f.delete();
                }
            }
        }
    }

    /**
     * Returns everything before the last File.separator, so "a/b/c.txt" gives "a/b". With no
     * separator the result is "", and null or empty input is returned as is.
     */
    public static String getParentPath(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return filePath;
        }
        int index = filePath.lastIndexOf(File.separator);
        if (index == -1) {
            return "";
        }
        return filePath.substring(0, index);
    }

    /**
     * Returns false when the path has no parent part, including "/x", whose parent string is
     * empty. Returns true when the parent already is a directory, and otherwise the result of
     * mkdirs.
     */
    public static boolean createParentDirs(String path) {
        String parent = getParentPath(path);
        if (TextUtils.isEmpty(parent)) {
            return false;
        }
        File file = new File(parent);
        if (file.exists() && file.isDirectory()) {
            return true;
        }
        return file.mkdirs();
    }

    /**
     * Copies in 1 KB chunks through plain streams. Returns true only when every chunk was written,
     * and false when the target cannot be prepared or any exception occurs during the copy.
     */
    public static boolean copyFile(File oldfile, File newfile) {
        boolean bRet = true;
        int byteread = 0;
        FileInputStream inStream = null;
        FileOutputStream fs = null;
        //目标文件已存在,先删除
        if (newfile.exists())
            newfile.delete();
        //创建新文件
        try {
            //目标文件的上级目录不存在,先创建上级目录,不然新建文件会失败的
            if (!newfile.getParentFile().exists()) {
                newfile.getParentFile().mkdirs();
            }
            newfile.createNewFile();
        } catch (IOException e1) {
            return false;
        }

        try {
            inStream = new FileInputStream(oldfile);
            fs = new FileOutputStream(newfile);
            byte[] buffer = new byte[1024];
            while ((byteread = inStream.read(buffer)) > 0) {
                fs.write(buffer, 0, byteread);
            }
            return true;
        } catch (Exception e) {
            bRet = false;
            e.printStackTrace();
        } finally {
            try {
                if (null != inStream)
                    inStream.close();
                if (null != fs)
                    fs.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return bRet;
    }

    public enum SizeUnit {
        Byte,
        KB,
        MB,
        GB,
        TB,
        Auto
    }
}
