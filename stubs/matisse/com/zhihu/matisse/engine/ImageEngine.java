// Stand-in for Matisse (com.zhihu.matisse): the image engine type, written from the app's callers.
package com.zhihu.matisse.engine;

/**
 * The thumbnail loader a picker screen would use. The system picker draws its own thumbnails, so
 * the type only marks what the app hands over.
 */
public interface ImageEngine {
}
