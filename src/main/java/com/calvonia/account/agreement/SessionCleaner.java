/*
 * Ends the local session by clearing the app cache, the drop view manager and all local database
 * tables, in that order.
 */
package com.calvonia.account.agreement;

import com.calvonia.AppCache;
import com.calvonia.database.LocalDataManager;
import com.widget.drop.DropViewManager;

/**
 * 会话清除器
 */
public class SessionCleaner {
    public static void clear() {
        AppCache.clearAll();
        DropViewManager.getInstance().clear();
        LocalDataManager.getInstance().clearAllTables();
    }
}
