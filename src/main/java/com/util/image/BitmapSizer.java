package com.util.image;

import android.opengl.GLES10;

/**
 * 简介：Bitmap 缩放大小计算处理类<br/>
 * 
 */
public class BitmapSizer {

	/**
	 * Cached after the first non-zero query. A value of 0 causes a query on every call.
	 */
	private static int maxTextureSize;

	/**
	 * 指定图片文件路径计算图片像素数需要缩小的倍数
	 * @param fileName
	 * @param pixels
	 * @return
	 */
	public static int calculateSampleSize(String fileName, int pixels) {
		int[] bounds = BitmapLoader.readImageBounds(fileName);
		return calculateSampleSize(bounds[0], bounds[1], pixels);
	}

	/**
	 * 图片尺寸缩小，源图的像素数除以目标的像素数，将开根号后取整做其需要压缩的倍数
	 * @param width
	 *            源图的像素宽
	 * @param height
	 *            源图的像素高
	 * @param pixels
	 *            目标的像素数
	 * @return
	 */
	public static int calculateSampleSize(int width, int height, int pixels) {
		int rlt = 1;
		if (width > 0 && height > 0) {
			// The result is truncated. For example, 4000x3000 toward 1,000,000 pixels gives
			// sqrt(12) = 3.46, so 3.
			rlt = (int) Math.sqrt((float) (width * height) / pixels);
			if (rlt < 1) {
				rlt = 1;
			}
		}

		return rlt;
	}
	
	/**
	 * calculate the suitable sample size of a Bitmap.
	 * 
	 * @param orignalWidth
	 * 			The width of the bitmap.
	 * @param orignalHeight
	 * 			The height of the bitmap.
	 * @param limitingWidth
	 * 			The width of the bitmap you want to show.
	 * @param limitingHeight
	 * 			The height of the bitmap you want to show.
	 * @return
	 */
	public static int calculateInSampleSize(int orignalWidth,
			int orignalHeight, int limitingWidth, int limitingHeight) {
		int rlt = 1;

		if (orignalWidth <= 0 || orignalHeight <= 0) {
			return 1;
		}
		
		if(limitingWidth <= 0 && limitingHeight <= 0) {
			return 1;
		}

		// A missing limit is derived from the aspect ratio. For example, 4000x3000 with width 1000
		// gives height 750.
		if (limitingWidth <= 0) {
			limitingWidth = (int) (0.5f
					+ (float) (orignalWidth
					* limitingHeight) / orignalHeight);
		}

		if (limitingHeight <= 0) {
			limitingHeight = (int) (0.5f
					+ (float) (orignalHeight
					* limitingWidth) / orignalWidth);
		}
		
		if (orignalHeight > limitingHeight
				|| orignalWidth > limitingWidth) {
			// For 4000x3000 with limits 1080x1920, rounding gives a height ratio of 2 and a width
			// ratio of 4, and the minimum, 2, is used.
			final int heightRatio = Math.round((float) orignalHeight
					/ (float) limitingHeight);
			final int widthRatio = Math.round((float) orignalWidth
					/ (float) limitingWidth);
			rlt = Math.min(heightRatio, widthRatio);

			if(rlt == 0) {
				rlt = 1;
			}
			
			final float totalPixels = orignalWidth * orignalHeight;

			final float totalReqPixelsCap = limitingWidth * limitingHeight * 2;

			// Grows until the decoded area is at most twice the target area. In the example above,
			// 12M/4 = 3M is within the 4,147,200 cap, so 2 stays.
			while (totalPixels / (rlt * rlt) > totalReqPixelsCap) {
				rlt++;
			}
		}

		return rlt;
	}

	/**
	 * 根据系统支持的最大纹理尺寸增大缩放倍数，并上取整为2的指数
	 * @see BitmapSizer#calculateSampleSize(int, int, int)
	 */
	public static final int fitToMaxTexture(int sampleSize, int width, int height) {
		int maxTextureSize = getMaxTextureSize();
		// If the texture size query gave 0, for example with no current GL context, sampleSize is
		// returned unchanged.
		if (maxTextureSize > 0 && (height > sampleSize || width > sampleSize)) {
			while (true) {
				if (height / (float) sampleSize > maxTextureSize
						|| width / (float) sampleSize > maxTextureSize)
					sampleSize++;
				else
					break;
			}

			// For example, 3 becomes 4, while 4 stays 4.
			sampleSize = roundUpToPowerOfTwo(sampleSize);
		}
		return sampleSize;
	}
	/**
	 * 获取系统支持的最大纹理大小
	 * @return
	 */
	public static final int getMaxTextureSize() {
		if (maxTextureSize > 0) {
			return maxTextureSize;
		}

		int[] maxSize = new int[1];
		GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, maxSize, 0);
		maxTextureSize = maxSize[0];
		return maxTextureSize;
	}
	
	/**
	 * 将指定值上取整成2的指数
	 */
	private static final int roundUpToPowerOfTwo(int number) {
		// (n-1)&n is zero for powers of two. For 5, three shifts give 8.
		if ((number - 1 & number) == 0) return number;
		int pow = 0;
		while (number > 0) {
			number >>= 1;
			pow++;
		}
		return 1 << pow;
	}
}
