/*
 * Keeps one shared ProhibitionTracker per group id in a lazily created single instance. Each
 * tracker is created on its group's first lookup, tagged with that group id, and reused after
 * that; clear() drops them all, so later lookups start with fresh trackers.
 */
package chat2;

import java.util.HashMap;

/**
 * 用于对禁言检查器的缓存管理。
 *
 */
public class GroupTrackerCache {
    private static GroupTrackerCache instance = null;

    private HashMap trackers = new HashMap();

    public static GroupTrackerCache getInstance() {
        if (instance == null) {
            instance = new GroupTrackerCache();
        }
        return instance;
    }

    public void clear() {
        trackers.clear();
    }

    public ProhibitionTracker getTracker(String groupId) {
        ProhibitionTracker prohibitionChecker = (ProhibitionTracker) trackers.get(groupId);
        if (prohibitionChecker == null) {
            prohibitionChecker = new ProhibitionTracker("群" + groupId);
            trackers.put(groupId, prohibitionChecker);
        }
        return prohibitionChecker;
    }
}
