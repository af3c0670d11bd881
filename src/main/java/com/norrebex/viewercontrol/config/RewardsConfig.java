package com.norrebex.viewercontrol.config;

import com.norrebex.viewercontrol.ViewerControl;
import com.norrebex.viewercontrol.twitch.ChatCommandHandler;
import com.norrebex.viewercontrol.twitch.ChatPoints;
import com.norrebex.viewercontrol.twitch.HelperTracker;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The viewer reward tunables: how many Points viewers earn and how many SP
 * subs/gifts/help/bits pay out.  Stored in {@code rewards.properties} in the
 * data dir, separate from prices.properties.
 *
 * <p>Values come from the file (loaded at startup) or are set live through
 * {@link #set(String, int)}, which rewrites the file.  {@link #apply()} pushes
 * the values into the live {@link ChatPoints} / {@link HelperTracker} /
 * {@link ChatCommandHandler} fields.  Every line the file doesn't set keeps
 * the built-in default below.</p>
 */
public class RewardsConfig {

    /** One editable number: stable key, label, help text, current value, and the
     *  range values are clamped to. */
    public static final class Entry {
        public final String key;
        public final String label;
        public final String hint;
        /**
         * value is the only mutable field. Every write path clamps it to [min, max]; the
         * constructor default is not clamped.
         */
        public int value;
        public final int min, max;

        Entry(String key, String label, String hint, int def, int min, int max) {
            this.key = key; this.label = label; this.hint = hint;
            this.value = def; this.min = min; this.max = max;
        }
    }

    /**
     * Keeps constructor order for the written file and the startup log line.
     */
    private final Map<String, Entry> entries = new LinkedHashMap<>();
    private Path file;
    private final ViewerControl plugin;

    public RewardsConfig(ViewerControl plugin) {
        this.plugin = plugin;
        // ---- Points (TP) ----
        add("tp.per_message", "TP per payout", "Paid to every viewer watching at each distribution", 10, 0, 1000);
        add("tp.chat_cooldown", "Point timer (s)", "Seconds between distributions", 30, 0, 3600);
        add("tp.chat_window", "Chat window (s)", "A viewer who spoke this recently counts as active", 30, 0, 3600);
        add("tp.chat_bonus", "Chat bonus (%)", "Extra percent an active viewer earns per distribution", 35, 0, 500);
        // ---- Special Points (SP) ----
        add("sp.per_sub", "SP per sub", "New sub, resub or Prime sub", 400, 0, 10000);
        add("sp.per_gift", "SP per gift", "Each sub a viewer gifts to someone else", 400, 0, 10000);
        add("sp.per_gift_bonus", "Gift bonus", "Per sub when 10 or more are gifted at once", 800, 0, 20000);
        add("sp.per_help", "SP per help", "Best Helper payout per Gear/Buff command", 100, 0, 10000);
        add("sp.bits_command", "SP per bits cmd", "Awarded when a cheer runs a command", 200, 0, 10000);
        add("sp.bits_command_double", "Bits cmd x2", "Awarded instead when the command costs 1000+ bits", 450, 0, 20000);
    }

    private void add(String key, String label, String hint, int def, int min, int max) {
        entries.put(key, new Entry(key, label, hint, def, min, max));
    }

    public Iterable<Entry> all() { return entries.values(); }

    public Entry get(String key) { return entries.get(key); }

    /**
     * The fallback is used only for a key never registered in the constructor.
     */
    public int value(String key, int fallback) {
        Entry e = entries.get(key);
        return e == null ? fallback : e.value;
    }

    /** Set one value (clamped), persist the whole file, and push live. */
    public void set(String key, int value) {
        Entry e = entries.get(key);
        if (e == null) return;
        // For example, set("tp.chat_bonus", 900) stores 500. The whole file is then rewritten and
        // the value pushed live.
        e.value = Math.max(e.min, Math.min(e.max, value));
        save();
        apply();
    }

    /** Load (or create from defaults) rewards.properties, then apply live. */
    public void load() {
        try {
            Path dir = plugin.getDataDirectory();
            if (dir == null) dir = Path.of(".");
            Files.createDirectories(dir);
            this.file = dir.resolve("rewards.properties");
            if (Files.exists(file)) {
                for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                    line = line.trim();
                    if (line.isEmpty() || line.startsWith("#")) continue;
                    int eq = line.indexOf('=');
                    // Also skips lines whose key is empty, such as "=5".
                    if (eq <= 0) continue;
                    Entry e = entries.get(line.substring(0, eq).trim());
                    if (e == null) continue; // unknown keys are ignored
                    try {
                        // Out-of-range values are clamped, e.g. tp.chat_cooldown=99999 becomes
                        // 3600. A repeated key keeps its last value.
                        e.value = Math.max(e.min, Math.min(e.max, Integer.parseInt(line.substring(eq + 1).trim())));
                    } catch (NumberFormatException ignored) { /* keep default */ }
                }
            } else {
                save(); // first run: write the documented defaults to edit
            }
            // Runs only after the file values are read. If reading throws, apply() is skipped and
            // the live fields keep whatever they held.
            apply();
            System.out.println("[ViewerControlledPlay] Rewards loaded: " + describe());
        } catch (Exception e) {
            System.err.println("[ViewerControlledPlay] rewards load failed: " + e);
        }
    }

    /** Write every value back to rewards.properties, with the hint as a comment. */
    public void save() {
        try {
            // save() can run before load(), e.g. through set(), so the path is resolved the same
            // way here.
            if (file == null) {
                Path dir = plugin.getDataDirectory();
                if (dir == null) dir = Path.of(".");
                Files.createDirectories(dir);
                file = dir.resolve("rewards.properties");
            }
            StringBuilder sb = new StringBuilder();
            sb.append("# ViewerControlledPlay - viewer rewards\n").append("#\n")
              .append("# How many points viewers EARN. Command costs live in prices.properties.\n")
              .append("# Edit and restart the server, or change them live in-game from /ch_prices.\n\n");
            for (Entry e : entries.values()) {
                sb.append("# ").append(e.label).append(" - ").append(e.hint).append('\n');
                sb.append(e.key).append('=').append(e.value).append("\n\n");
            }
            // Rewrites the whole file, dropping hand-written comments and unknown keys.
            Files.writeString(file, sb.toString(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            System.err.println("[ViewerControlledPlay] rewards save failed: " + e);
        }
    }

    /** Push the current values into the live payout fields. */
    public void apply() {
        ChatPoints.TP_PER_CHAT = value("tp.per_message", 10);
        ChatPoints.TP_CHAT_COOLDOWN_SECONDS = value("tp.chat_cooldown", 30);
        ChatPoints.CHAT_WINDOW_SECONDS = value("tp.chat_window", 30);
        ChatPoints.CHAT_BONUS_PERCENT = value("tp.chat_bonus", 35);
        HelperTracker.SP_PER_HELP = value("sp.per_help", 100);
        HelperTracker.SP_PER_GIFT = value("sp.per_gift", 400);
        HelperTracker.SP_PER_GIFT_BONUS = value("sp.per_gift_bonus", 800);
        HelperTracker.SP_PER_OWN_SUB = value("sp.per_sub", 400);
        ChatCommandHandler.BITS_CMD_SP = value("sp.bits_command", 200);
        // A stored value of 400 (the old default) is migrated to the new
        // default of 450; any other value is left alone.
        int bitsDouble = value("sp.bits_command_double", 450);
        // The nested set() stores 450 and calls apply() again, which skips this branch, so the
        // recursion stops after one level. A value of 400 is never kept: set(..., 400) ends up
        // storing 450.
        if (bitsDouble == 400) {
            bitsDouble = 450;
            set("sp.bits_command_double", 450);   // persists + re-applies
            System.out.println("[ViewerControlledPlay] rewards: sp.bits_command_double 400 -> 450 (new default)");
        }
        ChatCommandHandler.BITS_DOUBLE_SP = bitsDouble;
    }

    private String describe() {
        StringBuilder sb = new StringBuilder();
        // Produces one line such as "tp.per_message=10 tp.chat_cooldown=30 ...".
        for (Entry e : entries.values()) sb.append(e.key).append('=').append(e.value).append(' ');
        return sb.toString().trim();
    }
}
