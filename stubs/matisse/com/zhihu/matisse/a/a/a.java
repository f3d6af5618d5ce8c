// Stand-in for Matisse (com.zhihu.matisse): the obfuscated Glide image engine class, written from the app's callers.
package com.zhihu.matisse.a.a;

import com.zhihu.matisse.engine.ImageEngine;

/**
 * The Glide engine the app hands to every pick, called by its obfuscated name. It is a plain
 * holder: the system picker loads its own thumbnails, and the app's own Glide loads stay the
 * app's.
 */
public class a implements ImageEngine {
}
