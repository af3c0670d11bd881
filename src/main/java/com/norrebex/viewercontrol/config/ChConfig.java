package com.norrebex.viewercontrol.config;

import com.norrebex.viewercontrol.ViewerControl;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Central command-price table.  Every ch_* command price is declared in
 * {@link #load()}, and a {@code prices.properties} file in the mod's data
 * directory can override any of them:
 *
 * <pre>
 * ch_skeleton.currency=tp
 * ch_skeleton.cost=100
 * ch_skeleton.cooldown=30
 * </pre>
 *
 * Costs are expressed as a single {@code cost} plus an optional {@code currency}
 * (omit it and it defaults to whatever the command was built with).  A template
 * listing every command is written when the file is missing.
 */
public class ChConfig {

    /** Price entry for a single command. */
    public static class CommandPrice {
        /**
         * Currency is read from these two fields throughout this class: pointCost < 0 means bits,
         * otherwise bitCost < 0 means sp, otherwise tp. tp commands carry bitCost 0, not -1.
         */
        public final int bitCost;    // -1 if bits not accepted
        public final int pointCost;  // -1 if points not accepted
        public final int cooldownSeconds;

        public CommandPrice(int bitCost, int pointCost, int cooldownSeconds) {
            this.bitCost = bitCost;
            this.pointCost = pointCost;
            this.cooldownSeconds = cooldownSeconds;
        }
    }

    private final ViewerControl plugin;
    /**
     * Insertion order is the declaration order in load(). The template and getAllCommands() follow
     * it, and replacing the value of an existing key keeps its position.
     */
    private final Map<String, CommandPrice> prices = new LinkedHashMap<>();
    private Path pricesFile;

    public ChConfig(ViewerControl plugin) {
        this.plugin = plugin;
    }

    /** Register built-in defaults, then apply any overrides from prices.properties. */
    public void load() {
        // Points (tp)
        prices.put("ch_skeleton",   new CommandPrice(0, 100, 30));
        prices.put("ch_raptors",    new CommandPrice(0, 150, 45));
        prices.put("ch_rex",        new CommandPrice(0, 300, 90));
        prices.put("ch_wolfes",     new CommandPrice(0, 100, 30));
        prices.put("ch_bears",      new CommandPrice(0, 200, 60));
        prices.put("ch_armor",      new CommandPrice(0, 50, 10));
        prices.put("ch_weapon",     new CommandPrice(0, 75, 15));
        prices.put("ch_arrows",     new CommandPrice(0, 25, 5));
        prices.put("ch_food",       new CommandPrice(0, 30, 5));
        prices.put("ch_repair",     new CommandPrice(0, 50, 10));
        prices.put("ch_mithril",    new CommandPrice(0, 500, 120));
        prices.put("ch_shield",     new CommandPrice(0, 150, 60));
        prices.put("ch_speed",      new CommandPrice(0, 50, 20));
        prices.put("ch_weaponbuff", new CommandPrice(0, 75, 20));
        prices.put("ch_stamina",    new CommandPrice(0, 50, 20));
        prices.put("ch_heal",       new CommandPrice(0, 100, 30));
        prices.put("ch_slow",      new CommandPrice(0, 50, 25));
        prices.put("ch_hurt",      new CommandPrice(0, 75, 30));
        prices.put("ch_drunk",     new CommandPrice(0, 50, 30));
        prices.put("ch_squishy",   new CommandPrice(0, 50, 25));
        prices.put("ch_reverse",   new CommandPrice(0, 40, 20));
        prices.put("ch_deafen",    new CommandPrice(0, 50, 30));
        prices.put("ch_keepmoving", new CommandPrice(0, 100, 30));
        prices.put("ch_noweapon",   new CommandPrice(0, 50, 50));
        prices.put("ch_norun",      new CommandPrice(0, 50, 35));
        prices.put("ch_tough",      new CommandPrice(0, 100, 20));
        prices.put("ch_jail",       new CommandPrice(0, 200, 60));
        prices.put("ch_tornado",   new CommandPrice(0, 150, 60));
        prices.put("ch_storm",     new CommandPrice(0, 100, 45));
        prices.put("ch_mega",      new CommandPrice(0, 400, 300));
        prices.put("ch_fog",       new CommandPrice(0, 75, 45));
        prices.put("ch_day",       new CommandPrice(0, 50, 30));
        prices.put("ch_night",     new CommandPrice(0, 50, 30));

        // Bits only
        prices.put("ch_fatman",    new CommandPrice(500, -1, 150));
        prices.put("ch_deathray",  new CommandPrice(2000, -1, 150));
        prices.put("ch_jumble",    new CommandPrice(100, -1, 65));
        prices.put("ch_kill",      new CommandPrice(1000, -1, 180));
        prices.put("ch_skydrop",    new CommandPrice(300, -1, 60));

        // Special points (sp) only
        prices.put("ch_double",     new CommandPrice(-1, 200, 60));
        prices.put("ch_elite",      new CommandPrice(-1, 300, 90));
        prices.put("ch_legendary",  new CommandPrice(-1, 350, 60));
        prices.put("ch_bigshield",  new CommandPrice(-1, 200, 90));
        prices.put("ch_fullheal",   new CommandPrice(-1, 150, 30));
        prices.put("ch_hotbarwipe", new CommandPrice(-1, 200, 45));
        prices.put("ch_swarm",      new CommandPrice(-1, 400, 120));
        prices.put("ch_mystery",    new CommandPrice(-1, 300, 60));
        prices.put("ch_bloodmoon",  new CommandPrice(-1, 250, 180));

        // Must run after the defaults are put, because parsing skips any id not already in prices
        // and the template is built from this table.
        loadOverrides();
    }

    /**
     * Null for an id that is not in the table.
     */
    public CommandPrice get(String id) {
        return prices.get(id);
    }

    /**
     * Live-set one command's prices at runtime.  A negative points cost makes
     * the command bits-only, a negative bits cost makes it sp-only; a cost below
     * 1 keeps the current value.  Call savePrices() to persist the settings.
     */
    public void setPrice(String id, int bitCost, int pointCost, int cooldownSeconds) {
        if (!prices.containsKey(id)) return;            // only known commands
        CommandPrice cur = prices.get(id);
        int bits;
        int pts;
        // A negative pointCost is checked first, so (-1, -1, cd) gives bits-only. A cost below 1
        // keeps the current cost; where the current field is the -1 currency flag, the number is
        // in the other field.
        if (pointCost < 0) {
            bits = (bitCost >= 1) ? bitCost : cur.bitCost >= 0 ? cur.bitCost : cur.pointCost;
            pts = -1;
        } else if (bitCost < 0) {
            bits = -1;
            pts = (pointCost >= 1) ? pointCost : cur.pointCost >= 0 ? cur.pointCost : cur.bitCost;
        } else {
            // Both costs non-negative means tp. Here a bitCost of 0 is stored as 0 instead of
            // keeping the current value.
            bits = Math.max(0, bitCost);
            pts = (pointCost >= 1) ? pointCost : cur.pointCost >= 0 ? cur.pointCost : cur.bitCost;
        }
        // Cooldown is clamped to 0 or more. Nothing reaches disk until savePrices().
        prices.put(id, new CommandPrice(bits, pts, Math.max(0, cooldownSeconds)));
    }

    /** Persist the current in-memory price table back to prices.properties. */
    public void savePrices() {
        // pricesFile is set only inside loadOverrides(), so this does nothing before load() has
        // run.
        if (pricesFile != null) writeTemplate();
    }

    /** The full in-memory price table (after built-in defaults + overrides),
     *  in declaration order. */
    public Map<String, CommandPrice> getAllCommands() {
        // This is the live map, not a copy, so changes made through it alter the price table
        // directly.
        return prices;
    }

    /** Apply prices.properties overrides, writing a template first if missing. */
    private void loadOverrides() {
        try {
            Path dir = plugin.getDataDirectory();
            // With no data directory, the files go in the process's working directory.
            if (dir == null) dir = Path.of(".");
            Files.createDirectories(dir);
            pricesFile = dir.resolve("prices.properties");

            // First run: the template holds the built-in defaults, so there is nothing to override
            // and parsing is skipped.
            if (!Files.exists(pricesFile)) {
                writeTemplate();
                System.out.println("[ViewerControlledPlay] Created prices template at " + pricesFile.toAbsolutePath());
                return;
            }

            // Parse key=value lines like "ch_skeleton.cost=500" (also
            // accepting ".price=" as an alias of ".cost=").
            Map<String, String[]> cur = new HashMap<>();   // [currency] per command
            Map<String, Integer> cost = new HashMap<>();
            Map<String, Integer> cd = new HashMap<>();
            int migrated = 0;
            for (String raw : Files.readAllLines(pricesFile, StandardCharsets.UTF_8)) {
                String line = raw.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                int eq = line.indexOf('=');
                if (eq < 0) continue;
                String key = line.substring(0, eq).trim();
                String val = line.substring(eq + 1).trim();
                // Splits at the last dot, so "ch_skeleton.cost" gives command "ch_skeleton" and
                // field "cost". Keys without a dot are skipped.
                int dot = key.lastIndexOf('.');
                if (dot < 0) continue;
                String cmd = key.substring(0, dot);
                String field = key.substring(dot + 1).toLowerCase();
                // Legacy "tale_" overrides -> "ch_".
                if (cmd.startsWith("tale_")) { cmd = "ch_" + cmd.substring(5); migrated++; }
                if (!prices.containsKey(cmd)) continue;   // unknown command - ignore
                // Any field other than currency, cost/price or cd/cooldown has no effect.
                switch (field) {
                    // Only lower-cased here. It is checked against bits/sp/tp once the whole file
                    // has been read.
                    case "currency" -> cur.put(cmd, new String[]{ val.toLowerCase() });
                    case "cost", "price" -> {
                        // Bad or zero values keep the built-in default.
                        try {
                            int parsed = Integer.parseInt(val);
                            if (parsed >= 1) cost.put(cmd, parsed);
                            else System.out.println("[ViewerControlledPlay] prices: ignoring " + cmd
                                    + ".cost=" + parsed + " (must be >= 1) - keeping the default");
                        } catch (NumberFormatException bad) {
                            System.out.println("[ViewerControlledPlay] prices: ignoring " + cmd
                                    + ".cost='" + val + "' (not a number) - keeping the default");
                        }
                    }
                    case "cd", "cooldown" -> {
                        // Any integer is accepted, negatives included; they are clamped to 0 when
                        // applied.
                        try { cd.put(cmd, Integer.parseInt(val)); }
                        catch (NumberFormatException bad) {
                            System.out.println("[ViewerControlledPlay] prices: ignoring " + cmd
                                    + ".cooldown='" + val + "' (not a number) - keeping the default");
                        }
                    }
                }
            }

            int applied = 0;
            // prices.put below only replaces values of keys already present. That is not a
            // structural change to a LinkedHashMap, so this iteration stays valid and the order is
            // unchanged.
            for (String cmd : prices.keySet()) {
                CommandPrice base = prices.get(cmd);
                String currency = cur.containsKey(cmd) ? cur.get(cmd)[0] : null;
                Integer c = cost.get(cmd);
                Integer d = cd.get(cmd);
                // Commands with no line in the file keep their defaults and are not counted.
                if (currency == null && c == null && d == null) continue;

                int bit = base.bitCost, pt = base.pointCost, cooldown = base.cooldownSeconds;
                // The cooldown override is applied even when the currency or cost is rejected
                // below.
                if (d != null) cooldown = Math.max(0, d);

                // Work out the currency.  Default = the command's built-in
                // currency (derived from its bit/point costs) when not overridden.
                String resolvedCurrency;
                if (currency != null) {
                    resolvedCurrency = currency.trim().toLowerCase(Locale.ROOT);
                    if (!resolvedCurrency.equals("bits") && !resolvedCurrency.equals("sp") && !resolvedCurrency.equals("tp")) {
                        System.out.println("[ViewerControlledPlay] prices.properties: " + cmd
                                + " has an unknown currency '" + currency
                                + "' (use bits/sp/tp) - price ignored, keeping the default");
                        // The cooldown override still takes effect, and the command still counts
                        // as applied.
                        prices.put(cmd, new CommandPrice(base.bitCost, base.pointCost, cooldown));
                        applied++;
                        continue;
                    }
                } else {
                    // No currency override - infer from the base command
                    // (pointCost<0 => bits, bitCost<0 => sp, else tp).
                    resolvedCurrency = (base.pointCost < 0) ? "bits" : (base.bitCost < 0) ? "sp" : "tp";
                }
                if (currency != null && c == null) {
                    // A bare currency line (no cost) is ignored rather than
                    // re-deriving the price from the base amount.
                    System.out.println("[ViewerControlledPlay] prices.properties: " + cmd
                            + " has a currency override but no cost - price ignored");
                    prices.put(cmd, new CommandPrice(base.bitCost, base.pointCost, cooldown));
                    applied++;
                    continue;
                }
                // With no cost line, only the cooldown changed, and the amount comes from the base
                // price in its own currency. For example, ch_fatman.cooldown=200 alone gives (500,
                // -1, 200).
                int amount = (c != null) ? c : (base.pointCost < 0 ? base.bitCost : base.pointCost);
                // Worked case: ch_skeleton.currency=bits with ch_skeleton.cost=500 turns (0, 100,
                // 30) into (500, -1, 30). Choosing tp always resets bitCost to 0.
                switch (resolvedCurrency) {
                    case "bits" -> { bit = amount; pt = -1; }
                    case "sp"   -> { bit = -1;     pt = amount; }
                    default     -> { bit = 0;      pt = amount; }   // tp
                }
                prices.put(cmd, new CommandPrice(bit, pt, cooldown));
                applied++;
            }
            // The count includes commands whose currency or cost was rejected.
            System.out.println("[ViewerControlledPlay] Applied price overrides for " + applied
                    + " commands" + (migrated > 0 ? " (" + migrated + " old tale_* keys migrated to ch_*)" : ""));
        } catch (Exception e) {
            // Failures are only logged. Overrides already put before the failure stay in place.
            System.err.println("[ViewerControlledPlay] Price override load failed: " + e);
        }
    }

    /** Write a documented template listing every known command, grouped by
     *  category.  Each command gets a commented display name, then
     *  <id>.currency / <id>.cost / <id>.cooldown. */
    private void writeTemplate() {
        try {
            StringBuilder sb = new StringBuilder();
            sb.append("# ViewerControlledPlay - command costs\n")
              .append("#\n")
              .append("# Edit the numbers, save, then restart the server.\n")
              .append("#\n")
              .append("#   currency = tp | sp | bits\n")
              .append("#              tp   = Points   (viewers earn by chatting)\n")
              .append("#              sp   = Special Points(subs / raids)\n")
              .append("#              bits = Twitch Bits   (cheer to trigger)\n")
              .append("#   cost     = amount of that currency\n")
              .append("#   cooldown = seconds before the same command can be used again\n")
              .append("#\n")
              .append("# Delete a command's lines to restore its built-in default.\n\n");
            String lastCat = "";
            for (Map.Entry<String, CommandPrice> e : prices.entrySet()) {
                String cmd = e.getKey();
                CommandPrice pr = e.getValue();
                String cat = getCategory(cmd);
                // A header is written whenever the category changes between consecutive entries.
                // Because prices is grouped by currency, not by category, one category can get
                // several headers: "Specials" appears before ch_jail and again before ch_fatman.
                if (!cat.equals(lastCat)) {
                    sb.append("\n# ---------- ").append(cat).append(" ----------\n");
                    lastCat = cat;
                }
                String currency;
                int amount;
                // Same inference as in loadOverrides. For tp only pointCost is written; bitCost
                // does not appear in the file.
                if (pr.pointCost < 0) {
                    currency = "bits";
                    amount = pr.bitCost;
                } else if (pr.bitCost < 0) {
                    currency = "sp";
                    amount = pr.pointCost;
                } else {
                    currency = "tp";
                    amount = pr.pointCost;
                }
                sb.append("# !").append(displayName(cmd)).append("\n")
                  .append(cmd).append(".currency=").append(currency).append("\n")
                  .append(cmd).append(".cost=").append(amount).append("\n")
                  .append(cmd).append(".cooldown=").append(pr.cooldownSeconds).append("\n\n");
            }
            // Replaces the whole file, so hand-written comments and unknown keys are not kept.
            // savePrices() writes the live table through here too.
            Files.writeString(pricesFile, sb.toString(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Only logged; the file on disk stays as it was.
            System.err.println("[ViewerControlledPlay] Failed writing prices template: " + e);
        }
    }

    // ==================== DISPLAY NAMES ====================
    // Internal command ids start with "ch_"; for display the prefix is
    // stripped (e.g. ch_fatman -> "fatman").  Commands whose chat name
    // differs from the stripped id get an explicit override below.
    private static final Map<String, String> DISPLAY_NAMES = Map.of(
            "ch_noweapon", "noweapdmg",
            "ch_tough", "toughmobs"
    );

    /**
     * The name to show for this id, without a "!" prefix: the
     * {@link #DISPLAY_NAMES} override when one is set, otherwise the id with
     * its "ch_" (or legacy "tale_") prefix stripped.
     */
    public static String displayName(String key) {
        if (key == null) return "";
        // For example, "tale_fatman" becomes "fatman".
        String shortName = key.startsWith("ch_") ? key.substring(3)
                         : key.startsWith("tale_") ? key.substring(5) : key;
        // The override is looked up by the full key given, so "tale_noweapon" shows as "noweapon",
        // not "noweapdmg".
        return DISPLAY_NAMES.getOrDefault(key, shortName);
    }

    /** Label overrides for commands whose label should read differently from
     *  their display name. */
    private static final Map<String, String> LABELS = Map.of(
            "ch_mithril", "mithril set");

    /** Display label (no "!"): the {@link #LABELS} override when one is set,
     *  otherwise {@link #displayName}. */
    public static String label(String key) {
        if (key == null) return "";
        // Falls back through displayName(), so ch_noweapon gives "noweapdmg" and ch_mithril gives
        // "mithril set".
        return LABELS.getOrDefault(key, displayName(key));
    }

    // ==================== CATEGORY TABLE ====================
    // Each command id maps to the category it lives in.
    private static final Map<String, String> CATEGORY = new HashMap<>();
    /**
     * These are the category names used in the static block below; "Weather" also holds the
     * day/night/bloodmoon commands.
     */
    public static final String[] CATEGORY_ORDER =
            { "Buffs", "Mobs", "Weather", "Debuffs", "Gear", "Specials" };

    static {
        // Buffs
        for (String k : new String[]{"ch_shield","ch_bigshield","ch_speed","ch_stamina",
                                      "ch_weaponbuff","ch_heal","ch_fullheal"})
            CATEGORY.put(k, "Buffs");

        // Mobs
        for (String k : new String[]{"ch_skeleton","ch_raptors","ch_rex","ch_wolfes",
                                      "ch_bears","ch_double","ch_elite","ch_swarm"})
            CATEGORY.put(k, "Mobs");

        // Weather & Time
        for (String k : new String[]{"ch_storm","ch_tornado","ch_mega","ch_day",
                                      "ch_night","ch_fog","ch_bloodmoon"})
            CATEGORY.put(k, "Weather");

        // Debuffs
        for (String k : new String[]{"ch_slow","ch_hurt","ch_squishy","ch_norun","ch_noweapon",
                                      "ch_deafen","ch_drunk","ch_reverse","ch_keepmoving","ch_tough",
                                      "ch_jumble","ch_hotbarwipe"})
            CATEGORY.put(k, "Debuffs");

        // Gear
        for (String k : new String[]{"ch_armor","ch_weapon","ch_food","ch_repair",
                                      "ch_arrows","ch_mithril","ch_legendary"})
            CATEGORY.put(k, "Gear");

        // Specials
        for (String k : new String[]{"ch_fatman","ch_deathray","ch_kill","ch_skydrop",
                                      "ch_jail","ch_mystery"})
            CATEGORY.put(k, "Specials");
    }

    /** Category for a command id, or "Specials" if unknown. */
    public static String getCategory(String key) {
        // Unknown ids and null both land in "Specials".
        return CATEGORY.getOrDefault(key, "Specials");
    }

    /** Number of commands with a category. */
    public static int pricedCommandCount() {
        // Counts CATEGORY, not prices. Both currently list the same 47 ids, but a command added
        // only in load() is missed here and shows up under "Specials".
        return CATEGORY.size();
    }

    /** True if we have category info for this command id. */
    public static boolean hasCategory(String key) {
        return key != null && CATEGORY.containsKey(key);
    }
}
