package com.norrebex.viewercontrol.util;

/**
 * Global lock after a weather track (at least 180 s).
 */
public final class WeatherLock {
    private static volatile long lockedUntil = 0L;
    private WeatherLock() {}

    public static long remainingSeconds() {
        // Rounds up, so 1 ms left reports 1 s. A passed deadline goes negative and clamps to 0.
        long left = (lockedUntil - System.currentTimeMillis() + 999) / 1000;
        return Math.max(0, left);
    }

    public static boolean isLocked() {
        return remainingSeconds() > 0;
    }

    public static final int WEATHER_LOCK_SECONDS = 180;

    public static void lockFor(int seconds) {
        // Clamp to the minimum and only let a later deadline win, so an
        // overlapping shorter lock never shortens an active one.
        final long until = System.currentTimeMillis() + Math.max(WEATHER_LOCK_SECONDS, seconds) * 1000L;
        if (until > lockedUntil) {
            lockedUntil = until;
            System.out.println("[ViewerControlledPlay] weather locked for " + Math.max(WEATHER_LOCK_SECONDS, seconds) + "s");
        }
    }

    public static void lock() {
        // Sets the default lock unconditionally, replacing any current deadline.
        lockedUntil = System.currentTimeMillis() + WEATHER_LOCK_SECONDS * 1000L;
        System.out.println("[ViewerControlledPlay] weather locked for " + WEATHER_LOCK_SECONDS + "s");
    }

    public static void clear() {
        // 0 is always in the past, so the lock is off at once.
        lockedUntil = 0L;
    }
}
