/*
 * Keeps a playback position per offline video URL as OfflineVideoInfo records, held through a db
 * field set up once in the constructor. getSavedPosition and savePosition are package-private:
 * code in this package writes a position and later reads it back, with -1 meaning nothing is
 * stored.
 */
package com.calvonia.offlineplayer;

import com.calvonia.offlineplayer.model.OfflineVideoInfo;

import me.shetj.simxutils.b;
import me.shetj.simxutils.ex.DbException;

import com.util.log.LogUtil;

public class OfflineProgressStore {

    private final me.shetj.simxutils.a db;

    public OfflineProgressStore() {
        db = b.a("offlineVideoInfo", 1);
    }

    /**
     * 获取已经保存的进度
     *
     * @param url 存储对象
     * @return 播放位置. 如果为 -1 则没有存储
     */
    long getSavedPosition(final String url) {
        // A missing record and a DbException both end at the -1 return below, so callers cannot
        // tell them apart.
        try {
            OfflineVideoInfo offlineVideoInfo = db.b(OfflineVideoInfo.class)
                    .a("url", "=", url)
                    .f();
            if (offlineVideoInfo != null) {
                return offlineVideoInfo.getPosition();
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * 保存播放进度
     *
     * @param url      存储对象
     * @param position 播放位置
     */
    void savePosition(String url, long position) {
        try {
            OfflineVideoInfo offlineVideoInfo = db.b(OfflineVideoInfo.class)
                    .a("url", "=", url).f();
            // With no record for this url, a new one gets both url and position; an existing
            // record only has its position overwritten before being passed back to db.
            if (offlineVideoInfo == null) {
                offlineVideoInfo = new OfflineVideoInfo();
                offlineVideoInfo.setUrl(url);
                offlineVideoInfo.setPosition(position);
            } else {
                offlineVideoInfo.setPosition(position);
            }
            db.a(offlineVideoInfo);
        } catch (DbException e) {
            // The error is printed and logged but not rethrown, so a failed save is invisible to
            // the caller.
            e.printStackTrace();
            LogUtil.wtf("OfflineVideo","保存播放进度失败");
        }
    }
}
