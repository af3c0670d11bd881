package com.norrebex.viewercontrol.twitch;

import com.norrebex.viewercontrol.ViewerControl;
import com.norrebex.viewercontrol.config.ChConfig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Viewer vote. On a configurable timer a viewer vote opens for 60 seconds with three options drawn from three
 * random categories; each option is a random command from its category.
 *
 * <ul>
 *   <li>The interval is 5-55 minutes in steps of 5. 0 turns voting off.</li>
 *   <li>The vote is open for 60 seconds.</li>
 *   <li>Viewers vote A/B/C for free; a later vote replaces an earlier one.</li>
 *   <li>Everyone who voted for the winning option gets SP, whether or not the command runs.</li>
 *   <li>The winning command runs only if it reached the configured minimum votes.</li>
 * </ul>
 *
 * All chat output here goes through {@link ViewerControl#sayEvent}.
 */
public class VoteManager {

    /** Vote window length in seconds. */
    public static final int OPEN_SECONDS = 60;
    /** SP awarded to anyone who voted with the winning option. */
    public static final int SP_WINNER   = 200;
    /**
     * Default minimum votes the winner needs for its COMMAND to fire. 0 = always fires.
     * Persisted to vote.properties.
     */
    public static final int DEFAULT_MIN_VOTES = 0;
    private volatile int minVotesToRun = DEFAULT_MIN_VOTES;

    /** Interval steps in minutes, 5 to 55 in increments of 5. 
     * 0 means that voting is off. */
    public static final int MIN_INTERVAL  = 5;
    public static final int MAX_INTERVAL  = 55;
    public static final int INTERVAL_STEP = 5;

    private final ViewerControl plugin;
    /** vote.properties, holding the side, min votes and interval. */
    private final Path file;
    private final Random random = new Random();
    private final Object lock = new Object();

    /** Which side of the category reel the vote panel sits on: "left" or "right". */
    private volatile String side = "right";

    /** Minutes between votes. 0 = off. */
    private volatile int intervalMinutes = 15;
    /** When the next vote opens, in ms epoch. Long.MAX_VALUE while off. */
    private volatile long nextVoteAtMs = 0L;

    private volatile boolean open = false;
    private volatile long closesAtMs = 0L;

    /** Command keys for options A, B, C. */
    private final String[] keys = new String[3];
    /** The category each option was rolled from. */
    private final String[] cats = new String[3];

    /** Lowercased viewer name -> "A"/"B"/"C". */
    private final Map<String, String> votes = new ConcurrentHashMap<>();

    public VoteManager(ViewerControl plugin) {
        this.plugin = plugin;
        this.file = plugin.getDataDirectory() == null ? null : plugin.getDataDirectory().resolve("vote.properties");
        load();
        // The timer is armed after load(), so the persisted interval applies. The first vote comes
        // one full interval after startup, not immediately.
        scheduleNext(System.currentTimeMillis());
    }

    //  Persistence: plain key=value lines in vote.properties.

    private void load() {
        // A missing file is created with the current defaults and then read no further.
        if (file == null || !Files.exists(file)) { save(); return; }
        try {
            for (String line : Files.readAllLines(file)) {
                String t = line.trim();
                if (t.isEmpty() || t.startsWith("#")) continue;
                int eq = t.indexOf('=');
                if (eq < 0) continue;
                String k = t.substring(0, eq).trim();
                String v = t.substring(eq + 1).trim();
                // Unknown keys and out-of-range values are skipped, keeping the current value. If
                // a key repeats, the last valid line wins.
                if (k.equals("side")) {
                    String sd = v.toLowerCase(Locale.ROOT);
                    if (sd.equals("left") || sd.equals("right")) side = sd;
                }
                if (k.equals("minVotes")) {
                    // The range here matches setMinVotesToRun (0..50), so a value saved by the
                    // setter loads back unchanged.
                    try { int mv = Integer.parseInt(v); if (mv >= 0 && mv <= 50) minVotesToRun = mv; } catch (Exception ignored) {}
                }
                if (k.equals("intervalMinutes")) {
                    try { intervalMinutes = clampInterval(Integer.parseInt(v)); } catch (Exception ignored) {}
                }
            }
        } catch (Throwable t) {
            // A read failure leaves any values parsed before the error and keeps defaults for the
            // rest. It does not rewrite the file.
            System.out.println("[ViewerControlledPlay] vote.properties read failed: " + t);
        }
    }

    private void save() {
        if (file == null) return;
        try {
            String body = "# How often a viewer vote appears, and how long it stays up.\n"
                    + "# intervalMinutes: 5-55 in steps of 5 (0 turns votes off).\n"
                    + "# Each vote is open for 60 seconds.\n"
                    + "# side: which side of the category pop-up the vote panel sits on (left/right).\n"
                    + "side=" + side + "\n"
                    + "# minVotes: votes needed before the winning COMMAND fires (0 = always). Backers are\n"
                    + "# paid for any win regardless.\n"
                    + "minVotes=" + minVotesToRun + "\n"
                    + "intervalMinutes=" + intervalMinutes + "\n";
            Files.writeString(file, body);
        } catch (Throwable t) {
            System.out.println("[ViewerControlledPlay] vote.properties write failed: " + t);
        }
    }

    /** Snap a requested interval to the nearest 5 min within 5-55, or 0 (off) if non-positive. */
    public static int clampInterval(int minutes) {
        // Zero or negative input means off.
        if (minutes <= 0) return 0;
        // This rounds to the nearest multiple of 5 and then clamps, e.g. 12 -> 2.4 -> 10, 13 ->
        // 2.6 -> 15, 1 -> 0.2 -> 0 -> 5, 100 -> 55. Any positive input therefore gives at least 5.
        int m = Math.round(minutes / 5.0F) * INTERVAL_STEP;
        return Math.max(MIN_INTERVAL, Math.min(MAX_INTERVAL, m));
    }

    public int getIntervalMinutes()  { return intervalMinutes; }

    /** Which side of the category reel the vote panel sits on: "left" or "right". */
    public String getSide() { return side; }

    /** Minimum votes the winner needs for its COMMAND to run (0 = always). */
    public int getMinVotesToRun() { return minVotesToRun; }

    /**
     * Set and persist the min-votes-to-run threshold. 0..50. Returns the applied value or -1.
     */
    public int setMinVotesToRun(int want) {
        if (want < 0 || want > 50) return -1;
        minVotesToRun = want;
        save();
        return want;
    }

    /** Set and persist the panel side. Accepts "left" or "right"; returns the applied side or null. */
    public String setSide(String want) {
        String sd = want == null ? "" : want.trim().toLowerCase(Locale.ROOT);
        if (!sd.equals("left") && !sd.equals("right")) return null;
        side = sd;
        save();
        return side;
    }

    /**
     * Set and persist the interval. Snaps to the nearest valid value in 5-55 in steps of 5; 0 turns votes off.
     * Returns the applied value, or -1 for a negative argument.
     */
    public int setIntervalMinutes(int minutes) {
        if (minutes < 0) return -1;
        int v = clampInterval(minutes);
        this.intervalMinutes = v;
        save();
        // Changing the interval restarts the countdown from now. Setting 0 parks it at
        // Long.MAX_VALUE.
        scheduleNext(System.currentTimeMillis());
        return v;
    }

    /** Arm the next open: intervalMinutes from now, or far-future when votes are off. */
    private void scheduleNext(long now) {
        // Long.MAX_VALUE keeps "now >= nextVoteAtMs" false forever while votes are off. The
        // product is computed in long.
        this.nextVoteAtMs = (intervalMinutes <= 0) ? Long.MAX_VALUE : now + intervalMinutes * 60_000L;
    }

    public boolean isOpen() { return open; }
    public int remainingSeconds() {
        if (!open) return 0;
        long left = closesAtMs - System.currentTimeMillis();
        // This rounds up to whole seconds: 1 ms left shows 1, and exactly 60000 ms shows 60.
        return left <= 0 ? 0 : (int) ((left + 999) / 1000);
    }

    /** Command key for an option letter ("a".."c"), or null. */
    public String keyFor(String option) { int i = index(option); return i < 0 ? null : keys[i]; }
    /** Category a given option was rolled from ("a".."c"), or null. */
    public String categoryFor(String option) { int i = index(option); return i < 0 ? null : cats[i]; }

    /** Current tallies for options A/B/C. */
    public synchronized int[] tallies() {
        int[] t = new int[3];
        for (String v : votes.values()) {
            int i = index(v);
            if (i >= 0) t[i]++;
        }
        return t;
    }
    public int totalVotes() { return votes.size(); }

    /** "a"/"#a"/"A" to 0-2, anything else -1. */
    private static int index(String option) {
        if (option == null) return -1;
        String o = option.trim().toUpperCase(Locale.ROOT);
        if (o.isEmpty()) return -1;
        // A lone "#" becomes empty here and is rejected on the next line.
        if (o.charAt(0) == '#') o = o.substring(1);
        if (o.isEmpty()) return -1;
        // Only the first character after an optional '#' counts, so "#a", "A" and "apple" all map
        // to 0.
        return switch (o.charAt(0)) {
            case 'A' -> 0;
            case 'B' -> 1;
            case 'C' -> 2;
            default -> -1;
        };
    }

    /**
     * Record a vote; a later vote from the same viewer replaces the earlier one. Returns the recorded option
     * ("A"/"B"/"C"), or null if the vote is not open, the viewer is null, or the option is invalid.
     */
    public String vote(String viewer, String option) {
        if (viewer == null) return null;
        int i = index(option);
        if (i < 0) return null;
        synchronized (lock) {
            // The deadline is checked here as well as in tick(). A vote that arrives after
            // closesAtMs but before the next tick closes the round is refused.
            if (!open || System.currentTimeMillis() >= closesAtMs) return null;
            String opt = String.valueOf((char) ('A' + i));
            // Names are lowercased, so one viewer typing in different cases still holds a single
            // vote. A later vote overwrites the earlier one.
            votes.put(viewer.toLowerCase(Locale.ROOT), opt);
            return opt;
        }
    }

    /** A viewer's recorded vote ("A"/"B"/"C"), or null. */
    public String voteOf(String viewer) {
        return viewer == null ? null : votes.get(viewer.toLowerCase(Locale.ROOT));
    }

    //  Lifecycle  ---
    //  tick() opens a vote when the interval timer lapses and closes it when time is up.
    //  With an interval of 0 no vote opens.

    public void tick() {
        synchronized (lock) {
            long now = System.currentTimeMillis();
            if (open) {
                if (now >= closesAtMs) closeLocked();
                return;
            }
            if (intervalMinutes <= 0) return;
            if (now >= nextVoteAtMs) startLocked();
        }
    }

    /** Start a vote now. */
    public void start() {
        synchronized (lock) { startLocked(); }
    }

    /** Open a vote right now. */
    public void startNow() {
        synchronized (lock) {
            startLocked();
        }
    }

    private void startLocked() {
        if (open) return;
        ChConfig cfg = plugin.getChConfig();
        if (cfg == null) return;

        // Three DISTINCT random categories, equal odds as to which.
        List<String> catPool = new ArrayList<>(List.of(ChConfig.CATEGORY_ORDER));
        // The pool is shuffled and its first three are taken, so the three categories are always
        // distinct. If fewer than three categories exist, the later slots keep whatever they held
        // before.
        Collections.shuffle(catPool, random);
        for (int i = 0; i < 3 && i < catPool.size(); i++) {
            String cat = catPool.get(i);
            String key = pickWeighted(cfg, cat);
            // If a category has no commands, the vote does not open. nextVoteAtMs is left in the
            // past, so the next tick() tries again with a fresh shuffle.
            if (key == null) return;   // no command in that category, skip this vote
            cats[i] = cat;
            keys[i] = key;
        }
        // Votes are cleared before the vote opens, so no ballot from an earlier round can count.
        votes.clear();
        open = true;
        closesAtMs = System.currentTimeMillis() + OPEN_SECONDS * 1000L;

        StringBuilder sb = new StringBuilder("VOTE (" + OPEN_SECONDS + "s, free): ");
        for (int i = 0; i < 3; i++) {
            sb.append("#").append((char) ('a' + i)).append(" ").append(ChConfig.label(keys[i]));
            if (i < 2) sb.append(" | ");
        }
        sb.append(" - most votes wins, it runs free, backers get ").append(SP_WINNER).append(" SP");
        sb.append(minVotesToRun > 0 ? " (needs " + minVotesToRun + "+ votes)." : ".");
        plugin.sayEvent(sb.toString());
        System.out.println("[ViewerControlledPlay] vote opened: A=" + keys[0]
                + " B=" + keys[1] + " C=" + keys[2]);
    }

    private void closeLocked() {
        if (!open) return;
        open = false;
        int[] t = tallies();
        int best = Math.max(t[0], Math.max(t[1], t[2]));

        // Gather the options tied at the top.
        List<Integer> tied = new ArrayList<>();
        for (int i = 0; i < 3; i++) if (t[i] == best) tied.add(i);
        // Ties at the top are broken at random. With no votes at all, all three tie at 0, so a
        // winner is still drawn, but best is 0 and nothing is paid, said or run.
        int win = tied.get(random.nextInt(tied.size()));
        String winOpt = String.valueOf((char) ('A' + win));
        String winKey = keys[win];
        // The command runs only when it has at least one vote and meets the threshold. With
        // minVotesToRun at 0, any single vote is enough.
        boolean runsCommand = best > 0 && best >= minVotesToRun;

        // Backers are paid before the votes map is cleared below, since the payout reads it. They
        // are paid whether or not the command runs.
        int paid = best > 0 ? payBackers(winOpt) : 0;

        // With no votes at all nothing is said in chat and nothing runs, so there is no fake winner.
        // With a win under the min threshold, the backers are still paid but the command does not run.
        if (best == 0) {
            System.out.println("[ViewerControlledPlay] vote closed: no votes - no chat line");
        } else if (!runsCommand) {
            plugin.sayEvent("Vote over: #" + winOpt.toLowerCase() + " " + ChConfig.label(winKey)
                    + " wins with " + best + " vote" + (best == 1 ? "" : "s")
                    + ". " + paid + " backer" + (paid == 1 ? " gets " : "s get ") + SP_WINNER + " SP"
                    + ", but the command needs " + minVotesToRun + " votes to run - so it did not fire.");
        } else {
            plugin.sayEvent("Vote over: #" + winOpt.toLowerCase() + " " + ChConfig.label(winKey)
                    + " wins with " + best + " vote" + (best == 1 ? "" : "s") + ". "
                    + paid + " backer" + (paid == 1 ? " gets " : "s get ") + SP_WINNER + " SP each, and it runs free.");
        }
        System.out.println("[ViewerControlledPlay] vote closed: winner=" + winOpt + " " + winKey
                + " votes=" + t[0] + "/" + t[1] + "/" + t[2] + " paid=" + paid + " ran=" + runsCommand);
        // The command runs only after the chat line is sent, and the map is cleared and the next
        // vote scheduled only after that.
        if (runsCommand && winKey != null) plugin.runVoteWinner(winKey);
        votes.clear();
        scheduleNext(System.currentTimeMillis());
    }

    /**
     * Credit SP_WINNER to every viewer who voted for the winning option. Standalone: just the awards, no
     * command runs.
     */
    private int payBackers(String winOpt) {
        int backersPaid = 0;
        for (Map.Entry<String, String> e : votes.entrySet()) {
            if (!winOpt.equals(e.getValue())) continue;
            try {
                if (plugin.getChatPoints().addSp(e.getKey(), SP_WINNER, false)) backersPaid++;
            } catch (Throwable th) {
                System.out.println("[ViewerControlledPlay] vote SP award failed: " + th);
            }
        }
        return backersPaid;
    }

    /** Cancel an open vote with no winner, no SP, and no command. */
    public void cancel() {
        boolean wasOpen;
        synchronized (lock) {
            wasOpen = open;
            // Cancelling still re-arms the timer, so the next vote comes one full interval later.
            if (open) { open = false; votes.clear(); scheduleNext(System.currentTimeMillis()); }
        }
        // The chat line is sent outside the lock, so plugin code never runs while the vote lock is
        // held.
        if (wasOpen) plugin.sayEvent("Vote cancelled.");
    }

    /** Random command from the category: single-currency commands (bits-only or SP-only) weigh 3, the rest 1. */
    private String pickWeighted(ChConfig cfg, String category) {
        List<String> pool = new ArrayList<>();
        for (Map.Entry<String, ChConfig.CommandPrice> e : cfg.getAllCommands().entrySet()) {
            if (!category.equals(ChConfig.getCategory(e.getKey()))) continue;
            ChConfig.CommandPrice p = e.getValue();
            // A negative cost marks a currency the command cannot be bought with. A price that is
            // negative in both counts as bits-only.
            boolean bitsOnly = p.pointCost < 0;
            boolean spOnly = !bitsOnly && p.bitCost < 0;
            // For example, one bits-only and one dual-price command give a pool of 3 + 1 entries,
            // so the bits-only one is drawn 3 times in 4.
            int weight = (!bitsOnly && !spOnly ? 1 : 3);
            for (int i = 0; i < weight; i++) pool.add(e.getKey());
        }
        if (pool.isEmpty()) return null;
        return pool.get(random.nextInt(pool.size()));
    }

    //  State snapshot for the vote panel

    public Map<String, Object> state() {
        Map<String, Object> m = new LinkedHashMap<>();
        List<Map<String, Object>> opts = new ArrayList<>();
        int[] t;
        String[] keysSnap, catsSnap;
        // The tallies, option arrays and counts are copied under the lock so they describe the
        // same round. Interval and side are volatile and read separately.
        synchronized (lock) {
            t = tallies();
            keysSnap = keys.clone();
            catsSnap = cats.clone();
            m.put("open", open);
            m.put("remaining", remainingSeconds());
            m.put("total", votes.size());
        }
        m.put("interval", intervalMinutes);
        m.put("side", side);
        for (int i = 0; i < 3; i++) {
            Map<String, Object> opt = new LinkedHashMap<>();
            opt.put("k", String.valueOf((char) ('a' + i)));
            // Options that were never rolled are shown as empty strings.
            opt.put("n", keysSnap[i] == null ? "" : ChConfig.label(keysSnap[i]));
            opt.put("cat", catsSnap[i] == null ? "" : catsSnap[i]);
            opt.put("v", t[i]);
            opts.add(opt);
        }
        m.put("opts", opts);
        return m;
    }

    /** Readable vote status line. */
    public String statusLine() {
        if (intervalMinutes <= 0) return "Votes are OFF. Turn on with /ch_vote interval 15.";
        // The countdown is clamped at 0 so an overdue vote reads "0m 0s", not a negative time.
        long left = Math.max(0, nextVoteAtMs - System.currentTimeMillis());
        String next = (left / 60000) + "m " + ((left % 60000) / 1000) + "s";
        // While a vote is open, its remaining seconds are shown instead of the countdown to the
        // next one.
        if (open) return "Vote OPEN, " + remainingSeconds() + "s left, " + totalVotes() + " vote(s).";
        return "Next vote in " + next + " (every " + intervalMinutes + " min, open "
                + OPEN_SECONDS + "s, backers paid on any vote"
                + (minVotesToRun > 0 ? ", command needs " + minVotesToRun + "+ votes" : "") + ").";
    }
}
