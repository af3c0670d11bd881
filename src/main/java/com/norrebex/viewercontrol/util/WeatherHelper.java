package com.norrebex.viewercontrol.util;

import com.hypixel.hytale.builtin.weather.resources.WeatherResource;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.asset.type.weather.config.Weather;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Forces a world's weather by string id, validating it against the weather
 * asset map first. Each successful force gets a fresh owner token, so a
 * scheduled clear only removes the sky it set itself.
 */
public final class WeatherHelper {

    // Id of the weather this helper last forced (null when none).
    private static volatile String currentForced = null;

    private WeatherHelper() {}

    /**
     * Forces the weather and, when {@code seconds > 0}, schedules a token-gated
     * clear {@code seconds + 15} seconds later, so it never clears a newer
     * owner's sky. With {@code seconds <= 0} the force is left until something
     * else clears it.
     * @return false if the weather id did not resolve / the force failed.
     */
    public static boolean forceTemporaryRaw(Store<EntityStore> store, World world, String weatherId, int seconds) {
        boolean ok = force(store, weatherId);
        if (ok && seconds > 0) {
            // Self-expire, gated on the force token: a stale timer cannot
            // clear a newer owner's sky.
            long token = currentToken;
            try {
                // Worked: seconds = 180 clears at 195 s, and only if no later force has replaced
                // the token. A failure to schedule is ignored and the sky stays until something
                // clears it.
                world.scheduleAfter(() -> {
                    try {
                        clearIfOwner(store, token);
                    } catch (Throwable ignored) {}
                }, seconds + 15L, TimeUnit.SECONDS);
            } catch (Throwable ignored) {}
        }
        // Bump the generation so an in-flight forceTemporary revert can't clear
        // this force early.
        if (ok) GENERATION.incrementAndGet();
        return ok;
    }

    private static volatile long currentToken = 0L; // token of the current force
    /**
     * Incremented before use, so the first token is 1 and a live token is never 0.
     */
    private static final AtomicLong FORCE_SEQ = new AtomicLong();

    /**
     * Generation counter for the shared weather resource. Every successful
     * forced weather bumps it; a scheduled revert only runs if it still holds
     * the newest generation.
     */
    private static final AtomicLong GENERATION = new AtomicLong(0L);

    /** Token of the sky this helper last forced (0 = none). */
    public static long currentToken() {
        return currentToken;
    }

    /**
     * Releases ownership of a token's sky without touching the weather resource.
     */
    public static void forgetOwner(long token) {
        // Token 0 never matches, so forgetting "none" changes nothing.
        if (token != 0L && token == currentToken) {
            currentToken = 0L;
            currentForced = null;
        }
    }

    /** Clears the weather only while {@code token} still owns the current force,
     * so an older expiring effect can never wipe a newer cast's sky. */
    public static void clearIfOwner(Store<EntityStore> store, long token) {
        if (token == 0L || token != currentToken) {
            System.out.println("[ViewerControlledPlay] weather: not clearing (a newer cast owns the sky)");
            return;
        }
        // Delegate so token ownership is also cleared.
        clear(store);
    }

    public static void clearIfCurrent(Store<EntityStore> store, String weatherId) {
        // Compared by id, not by token: a later force of the same id would still be cleared.
        if (weatherId == null || !weatherId.equals(currentForced)) {
            System.out.println("[ViewerControlledPlay] weather: not clearing " + weatherId + " (another sky is active)");
            return;
        }
        clear(store);
        currentForced = null;
    }

    /**
     * Clears unconditionally and drops token ownership, so every pending clearIfOwner becomes a
     * no-op.
     */
    public static void clear(Store<EntityStore> store) {
        try {
            if (store == null) return;
            WeatherResource w =
                    store.getResource(WeatherResource.getResourceType());
            if (w != null) w.setForcedWeather(null);
            currentForced = null;
            currentToken = 0L;
            System.out.println("[ViewerControlledPlay] weather cleared (natural)");
        } catch (Exception e) {
            System.out.println("[ViewerControlledPlay] weather clear failed: " + e);
        }
    }

    /** Shared validate+force core. Returns whether the sky really changed, so
     * callers never schedule a revert for a weather id that doesn't exist. */
    private static boolean force(Store<EntityStore> store, String weatherId) {
        WeatherResource weather = store.getResource(WeatherResource.getResourceType());
        if (weather == null) {
            return false;
        }

        // A null id skips validation, clears the sky and still takes a new token.
        if (weatherId != null) {
            final int idx = Weather.getAssetMap().getIndex(weatherId);
            // Fail loud on an unknown asset id instead of silently changing nothing.
            if (idx == Integer.MIN_VALUE) {
                System.err.println("[ViewerControlledPlay] weather asset '" + weatherId + "' not found - skipping (no silent no-op)");
                return false; // not found → leave weather untouched
            }
        }

        weather.setForcedWeather(weatherId); // pass the id; null clears
        currentForced = weatherId; // remember what was forced (null on a clear)
        // A fresh token per force, so each expiry gate sees its own token.
        currentToken = FORCE_SEQ.incrementAndGet();
        return true;
    }

    /**
     * Forces a weather override now, then reverts to "no forced weather" after
     * {@code durationSeconds}, unless a newer weather has bumped the generation
     * in the meantime. A failed force returns false and schedules nothing.
     */
    public static boolean forceTemporary(Store<EntityStore> store, World world, String weatherId, int durationSeconds) {
        // Force first; only a proven success schedules a revert.
        if (!force(store, weatherId)) {
            return false;
        }
        final long myGen = GENERATION.incrementAndGet(); // bump generation only on a real force
        // The revert checks only GENERATION, not the token. forceTemporaryRaw bumps it too, so any
        // later successful force cancels this revert.
        world.scheduleAfter(() -> {
            // A newer weather bumped the generation since: it owns the sky now.
            if (GENERATION.get() != myGen) {
                System.out.println("[ViewerControlledPlay] weather revert skipped (newer weather active)");
                return;
            }
            try {
                WeatherResource fw = store.getResource(WeatherResource.getResourceType());
                if (fw != null) {
                    fw.setForcedWeather(null); // natural weather
                }
                currentForced = null;
                currentToken = 0L;
                System.out.println("[ViewerControlledPlay] weather reverted from " + weatherId);
            } catch (Exception e) {
                System.out.println("[ViewerControlledPlay] weather revert failed: " + e);
            }
        }, durationSeconds, TimeUnit.SECONDS);

        System.out.println("[ViewerControlledPlay] weather -> " + weatherId + " for " + durationSeconds + "s");
        return true;
    }
}
