/*
 * Image helpers that rotate a decoded bitmap upright from the file's EXIF orientation, map EXIF
 * orientation codes to degrees, build a unique temp-image path, and decode a raw resource into an
 * RGB_565 bitmap or drawable.
 */
package com.util.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.support.media.ExifInterface;
import android.text.TextUtils;

import com.util.storage.DirTypes;
import com.util.storage.StorageUtil;
import com.util.string.PriceFormatter;

import java.io.IOException;
import java.io.InputStream;

/**
 * 简介：图片工具<br/>
 * 
 */
public class ImageUtil {
	
	/**
	 * 将图片转换为正向显示，并且旋转的角度需要按照图片本身的旋转属性，回正显示后其旋转角为0度
	 * @param imagePath 所需要进行处理的图片存储目录
	 * @param bitmap 图片的imagePath对应已解码的Bitmap
	 */
	public static Bitmap rotateByExif(String imagePath, Bitmap bitmap) {
		// Returns null, not the input, when the path is empty or the bitmap is missing.
		if (TextUtils.isEmpty(imagePath) || bitmap == null) {
			return  null;
		}
		
		try {
			ExifInterface exifInterface = new ExifInterface(imagePath);
			// Only the three rotation orientations map to a non-zero angle; mirrored orientations
			// give 0 and leave the bitmap unrotated.
			float rotation = exifOrientationToDegrees(exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, 
					ExifInterface.ORIENTATION_NORMAL));
			
			if (rotation != 0) {
				Matrix matrix = new Matrix();
				matrix.postRotate(rotation);
				Bitmap rlt = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
						matrix, false);
				if(rlt == null) {
					return bitmap;
				}
				// The input is recycled once the rotated copy exists, so the caller must use only
				// the returned bitmap afterwards.
				if(bitmap != null && !bitmap.isRecycled()) {
					bitmap.recycle();
				}

				return rlt;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// Reached when the angle is 0 or the EXIF data cannot be read, and returns the input
		// unchanged.
		return bitmap;
	}
	
	public static float getExifRotation(String imagePath) {
		float rotation = 0;
		
		try {
			ExifInterface exifInterface = new ExifInterface(imagePath);
			// Uses the same mapping as exifOrientationToDegrees; any other orientation or a read
			// failure gives 0.
			switch (exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, 
					ExifInterface.ORIENTATION_NORMAL)) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					rotation = 90;
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					rotation = 180;
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					rotation = 270;
					break;
				case ExifInterface.ORIENTATION_NORMAL:
				default:
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		return rotation;
	}

	public static float exifOrientationToDegrees(int exifOrientation) {
		if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
			return 90;
		} else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
			return 180;
		} else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
			return 270;
		}
		return 0;
	}
	
	public static String createTempImagePath(String format) {
		// The extension is taken from format as given, without a leading dot; for example, format
		// "jpg" gives temp_image_<unique>.jpg inside the TEMP directory.
		String tmpImageName = "temp_image_" + PriceFormatter.uniqueString() + "." + format;
		return StorageUtil.getFilePath(tmpImageName, DirTypes.TEMP);
	}
	
	public static BitmapDrawable loadDrawable(Context context, int resId){
		Bitmap b = decodeRawResource(context, resId);
		BitmapDrawable d = new BitmapDrawable(b);
		// Dithering smooths color banding when the RGB_565 bitmap is drawn.
		d.setDither(true);
		
		return d;
	}
	
	public static Bitmap decodeRawResource(Context context, int resId) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inPreferredConfig = Bitmap.Config.RGB_565;
		opts.inPurgeable = true;
		opts.inInputShareable = true;

		// The stream is closed in the finally block whether decoding returns or throws.
		InputStream is = context.getResources().openRawResource(resId);
		try {
			return BitmapFactory.decodeStream(is, null, opts);
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
