// Stand-in for the Tencent LiteAV SDK (com.tencent.liteav.beauty): beauty filter settings.
package com.tencent.liteav.beauty;

/** Beauty filter settings of the local camera picture. */
public interface TXBeautyManager {

    void setBeautyStyle(int style);

    void setBeautyLevel(float level);

    void setWhitenessLevel(float level);
}
