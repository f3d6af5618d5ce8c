/*
 * Decodes an image file at a reduced sample size, optionally rotates it by the angle read from its
 * EXIF data, and writes it as a JPEG to a given output file. The outcome comes back as a
 * CompressImageModel holding the file, a success flag and a numeric code. compress is
 * compressWithRotation with rotation turned off, and both go through decodeBitmap and then
 * saveBitmap, which recycles the bitmap it wrote.
 */
package com.calvonia.media.compress;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.calvonia.media.model.CompressImageModel;
import com.util.image.BitmapLoader;
import com.util.image.BitmapSizer;
import com.util.image.ImageUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapCompressor {

    public static CompressImageModel compressWithRotation(File inputFile, File outputFile, boolean isNeedRotation) {
        final Bitmap bitmap = decodeBitmap(inputFile);
        if (bitmap == null) {
            return new CompressImageModel(inputFile, false, 10004);
        }

        if (isNeedRotation) {
            final float rotation = ImageUtil.getExifRotation(inputFile.getAbsolutePath());
            // A zero angle skips the matrix work; if building the rotated copy runs out of memory,
            // the catch leaves rotationBitmap null and the unrotated bitmap is saved instead.
            if (rotation != 0) {
                Bitmap rotationBitmap;
                try {
                    final Matrix matrix = new Matrix();
                    matrix.postRotate(rotation);
                    rotationBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                    rotationBitmap = null;
                }
                if (rotationBitmap != null) {
                    return saveBitmap(rotationBitmap, outputFile);
                }
            }
        }

        return saveBitmap(bitmap, outputFile);
    }

    public static CompressImageModel compress(File inputFile, File outputFile) {
        return compressWithRotation(inputFile, outputFile, false);
    }

    private static CompressImageModel saveBitmap(Bitmap bitmap, File outputFile) {
        try (final BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(outputFile))) {
            // Output is always JPEG at quality 60 on Bitmap's 0 to 100 scale, whatever the input
            // format or the extension of outputFile.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 60, bos);
            bos.flush();
            bos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return new CompressImageModel(null, false, 10005);
        } catch (IOException e) {
            e.printStackTrace();
            return new CompressImageModel(null, false, 10005);
        }
        // The bitmap is recycled only after a successful write, so a caller must not use a bitmap
        // it passed here afterwards.
        if (!bitmap.isRecycled()) {
            bitmap.recycle();
        }
        return new CompressImageModel(outputFile, true, 0);
    }

    private static Bitmap decodeBitmap(File inputFile) {
        // The sample size is derived from the file and the fixed value 921600 before decoding; a
        // null decode result makes compressWithRotation return code 10004.
        final int sampleSize = BitmapSizer.calculateSampleSize(inputFile.getAbsolutePath(), 921600);
        return BitmapLoader.decodeWithSampleSize(inputFile.getPath(), sampleSize);
    }
}
