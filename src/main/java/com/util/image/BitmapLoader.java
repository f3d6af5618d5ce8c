/*
 * Decodes an image file into a downsampled RGB_565 Bitmap sized against the screen.
 * loadBitmapScaled reads the file's bounds and picks one of three screen-based target sizes by
 * aspect ratio. It then asks BitmapSizer for a sample size, optionally raises that size to fit the
 * GL texture limit, and decodes, retrying any null result with a larger sample size.
 */
package com.util.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.util.display.ScreenUtil;

/**
 * 简介：加载Bitmap类,指定目标宽和高完全解码缩放加载<br/>
 * 
 */
public class BitmapLoader {

	/**
	 * 生成Bitmap
	 * @param pathName
	 *            图片文件名全称
	 * @return 生成的Bitmap
	 */
	public static Bitmap loadBitmap(String pathName){
		return loadBitmapScaled(pathName, true);
	}
	
	public static Bitmap loadBitmapScaled(String pathName, boolean scale) {
		final double SCRREN_RATIO = 1.414;
		final float IMAGE_RATIO = 5;
		
		int screenWidth = ScreenUtil.screenWidth;
		int screenHeigt = ScreenUtil.screenHeight;
		
		// 定义最有可能是目标大小的尺寸
		int [][] INSAMPLE_SIZES = new int[][] {
				{ screenWidth*2 , screenHeigt }, 
				{ screenWidth , screenHeigt*2 }, 
				{ (int) (screenWidth*SCRREN_RATIO) , (int) (screenHeigt*SCRREN_RATIO)} 
		};
		
		// 读取图片宽高，计算所需的缩放倍数
		int[] bounds = readImageBounds(pathName);
		
		// 根据宽高比取用样本尺寸最合适的项
		int [] targetSize = pickTargetSize(bounds, INSAMPLE_SIZES, IMAGE_RATIO);
		
		// 已知宽高，计算缩放倍数
		int width = bounds[0];
		int height = bounds[1];
		// Example with a 1080x1920 screen and a 4000x3000 image: neither ratio reaches 5, so the
		// target is 1527x2714. The width ratio rounds to 3 and the height ratio to 1, giving a
		// minimum of 1. The pixel cap 1527*2714*2, about 8.29M, is below 12M, so the loop raises
		// the sample size to 2.
		int sampleSize = BitmapSizer.calculateInSampleSize(width, height, targetSize[0], targetSize[1]);
		
		// 限制返回的bitmap在GL支持的纹理大小范围内，动态扩大InSampleSize值
		if (scale) {
			// fitToMaxTexture can both increase the sample size and round it up to a power of two.
			sampleSize = BitmapSizer.fitToMaxTexture(sampleSize, width, height);
		}
		
		Bitmap bitmap = decodeWithSampleSize(pathName, sampleSize);
		
		// 如果所选样本尺寸未能解码出合适的图像，再次增大sampleSize的值，使解码成功
		int runningTimes = 5;
		// Up to five more attempts are made, each with a sample size one larger; a bitmap still
		// null after that is returned to the caller.
		while(bitmap == null && runningTimes > 0) {
			sampleSize ++;
			bitmap = decodeWithSampleSize(pathName, sampleSize);
			runningTimes --;
		}
		
		return bitmap;
	}

	/**
	 * 生成Bitmap
	 * @param pathName 图片的文件路径名称
	 * @param sampleSize
	 *            缩放的倍数
	 * @return 生成的Bitmap
	 */
	public static Bitmap decodeWithSampleSize(String pathName, int sampleSize) {
		// 配置
		BitmapFactory.Options ops = new BitmapFactory.Options();
		// RGB_565 uses two bytes per pixel, half of ARGB_8888, and drops alpha.
		ops.inPreferredConfig = Bitmap.Config.RGB_565;
		ops.inSampleSize = sampleSize;
		Bitmap bitmap = null;
		try {
			bitmap = BitmapFactory.decodeFile(pathName, ops);
		} catch (OutOfMemoryError e) {
			try {
				// On out-of-memory the same options are retried once at the next sample size, and
				// a second failure returns null.
				ops.inSampleSize++;
				bitmap = BitmapFactory.decodeFile(pathName, ops);
			} catch (OutOfMemoryError e1) {
				e1.printStackTrace();
				return null;
			}
		}
		// retryDecode gives a null result one more decode with the same options.
		return retryDecode(bitmap, ops, pathName);
	}
	private static Bitmap retryDecode(Bitmap bitmap, BitmapFactory.Options ops,
									  String localPath) {
		// 在bitmap decode失败的情况下对内存进行回收
		if ((bitmap != ops.inBitmap) && (ops.inBitmap != null)) {
			ops.inBitmap.recycle();
			ops.inBitmap = null;
		}
		// 二次解码
		if (bitmap == null) {
			try {
				bitmap = BitmapFactory.decodeFile(localPath, ops);
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			}
		}
		return bitmap;
	}
	/**
	 * 仅读取图像的Bounds信息
	 * 
	 * @param pathName
	 * @return 返回保存了Bounds信息的int数组，位置0存储宽，位置1存储高
	 */
	public static int[] readImageBounds(String pathName) {
		BitmapFactory.Options ops = new BitmapFactory.Options();
		ops.inJustDecodeBounds = true;
		// With inJustDecodeBounds set, decodeFile returns no bitmap and only fills outWidth and
		// outHeight.
		BitmapFactory.decodeFile(pathName, ops);
		return new int[] { ops.outWidth, ops.outHeight };
	}

	/**
	 * 根据图片的长宽比选择合适的解码尺寸
	 * @param existSize
	 * 			图片的尺寸
	 * @param insampleSizes
	 * 			候选的尺寸
	 * @param imageRatio
	 * 			宽高比阈值
	 * @return
	 */
	private static int[] pickTargetSize(int[] existSize, int[][] insampleSizes, float imageRatio) {
		// A zero dimension gives a ratio of 0 instead of dividing by zero, which sends the choice
		// to the last candidate.
		float widthRatio = existSize[1] == 0 ? 0 : (float)existSize[0] / existSize[1];
		float heightRatio = existSize[0] == 0 ? 0 : (float)existSize[1] / existSize[0];
		
		// With the threshold of 5, a 6000x1000 image has a width ratio of 6 and takes the
		// double-width candidate, and a 1000x6000 image takes the double-height candidate.
		if(widthRatio >= imageRatio) {
			return insampleSizes[0];
		}
		else if(heightRatio >= imageRatio) {
			return insampleSizes[1];
		}
		else {
			return insampleSizes[2];
		}
	}
}
