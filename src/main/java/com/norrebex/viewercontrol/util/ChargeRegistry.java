package com.norrebex.viewercontrol.util;

import com.norrebex.viewercontrol.twitch.ChatPoints;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Tracks pending modifier charges so they can be claimed, refunded or cleared.
 *
 * Keyed by "playerUuid|key" so one player's charges never leak to another.
 */
public final class ChargeRegistry {

    /**
     * Read on every expiry check, so changing it at runtime reclassifies charges already queued.
     * The default is 300,000 ms.
     */
    public static volatile long TTL_MS = 5L * 60 * 1000;

    public enum Kind { TP, SP, BITS }

    /** Result of {@link #refundResult} - which viewer was refunded and whether it stuck. */
    public record RefundResult(String viewer, boolean credited) {}

    public record Charge(String viewer, String key, int amount, Kind kind, long atMs) {}

    /**
     * Each deque is guarded by its own monitor. The lock order is always the queue first, then
     * this registry through the synchronized helpers; never take a queue lock while holding the
     * registry lock.
     */
    private final Map<String, Deque<Charge>> pending = new ConcurrentHashMap<>();
    // Charges recorded with priority. Identity-based, since two charges can otherwise
    // be field-equal and must stay distinct.
    private final Set<Charge> priority = Collections.newSetFromMap(new IdentityHashMap<Charge, Boolean>());
    // Charges handed out by claim() or reserved by a sweep, but not yet removed from
    // their queue. Identity-keyed for the same reason as priority; both sets are only
    // touched through the synchronized helpers below.
    private final Set<Charge> claimed = Collections.newSetFromMap(new IdentityHashMap<Charge, Boolean>());

    /**
     * Strictly greater, so a charge exactly TTL_MS old still counts as live.
     */
    private static boolean isExpired(Charge c, long now) { return now - c.atMs() > TTL_MS; }

    private synchronized boolean isClaimed(Charge c) { return claimed.contains(c); }
    private synchronized boolean isPriority(Charge c) { return priority.contains(c); }
    private synchronized void markClaimed(Charge c) { claimed.add(c); }
    private synchronized void unmarkClaimed(Charge c) { claimed.remove(c); }

    private synchronized void addPriority(Charge c) { priority.add(c); }
    private synchronized void removePriority(Charge c) { priority.remove(c); }

    private static String slot(UUID playerId, String key) {
        // A UUID's text form never contains '|', so the first bar always splits player from key,
        // even when the key itself contains '|'.
        return playerId + "|" + key;
    }

    /** Record a charge just before delivering it to the game. */
    public Charge record(UUID playerId, String viewer, String key, int amount, Kind kind) {
        return record(playerId, viewer, key, amount, kind, false);
    }

    /**
     * Record a charge and, optionally, mark it as a priority charge. A priority charge
     * can be claimed without naming a viewer; see {@link #claim(UUID, String, String)}.
     */
    public Charge record(UUID playerId, String viewer, String key, int amount, Kind kind, boolean takesPriority) {
        // Missing player, viewer or key records nothing and returns null.
        if (playerId == null || viewer == null || key == null) return null;
        Charge c = new Charge(viewer, key, amount, kind, System.currentTimeMillis());
        // The slot's deque is created on first use and is removed again once it empties. A refund
        // or clear can empty and drop it between the lookup and the lock, so the charge is added
        // only to the deque still mapped to the slot (every removal holds that deque's lock).
        String s = slot(playerId, key);
        for (boolean added = false; !added; ) {
            Deque<Charge> q = pending.computeIfAbsent(s, k -> new ArrayDeque<>());
            synchronized (q) { if (pending.get(s) == q) { q.addLast(c); added = true; } }
        }
        if (takesPriority) addPriority(c);
        return c;
    }

    /**
     * Peek the oldest unclaimed, unexpired charge for (player, key) without removing it.
     */
    public Charge pendingFor(UUID playerId, String key) {
        if (playerId == null || key == null) return null;
        Deque<Charge> q = pending.get(slot(playerId, key));
        if (q == null) return null;
        synchronized (q) {
            long now = System.currentTimeMillis();
            // Skip claimed and expired charges; they stay queued for the sweep to refund.
            for (Charge c : q) {
                if (isClaimed(c)) continue;
                // Same test as isExpired.
                if (now - c.atMs() > TTL_MS) continue;
                return c;
            }
            // Genuinely empty -> drop the slot. A queue holding only claimed or expired
            // charges is left intact for collectUnclaimed() to sweep and refund.
            if (q.isEmpty()) pending.remove(slot(playerId, key));
            return null;
        }
    }

    /** Same as {@link #claim(UUID, String, String)} with no expected viewer. */
    public Charge claim(UUID playerId, String key) {
        // With no viewer named, only priority charges can be claimed.
        return claim(playerId, key, null);
    }

    /**
     * Mark the next claimable charge for (player, key) as claimed, without removing it.
     * With no {@code expectedViewer} only priority charges are claimable; otherwise only
     * that viewer's own charges are. Unexpired charges are preferred over expired ones.
     */
    public Charge claim(UUID playerId, String key, String expectedViewer) {
        if (playerId == null || key == null) return null;
        String s = slot(playerId, key);
        Deque<Charge> q = pending.get(s);
        if (q == null) return null;
        synchronized (q) {
            long now = System.currentTimeMillis();
            if (q.isEmpty()) { pending.remove(s); return null; }

            // Prefer a non-expired charge over a stale one.
            Charge c = firstClaimable(q, expectedViewer, now, false);
            boolean stale = false;
            if (c == null) {
                // Nothing in-lifetime - fall back to an expired charge, and say so.
                c = firstClaimable(q, expectedViewer, now, true);
                stale = c != null;
            }
            if (c == null) return null;   // only claimed / other viewers' charges remain -> no-op
            // Claiming does not dequeue. The caller must later refund or clear this exact charge,
            // or the sweep takes it back once it is twice TTL_MS old.
            markClaimed(c);
            if (stale) {
                System.out.println("[ViewerControlledPlay] claim: expired charge released to the body ("
                    + (now - c.atMs()) / 1000 + "s old) " + c.viewer() + " / " + key);
            }
            return c;
        }
    }

    private Charge firstClaimable(Deque<Charge> q, String expectedViewer, long now, boolean expiredOnly) {
        for (Charge cand : q) {
            if (isClaimed(cand)) continue;            // already spent
            // A false expiredOnly keeps only live charges and a true one only expired charges;
            // both passes walk in queue order, oldest first.
            if (isExpired(cand, now) != expiredOnly) continue;
            // A priority charge goes to anyone when no viewer is expected, else only
            // to its own viewer.
            if (isPriority(cand)) {
                // Viewer names match case-insensitively.
                if (expectedViewer != null && !expectedViewer.equalsIgnoreCase(cand.viewer())) continue;
                return cand;
            }
            // A common charge needs its own viewer to be named.
            if (expectedViewer == null || !expectedViewer.equalsIgnoreCase(cand.viewer())) continue;
            return cand;
        }
        return null;
    }

    /**
     * Refund the oldest charge of (player, key) and drop it.
     * Returns the refunded viewer's name, or null if there was nothing to refund.
     */
    public String refund(UUID playerId, String key, String why, ChatPoints points) {
        return refund(playerId, key, null, why, points);
    }

    /** A charge selected for refund, with the slot it came from. */
    public record Sweepable(UUID playerId, String key, Charge charge) {}

    /**
     * Reserve up to one charge per (player, key) for refunding: an unclaimed charge at
     * least {@code olderThanMs} old, or a claimed one older than twice the TTL.
     * Reserved charges are marked claimed so other paths leave them alone.
     */
    public List<Sweepable> collectUnclaimed(long olderThanMs) {
        List<Sweepable> out = new ArrayList<>();
        long now = System.currentTimeMillis();
        // Iterates over a copy of the entries, so slots added or removed meanwhile do not disturb
        // the loop.
        for (Map.Entry<String, Deque<Charge>> e : new ArrayList<>(pending.entrySet())) {
            String s = e.getKey();
            int bar = s.indexOf('|');
            // Skips slot names with no bar or with an empty player part.
            if (bar <= 0) continue;
            UUID playerId;
            // A slot whose player part is not a UUID is skipped, not removed.
            try { playerId = UUID.fromString(s.substring(0, bar)); } catch (Throwable t) { continue; }
            String key = s.substring(bar + 1);
            synchronized (e.getValue()) {
                for (Charge c : e.getValue()) {
                    long age = now - c.atMs();
                    // A claimed charge that was never refunded or cleared is taken back once it
                    // reaches twice TTL_MS: 600,000 ms with the default.
                    boolean abandoned = isClaimed(c) && age >= TTL_MS * 2;
                    if (isClaimed(c) && !abandoned) continue;
                    if (abandoned || age >= olderThanMs) {
                        markClaimed(c);   // bar other paths; refundResult unmarks
                        out.add(new Sweepable(playerId, key, c));
                        // Only the first qualifying charge per slot is taken; the rest wait for
                        // later sweeps.
                        break;            // one per slot
                    }
                }
            }
        }
        return out;
    }

    /**
     * Refund every charge returned by {@link #collectUnclaimed}. Returns how many
     * charges were refunded.
     */
    public int sweepUnclaimed(long olderThanMs, ChatPoints points, String why) {
        int refunded = 0;
        for (Sweepable s : collectUnclaimed(olderThanMs)) {
            try {
                // Passes the reserved charge itself, so the exact object is removed rather than
                // the oldest charge in the slot.
                if (refund(s.playerId(), s.key(), s.charge(), why, points) != null) refunded++;
            } catch (Throwable t) {
                System.out.println("[ViewerControlledPlay] sweep refund failed: " + t);
            }
        }
        return refunded;
    }

    /**
     * Remove one charge from its queue and pay it back: TP and SP are credited to the
     * viewer, a bits award has its SP clawed back. Returns the viewer and whether the
     * refund went through, or null if there was no such charge.
     */
    public RefundResult refundResult(UUID playerId, String key, Charge expected, String why, ChatPoints points) {
        // With no slot given, every queue is searched for the charge.
        if (playerId == null || key == null) {
            // Without a slot, locate it from the charge object itself.
            if (expected == null) return null;
            for (String s : pending.keySet()) {
                Deque<Charge> q = pending.get(s);
                if (q == null) continue;
                boolean present;
                synchronized (q) { present = q.contains(expected); }
                if (present) {
                    String[] parts = s.split("\\|", 2);
                    // The key keeps any further '|' because the split stops at two parts.
                    if (parts.length == 2) return refundResult(UUID.fromString(parts[0]), parts[1], expected, why, points);
                }
            }
            return null;
        }
        String s = slot(playerId, key);
        Deque<Charge> q = pending.get(s);
        if (q == null) return null;
        Charge c;
        synchronized (q) {
            // Remove the EXPECTED charge (by identity), else the oldest.
            if (expected != null) {
                c = null;
                for (Iterator<Charge> it = q.iterator(); it.hasNext(); ) {
                    Charge cand = it.next();
                    if (cand == expected) { c = cand; it.remove(); break; }
                }
            } else {
                // A null expected takes the oldest charge, whatever its claim state, priority or
                // viewer.
                c = q.pollFirst();
            }
            // The emptied slot is dropped while its lock is still held.
            if (q.isEmpty()) pending.remove(s);
        }
        // Both marks are cleared after the queue lock is released; the charge is already out of
        // the queue.
        if (c != null) { unmarkClaimed(c); removePriority(c); }
        if (c == null) return null;
        if (System.currentTimeMillis() - c.atMs() > TTL_MS) {
            System.out.println("[ViewerControlledPlay] paying a stale refund for " + c.viewer()
                    + " (" + (System.currentTimeMillis() - c.atMs()) / 1000 + "s old)");
        }
        // A bits award granted SP, so refunding it takes back whatever SP is still there.
        boolean credited = true;
        // With no points, the charge is still removed and reported as credited.
        if (points != null) {
            switch (c.kind()) {
                case TP -> credited = points.refundTp(c.viewer(), c.amount());
                case SP -> credited = points.addSp(c.viewer(), c.amount(), true);
                case BITS -> {
                    // Takes at most the amount. For a 50 SP award with 20 SP left, 20 is taken and
                    // credited is true; with 0 left it is false.
                    int taken = points.spendSpUpTo(c.viewer(), c.amount());
                    if (taken < c.amount()) {
                        System.out.println("[ViewerControlledPlay] clawed back " + taken + " of " + c.amount()
                                + " SP from " + c.viewer() + " (the rest was already spent)");
                        credited = taken > 0;
                    }
                }
            }
        }
        String unit = c.kind() == Kind.BITS ? "SP (bits award)" : c.kind().name();
        if (credited) {
            System.out.println("[ViewerControlledPlay] refunded " + c.amount() + " " + unit
                    + " to " + c.viewer() + " (" + why + ")");
        } else {
            System.out.println("[ViewerControlledPlay] could NOT refund " + c.amount() + " " + unit
                    + " to " + c.viewer() + " (" + why + ")");
        }
        return new RefundResult(c.viewer(), credited);
    }

    /** Viewer-only view of {@link #refundResult} for callers that don't split the two. */
    public String refund(UUID playerId, String key, Charge expected, String why, ChatPoints points) {
        RefundResult r = refundResult(playerId, key, expected, why, points);
        return r == null ? null : r.viewer();
    }

    /**
     * Drop {@code expected} if it is still queued, without refunding it. A no-op if
     * the charge is already gone.
     */
    public void clear(UUID playerId, String key, Charge expected) {
        if (playerId == null || key == null || expected == null) return;
        String s = slot(playerId, key);
        Deque<Charge> q = pending.get(s);
        if (q == null) return;
        synchronized (q) {
            // Matches by identity, the same as refundResult.
            q.removeIf(c -> c == expected);
            unmarkClaimed(expected);
            removePriority(expected);
            if (q.isEmpty()) pending.remove(s);
        }
    }

    /**
     * Drops the oldest charge of the slot without refunding it, whatever its viewer or claim
     * state.
     */
    public void clear(UUID playerId, String key) {
        if (playerId == null || key == null) return;
        String s = slot(playerId, key);
        Deque<Charge> q = pending.get(s);
        if (q == null) return;
        synchronized (q) {
            Charge c = q.pollFirst();
            if (c != null) { unmarkClaimed(c); removePriority(c); }
            if (q.isEmpty()) pending.remove(s);
        }
    }

    /** Number of pending charges across all slots. */
    public int size() {
        int n = 0;
        for (Deque<Charge> q : pending.values()) n += q.size();
        return n;
    }
}
