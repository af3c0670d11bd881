/*
 * Shows every configured command's price in six category panels and lets the player nudge each
 * cost with - and + buttons or flip its currency in place. build appends the template and two tab
 * pills, counts commands per category, appends one row per command, and binds click events that
 * carry a slot id "panel:index" and a dir. render then fills the rows in name order and records in
 * slotKey which command each slot holds. handleDataEvent parses the raw event string with field
 * and routes it to opening the rewards editor, to cycleCurrency, or to a cost nudge sized by
 * nextAmount. Each change is saved to the config and pushed as a one-row update, and the
 * acceleration fields persist between events.
 */
package com.norrebex.viewercontrol.twitch;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.pages.CustomUIPage;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.norrebex.viewercontrol.ViewerControl;
import com.norrebex.viewercontrol.config.ChConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

public class PricesPage extends CustomUIPage {

    /** Nudge per change; Shift uses STEP_SHIFT. Rapid clicks keep going faster via acceleration. */
    private static final int STEP = 5;
    /**
     * Base step when the event reports ShiftHeld; it is multiplied like STEP, so one shifted click
     * moves at most 10 * 8 = 80.
     */
    private static final int STEP_SHIFT = 10;
    /**
     * A press no more than 400 ms after the previous one, on the same slot and in the same
     * direction, counts as rapid and doubles the multiplier.
     */
    private static final long RAPID_WINDOW_MS = 400L;
    /**
     * Caps the doubling so an unshifted click moves at most 5 * 8 = 40.
     */
    private static final int MAX_MULTIPLIER = 8;

    private static final int TAB_PRICES = 0;
    private static final int TAB_REWARDS = 1;

    /** panel, list, header — one per family from ChConfig.getCategory. */
    private static final String[][] CELLS = {
        {"Buffs", "#ListBuffs", "#HBuffs"},
        {"Debuffs", "#ListDebuffs", "#HDebuffs"},
        {"Mobs", "#ListMobs", "#HMobs"},
        {"Gear", "#ListGear", "#HGear"},
        {"Weather", "#ListWeather", "#HWeather"},
        {"Specials", "#ListSpecials", "#HSpecials"}
    };

    private final ViewerControl plugin;
    private final int initialTab;
    /**
     * Maps a slot id such as "Buffs:2" to the command key shown in that row; it is refilled on
     * every render, and a slot with no entry is a blank row.
     */
    private final Map<String, String> slotKey = new HashMap<>();
    /**
     * Number of rows appended per panel in buildInner; renderPrices fills at most this many rows,
     * so the two must agree.
     */
    private final Map<String, Integer> slotCount = new HashMap<>();
    private int tab = TAB_PRICES;

    // Acceleration state: repeated fast presses on the same row+direction
    // ramp the step size so a way-off value reaches its target quickly.
    private String lastSlot;
    /**
     * Sign of the previous nudge, +1 or -1, compared against the next press to decide whether it
     * continues a rapid run.
     */
    private int lastDir;
    private long lastClickMs;
    private int multiplier = 1;

    public PricesPage(@Nonnull PlayerRef playerRef, ViewerControl plugin) {
        this(playerRef, plugin, TAB_PRICES);
    }

    public PricesPage(@Nonnull PlayerRef playerRef, ViewerControl plugin, boolean rewardsTab) {
        this(playerRef, plugin, rewardsTab ? TAB_REWARDS : TAB_PRICES);
    }

    /**
     * CanDismiss lets the player close the page; tab records which tab was requested.
     */
    private PricesPage(@Nonnull PlayerRef playerRef, ViewerControl plugin, int tab) {
        super(playerRef, CustomPageLifetime.CanDismiss);
        this.plugin = plugin;
        this.initialTab = tab;
        this.tab = tab;
    }

    @Override
    public void build(@Nonnull Ref<EntityStore> ref, @Nonnull UICommandBuilder ui,
                      @Nonnull UIEventBuilder events, @Nonnull Store<EntityStore> store) {
        System.out.println("[ViewerControlledPlay] PricesPage.build START tab=" + tab);
        // A failure while building is logged, and the bare template is appended so the page still
        // opens rather than showing nothing.
        try {
            buildInner(ui, events);
            System.out.println("[ViewerControlledPlay] PricesPage.build OK slots=" + slotKey.size()
                + " rows=" + slotCount);
        } catch (Exception e) {
            System.err.println("[ViewerControlledPlay] PricesPage.build FAILED: " + e);
            e.printStackTrace();
            try { ui.append("Pages/ChPricesPage.ui"); } catch (Exception ignored) {}
        }
    }

    private void buildInner(@Nonnull UICommandBuilder ui, @Nonnull UIEventBuilder events) {
        ui.append("Pages/ChPricesPage.ui");
        // Clear whatever the template pre-built so each row we append below is
        // the one and only, and its {row[i]} id is unique.
        for (String[] cell : CELLS) ui.clear(cell[1]);

        // Two tab pills (ChTabOn/ChTabOff). Clicking the INACTIVE one navigates.
        ui.clear("#Tabs");
        // Both maps are emptied so counts and mappings from an earlier build do not survive a
        // rebuild.
        slotKey.clear();
        slotCount.clear();
        // The prices pill always uses the "on" style because this page only shows prices; its
        // "prices" event is accepted by handleDataEvent and ignored.
        ui.append("#Tabs", "Pages/ChTabOn.ui");
        ui.set("#Tabs[0] #Tab.Text", "COMMAND PRICES");
        events.addEventBinding(CustomUIEventBindingType.Activating,
            "#Tabs[0] #Tab", EventData.of("tab", "prices"));
        ui.append("#Tabs", "Pages/ChTabOff.ui");
        ui.set("#Tabs[1] #Tab.Text", "REWARD VALUES");
        events.addEventBinding(CustomUIEventBindingType.Activating,
            "#Tabs[1] #Tab", EventData.of("tab", "rewards"));

        // Count rows per panel first so each list grows to exactly its commands —
        // no empty space under single-row groups.
        Map<String, Integer> perPanel = new HashMap<>();
        // Commands whose category is not one of the six CELLS names are counted here but never get
        // a row.
        for (String cmd : plugin.getChConfig().getAllCommands().keySet()) {
            perPanel.merge(ChConfig.getCategory(cmd), 1, Integer::sum);
        }

        for (String[] cell : CELLS) {
            String panel = cell[0];
            // A category with no commands gets zero rows, so its list stays empty instead of
            // holding a placeholder.
            int rows = perPanel.getOrDefault(panel, 0);
            slotCount.put(panel, rows);
            for (int i = 0; i < rows; i++) {
                // One price row per command: a concrete ChPriceRow widget per row.
                ui.append(cell[1], "Pages/ChPriceRow.ui");
                // Row selector and slot id share the same index, for example "#ListBuffs[2]" and
                // "Buffs:2"; refreshSlot and cycleCurrency rebuild the selector from the slot id.
                String row = cell[1] + "[" + i + "]";
                String slot = panel + ":" + i;
                // Rows start blank; render fills them straight after, so any row that render skips
                // stays empty.
                ui.set(row + " #Name.Text", "");
                ui.set(row + " #Cost.Text", "");
                ui.set(row + " #Cur.Text", "");
                // Three clickable zones per row: the symbol flips TP/SP/B, -/+ nudge the cost.
                events.addEventBinding(CustomUIEventBindingType.Activating,
                    row + " #Cur", EventData.of("slot", slot).append("dir", "cur"));
                events.addEventBinding(CustomUIEventBindingType.Activating,
                    row + " #Minus", EventData.of("slot", slot).append("dir", "-"));
                events.addEventBinding(CustomUIEventBindingType.Activating,
                    row + " #Plus", EventData.of("slot", slot).append("dir", "+"));
            }
        }

        // render must run after the rows exist, because it addresses them by index.
        render(ui);
    }

    private void render(UICommandBuilder ui) {
        // Cleared first so a slot whose command has gone no longer maps to it.
        slotKey.clear();
        ui.set("#Hint.Text", "What each command COSTS. Click - or + . Fast clicks step further. SHIFT = 10x.");
        renderPrices(ui);
    }

    private void renderPrices(UICommandBuilder ui) {
        // Bucket commands into families, then fill each group's rows sorted by name.
        Map<String, List<String>> byPanel = new HashMap<>();
        for (String cmd : plugin.getChConfig().getAllCommands().keySet()) {
            // Commands are re-read from the config, so this bucketing can differ from the counts
            // made in buildInner if the config changed in between.
            byPanel.computeIfAbsent(ChConfig.getCategory(cmd), k -> new ArrayList<>()).add(cmd);
        }
        for (String[] cell : CELLS) {
            String panel = cell[0];
            ui.set(cell[2] + ".Text", panel.toUpperCase());
            List<String> keys = byPanel.getOrDefault(panel, new ArrayList<>());
            // Sorted by command key, not by label, so row i is the i-th key in string order;
            // slotKey records the same order.
            keys.sort(String::compareTo);
            // Rows are pre-built per group; one per command. Fill the first N, blank
            // the rest so the list is exactly this group's commands and nothing more.
            int rows = slotCount.getOrDefault(panel, 0);
            for (int i = 0; i < rows; i++) {
                String row = cell[1] + "[" + i + "]";
                // Rows past the end of the current key list are blanked; if the config now has
                // more commands than rows, the extra commands are not shown until the next build.
                if (i < keys.size()) {
                    String cmd = keys.get(i);
                    ChConfig.CommandPrice pr = plugin.getChConfig().get(cmd);
                    ui.set(row + " #Name.Text", ChConfig.label(cmd));
                    ui.set(row + " #Cost.Text", amountText(pr));
                    ui.set(row + " #Cur.Text", currencyOf(pr)); // TP / SP / B
                    // Only filled rows get a mapping, which is how handleDataEvent tells a blank
                    // row from a real one.
                    slotKey.put(panel + ":" + i, cmd);
                } else {
                    blank(ui, row);
                }
            }
        }
    }

    private void blank(UICommandBuilder ui, String row) {
        ui.set(row + " #Name.Text", "");
        ui.set(row + " #Cost.Text", "");
        ui.set(row + " #Cur.Text", "");
    }

    /**
     * A negative pointCost marks a bits price, so the bit amount is shown; for example pointCost
     * -1 and bitCost 100 gives "100".
     */
    public static String amountText(ChConfig.CommandPrice pr) {
        if (pr == null) return "";
        if (pr.pointCost < 0) return String.valueOf(pr.bitCost);
        return String.valueOf(pr.pointCost);
    }

    /**
     * Reads the same encoding that cycleCurrency writes: pointCost below zero means B, else
     * bitCost below zero means SP, else TP (for example bitCost 0 and pointCost 50).
     */
    public static String currencyOf(ChConfig.CommandPrice pr) {
        if (pr == null) return "";
        if (pr.pointCost < 0) return "B";
        if (pr.bitCost < 0) return "SP";
        return "TP";
    }

    /**
     * Pulls one value out of the raw event text. {"slot":"Buffs:2","dir":"+"} with key slot finds
     * the first quote after the colon, which comes before any comma, and returns Buffs:2. An
     * unquoted {"ShiftHeld":true} ends at the comma or brace and gives "true". Text without the
     * quoted key falls through to the key=value form.
     */
    private static String field(String data, String key) {
        if (data == null) return null;
        int at = data.indexOf("\"" + key + "\"");               // JSON-style {"key":"value"}
        if (at >= 0) {
            int colon = data.indexOf(':', at + key.length() + 2);
            if (colon > 0) {
                int q1 = data.indexOf('"', colon + 1);          // a quoted value (a slot id)
                int bare = data.indexOf(',', colon + 1);
                // A quote counts only if it comes before the next comma; otherwise it belongs to a
                // later field and the value is bare.
                if (q1 > 0 && (bare < 0 || q1 < bare)) {
                    int q2 = data.indexOf('"', q1 + 1);
                    if (q2 > q1) return data.substring(q1 + 1, q2);
                }
                int stop = bare, brace = data.indexOf('}', colon + 1);
                // Stops at whichever of comma or closing brace comes first, so the last field in
                // an object still parses.
                if (stop < 0 || (brace > 0 && brace < stop)) stop = brace;
                if (stop > colon) return data.substring(colon + 1, stop).trim();
            }
        }
        // The key is matched as plain text followed by '=', and the value runs until a comma,
        // brace or space.
        int eq = data.indexOf(key + "=");                       // key=value form (unquoted values)
        if (eq >= 0) {
            int from = eq + key.length() + 1, to = from;
            while (to < data.length() && ",} ".indexOf(data.charAt(to)) < 0) to++;
            return data.substring(from, to);
        }
        return null;
    }

    private static boolean boolField(String data, String key) {
        String v = field(data, key);
        // Any value containing "true", in any case, counts as set; a missing field counts as
        // false.
        return v != null && v.toLowerCase().contains("true");
    }

    @Override
    public void handleDataEvent(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store,
                                @Nonnull String data) {
        System.out.println("[ViewerControlledPlay] PricesPage.event: " + data);
        try {
            // Tab clicks: the inactive tab carries "tab"; it switches to that tab.
            String tabReq = field(data, "tab");
            if (tabReq != null) {
                System.out.println("[ViewerControlledPlay] PricesPage: tab click '" + tabReq + "'");
                if ("rewards".equals(tabReq)) {
                    // Open the rewards page via PageManager on the world thread,
                    // replacing this Prices page.
                    World world = store.getExternalData().getWorld();
                    // The page switch is queued on the world's executor, and the store and player
                    // are read inside the queued task; errors there are logged instead of being
                    // thrown out of the task.
                    world.execute(() -> {
                        try {
                            Player player = store.getComponent(ref, Player.getComponentType());
                            if (player == null) return;
                            // Opening the editor through the player's PageManager replaces this
                            // page.
                            player.getPageManager().openCustomPage(ref, store, new RewardsEditorPage(playerRef, plugin));
                        } catch (Throwable t) {
                            System.err.println("[ViewerControlledPlay] open rewards failed: " + t);
                            t.printStackTrace();
                        }
                    });
                }
                return;
            }

            String slot = field(data, "slot");
            String dir = field(data, "dir");
            System.out.println("[ViewerControlledPlay] PricesPage.parse tab=" + tabReq + " slot=" + slot + " dir=" + dir);
            // Both fields are required; an event missing either does nothing.
            if (slot == null || dir == null) return;
            String key = slotKey.get(slot);
            if (key == null) {
                System.out.println("[ViewerControlledPlay] PricesPage: slot '" + slot + "' has no key (blank or tab mismatch)");
                return; // blank slot, or a tab this handler doesn't own
            }
            // Shift is read from the event data, not from any stored key state.
            boolean shift = boolField(data, "ShiftHeld");

            // The symbol zone flips the currency in place: TP -> SP -> B -> TP.
            // The cost number stays; only the currency changes.
            if (dir.contains("cur")) { cycleCurrency(slot, key); return; }

            // Called before the price lookup, so the acceleration state advances even if the
            // command's price is missing.
            int amount = nextAmount(slot, dir, shift, STEP, STEP_SHIFT);
            ChConfig cfg = plugin.getChConfig();
            ChConfig.CommandPrice cur = cfg.get(key);
            if (cur == null) return;
            int bit = cur.bitCost, pt = cur.pointCost;
            // Only the active currency's number changes, and it never drops below 1; for example
            // points 3 minus 5 gives max(1, -2) = 1. The -1 marker on the other field is kept.
            if (cur.pointCost < 0) bit = Math.max(1, bit + amount);
            else pt = Math.max(1, pt + amount);
            // The cooldown is written back unchanged, and the config is saved on every click.
            cfg.setPrice(key, bit, pt, cur.cooldownSeconds);
            cfg.savePrices();
            // Only the cost label changes here; the currency label stays as rendered.
            refreshSlot(slot, amountText(cfg.get(key)));
            System.out.println("[ViewerControlledPlay] PricesPage: " + key + " " + (amount > 0 ? "+" : "") + amount
                + " (x" + multiplier + ") -> " + amountText(cfg.get(key)) + " " + currencyOf(cfg.get(key)));
        } catch (Exception e) {
            System.err.println("[ViewerControlledPlay] PricesPage event failed: " + e);
        }
    }

    /** Update one slot's cost label.  slot = "panel:index", e.g. "Buffs:0". */
    private void refreshSlot(String slot, String value) {
        // The slot comes from slotKey, so it always has the "panel:index" form that this parsing
        // expects.
        String panel = slot.substring(0, slot.indexOf(':'));
        int idx = Integer.parseInt(slot.substring(slot.indexOf(':') + 1));
        String list = null;
        // Panel names are unique in CELLS, so at most one list matches.
        for (String[] cell : CELLS) if (cell[0].equals(panel)) list = cell[1];
        if (list == null) return;
        // A fresh builder holds just this one change, so sendUpdate touches only that label.
        UICommandBuilder u = new UICommandBuilder();
        u.set(list + "[" + idx + "] #Cost.Text", value);
        sendUpdate(u);
    }

    /** Flip a command's currency TP -> SP -> B, keeping its number. */
    private void cycleCurrency(String slot, String cmd) {
        ChConfig cfg = plugin.getChConfig();
        ChConfig.CommandPrice cur = cfg.get(cmd);
        if (cur == null) return;
        // The shown number is the bits value for a B price and the points value otherwise, and it
        // carries over to the new currency.
        int amount = cur.pointCost < 0 ? cur.bitCost : cur.pointCost;
        String now = currencyOf(cur);
        // Order is TP to SP to B and back to TP.
        String next = now.equals("TP") ? "SP" : now.equals("SP") ? "B" : "TP";
        int bit, pt;
        switch (next) {
            // B is marked by pointCost -1, SP by bitCost -1, and TP by bitCost 0 with points set;
            // for example B 100 becomes bit 0, point 100, which currencyOf reads as TP.
            case "B"  -> { bit = amount; pt = -1; }   // amount becomes bits
            case "SP" -> { bit = -1;     pt = amount; } // SP is points
            default   -> { bit = 0;      pt = amount; } // TP is points
        }
        cfg.setPrice(cmd, bit, pt, cur.cooldownSeconds);
        cfg.savePrices();
        String panel = slot.substring(0, slot.indexOf(':'));
        int idx = Integer.parseInt(slot.substring(slot.indexOf(':') + 1));
        String list = null;
        for (String[] cell : CELLS) if (cell[0].equals(panel)) list = cell[1];
        if (list == null) return;
        UICommandBuilder u = new UICommandBuilder();
        // The cost label is rewritten together with the currency, since they come from different
        // fields.
        u.set(list + "[" + idx + "] #Cost.Text", String.valueOf(amount));
        u.set(list + "[" + idx + "] #Cur.Text", next);
        sendUpdate(u);
        System.out.println("[ViewerControlledPlay] PricesPage: " + cmd + " currency -> " + next + " (" + amount + ")");
    }

    /** Nudge size for one change: accelerates on rapid clicks of the same row. */
    private int nextAmount(String slot, String dir, boolean shift, int base, int shiftBase) {
        // Any dir containing '-' counts as a decrease; everything else increases.
        int sign = dir.contains("-") ? -1 : 1;
        long now = System.currentTimeMillis();
        // Clicks on the currency symbol never reach this method, so they neither extend nor reset
        // a rapid run.
        if (slot.equals(lastSlot) && sign == lastDir && now - lastClickMs <= RAPID_WINDOW_MS) {
            multiplier = Math.min(MAX_MULTIPLIER, multiplier * 2); // ramp: 1,2,4,8
        } else {
            multiplier = 1;
        }
        lastSlot = slot; lastDir = sign; lastClickMs = now;
        // Four quick unshifted + clicks on one row give 5, 10, 20, 40, and further rapid clicks
        // stay at 40; a pause longer than 400 ms, a different row, or the opposite direction
        // starts again at 5.
        return (shift ? shiftBase : base) * multiplier * sign;
    }
}
