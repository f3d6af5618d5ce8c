/*
 * Static helpers to copy, create, delete and test files by path string, and to write a Bitmap to
 * disk as JPEG. copyFile uses createFile to prepare the target, and deleteFile uses renameToTemp
 * to move a file aside before removing it. No state is kept between calls.
 */
package com.util.file;

import android.graphics.Bitmap;
import android.text.TextUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public class FileHelper {

    /**
     * Copies through NIO channels and returns the source length in bytes. Returns -1 when either
     * path is empty, the source is missing, the target cannot be created or an IOException occurs.
     */
    public static long copyFile(final String fromFile, final String toFile) {
        if (TextUtils.isEmpty(fromFile) || TextUtils.isEmpty(toFile)) {
            return -1;
        }

        File source = new File(fromFile);
        if (!source.exists()) {
            return -1;
        }
        // Identical path strings return the length without opening any channel, so a file is never
        // copied onto itself.
        if (fromFile.equals(toFile)) {
            return source.length();
        }

        FileChannel src = null;
        FileChannel dest = null;
        try {
            src = new FileInputStream(source).getChannel();
            File destFile = createFile(toFile);
            if (destFile == null) {
                return -1;
            }
            dest = new FileOutputStream(destFile).getChannel();

            final ByteBuffer byteBuffer = ByteBuffer.allocateDirect(4 * 1024);
            while (src.read(byteBuffer) != -1) {
                // flip exposes the bytes just read for writing, and clear readies the 4 KB direct
                // buffer for the next read.
                byteBuffer.flip();
                dest.write(byteBuffer);
                byteBuffer.clear();
            }

            return source.length();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (src != null) {
                    src.close();
                }
                if (dest != null) {
                    dest.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return -1;
    }

    /**
     * Creates any missing parent directories, then the file. If the file already exists,
     * createNewFile returns false but the existing File is still returned, so callers get either a
     * usable File or null.
     */
    public static File createFile(String filePath) {
        if (TextUtils.isEmpty(filePath))
            return null;
        File dest = new File(filePath);
        if (!dest.getParentFile().exists()) {
            dest.getParentFile().mkdirs();
        }
        try {
            dest.createNewFile();
            return dest;
        } catch (IOException e) {
            if (dest != null && dest.exists()) {
                dest.delete();
            }
            return null;
        }
    }

    public static boolean deleteFile(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return false;
        }

        File file = new File(filePath);
        if (file.exists()) {
            // delete runs on whatever renameToTemp returns: the renamed file, or the original when
            // the rename failed.
            return renameToTemp(file).delete();
        }

        return false;
    }

    private static File renameToTemp(File file) {
        // The temporary name is the current time in milliseconds plus _tmp, placed in the same
        // directory.
        String tempName = file.getParent() + "/" + System.currentTimeMillis() + "_tmp";
        File temp = new File(tempName);
        boolean renamed = file.renameTo(temp);
        return renamed ? temp : file;
    }

    public static boolean pathExists(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }

        return new File(path).exists();
    }

    public static boolean saveBitmap(Bitmap bitmap, String filePath, boolean recycle) {
        if (bitmap == null || TextUtils.isEmpty(filePath)) {
            return false;
        }

        BufferedOutputStream bos = null;
        try {
            bos = new BufferedOutputStream(new FileOutputStream(filePath));
            boolean ok = bitmap.compress(Bitmap.CompressFormat.JPEG, 80, bos);
            // Closing here flushes the buffered JPEG bytes before the result is returned, and
            // nulling bos keeps the finally block from closing it again.
            bos.close();
            bos = null;
            return ok;
        } catch (FileNotFoundException e) {
            return false;
        } catch (IOException e) {
            return false;
        } finally {
            if (null != bos) {
                try {
                    bos.close();
                } catch (IOException e) {
                }
            }
            // With recycle true, the bitmap is recycled on every path past the first check,
            // failures included, so it cannot be drawn afterwards.
            if (recycle) {
                bitmap.recycle();
            }
        }
    }

}
