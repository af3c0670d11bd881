package com.norrebex.viewercontrol.twitch;

import com.norrebex.viewercontrol.ViewerControl;

import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Per-viewer ledger of TP, SP and BC, persisted as user|tp|sp|bc lines in points.properties along
 * with !deny and !allow lines. Every map and set key is a lowercased name. Balances change under
 * the Account's own monitor, and file writes happen under this object's monitor.
 */
public class ChatPoints {
    /** Base TP paid to each roster viewer per payout. */
    public static volatile int TP_PER_CHAT = 10;
    /** Chat cooldown in seconds. */
    public static volatile int TP_CHAT_COOLDOWN_SECONDS = 30;
    /** Hard TP cap: the int maximum, so balances never overflow. */
    public static final int TP_CAP = Integer.MAX_VALUE;

    /** Chat window in seconds: a roster viewer who chatted within this many seconds gets the
     *  earn bonus; the rest get the flat base. */
    public static volatile int CHAT_WINDOW_SECONDS = 30;
    /** Earn bonus %, applied to the points awarded: a viewer who chatted within
     *  CHAT_WINDOW_SECONDS earns TP_PER_CHAT × (1 + this%). 35 = +35%. */
    public static volatile int CHAT_BONUS_PERCENT = 35;

    /**
     * Every write to these fields is made while holding this Account's monitor, so
     * check-then-change steps stay atomic per viewer.
     */
    public static class Account {
        public int tp;   // Teasing Points
        public int sp;   // Special  Points
        public int bc;   // Bit Credits
        /** Epoch-seconds of the viewer's most recent chat message — drives the CHAT_WINDOW_SECONDS earn bonus.
         *  Kept in memory only; it is not written to points.properties. */
        public long lastChatEpoch;
    }
    /** lowercased username -> account (thread-safe) */
    private final Map<String, Account> accounts = new ConcurrentHashMap<>();
    /** Users banned from earning points (bots etc.). Controlled via /ch_points deny|allow and bots.properties. */
    private final Set<String> denied = ConcurrentHashMap.newKeySet();
    /** Explicit per-user exemptions (/ch_points allow). A name listed here is skipped by the bot auto-ban,
     *  so an allow survives restarts; persisted as !allow lines in points.properties. */
    private final Set<String> allowOverride = ConcurrentHashMap.newKeySet();
    /** Bot names loaded from bots.properties. */
    private final Set<String> autoBots = new LinkedHashSet<>();
    /**
     * Null until load() runs. While it is null, save() returns false and saveDurably() returns
     * true without writing.
     */
    private Path file;

    /** Starter list written to bots.properties on first run — hand-edit to taste. */
    private static final String DEFAULT_BOTS =
            "# Chat bots that never earn points.\n"
          + "# One name per line (a comma-separated line also works).\n"
          + "# They still talk in chat - they are only excluded from the points economy.\n"
          + "# To let one earn again: run /ch_points allow <name> in game (it is remembered),\n"
          + "# or delete its line here AND run /ch_points allow <name> once - the ban is also\n"
          + "# stored in points.properties, so deleting the line alone does not undo it.\n\n"
          + "sery_bot\ntangiabot\nnightbot\nstreamelements\nmoobot\nfossabot\nwizebot\nstreamlabs\n";

    /**
     * Reads the ledger into memory. A missing file leaves everything empty. Any I/O error is
     * logged, and whatever was read before the error is kept.
     */
    public void load(ViewerControl plugin) {
        try {
            Path dir = plugin.getDataDirectory();
            if (dir == null) dir = Path.of(".");
            Files.createDirectories(dir);
            file = dir.resolve("points.properties");
            // The file path is set before this check, so the first save creates points.properties
            // even when it did not exist yet.
            if (!Files.exists(file)) return;

            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                // Special entry: !deny|user — a ban line.
                if (line.startsWith("!deny|")) { String who = line.substring("!deny|".length()).trim().toLowerCase();
                    if (!who.isEmpty()) denied.add(who); continue; }
                // Explicit exemption: !allow|user.
                if (line.startsWith("!allow|")) { String who = line.substring("!allow|".length()).trim().toLowerCase();
                    if (!who.isEmpty()) allowOverride.add(who); continue; }
                // Needs at least four fields, and any beyond the fourth are ignored. For example
                // "alice|10|0|5" gives tp=10, sp=0, bc=5. A line with a non-numeric field is
                // skipped as a whole.
                String[] p = line.split("\\|");
                if (p.length < 4) continue;
                Account a = new Account();
                try {
                    a.tp = Integer.parseInt(p[1]); a.sp = Integer.parseInt(p[2]);
                    a.bc = Integer.parseInt(p[3]);
                } catch (NumberFormatException ignored) { continue; }
                // If the same name appears twice in any letter case, the later line wins.
                accounts.put(p[0].toLowerCase(), a);
            }
        } catch (Exception e) {
            System.err.println("[ViewerControlledPlay] ChatPoints load failed: " + e);
        }
    }

    /** Sync save; atomic (write temp, rename). Returns true only on a real disk write; false when there is
     *  no file yet or the write failed. */
    public synchronized boolean save() {
        // Synchronized, so a save never interleaves with another save, wipeAll, deny or allow.
        try {
            if (file == null) return false;
            StringBuilder sb = new StringBuilder("# ViewerControlledPlay - viewer points (user|tp|sp|bc)\n");
            // !deny lines first; then explicit !allow exemptions; then accounts.
            for (String d : new TreeSet<>(denied)) sb.append("!deny|").append(d).append('\n');
            // The TreeSet copies give sorted, repeatable output from the unordered concurrent
            // sets.
            for (String a : new TreeSet<>(allowOverride)) sb.append("!allow|").append(a).append('\n');
            for (Map.Entry<String, Account> e : accounts.entrySet()) {
                Account a = e.getValue();
                int tp, sp, bc;
                // All three fields are read under the account lock, so a concurrent spend or grant
                // is never written half-applied.
                synchronized (a) { tp = a.tp; sp = a.sp; bc = a.bc; }
                sb.append(e.getKey()).append('|').append(tp).append('|').append(sp).append('|').append(bc).append('\n');
            }
            // The data goes to a sibling temp file and is then renamed over the real one. A
            // failure mid-write leaves the previous ledger intact, and the sibling path keeps both
            // files on the same filesystem.
            Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
            Files.writeString(tmp, sb.toString(), StandardCharsets.UTF_8);
            try {
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException notAtomic) {
                // Fallback when the filesystem cannot rename atomically: the file is still
                // replaced, just not atomically.
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
            }
            // Updated only after a successful write, so maybeSave measures its interval from the
            // last completed save.
            lastSaveMs = System.currentTimeMillis();
            return true;
        } catch (Exception e) {
            System.err.println("[ViewerControlledPlay] ChatPoints save failed: " + e);
            return false;
        }
    }

    /**
     * RESET: erase every viewer account (TP/SP/BC), then write the empty economy to disk. Returns the
     * number of accounts that were wiped. The deny / allow lists are left intact (a banned bot stays
     * banned after a reset). A failed save is logged loudly, since the old balances would otherwise
     * reload at startup.
     */
    public synchronized int wipeAll() {
        // The count is taken before clearing, so the caller learns how many accounts were erased.
        int n = accounts.size();
        accounts.clear();
        boolean ok = save();   // persist the empty economy
        if (!ok) System.out.println("[ViewerControlledPlay] WARNING: points wipe was NOT written to disk - "
                + "the old balances will come back on restart");
        return n;
    }

    /** Number of viewer accounts. */
    public int accountCount() { return accounts.size(); }

    // ---- Earn-deny list ----
    public boolean isDenied(String user) { return user != null && denied.contains(user.toLowerCase()); }
    /** Ban a user from earning points. Drops any allow exemption and persists immediately.
     *  Returns false if already denied. */
    public synchronized boolean deny(String user) {
        if (user == null || user.isBlank()) return false;
        // A stale allow is dropped so that it cannot later shield this name from the bot list.
        String u = user.toLowerCase(); allowOverride.remove(u);
        // Saves even when the user was already denied, so the dropped allow is persisted too.
        boolean added = denied.add(u); dirty = true; save(); return added;
    }
    /** Lift the ban and record an explicit exemption, so the bot auto-ban does not re-apply it on the
     *  next startup. Persists immediately. Returns false if the user wasn't denied (the allow is recorded anyway). */
    public synchronized boolean allow(String user) {
        if (user == null || user.isBlank()) return false;
        String u = user.toLowerCase();
        boolean removed = denied.remove(u);
        // The exemption is recorded even if the user was not denied, which pre-empts a future
        // bot-list ban.
        allowOverride.add(u);
        dirty = true; save(); return removed;
    }

    /**
     * Load data/bots.properties — seed it with the starter list if it doesn't exist yet — and turn each
     * name into a deny entry, skipping names with an explicit allow. Allow entries for names that are
     * still denied are dropped first. Persisted immediately. Returns the number of names newly banned.
     */
    public int loadAutoBans(ViewerControl plugin) {
        try {
            Path dir = plugin == null ? null : plugin.getDataDirectory();
            if (dir == null) dir = Path.of(".");
            Files.createDirectories(dir);
            Path bots = dir.resolve("bots.properties");
            // The starter list is written only when the file is missing. An existing, hand-edited
            // file is never overwritten.
            if (!Files.exists(bots)) Files.writeString(bots, DEFAULT_BOTS, StandardCharsets.UTF_8);
            autoBots.clear();
            for (String line : Files.readAllLines(bots, StandardCharsets.UTF_8)) {
                String t = line.trim();
                if (t.isEmpty() || t.startsWith("#")) continue;
                // Commas, spaces and '=' all separate names. "nightbot, moobot" yields two names,
                // and "a=b" yields both "a" and "b".
                for (String part : t.split("[, =]+")) {
                    String n = part.trim().toLowerCase();
                    if (!n.isEmpty()) autoBots.add(n);
                }
            }
            // A name that is both denied and allowed keeps the ban; the stale allow entry is dropped.
            for (String a : new ArrayList<>(allowOverride))
                if (denied.contains(a)) {
                    allowOverride.remove(a);
                    System.out.println("[ViewerControlledPlay] points: " + a
                            + " is banned; ignoring the stale allow entry");
                }
            // Runs after the stale allows are dropped. Names still exempted are skipped inside
            // applyAutoBans.
            int added = applyAutoBans(autoBots);
            System.out.println("[ViewerControlledPlay] bots.properties: " + autoBots.size() + " bot name(s), "
                    + added + " newly banned from earning");
            return added;
        } catch (Exception e) {
            System.err.println("[ViewerControlledPlay] bots.properties load failed: " + e);
            return 0;
        }
    }

    /** Deny the given names (adds !deny lines, persists). A name exempted via /ch_points allow is skipped.
     *  Returns count newly denied. */
    public int applyAutoBans(Collection<String> names) {
        if (names == null) return 0;
        int added = 0;
        for (String n : names) {
            if (n == null || n.isBlank()) continue;
            String u = n.toLowerCase();
            if (allowOverride.contains(u)) continue;   // explicit allow wins over the auto-ban list
            if (denied.add(u)) added++;
        }
        // Writes only when at least one name was newly banned.
        if (added > 0) { dirty = true; save(); }
        return added;
    }

    /** Sorted snapshot of everyone currently banned. */
    public synchronized List<String> deniedList() {
        List<String> out = new ArrayList<>(denied);
        Collections.sort(out);
        return out;
    }

    /**
     * Creates an empty account on first lookup, so even a read through get() adds an entry that
     * later saves persist. A null user throws.
     */
    public Account get(String user) {
        return accounts.computeIfAbsent(user.toLowerCase(), k -> new Account());
    }

    // ------------------------------------------------------------------
    // Live roster — the lowercased names of viewers currently considered present; paid by payoutRoster.
    // ------------------------------------------------------------------
    private final Set<String> live = ConcurrentHashMap.newKeySet();

    /** Mark a user present. */
    public void joined(String user) { if (user != null) { String u = user.toLowerCase(); if (!u.isBlank()) live.add(u); } }

    /** Mark a user no longer present. */
    public void left(String user) { if (user != null) live.remove(user.toLowerCase()); }

    /** Current roster size. */
    public int rosterSize() { return live.size(); }

    /**
     * Null and blank names are dropped before the roster is compared or merged.
     */
    public void replaceRoster(Collection<String> names) {
        Set<String> fresh = ConcurrentHashMap.newKeySet();
        if (names != null) for (String n : names) { if (n == null) continue; String u = n.toLowerCase(); if (!u.isBlank()) fresh.add(u); }
        // A snapshot below the cap is taken as the full member list and prunes the roster to it;
        // a larger one is only merged in.
        if (fresh.size() < NAMES_AUTHORITATIVE_MAX) live.retainAll(fresh);
        // Example: a 5-name snapshot leaves exactly those 5 in the roster. A 1200-name snapshot
        // only adds names and removes nobody.
        live.addAll(fresh);
    }

    /** Snapshot of the live roster. */
    public List<String> roster() { return new ArrayList<>(live); }

    /** Grant SP and save (rate-limited). */
    public void addSp(String user, int amount) { addSp(user, amount, true); }

    /**
     * Written only inside save(), which holds this object's monitor.
     */
    private long lastSaveMs = 0L;
    /**
     * Volatile because mutators set it without holding this object's monitor.
     */
    private volatile boolean dirty = false;
    /**
     * Throttle stamp for saveOffThread, read and written under this object's monitor.
     */
    private long lastOffThreadSaveMs = 0L;
    /** Largest snapshot size that replaceRoster treats as the full member list. */
    private static final int NAMES_AUTHORITATIVE_MAX = 900;

    /**
     * Rate-limited save: does nothing unless there are unsaved changes and at least SAVE_MIN_INTERVAL_MS
     * has passed since the last completed save. The write runs off the calling thread when the plugin
     * is available, inline otherwise.
     */
    private synchronized void maybeSave() {
        long now = System.currentTimeMillis();
        if (!dirty) return;                       // nothing to persist
        if (now - lastSaveMs < SAVE_MIN_INTERVAL_MS) return;  // coalesce — a later call saves

        // dirty is cleared before the snapshot, so a change landing during the write marks it again;
        // a failed save sets it back, so it is retried by the next maybeSave or flush.
        Runnable r = () -> { dirty = false; if (!save()) dirty = true; };
        try {
            ViewerControl plugin = ViewerControl.INSTANCE;
            if (plugin != null) { plugin.runOffThread(r); return; }
        } catch (Throwable ignored) {}
        r.run();   // no plugin — save inline
    }

    /** Save off the calling thread, at most once per ~2 s. */
    public void saveOffThread() {
        long now;
        synchronized (this) {
            now = System.currentTimeMillis();
            // Throttled to one queued write per 2 s. Because dirty is not cleared here, maybeSave
            // or flush still write later.
            if (now - lastOffThreadSaveMs < 2000) return;   // a write was queued recently
            lastOffThreadSaveMs = now;
        }
        Runnable r = this::save;
        ViewerControl plugin = ViewerControl.INSTANCE;
        if (plugin != null) plugin.runOffThread(r); else r.run();
    }

    /** Min interval between completed saves in maybeSave. */
    private static final long SAVE_MIN_INTERVAL_MS = 30_000L;

    /** Force-flush any pending state to disk now. */
    public synchronized void flush() { if (dirty) { dirty = false; if (!save()) dirty = true; } }

    /** Called on a chat message: records recency for the earn bonus and adds the user to the roster.
     *  Banned users are ignored. No points, no save. */
    public void noteChat(String user) {
        // A banned user gets no recency stamp and is not added to the roster.
        if (user == null || isDenied(user)) return;
        get(user).lastChatEpoch = System.currentTimeMillis() / 1000L;  // chat bonus recency
        joined(user);       // chat = proof of presence
    }

    /**
     * Overwritten by every payoutRoster call. They are plain fields with no synchronization.
     */
    public int lastBaseCount = 0;   // viewers paid the base amount in the last payout
    public int lastBonusCount = 0;  // viewers paid with the chat bonus in the last payout

    /** Pay every non-banned roster viewer: TP_PER_CHAT, plus CHAT_BONUS_PERCENT if they chatted within
     *  CHAT_WINDOW_SECONDS. Records the base/bonus split and returns the total TP paid. */
    public int payoutRoster() {
        long now = System.currentTimeMillis() / 1000L;
        int total = 0, paid = 0, base = 0, bonus = 0;
        // Iterates a snapshot, so joins and leaves during a payout do not disturb the loop.
        for (String user : roster()) {
            if (isDenied(user)) continue;  // ban = no TP credited
            Account a = get(user);
            // A viewer who never chatted has lastChatEpoch 0, so the gap is huge and they get the
            // base rate.
            boolean active = (now - a.lastChatEpoch) <= CHAT_WINDOW_SECONDS;   // chat-bonus recency
            // With the defaults, an active viewer gets round(10 × 1.35) = round(13.5) = 14 TP and
            // an idle one gets 10.
            int amount = active ? (int) Math.round(TP_PER_CHAT * (1.0 + CHAT_BONUS_PERCENT / 100.0)) : TP_PER_CHAT;
            // Skips everyone when the rates make the amount non-positive, for example TP_PER_CHAT
            // ≤ 0.
            if (amount <= 0) continue;
            // The addition is done in long and then clamped, so a balance near the int maximum
            // stops at TP_CAP instead of wrapping.
            synchronized (a) { a.tp = (int) Math.min(TP_CAP, (long) a.tp + amount); }
            total += amount; paid++;
            if (active) bonus++; else base++;
        }
        lastBaseCount = base; lastBonusCount = bonus;
        if (paid > 0) { dirty = true; maybeSave(); }
        return total;
    }

    /**
     * Check and subtract happen under the account lock, so two concurrent spends cannot both pass
     * on one balance. A non-positive amount is refused. Deny does not block spending.
     */
    public boolean spendTp(String user, int amount) {
        if (amount <= 0) return false;
        Account a = get(user);
        synchronized (a) { if (a.tp < amount) return false; a.tp -= amount; }
        dirty = true; maybeSave();
        return true;
    }

    /** Spend exactly {@code amount} Special Points, or nothing. Atomic (same monitor pattern as
     *  spendTp) so two concurrent charges on one account can never both validate against the same
     *  balance. Returns true if spent; false = insufficient (a no-op). Saves via the rate-limited maybeSave. */
    public boolean spendSp(String user, int amount) {
        if (amount <= 0) return false;
        Account a = get(user);
        synchronized (a) { if (a.sp < amount) return false; a.sp -= amount; }
        dirty = true; maybeSave();
        return true;
    }

    /** Spend UP TO {@code amount} SP, clamped at what's held (never goes below zero). Returns the amount
     *  actually spent (0 if nothing held). */
    public int spendSpUpTo(String user, int amount) {
        if (amount <= 0) return 0;
        Account a = get(user);
        int taken;
        // Example: holding 30 SP and asked for 50 takes 30 and leaves 0. dirty is set even when
        // nothing was taken.
        synchronized (a) { taken = Math.min(a.sp, amount); a.sp -= taken; }
        dirty = true; maybeSave();
        return taken;
    }

    /** Grant SP. The save can be deferred (saveNow=false) for burst callers; the change stays marked
     *  dirty for a later save. Returns false when the grant was refused (non-positive amount or banned recipient). */
    public boolean addSp(String user, int amount, boolean saveNow) {
        if (amount <= 0) return false;
        // A banned recipient earns no SP from any source.
        if (isDenied(user)) {
            System.out.println("[ViewerControlledPlay] points: refused " + amount + " SP for " + user + " (banned)");
            return false;
        }
        Account a = get(user);
        synchronized (a) { a.sp = (int) Math.min(TP_CAP, (long) a.sp + amount); }
        // When saveNow is false, only dirty is set, and a later maybeSave, flush or saveDurably
        // writes the change.
        dirty = true;
        if (saveNow) maybeSave();
        return true;
    }

    /** Grant Teasing Points to a user (credits TP only). */
    public void addTp(String user, int amount) { addTp(user, amount, true); }

    /** Grant TP. The save can be deferred (saveNow=false) for burst callers that name many users in one
     *  go; the change stays marked dirty for a later save. */
    public void addTp(String user, int amount, boolean saveNow) {
        if (amount <= 0) return;
        if (isDenied(user)) return;
        Account a = get(user);
        synchronized (a) { a.tp = (int) Math.min(TP_CAP, (long) a.tp + amount); }
        dirty = true;
        if (saveNow) maybeSave();
    }

    /** Persist any deferred mutations now (blocking save). Returns false only on a failed save. */
    public synchronized boolean saveDurably() {
        // With no file there is nothing to persist, so this counts as success.
        if (file == null) return true;   // no ledger = nothing to lose
        // Cleared before the snapshot, so a change landing during the write stays marked.
        dirty = false;
        boolean ok = save();
        if (!ok) dirty = true;
        return ok;
    }

    /** Grant — or, with a negative amount, take — TP/SP for a viewer in a single op. Clamps at 0
     *  and at TP_CAP. Saves via the rate-limited maybeSave. */
    public void grant(String user, int tp, int sp) {
        // Unlike addTp and addSp, this does not check the deny list.
        Account a = get(user);
        synchronized (a) {
            // Clamped to [0, TP_CAP] in long arithmetic. For example, tp 5 with a change of -8
            // becomes 0.
            if (tp != 0) a.tp = (int) Math.max(0, Math.min(TP_CAP, (long) a.tp + tp));
            if (sp != 0) a.sp = (int) Math.max(0, Math.min(TP_CAP, (long) a.sp + sp));
        }
        dirty = true; maybeSave();
    }

    /** Reverse a prior addTp by the given amount (never below zero). */
    public void undoAddTp(String user, int amount) {
        if (amount <= 0) return;
        Account a = get(user);
        synchronized (a) { a.tp = Math.max(0, a.tp - amount); }
        // Only marks dirty. The change reaches disk on the next maybeSave, flush or saveDurably.
        dirty = true;
    }

    public int spOf(String user) {
        // Does not create an account. An unknown user reads as 0.
        Account a = accounts.get(user.toLowerCase());   // the same lowercasing as get() stores with
        return a == null ? 0 : a.sp;
    }

    public int tpOf(String user) {
        Account a = accounts.get(user.toLowerCase());
        return a == null ? 0 : a.tp;
    }

    /** Refund Teasing Points to a viewer. No-op for banned users.
     *  Returns false if nothing was refunded (non-positive amount or ban). */
    public boolean refundTp(String user, int amount) {
        if (amount <= 0) return false;
        if (isDenied(user)) return false;   // ban = no TP credited
        Account a = get(user);
        synchronized (a) { a.tp = (int) Math.min(TP_CAP, (long) a.tp + amount); }
        dirty = true; maybeSave();
        return true;
    }

    /** Grant Bit Credits to a user's balance. Positive amounts only; no-op for banned users. */
    public void addBitCredits(String user, int amount) {
        if (amount <= 0) return;
        if (isDenied(user)) return;
        Account a = get(user);
        // Bit Credits share the TP_CAP ceiling.
        synchronized (a) { a.bc = (int) Math.min(TP_CAP, (long) a.bc + amount); }
        dirty = true; maybeSave();
    }
}
