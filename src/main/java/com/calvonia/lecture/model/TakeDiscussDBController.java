/*
 * Limits how often something tied to a lecture is shown, keeping a count per lecture id and
 * current account id through dbManager. canShow compares the stored count with MAX_SHOW_COUNT.
 * show adds one to the stored count and saves it.
 */
package com.calvonia.lecture.model;

import com.calvonia.AppCache;

import me.shetj.simxutils.a;
import me.shetj.simxutils.b;
import me.shetj.simxutils.ex.DbException;

public class TakeDiscussDBController {

    private final a dbManager;

    public TakeDiscussDBController() {
        dbManager = b.a("takeDiscussCount", 1);
    }

    public final int MAX_SHOW_COUNT = 1;

    /**
     * With MAX_SHOW_COUNT at 1, a count of 0 allows showing; after one call to show the count is 1
     * and canShow returns false.
     */
    public boolean canShow(int lectureId) {
        return getCount(lectureId) < MAX_SHOW_COUNT;
    }

    public void show(int lectureId) {
        saveCount(lectureId, getCount(lectureId) + 1);
    }

    /**
     * Returns 0 both when no row matches and when a DbException is caught, so a read error makes
     * canShow return true.
     */
    private int getCount(int lectureId) {
        try {
            TakeDiscussCount count = dbManager.b(TakeDiscussCount.class)
                    .a("lecture_id", "=", lectureId)
                    .b("account", "=", AppCache.getAccount().id).f();
            return count != null ? count.getCount() : 0;
        } catch (DbException e) {
            e.printStackTrace();
        }
        return 0;
    }

    private void saveCount(int lectureId, int count) {
        try {
            TakeDiscussCount takeDiscussCount = dbManager.b(TakeDiscussCount.class)
                    .a("lecture_id", "=", lectureId)
                    .b("account", "=", AppCache.getAccount().id).f();
            // When no row exists yet, a new one is filled with the account id, lecture id and
            // count; otherwise only the count changes.
            if (takeDiscussCount == null) {
                takeDiscussCount = new TakeDiscussCount();
                takeDiscussCount.setAccountId(AppCache.getAccount().id);
                takeDiscussCount.setLectureId(lectureId);
                takeDiscussCount.setCount(count);
            } else {
                takeDiscussCount.setCount(count);
            }
            dbManager.a(takeDiscussCount);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }
}
