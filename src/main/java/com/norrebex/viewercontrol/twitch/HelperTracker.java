package com.norrebex.viewercontrol.twitch;

import com.norrebex.viewercontrol.ViewerControl;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * "Best Helper" — rewards the viewer with the most helpful actions over a period with Special Points
 * and a congratulatory chat line. Also pays Special Points for gifted subs and own subs.
 *
 * Lifecycle, keyed to the stream going live:
 *   - A background check every 60 s asks Twitch whether the channel is live.
 *   - Only while live are actions recorded and periods closed.
 *   - On each live/offline transition the counts reset; going live starts a fresh period.
 *   - Every PERIOD_SECONDS the top helper of that period wins.
 */
public class HelperTracker {

    /** Length of one Best Helper period in seconds. */
    public static final long PERIOD_SECONDS = 600;
    /** SP per helpful action, paid to the period winner. */
    public static int SP_PER_HELP = 100;
    /** SP per gifted sub. */
    public static int SP_PER_GIFT = 400;
    /** Gifts in one event at or above this count are paid at SP_PER_GIFT_BONUS per sub. */
    public static final int GIFT_BONUS_COUNT = 10;
    /**
     * The bonus applies to every sub in the event: 10 gifts pay 10 × 800 = 8000, while 9 pay 9 ×
     * 400 = 3600.
     */
    public static int SP_PER_GIFT_BONUS = 800;
    /** SP for a viewer subscribing for themself. */
    public static int SP_PER_OWN_SUB = 400;

    private final ViewerControl plugin;
    /**
     * A plain HashMap; every access to it is inside a synchronized method.
     */
    private final Map<String, Integer> counts = new HashMap<>();
    private ScheduledExecutorService timer;
    /**
     * Stored in epoch seconds.
     */
    private long periodStart = System.currentTimeMillis() / 1000L;
    private boolean live = false;               // current known state (starts offline)

    public HelperTracker(ViewerControl plugin) {
        this.plugin = plugin;
    }

    /** True while the stream is live — i.e. the contest is running. */
    public synchronized boolean isLive() { return live; }

    /** Record {@code amount} helpful actions for {@code viewer}. Ignored while the stream is offline. */
    public synchronized void record(String viewer, int amount) {
        if (!live) return;                       // only count during a live stream
        if (viewer == null || viewer.isBlank() || amount <= 0) return;
        counts.merge(viewer.toLowerCase(), amount, Integer::sum);
    }

    /** Award Special Points for gifted subs, announce it in chat and return the line (null on bad input).
     *  GIFT_BONUS_COUNT or more gifts in one event pay the bonus rate on every sub. */
    public String awardGiftSp(String viewer, int subs) {
        // addSp is called with saveNow=false and then saveOffThread writes it, throttled to once
        // per 2 s.
        if (viewer == null || viewer.isBlank() || subs <= 0) return null;
        boolean bonus = subs >= GIFT_BONUS_COUNT;
        int per = bonus ? SP_PER_GIFT_BONUS : SP_PER_GIFT;
        int total = per * subs;
        plugin.getChatPoints().addSp(viewer, total, false);
        plugin.getChatPoints().saveOffThread();
        String msg = "@" + viewer + " gifted " + subs + " sub" + (subs == 1 ? "" : "s")
                + " and earned " + total + " Special Points!" + (bonus ? " (2x bonus!)" : "");
        System.out.println("[ViewerControlledPlay] gift sp: " + viewer + " x" + subs + " -> +" + total + " SP"
                + (bonus ? " (bonus)" : ""));
        TwitchIrc irc = plugin.getIrc();
        if (irc != null) irc.say(msg);
        return msg;
    }

    /** Reward a viewer who subscribed for themself with flat Special Points, announce it in chat and
     *  return the line (null on bad input). */
    public String rewardOwnSub(String viewer, String plan) {
        if (viewer == null || viewer.isBlank()) return null;
        // The plan only changes the chat wording. A Prime sub pays the same SP_PER_OWN_SUB.
        boolean prime = plan != null && plan.equalsIgnoreCase("Prime");
        plugin.getChatPoints().addSp(viewer, SP_PER_OWN_SUB, false);
        plugin.getChatPoints().saveOffThread();
        String msg = "@" + viewer + (prime ? " Prime subbed" : " subbed")
                + " and earned " + SP_PER_OWN_SUB + " Special Points!";
        System.out.println("[ViewerControlledPlay] own-sub sp: " + viewer + " plan=" + (plan == null ? "?" : plan)
                + " -> +" + SP_PER_OWN_SUB + " SP");
        TwitchIrc irc = plugin.getIrc();
        if (irc != null) irc.say(msg);
        return msg;
    }

    /** Convenience for a single own-sub with no known plan. */
    public String awardSingleSubSp(String viewer) { return rewardOwnSub(viewer, null); }

    /** True if a category is helpful (gear / buffs). */
    public static boolean isHelpful(String category) {
        // Exact, case-sensitive match. Null is not helpful.
        return "Gear".equals(category) || "Buffs".equals(category);
    }

    /** Start the live checker and the period ticker. */
    public void start() {
        // Calling stop() first means a repeated start() does not leave an older executor running.
        stop();
        timer = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "ViewerControl-HelperTimer");
            // A daemon thread, so the timer never keeps the JVM alive.
            t.setDaemon(true);
            return t;
        });
        // Live check every 60 s; period tick every 15 s.
        timer.scheduleAtFixedRate(this::refreshLive, 5, 60, TimeUnit.SECONDS);
        // Because the tick runs every 15 s, a period closes up to 15 s after PERIOD_SECONDS has
        // elapsed.
        timer.scheduleAtFixedRate(this::tick, 15, 15, TimeUnit.SECONDS);
    }

    /** Stop the timer and mark the stream offline. */
    public void stop() {
        // shutdownNow also interrupts a live check that is in progress.
        if (timer != null) { timer.shutdownNow(); timer = null; }
        synchronized (this) { live = false; }
    }

    private volatile long lastRefreshAttemptMs = 0L;  // cooldown for the 401→refresh self-heal

    /** Ask Twitch whether the channel is live and update the state. An inconclusive answer keeps the
     *  current state; a rejected token triggers a token refresh (at most once a minute). */
    private void refreshLive() {
        try {
            TwitchConfig cfg = plugin.getTwitchConfig();
            // An unlinked channel counts as offline, which clears the counts.
            if (cfg == null || !cfg.isLinked()) { setLive(false); return; }
            // null = unknown → keep the current state rather than guessing offline.
            Boolean liveNow = plugin.getTwitchAuth().isLiveOrUnknown(cfg.clientId, cfg.accessToken, cfg.channel);
            if (liveNow == null) {
                if (plugin.needsRelink()) return;   // waiting for the channel to be relinked
                if (plugin.getTwitchAuth().lastCallUnauthorized()
                        && System.currentTimeMillis() - lastRefreshAttemptMs > 60_000) {
                    lastRefreshAttemptMs = System.currentTimeMillis();
                    System.out.println("[ViewerControlledPlay] Twitch rejected the token - refreshing");
                    plugin.refreshTwitchToken();
                    return;
                }
                System.out.println("[ViewerControlledPlay] helper live-check inconclusive - keeping state");
                return;
            }
            setLive(liveNow);
        } catch (Exception e) {
            // Keep prior state on any unexpected error.
            System.out.println("[ViewerControlledPlay] helper live-check failed (keeping state): " + e);
        }
    }

    /** Transition the live flag; both transitions clear the counts, going live also starts a new period. */
    private synchronized void setLive(boolean liveNow) {
        // Repeated polls with the same answer are no-ops, so counts survive them.
        if (liveNow == live) return;
        live = liveNow;
        if (liveNow) {
            periodStart = System.currentTimeMillis() / 1000L;
            counts.clear();
            System.out.println("[ViewerControlledPlay] Stream live - Best Helper contest started");
        } else {
            counts.clear();
            System.out.println("[ViewerControlledPlay] Stream offline - Best Helper contest paused");
        }
    }

    /** Runs every 15 s; while live, closes the period once PERIOD_SECONDS have elapsed since it opened. */
    private synchronized void tick() {
        if (!live) return;
        long now = System.currentTimeMillis() / 1000L;
        if (now - periodStart < PERIOD_SECONDS) return;
        try { closePeriod(); } catch (Exception e) { System.err.println("[ViewerControlledPlay] HelperTracker period failed: " + e); }
        // The period restarts even when closing threw, so a failing close is not retried on every
        // tick.
        periodStart = now;
    }

    /** Close the current period now: award the top helper (if any), clear the counts and return the
     *  congrats line, or null when nobody helped. */
    public synchronized String closePeriod() {
        // No counts means no winner and no award.
        if (counts.isEmpty()) return null;
        String winner = null; int best = 0;
        for (Map.Entry<String, Integer> e : counts.entrySet())
            if (e.getValue() > best) { best = e.getValue(); winner = e.getKey(); }
        // Cleared before the award, so a failing award cannot pay the same period twice.
        counts.clear();                       // every close starts a fresh contest
        if (winner == null || best <= 0) return null;
        return award(winner, best);
    }

    /** Credit the period winner (+SP), announce it in chat and return the congrats line. */
    private String award(String winner, int best) {
        // Example: 3 helps × 100 = 300 SP. The "last 10 min" text assumes PERIOD_SECONDS is 600.
        int sp = best * SP_PER_HELP;
        plugin.getChatPoints().addSp(winner, sp, false);
        plugin.getChatPoints().saveOffThread();
        String msg = "Best Helper: @" + winner + " helped " + best + "x in the last 10 min"
                + " and earned " + sp + " Special Points!";
        System.out.println("[ViewerControlledPlay] " + msg);
        TwitchIrc irc = plugin.getIrc();
        if (irc != null) irc.say(msg);
        return msg;
    }

    /** Close + award now if anyone helped this period, else null. Same as {@link #closePeriod}. */
    public synchronized String forceClose() { return closePeriod(); }

    /** Snapshot of who helped this period: viewer → helpful-action count. */
    public synchronized Map<String, Integer> snapshot() { return new HashMap<>(counts); }
}
