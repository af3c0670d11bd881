package com.norrebex.viewercontrol.util;

import com.hypixel.hytale.protocol.SoundCategory;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Storm sound punctuation: thunder, the lightning crack, and the wind howl.
 * Thunder + howl are rate-gated globally; the crack is per-player and ungated.
 */
public final class StormSound {

    /**
     * The gates are static, so they span every caller and every player list.
     */
    private static final long THUNDER_GAP_MS = 6_500L;
    private static final long HOWL_GAP_MS = 15_000L;

    /**
     * 0 means the sound has never played, so the first call passes the gate as long as the clock
     * reads more than the gap.
     */
    private static final AtomicLong LAST_THUNDER = new AtomicLong(0L);
    private static final AtomicLong LAST_HOWL = new AtomicLong(0L);

    private StormSound() {}

    /** Party-wide thunder, at most once per gap (compare-and-set: two concurrent
     *  triggers play at most once). Returns whether it played. */
    public static boolean thunder(List<PlayerRef> players) {
        return playGated(players, "SFX_Global_Weather_Thunder", LAST_THUNDER, THUNDER_GAP_MS);
    }

    /** Party-wide wind howl, same gate shape as thunder. */
    public static boolean windHowl(List<PlayerRef> players) {
        return playGated(players, "SFX_Wind_Howl", LAST_HOWL, HOWL_GAP_MS);
    }

    /** The crack: played to every given player, not gated. */
    public static void crack(List<PlayerRef> players) {
        for (PlayerRef player : players) {
            // A failure for one player is swallowed so the remaining players still hear the crack.
            try {
                VisualHelper.playSound(player, "SFX_Tale_Lightning_Crack",
                    SoundCategory.Ambient, 1f, 1f);
            } catch (Exception ignored) {}
        }
    }

    /** New session: clocks restart, the next storm sounds immediately. */
    public static void reset() {
        LAST_THUNDER.set(0L);
        LAST_HOWL.set(0L);
    }

    private static boolean playGated(List<PlayerRef> players, String id,
                                     AtomicLong last, long gapMs) {
        // An empty or null list returns before the gate, so it doesn't use up the slot.
        if (players == null || players.isEmpty()) return false;
        long now = System.currentTimeMillis();
        long prev = last.get();
        if (now - prev < gapMs) return false;
        // Of two callers reading the same prev, only one swaps in its time, and the other returns
        // false.
        if (!last.compareAndSet(prev, now)) return false; // lost the race: exactly-once
        // The slot is taken before playing, so it stays used and true is returned even if every
        // send throws.
        for (PlayerRef p : players) {
            try {
                VisualHelper.playSound(p, id, SoundCategory.Ambient, 1f, 1f);
            } catch (Exception ignored) {}
        }
        return true;
    }
}
