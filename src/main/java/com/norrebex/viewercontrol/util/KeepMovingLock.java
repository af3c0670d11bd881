package com.norrebex.viewercontrol.util;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Tracks which players are under the "keep moving" lock and until when.
 *
 * One timestamp per player: active iff now < expiry.
 */
public final class KeepMovingLock {

    public static final int EFFECT_SECONDS = 90;
    public static final int POST_EFFECT_LOCK_SECONDS = 30;

    private static final Map<UUID, Long> active = new ConcurrentHashMap<>();

    private KeepMovingLock() {}

    public static void activate(UUID player, int seconds) {
        // 1000L keeps the multiplication in long. A new call replaces any earlier expiry, even a
        // later one.
        active.put(player, System.currentTimeMillis() + seconds * 1000L);
    }

    /** Seconds remaining, or 0 when not locked (and evict the stale entry). */
    public static long remainingSeconds(UUID player) {
        Long until = active.get(player);
        if (until == null) return 0;
        long left = until - System.currentTimeMillis();
        // Expired entries are evicted only here or by clear.
        if (left <= 0) {
            // Only this expired entry: a lock activated meanwhile stays.
            active.remove(player, until);
            return 0;
        }
        // For example, 1001 ms left reads 2 s and 1 ms left reads 1 s.
        return (left + 999) / 1000;   // round up so a 0.2s overshoot still reads 1s
    }

    public static boolean isActive(UUID player) {
        return remainingSeconds(player) > 0;
    }

    public static void clear(UUID player) {
        active.remove(player);
    }
}
