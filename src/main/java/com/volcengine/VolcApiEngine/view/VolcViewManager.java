/*
 * Keeps a process-wide map from string ids to view objects in a static ConcurrentHashMap, so
 * threads can register, look up and remove entries without locking. A lookup that finds a
 * FrameLayout with at least one child returns that child instead of the container.
 */
package com.volcengine.VolcApiEngine.view;

import android.view.View;
import android.widget.FrameLayout;

import com.volcengine.VolcApiEngine.logger.VolcLogger;

import java.util.concurrent.ConcurrentHashMap;

public class VolcViewManager {
    private static final VolcLogger logger = VolcLogger.getInstance();
    private static final ConcurrentHashMap<String, Object> viewMap = new ConcurrentHashMap<>();

    public static void putViewById(String id, Object view) {
        // ConcurrentHashMap throws NullPointerException for a null id or view, and a repeated id
        // replaces the earlier entry.
        viewMap.put(id, view);
    }

    public static Object getViewById(String id) {
        Object view = viewMap.get(id);
        // A FrameLayout container resolves to its first child when present
        if (view instanceof FrameLayout) {
            // Only one level is unwrapped, and only index 0, so a nested container or other
            // children are returned as they stand.
            View child = ((FrameLayout) view).getChildAt(0);
            if (child != null) {
                view = child;
            }
        }
        return view;
    }

    public static void removeViewById(String id) {
        logger.debug("[VolcViewManager] Removing view with id: %s", id);
        viewMap.remove(id);
    }
}
