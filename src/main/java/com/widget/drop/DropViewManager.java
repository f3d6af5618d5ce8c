package com.widget.drop;

import java.util.HashSet;
import java.util.Set;

/**
 * Remembers the unread badges the user has dragged away ("dropped"), by key, so they stay hidden
 * while the session lasts; logging out forgets them (clear).
 */
public class DropViewManager {

    private static DropViewManager instance;

    private final Set<String> dropped = new HashSet<>();

    private DropViewManager() {
    }

    public static synchronized DropViewManager getInstance() {
        if (instance == null) {
            instance = new DropViewManager();
        }
        return instance;
    }

    public synchronized void drop(String key) {
        dropped.add(key);
    }

    public synchronized boolean isDropped(String key) {
        return dropped.contains(key);
    }

    public synchronized void clear() {
        dropped.clear();
    }
}
